package com.ibm.net.ssl.www2.protocol.http;

/**
 * Progress of one request: the bytes expected (the content length, which the
 * body streams are limited to). Nothing reads the file, content type or bytes
 * read it is given, so they are not kept.
 */
public class RequestInfo {

    long expected;

    public RequestInfo(String file, String contentType) {
    }

    public void setDetails(String file, String contentType) {
    }

    public void update(long read, long expected) {
        this.expected = expected;
    }
}
