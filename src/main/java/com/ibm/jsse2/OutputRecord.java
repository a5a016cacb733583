/*
 * Builds one outgoing record in the inherited buffer, keeping its first 5 bytes free for a header
 * that is filled in only when the record leaves. The expected order is: write data, check
 * wouldOverflow, computeMac, encrypt, then writeTo or drainTo. Both of those fill the header and
 * reset the record for reuse. The header version comes from helloVersion when it is set to
 * something other than SSL_V2, and from version otherwise; setVersion clears helloVersion.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An outgoing SSL/TLS record: the 5 byte header (content type, version,
 * length) and the data, to which the MAC and the encryption are applied in
 * place. Callers put at most 16384 data bytes into one record.
 */
final class OutputRecord extends ByteArrayOutputStream {

    private static final int HEADER_SIZE = 5;

    private final byte contentType;

    private ProtocolVersion version = ProtocolVersion.DEFAULT;

    /**
     * The version in the header of the records written until the version is
     * set again: the hello version, or the current one in a renegotiation.
     * An SSLv2 hello version leaves the header at the record version.
     */
    private ProtocolVersion helloVersion;

    OutputRecord(byte contentType) {
        super(256);
        this.contentType = contentType;
        // count starting at HEADER_SIZE marks the record empty and makes written data land after
        // the header space.
        count = HEADER_SIZE;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
        helloVersion = null;
    }

    void setRenegotiationVersion(ProtocolVersion version) {
        helloVersion = version;
    }

    byte contentType() {
        return contentType;
    }

    boolean isEmpty() {
        return count == HEADER_SIZE;
    }

    /** Drops the data, keeping the content type and version. */
    public synchronized void reset() {
        count = HEADER_SIZE;
    }

    /** Appends the MAC of the data. */
    void computeMac(KeyPairHolder mac) {
        if (mac.getSize() != 0) {
            // The MAC covers the data only, not the header bytes, and is appended right after the
            // data.
            byte[] m = mac.compute(contentType, buf, HEADER_SIZE, count - HEADER_SIZE);
            write(m, 0, m.length);
        }
    }

    /** Encrypts the data and MAC in place. */
    void encrypt(KeyCipher cipher) {
        int len = count - HEADER_SIZE;
        // The buffer is grown to the encrypted size first, because encrypt writes its output in
        // place, from HEADER_SIZE.
        int size = HEADER_SIZE + cipher.encryptedSize(len);
        if (buf.length < size) {
            buf = Arrays.copyOf(buf, size);
        }
        count = HEADER_SIZE + cipher.encrypt(buf, HEADER_SIZE, len);
    }

    /** Whether the record, once MAC'd and encrypted, needs more than dstSpace bytes. */
    boolean wouldOverflow(int dstSpace, KeyPairHolder mac, KeyCipher cipher) {
        // Adds the MAC size itself, so it answers correctly before computeMac has appended the
        // MAC.
        return HEADER_SIZE + cipher.encryptedSize(count - HEADER_SIZE + mac.getSize()) > dstSpace;
    }

    /** Writes the record, header first, and resets it. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        fillHeader();
        out.write(buf, 0, count);
        reset();
    }

    /**
     * Puts the record into the buffers, filling one after the other, and
     * resets it; the last record of a call is put the same way. Returns the
     * bytes produced.
     */
    int drainTo(ByteBuffer[] dst, boolean last) throws IOException {
        int room = 0;
        for (int i = 0; i < dst.length; i++) {
            room += dst[i].remaining();
        }
        // All room is counted before anything is written, so a failure leaves every buffer
        // untouched. With 10 and 20 bytes remaining, a 25-byte record puts 10 bytes into the first
        // and 15 into the second.
        if (room < count) {
            throw new IOException(new BufferOverflowException());
        }
        fillHeader();
        int off = 0;
        for (int i = 0; i < dst.length && off < count; i++) {
            int n = Math.min(dst[i].remaining(), count - off);
            dst[i].put(buf, off, n);
            off += n;
        }
        reset();
        return off;
    }

    private void fillHeader() {
        ProtocolVersion v = helloVersion != null && helloVersion != ProtocolVersion.SSL_V2
                ? helloVersion : version;
        // The header length excludes the 5 header bytes: data plus MAC plus padding.
        int len = count - HEADER_SIZE;
        buf[0] = contentType;
        buf[1] = (byte) v.major;
        buf[2] = (byte) v.minor;
        buf[3] = (byte) (len >> 8);
        buf[4] = (byte) len;
    }
}
