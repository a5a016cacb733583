package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response on a kept-alive connection. Once the body is read,
 * the connection is handed back for reuse; closing early drains the rest if it
 * has already arrived, else (and when the body ends short) closes the connection.
 */
class KeepAliveStream extends ProgressInputStream {

    private final SecureHttpConnection hc;

    KeepAliveStream(InputStream in, RequestInfo entry, SecureHttpConnection hc) {
        super(in, entry);
        this.hc = hc;
    }

    void finish() {
        if (!finished) {
            super.finish();
            if (remaining() > 0) {
                hc.closeConnection();
            } else {
                hc.release();
            }
        }
    }

    public void close() throws IOException {
        if (!finished && in.available() >= remaining()) {
            while (!finished && skip(remaining()) > 0) {
            }
        }
        finish();
    }
}
