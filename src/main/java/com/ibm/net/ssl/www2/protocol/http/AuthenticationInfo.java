/*
 * Base for the credentials of one scheme, kept in one static list that every lookup and change
 * locks. A server lookup takes the cached entry with the longest directory prefix of the URL's
 * path, while the find methods return the first match in list order. Adding an entry removes any
 * entry equal in every key field first. Subclasses supply the header value and how it is set on a
 * connection.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Credentials for a server or a proxy, cached globally: a server entry is
 * kept per protocol, host, port, realm and path prefix, a proxy entry per
 * host, port and realm.
 */
abstract class AuthenticationInfo implements Cloneable {

    /**
     * A list, not a map: each lookup scans every entry in the order they were added.
     */
    private static final List<AuthenticationInfo> cache = new ArrayList<>();

    /** 'B', 'D' or NTLMAuthentication.NTLM_AUTH. */
    final char type;

    final boolean isProxy;

    final String protocol;

    final String host;

    final int port;

    final String realm;

    /** The directory the credentials cover; null for a proxy. */
    String path;

    /**
     * Leaves protocol and path null, and matches rejects an entry without a protocol, so only the
     * proxy lookups can find an entry built this way.
     */
    AuthenticationInfo(char type, boolean isProxy, String host, int port, String realm) {
        this.type = type;
        this.isProxy = isProxy;
        this.protocol = null;
        this.host = host.toLowerCase();
        this.port = port;
        this.realm = realm;
    }

    AuthenticationInfo(char type, boolean isProxy, URL url, String realm) {
        this.type = type;
        this.isProxy = isProxy;
        this.protocol = url.getProtocol().toLowerCase();
        this.host = url.getHost().toLowerCase();
        // A URL without a port takes the protocol's default; for example, an https URL gives 443.
        this.port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        this.realm = realm;
        // For example, "/a/b/c.html" is stored as "/a/b/".
        this.path = reducePath(url.getPath());
    }

    /** Cached server credentials whose path covers the URL's path. */
    static AuthenticationInfo getServerAuth(URL url) {
        // An empty URL path is treated as "/", so it is covered only by an entry whose path is
        // "/".
        String urlPath = url.getPath().length() == 0 ? "/" : url.getPath();
        AuthenticationInfo best = null;
        synchronized (cache) {
            for (AuthenticationInfo a : cache) {
                // A null realm and '\0' match any realm and scheme; for "/a/b" with cached paths
                // "/" and "/a/", the longer "/a/" wins.
                if (a.matches(url, null, '\0') && urlPath.startsWith(a.path)
                        && (best == null || a.path.length() > best.path.length())) {
                    best = a;
                }
            }
        }
        return best;
    }

    /** Cached credentials for the proxy; null when there is no proxy. */
    static AuthenticationInfo getProxyAuth(String host, int port) {
        // A null host returns null without scanning the cache.
        return host == null ? null : findProxyAuth(host, port, null, '\0');
    }

    /** Cached server credentials for the realm; type '\0' takes any scheme. */
    static AuthenticationInfo findServerAuth(URL url, String realm, char type) {
        synchronized (cache) {
            for (AuthenticationInfo a : cache) {
                if (a.matches(url, realm, type)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Cached proxy credentials for the realm (null: any); type '\0' takes any scheme. */
    static AuthenticationInfo findProxyAuth(String host, int port, String realm, char type) {
        synchronized (cache) {
            for (AuthenticationInfo a : cache) {
                if (a.isProxy && a.host.equalsIgnoreCase(host) && a.port == port
                        && (realm == null || realm.equals(a.realm)) && (type == '\0' || type == a.type)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The directory of a path: everything up to and including its last '/'. */
    static String reducePath(String path) {
        int slash = path.lastIndexOf('/');
        // A path with no slash, including "", gives "/".
        return slash < 0 ? "/" : path.substring(0, slash + 1);
    }

    private boolean matches(URL url, String realm, char type) {
        int urlPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        // Only server entries can match, because proxy entries fail the !isProxy test.
        return !isProxy && protocol != null && protocol.equalsIgnoreCase(url.getProtocol())
                && host.equalsIgnoreCase(url.getHost()) && port == urlPort
                && (realm == null || realm.equals(this.realm)) && (type == '\0' || type == this.type);
    }

    private boolean sameEntry(AuthenticationInfo a) {
        // Compares the fields exactly; hosts need no case folding because both constructors
        // lowercase them.
        return a.type == type && a.isProxy == isProxy && a.host.equals(host) && a.port == port
                && Objects.equals(a.protocol, protocol) && Objects.equals(a.realm, realm)
                && Objects.equals(a.path, path);
    }

    /** Puts this entry in the cache in place of an equal one. */
    void addToCache() {
        synchronized (cache) {
            // The replacement goes to the end of the list, so first-match lookups reach older,
            // differing entries before it.
            cache.removeIf(this::sameEntry);
            cache.add(this);
        }
    }

    void removeFromCache() {
        synchronized (cache) {
            // Removes every entry equal in its fields, not only this object.
            cache.removeIf(this::sameEntry);
        }
    }

    /** Nothing is held between a lookup and the end of the request: nothing to release. */
    void endAuthRequest() {
    }

    String getHeaderName() {
        return isProxy ? "Proxy-Authorization" : "Authorization";
    }

    /** Whether the header may be sent before the peer asks for it. */
    abstract boolean supportsPreemptiveAuthorization();

    abstract String getHeaderValue(URL url, String method);

    /**
     * Sets the authorization header on the connection in answer to the
     * challenge (raw text, parsed in p when p is not null).
     *
     * @return false when no header can be made
     */
    abstract boolean setHeaders(AuthenticatingHttpURLConnection conn, HeaderParser p, String raw);

    /** Whether the challenge only says the credentials' nonce expired. */
    boolean isAuthorizationStale(String raw) {
        return false;
    }

    /** Checks the peer's authentication-info header (may be null). */
    void checkResponse(String header, String method, URL url) throws IOException {
    }

    protected Object clone() {
        // A shallow copy: both objects share the same field values.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
