/*
 * Gathers the handshake records received into one InputRecord and reads the fields of handshake
 * messages from it as big-endian integers and length-prefixed vectors, throwing
 * SSLProtocolException when a message ends early. hashedTo marks where the last commit left off.
 * commitMessage feeds the bytes read since then into the hash held by the CipherState, while a
 * skip made at that point drops the bytes from the hash for good. Records must be appended before
 * their bytes are read.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake bytes received: the handshake records appended one after the
 * other, read as the fields of handshake messages. The bytes of a message go
 * into the running handshake hash when it is committed. A message that is
 * skipped from the hashed point on (the HelloRequest, read again after
 * reset()) is left out of the hash.
 */
final class ConnectionContext {

    private final InputRecord record = new InputRecord();

    /** available() at the point up to which the bytes are hashed or left out. */
    private int hashedTo;

    ConnectionContext(CipherState hash) {
        record.setCipherState(hash);
    }

    void append(InputRecord in) throws IOException {
        record.appendFrom(in);
        // After an append nothing has been read yet, so the new end becomes the hashed point.
        hashedTo = record.available();
    }

    int available() {
        return record.available();
    }

    void mark(int readLimit) {
        record.mark(readLimit);
    }

    void reset() {
        record.reset();
    }

    /**
     * Skips n bytes. At the hashed point they are left out of the hash;
     * elsewhere they are hashed with the message at its commit.
     */
    long skip(long n) {
        // Bytes were read since the last commit, so the skipped ones belong to the current message
        // and are hashed with it.
        if (record.available() != hashedTo) {
            return record.skip(n);
        }
        // consume drops the bytes without leaving them pending, so the hash never sees them, and
        // hashedTo moves up to the new point.
        record.consume((int) n);
        hashedTo = record.available();
        return n;
    }

    /** Hashes the bytes read since the last commit: the message just read. */
    void commitMessage() {
        record.flushPending();
        hashedTo = record.available();
    }

    int readUint8() throws IOException {
        int b = record.read();
        // The first missing byte ends the parse: the caller gets SSLProtocolException, never a
        // negative value.
        if (b < 0) {
            throw new SSLProtocolException("handshake message too short");
        }
        return b;
    }

    int readUint16() throws IOException {
        // Java evaluates the left operand first, so the first byte read is the high one: 0x01 then
        // 0x02 gives 258.
        return (readUint8() << 8) | readUint8();
    }

    int readUint24() throws IOException {
        // Three bytes with the high one first: 0x00 0x01 0x00 gives 256.
        return (readUint8() << 16) | readUint16();
    }

    /** Fills b, or throws if the message has fewer bytes. */
    void read(byte[] b) throws IOException {
        // The length is checked before anything is read, so a short message consumes nothing.
        if (record.available() < b.length) {
            throw new SSLProtocolException("handshake message too short");
        }
        record.read(b, 0, b.length);
    }

    int read(byte[] b, int off, int len) {
        return record.read(b, off, len);
    }

    byte[] readVector8() throws IOException {
        // The length byte allows 0 to 255, and a zero length gives an empty array.
        byte[] b = new byte[readUint8()];
        read(b);
        return b;
    }

    byte[] readVector16() throws IOException {
        byte[] b = new byte[readUint16()];
        read(b);
        return b;
    }
}
