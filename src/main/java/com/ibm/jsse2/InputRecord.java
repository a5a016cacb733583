package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * An SSL/TLS record input channel.  This is an input channel, normally
 * from a network socket, which knows how to parse and validate SSL
 * records.  It accepts both SSLv3-style record headers and, for the
 * first record, an SSLv2-style ClientHello, which it converts into an
 * SSLv3-style handshake record.
 */
final class InputRecord extends ByteArrayInputStream implements RecordSource {
    private boolean   		closed;
	private	boolean			secure;
	
	// current SSL version
	private ProtocolVersion	version;
	
	/**
	 * Whether the first record has been read; until then an SSLv2
	 * header is accepted.
	 */
	private boolean         ready;

	private CipherState     cipherState;

    // How much of buf[] has been traced and handed on
    private int  	        delivered;

	private static final Debug debug =
			Debug.getInstance(decode(""));

	/**
	 * Bytes of the current record read so far, header included.
	 */
	private int recordBytesRead;

    private static final byte[] EMPTY = { };

    /*
     * Creates the buffer to hold the record, including the 5 byte header.
     */
    InputRecord() {
        super(new byte[16665]);

        setVersion(ProtocolVersion.DEFAULT);

	    pos = 5;
	    count = 5;

        delivered = count;

	    recordBytesRead = 0;
    }

	/**
	 * Set the version for this packet.
	 *
	 * @param version the current SSLContext version.
	 */
	 void setVersion(ProtocolVersion version) {
		 this.version = version;
	 }

	/**
	 * The current version.
	 *
	 * @return the current SSLContext version.
	 */
	 ProtocolVersion getVersion() {
		 return version;
	 }

    void markNotReady() {
        ready = false;
    }

    void markReady() {
        ready = true;
    }

    // Is the record part of the secure data stream?
    boolean	isSecure() {
        return secure;
    }

    // Set whether or not this record has secure data in it.
    void setSecure(boolean secure) {
		this.secure = secure;
    }

    // For use handling things like the server_hello message
    byte peekType() {
        return buf[0];
    }

    /*
     * Set the handshake hash that receives the bytes of processed records.
     */
    void setCipherState(CipherState s) {
        cipherState = s;
    }

    /*
     * Returns the handshake hash that receives the bytes of processed records.
     */
    CipherState getCipherState() {
        return cipherState;
    }

    /*
     * Checks and strips off the MAC trailer of the record.
     */
    boolean verifyTrailer(KeyPairHolder c) {
	    int trailer_len = c.getSize();

        if (trailer_len == 0) {
            return true;                // no mac
        }

        // Compute where any MAC should be
        int mac_off = count - trailer_len;

        // Must have enough to trim MAC/padding
        if (mac_off < 5) {
            return false;                // exception to be thrown
        }

        byte[] calculated = c.compute(peekType(), buf, 5, mac_off - 5);
        if (trailer_len != calculated.length) {
            throw new RuntimeException(decode(""));
        }
        int diff = 0;            // compares every byte, whatever differs
        for (int i = 0; i < trailer_len; i++) {
            diff |= buf[mac_off + i] ^ calculated[i];
        }
        if (diff != 0) {
            return false;            // exception to be thrown
        }
        count -= trailer_len;   // silently trim
	    return true;
    }

    /**
     * Decrypt a record
     */
    void decrypt(KeyCipher c) throws BadPaddingException {
        int bufSize = count - 5;
        int outSize = c.decrypt(buf, 5, bufSize);
        count = 5 + outSize;
    }

    /**
     * Consumes some bytes.
     */
    void consume(int howMany) {
        if (howMany > 0) {
            pos += howMany;
            delivered = pos;
        }
    }

    /**
     * Flushes the currently unhandled data from this record.
     */
    void flushPending() {
        int howMuch = pos - delivered;

        if (howMuch > 0) {
            traceRecord(buf, delivered, howMuch);
	        delivered = pos;
        }
    }

    private void traceRecord(byte[] buf, int off, int howMuch) {
        if (debug != null
                && Debug.isOn(decode(""))) try {
            HexDumpEncoder dumper = new HexDumpEncoder();
            System.out.println(decode("")
                    + howMuch);
            ByteArrayOutputStream b;
            b = new ByteArrayOutputStream();
            dumper.encodeBuffer(
                    new ByteArrayInputStream(buf, off, howMuch), b);
            System.out.println(b.toString(decode("")));
        } catch (IOException ignore) {
        }

        cipherState.update(buf, off, howMuch);
    }

    // javadoc inherited
    public void appendFrom(InputRecord iRec) throws IOException {
        // Get the buffer count down to just what's left.
        flushPending();

        if (pos > 5) {
		    byte[] buf = this.buf;
            int remains = count - pos;
            if (remains != 0) {
		        System.arraycopy(buf, pos, buf, 5, remains);
            }
            pos = 5;
            delivered = pos;
            count = 5 + remains;
        }

        // Resize buffer if needed
        int newCount = iRec.available() + count;
        if (buf.length < newCount) {
            byte[] oldBuf = buf;
            buf = new byte[newCount];
            System.arraycopy(oldBuf, 0, buf, 0, count);
        }

	    // Now copy from iRec to the end of our buffer
        System.arraycopy(iRec.buf, iRec.pos, buf, count,
		    newCount - count);
	    count = newCount;

	    // Mark the copied data of iRec as consumed
	    int flushed = iRec.delivered - iRec.pos;
        if (pos == 5) {
            delivered += flushed;
            iRec.pos = iRec.count;
        } else {
            throw new SSLProtocolException(decode(""));
        }
    }

	/**
	 * Clean up resources
	 */
	public void close() {
		secure = false;
		closed = true;
		mark = 0;
		pos = 0;
		count = 0;
	}

	/*
	 * Reads bytes into specified position in specified buffer.
	 */
	private int readFully(InputStream is, byte buf[],
								int position, int len) throws IOException {
		int bytesRead = 0;
		for (; bytesRead<len; ) {
			int bytes = is.read(buf, position+bytesRead, len-bytesRead);
			if (bytes < 0) {
				return bytes;
			}
			bytesRead += bytes;
			recordBytesRead += bytes;		//total updated
		}
		return bytesRead;
	}

    /*
     * Reads a new record, or does nothing once closed.
     */
    public void readRecord(InputStream is, OutputStream os) throws IOException {
		// do nothing if record has been closed
		if (closed) { return; }

		//read header first if needed
		if (recordBytesRead < 5) {
			int bytesRead = readFully(is, buf, recordBytesRead, (5-recordBytesRead));
			if (bytesRead == -1) { throw new EOFException(decode("")); }
			else if (bytesRead == -2) { recordBytesRead=0; throw (SSLException) new SSLException("").initCause(new BufferUnderflowException()); }
			//make sure header has been read before continuing
			if (recordBytesRead != 5) { throw new SSLProtocolException(decode("")+bytesRead); }
			//reset parameters
			pos = 5;
			count = 5;
			delivered = pos;
		}
		//determine SSLv3 v SSLv2 Hello
		if (!ready) {	//first record
	    	ready = true;
	    	if (buf[0] >= 20 && buf[0] <= 23) {
				readSslRecord(is, os);
	    	} else {
				readV2Record(is, os);
			}
		} else {
			readSslRecord(is, os);
		}
    }

	/*
	 * Reads an SSLv3 or higher record
	 */
	private void readSslRecord(InputStream is, OutputStream os) throws IOException {
		//check version
		ProtocolVersion ver = ProtocolVersion.valueOf(buf[1], buf[2]);

	    if (ver.value < ProtocolVersion.MIN.value
			|| ver.major > ProtocolVersion.MAX.major) {
	    	throw new SSLException(decode("")
		    		+ ver);
		}
	    
	    //bytesToRead
	    int bytesLeft = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
	    if (bytesLeft < 0 || bytesLeft > 32767) {
			throw new SSLProtocolException(decode("")
					+ bytesLeft
					+ decode("")
					+ buf.length);
	    }
	    if (bytesLeft > buf.length - 5) {
			byte[] newBuf = new byte[5 + bytesLeft];
        	System.arraycopy(buf, 0, newBuf, 0, 5);
        	buf = newBuf;
	    }
		//read rest of record
		if (recordBytesRead < 5 + bytesLeft) {
			readFully(is, buf, 5+recordBytesRead-5, (bytesLeft+5)-recordBytesRead);
			if (recordBytesRead-5 != bytesLeft) {
				SSLException se = new SSLException(decode(""));
				if (recordBytesRead-5 < bytesLeft) {
					recordBytesRead=0;
					throw (SSLException) se.initCause(new BufferUnderflowException());
				}
				else throw se;
			}
		}
		if (recordBytesRead >= 5 + bytesLeft) { //complete record, reset
			count = 5 + bytesLeft;	
			recordBytesRead = 0;
		}

		//trace
		if (debug != null && Debug.isOn(decode(""))) {
			if (count < 0 || count > 16660) {
				System.out.println(Thread.currentThread().getName()
								+ decode("")
								+ decode("")
								+ count);
			}
			System.out.println(Thread.currentThread().getName()
							+ decode("")
							+ ver
							+ " "
							+ contentTypeName(peekType())
							+ decode("")
							+ available());
		}
		return;

	}

	/*
	 * Reads SSLv2 ClientHello message.
	 */
	private void readV2Record(InputStream is,    OutputStream os) throws IOException {
		if ((buf[0] & 0x80) != 0 && buf[2] == 1) {	//v2
			if (ProtocolVersion.valueOf(buf[3], buf[4])
					== ProtocolVersion.SSL_V2) {
		    	try {
					os.write(EMPTY);
					os.flush();
		    	} catch (Exception e) {
		    	}
		    	throw new SSLException(decode(""));
			}
			int msgLen = ((buf[0]&0x7f) << 8) + (buf[1]&0xff) - 3;
			if (msgLen < 6) {
				throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + msgLen);
			}
			byte[] newBuf = new byte[msgLen];
			if (recordBytesRead < 5 + msgLen) {
				int bytesRead = readFully(is, newBuf, recordBytesRead-5, (msgLen+5)-recordBytesRead);
				if (bytesRead == -1) throw new EOFException(decode(""));
				else if (bytesRead == -2) { recordBytesRead=0; throw (SSLException) new SSLException("").initCause(new BufferUnderflowException()); }
				//make sure the message has been read before continuing
				if (recordBytesRead-5 != msgLen) {
					throw new SSLProtocolException(
						decode(""));
	    		}
				recordBytesRead=0;
			}
			traceRecord(buf, 2, 3);
			traceRecord(newBuf, 0, msgLen);
			buildClientHello(newBuf); 			//which updates sizes
			delivered = count;					//re: SSLv2 ClientHello

	    	if (debug != null && Debug.isOn(decode(""))) {
	    		System.out.println(Thread.currentThread().getName()
				    		+ decode("")
						+ contentTypeName(peekType())
						+ decode("")
						+ available());
	    	}
			return;
		} else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
			throw new SSLException(decode(""));	
		} else {
			for (int i=0; i<EMPTY.length; i++) {
				if (buf[i] != EMPTY[i]) {
		    		throw new SSLException(decode(""));
				}
	    	}
			throw new SSLException(decode(""));
		}
	}

	/*
	 * Turns an SSLv2 ClientHello message into an SSLv3 handshake record.
	 */
	private void buildClientHello(byte[] newBuf) throws SSLException {
		if (newBuf.length < 6) {
			throw new SSLProtocolException("Invalid SSLv2 ClientHello");
		}
		int specLen = ((newBuf[0]&0xff) << 8) + (newBuf[1]&0xff);
		int idLen = ((newBuf[2]&0xff) << 8) + (newBuf[3]&0xff);
		int randLen = ((newBuf[4]&0xff) << 8) + (newBuf[5]&0xff);
		if (6 + specLen + idLen + randLen > newBuf.length
				|| specLen % 3 != 0 || idLen > 32) {
			throw new SSLProtocolException("Invalid SSLv2 ClientHello");
		}
		int needed = 11 + 32 + 1 + idLen + 2 + (specLen / 3) * 2 + 2;
		if (needed > buf.length) {
			byte[] record = new byte[needed];
			System.arraycopy(buf, 0, record, 0, 5);
			buf = record;
		}
		buf[0] = 22;
		buf[1] = buf[3];
		buf[2] = buf[4];	
		buf[5] = HandshakeMessage.TYPE_CLIENT_HELLO;	//msgType
		buf[9] = buf[1];
		buf[10] = buf[2];
		count = 11;

		int cspecLen = ((newBuf[0]&0xff) << 8) + (newBuf[1]&0xff);
		int snumLen = ((newBuf[2]&0xff) << 8) + (newBuf[3]&0xff);
		int challengeLen = ((newBuf[4]&0xff) << 8) + (newBuf[5]&0xff);
		int challengeOff = 6 + cspecLen + snumLen;
	
		//challenge becomes the 32 byte random
		if (challengeLen < 32) {
			for (int i=0; i<32-challengeLen; i++) {
				buf[count++] = 0;	//pad
			}
			System.arraycopy(newBuf, challengeOff, buf, count, challengeLen);
			count += challengeLen;
		} else {
			System.arraycopy(newBuf, challengeOff + (challengeLen - 32), buf, count, 32);
			count += 32;
		}

		//session id
		int snumOff = challengeOff - snumLen;
		buf[count++] = (byte) snumLen;
		System.arraycopy(newBuf, snumOff, buf, count, snumLen);
		count += snumLen;

		//cipherspec (only 2 byte values)
		int cspecOff = snumOff - cspecLen;
        int cipherCount = count;
		count += 2;

		for (int j=0; j<cspecLen; j+=3) {
			if (newBuf[cspecOff+j] == 0) {	//higher byte
				buf[count++] = newBuf[cspecOff+j+1];
				buf[count++] = newBuf[cspecOff+j+2];
			}
		}

		int cipherSize = count - (cipherCount + 2);
		buf[cipherCount++] = (byte) (cipherSize >>> 8);
		buf[cipherCount++] = (byte) cipherSize;

			//compMethods: one method, null
			buf[count++] = 1;
			buf[count++] = 0;

		buf[3] = (byte) ((count-5)>>>8);
		buf[4] = (byte) (count-5);

		//handshake message length
		buf[6] = 0;
		buf[7] = (byte) ((count-5-4)>>>8);
		buf[8] = (byte) (count-5-4);
		pos=5;
	}

    /*
     * Returns what sort of ssl3 message type we have here.
     */
    static String contentTypeName(int type) {
	    switch (type) {
    	case 20:
		    return decode("");
    	case 21:
		    return decode("");
    	case 22:
    		return decode("");
    	case 23:
	        return decode("");
    	default:
    	    return decode("")
	    	    + type;
    	}
    }

    boolean exceedsLimit(int max, KeyPairHolder c) {
        return ((count - 5 - c.getSize()) > max && max < 16384);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
