/*
 * Base64-encodes the credentials once, when the entry is built, so the header value never changes.
 * getHeaderValue ignores the URL and method, and setHeaders ignores the challenge and always
 * succeeds. Because preemptive authorization is supported, the header can be sent before any
 * challenge arrives.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic authentication (RFC 7617): the base64 of user:password, sent with
 * every request.
 */
class BasicAuthentication extends AuthenticationInfo {

    /** The encoded credentials that follow "Basic ". */
    private final String credentials;

    BasicAuthentication(boolean isProxy, String host, int port, String realm, PasswordAuthentication pw) {
        this(isProxy, host, port, realm, encode(pw));
    }

    /** @param credentials the encoded credentials, as an AuthCallback gives them */
    BasicAuthentication(boolean isProxy, String host, int port, String realm, String credentials) {
        super('B', isProxy, host, port, realm);
        this.credentials = credentials;
    }

    BasicAuthentication(boolean isProxy, URL url, String realm, PasswordAuthentication pw) {
        this(isProxy, url, realm, encode(pw));
    }

    BasicAuthentication(boolean isProxy, URL url, String realm, String credentials) {
        super('B', isProxy, url, realm);
        this.credentials = credentials;
    }

    private static String encode(PasswordAuthentication pw) {
        // The user and password are joined with ':' and encoded as ISO-8859-1, so characters
        // outside it become '?'; for example, "u" and "p" give "u:p", which encodes to "dTpw".
        String plain = pw.getUserName() + ":" + new String(pw.getPassword());
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The deepest directory both paths lie in. */
    static String getRootPath(String cachedPath, String newPath) {
        // Takes the common prefix and cuts it back to a directory; "/a/b/x" and "/a/c/y" give
        // "/a/", and "/a/bc" and "/a/bd" share "/a/b", which also gives "/a/".
        int n = Math.min(cachedPath.length(), newPath.length());
        int i = 0;
        while (i < n && cachedPath.charAt(i) == newPath.charAt(i)) {
            i++;
        }
        return reducePath(cachedPath.substring(0, i));
    }

    boolean supportsPreemptiveAuthorization() {
        return true;
    }

    String getHeaderValue(URL url, String method) {
        return "Basic " + credentials;
    }

    boolean setHeaders(AuthenticatingHttpURLConnection conn, HeaderParser p, String raw) {
        // The header name follows isProxy, so the same entry fits both a server and a proxy.
        conn.setHeaderInternal(getHeaderName(), getHeaderValue(null, null));
        return true;
    }
}
