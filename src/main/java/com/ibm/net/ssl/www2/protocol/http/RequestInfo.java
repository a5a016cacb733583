package com.ibm.net.ssl.www2.protocol.http;

/**
 * Progress of one request: the file, its content type, the bytes read and the
 * bytes expected (the content length, which the body streams are limited to).
 */
public class RequestInfo {

    String file;

    String contentType;

    long read;

    long expected;

    public RequestInfo(String file, String contentType) {
        setDetails(file, contentType);
    }

    public void setDetails(String file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    public void update(long read, long expected) {
        this.read = read;
        this.expected = expected;
    }
}
