package com.ibm.net.ssl.www2.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body limited to the length its request entry expects. The entry
 * is unregistered once the body is read or closed.
 */
class ProgressInputStream extends FilterInputStream {

    final RequestInfo entry;

    private long count;

    boolean finished;

    ProgressInputStream(InputStream in, RequestInfo entry) {
        super(in);
        this.entry = entry;
    }

    long remaining() {
        return entry.expected - count;
    }

    public int read() throws IOException {
        if (remaining() <= 0) {
            finish();
            return -1;
        }
        int c = in.read();
        if (c < 0) {
            finish();
            return -1;
        }
        advance(1);
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining() <= 0) {
            finish();
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, remaining()));
        if (n < 0) {
            finish();
            return -1;
        }
        advance(n);
        return n;
    }

    public long skip(long n) throws IOException {
        long k = in.skip(Math.min(n, remaining()));
        advance(k);
        return k;
    }

    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining());
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        finish();
        in.close();
    }

    private void advance(long n) {
        count += n;
        if (remaining() <= 0) {
            finish();
        }
    }

    /** Called once, when the body has been read to its end or the stream is closed. */
    void finish() {
        if (finished) {
            return;
        }
        finished = true;
        ConnectionSupport.instance.unregister(entry);
    }
}
