// Stand-in for the outside package com.ibm.compat, written from its callers.
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads ByteBuffers in order, each from its position, advancing them.
 * Exhausted buffers answer -2 (more input may come later), not -1 (end of stream).
 */
public class ByteBufferArrayInputStream extends InputStream {

    private final ByteBuffer[] buffers;

    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public int read() {
        for (ByteBuffer buffer : buffers) {
            if (buffer.hasRemaining()) {
                return buffer.get() & 0xff;
            }
        }
        return -2;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int read = 0;
        for (int i = 0; i < buffers.length && read < len; i++) {
            int n = Math.min(len - read, buffers[i].remaining());
            buffers[i].get(b, off + read, n);
            read += n;
        }
        return read == 0 ? -2 : read;
    }
}
