/*
 * Collects the records an engine writes in a growable byte array and hands them out one complete
 * record per drain. Each record's total size comes from the length field of its 5-byte header. The
 * buffer must therefore always start at a record boundary.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The records an engine has written and not yet handed to the caller.
 */
final class EngineOutputBuffer extends OutputStream {

    private byte[] buf;

    private int count;

    EngineOutputBuffer(int size) {
        buf = new byte[size];
    }

    public void write(int b) {
        ensureRoom(1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) {
        ensureRoom(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void ensureRoom(int len) {
        if (count + len > buf.length) {
            // Grows to at least double its size, or to what is needed if that is more: a 1024-byte
            // buffer holding 1000 and asked for 100 more becomes 2048.
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, count + len));
        }
    }

    boolean isEmpty() {
        return count == 0;
    }

    int drainTo(ByteBuffer dst) throws IOException {
        return drainToAll(new ByteBuffer[] {dst});
    }

    /**
     * Puts the first record into the buffers, filling one after the other;
     * the others stay for the next wrap, whose handshake status the engine
     * works out from what is left. Returns the bytes produced. When the
     * record does not fit, the IOException's cause is a BufferOverflowException.
     */
    int drainToAll(ByteBuffer[] dst) throws IOException {
        if (count == 0) {
            return 0;
        }
        int room = 0;
        for (int i = 0; i < dst.length; i++) {
            room += dst[i].remaining();
        }
        // Header bytes 3 and 4 hold the body length, big-endian: 0x01 0x00 gives 256, plus the
        // 5-byte header, 261.
        int len = 5 + (((buf[3] & 0xff) << 8) | (buf[4] & 0xff));
        // Checked before any put, so on overflow no buffer is changed and the record stays.
        if (len > room) {
            throw new IOException(new BufferOverflowException());
        }
        int off = 0;
        for (int i = 0; i < dst.length && off < len; i++) {
            int n = Math.min(dst[i].remaining(), len - off);
            dst[i].put(buf, off, n);
            off += n;
        }
        // The records behind are moved to the front so that the next drain again starts at a
        // header.
        System.arraycopy(buf, len, buf, 0, count - len);
        count -= len;
        return len;
    }
}
