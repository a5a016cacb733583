// Stand-in for the outside package com.ibm.compat, written from its callers.
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a ByteBuffer from its position, advancing it. An exhausted buffer
 * answers -2 (more input may come later), not -1 (end of stream).
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int read() {
        return buffer.hasRemaining() ? buffer.get() & 0xff : -2;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int n = Math.min(len, buffer.remaining());
        if (n == 0) {
            return -2;
        }
        buffer.get(b, off, n);
        return n;
    }
}
