package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler of http URLs: opens an {@link AuthenticatingHttpURLConnection},
 * through the given proxy if one is set.
 */
public class Handler extends URLStreamHandler {

    protected String proxyHost;

    protected int proxyPort;

    public Handler() {
        this(null, -1);
    }

    public Handler(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    protected URLConnection openConnection(URL u) throws IOException {
        return new AuthenticatingHttpURLConnection(u, this);
    }

    protected int getDefaultPort() {
        return 80;
    }
}
