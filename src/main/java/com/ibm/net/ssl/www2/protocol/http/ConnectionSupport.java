package com.ibm.net.ssl.www2.protocol.http;

/**
 * Where the requests in progress are registered. Nothing asks for them, so
 * none are kept.
 */
class ConnectionSupport {

    static final ConnectionSupport instance = new ConnectionSupport();

    void register(RequestInfo entry) {
    }

    void unregister(RequestInfo entry) {
    }
}
