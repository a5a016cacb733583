/*
 * Stages outgoing handshake messages in a 16384-byte buffer, writing integers big-endian and
 * vectors with 1-, 2- or 3-byte length prefixes. Every byte goes into the handshake hash exactly
 * once. mark hashes only what is new since the last mark, and flush hashes the rest before handing
 * the buffer to the output record and the connection. A message longer than the buffer spills
 * across several records.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The handshake bytes to send. They go into the running handshake hash and
 * out in handshake records (content type 22) of at most 16384 bytes: a
 * record goes to the connection when it is full and on flush().
 */
final class HandshakeOutputBuffer {

    final OutputRecord outputRecord = new OutputRecord((byte) 22);

    private final CipherState hash;

    private final Connection connection;

    /** The bytes of the record being built; the first {@code hashed} are hashed. */
    private final byte[] buf = new byte[16384];

    private int count, hashed;

    HandshakeOutputBuffer(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            CipherState hash, Connection conn) {
        this.hash = hash;
        this.connection = conn;
        outputRecord.setVersion(protocolVersion);
        outputRecord.setRenegotiationVersion(helloVersion);
    }

    void write(byte[] b) throws IOException {
        // A long array is copied in chunks, flushing each time the buffer fills: 20000 bytes send
        // one full 16384-byte record and leave 3616 buffered.
        for (int off = 0; off < b.length; ) {
            if (count == buf.length) {
                flush();
            }
            int n = Math.min(b.length - off, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
        }
    }

    void writeUint8(int i) throws IOException {
        if (count == buf.length) {
            flush();
        }
        // Only the low 8 bits are kept.
        buf[count++] = (byte) i;
    }

    void writeUint16(int i) throws IOException {
        writeUint8(i >> 8);
        writeUint8(i);
    }

    void writeUint24(int i) throws IOException {
        writeUint8(i >> 16);
        writeUint16(i);
    }

    void writeVector8(byte[] b) throws IOException {
        writeUint8(b.length);
        write(b);
    }

    void writeVector16(byte[] b) throws IOException {
        writeUint16(b.length);
        write(b);
    }

    void writeVector24(byte[] b) throws IOException {
        writeUint24(b.length);
        write(b);
    }

    /** Hashes the bytes written so far, without sending them. */
    void mark() {
        hash.update(buf, hashed, count - hashed);
        // Advancing hashed keeps a later mark or flush from hashing these bytes again.
        hashed = count;
    }

    /** Hashes the bytes written so far and sends them. */
    void flush() throws IOException {
        mark();
        outputRecord.write(buf, 0, count);
        // Reset only after the bytes were copied into the output record.
        count = 0;
        hashed = 0;
        // The hash is updated before the record is sent, so it always covers every byte already
        // sent.
        connection.writeRecord(outputRecord);
    }
}
