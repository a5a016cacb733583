package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The request body, kept in memory so its length is known before it is sent
 * and it can be sent again. Closed when the request is sent.
 */
public class PosterOutputStream extends OutputStream {

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    private boolean closed;

    public synchronized void write(int b) throws IOException {
        checkOpen();
        buf.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        buf.write(b, off, len);
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized int size() {
        return buf.size();
    }

    public synchronized void writeTo(PrintStream out) throws IOException {
        buf.writeTo(out);
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
    }
}
