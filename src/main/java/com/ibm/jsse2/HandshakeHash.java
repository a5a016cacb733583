/*
 * Keeps what a completed handshake agreed on and serves it through SSLSession: the version, suite,
 * id, master secret and both certificate chains. Version, suite, id, host and port are fixed at
 * construction. The master secret and certificates are set later, and context records the session
 * cache the session joins. Values bound by the application live in a map guarded by the session's
 * lock, and binding listeners are told when a value is added, replaced or removed.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * An SSL session: the protocol version, cipher suite, id and master secret a
 * handshake agreed on, the certificates of both sides, and the values the
 * application binds to it.
 */
final class HandshakeHash implements SSLSession {

    /** The session of a connection before its first handshake: the null suite, an empty id. */
    static final HandshakeHash INITIAL = new HandshakeHash(ProtocolVersion.INITIAL,
            CipherSuite.NULL_WITH_NULL_NULL, new SessionId(new byte[0]), null, -1);

    /**
     * Another name for INITIAL, the one instance that invalidate leaves untouched.
     */
    static final HandshakeHash NULL_SESSION = INITIAL;

    private final ProtocolVersion protocolVersion;

    private final CipherSuite suite;

    private final SessionId sessionId;

    private final String host;

    private final int port;

    /**
     * Set once, when the object is built.
     */
    private final long creationTime = System.currentTimeMillis();

    /**
     * Starts equal to the creation time until setLastAccessedTime is called.
     */
    private long lastAccessedTime = creationTime;

    private byte[] masterSecret;

    private X509Certificate[] peerCertificates;

    private X509Certificate[] localCertificates;

    private boolean invalidated;

    private final Map<String, Object> values = new HashMap<String, Object>();

    /** The cache the session was put in, or null. */
    SessionCache context;

    /** A client session: the id is the one the server sent. */
    HandshakeHash(ProtocolVersion protocolVersion, CipherSuite suite,
            SessionId sessionId, String host, int port) {
        this.protocolVersion = protocolVersion;
        this.suite = suite;
        this.sessionId = sessionId;
        this.host = host;
        this.port = port;
    }

    /** A server session with a new random 32-byte id. */
    HandshakeHash(ProtocolVersion protocolVersion, CipherSuite suite,
            SecureRandom random, String host, int port) {
        // Each server session gets a new id drawn from the given SecureRandom.
        this(protocolVersion, suite, new SessionId(randomId(random)), host, port);
    }

    private static byte[] randomId(SecureRandom random) {
        byte[] id = new byte[32];
        random.nextBytes(id);
        return id;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return suite;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    byte[] getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(byte[] secret) {
        masterSecret = secret;
    }

    void setPeerCertificates(X509Certificate[] certificates) {
        peerCertificates = certificates;
    }

    void setLocalCertificates(X509Certificate[] certificates) {
        localCertificates = certificates;
    }

    /** Nothing asks whether the client was authenticated, so it is not kept. */
    void setClientAuthenticated(boolean authenticated) {
    }

    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    /** Whether a later handshake may resume the session: it has an id and is not invalidated. */
    boolean isRejoinable() {
        // The empty id makes INITIAL never rejoinable. The invalidated flag is never cleared, so
        // an invalidated session stays unrejoinable.
        return !invalidated && sessionId.getLength() != 0;
    }

    /** No compression method other than null is used. */
    byte getCompression() {
        return 0;
    }

    public byte[] getId() {
        return sessionId.getBytes();
    }

    public SSLSessionContext getSessionContext() {
        return context;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /** Invalidates the session; the null session stays as it is. */
    public void invalidate() {
        // INITIAL is one shared static instance, so it is left as it is.
        if (this != NULL_SESSION) {
            invalidated = true;
        }
    }

    public boolean isValid() {
        // Valid means rejoinable, so INITIAL and any invalidated session report false.
        return isRejoinable();
    }

    public synchronized void putValue(String name, Object value) {
        // Any replaced value is unbound before the new one is bound, so putting the same listener
        // again gives it an unbound event and then a bound event. Listeners are called while the
        // session's lock is held.
        unbound(name, values.put(name, value));
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    public synchronized void removeValue(String name) {
        unbound(name, values.remove(name));
    }

    public synchronized String[] getValueNames() {
        // A snapshot of the names, so later changes to the map do not show in it.
        return values.keySet().toArray(new String[0]);
    }

    private void unbound(String name, Object value) {
        // Only values that implement SSLSessionBindingListener are told; for others nothing
        // happens.
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    /** The peer's certificate chain; throws when the peer was not authenticated. */
    public X509Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return peerCertificates;
    }

    public Certificate[] getLocalCertificates() {
        return localCertificates;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The subject of the first certificate in the chain. With no certificates, the same
        // SSLPeerUnverifiedException is thrown.
        return getPeerCertificates()[0].getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        // Null when no local certificates were set.
        return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return suite.name;
    }

    public String getProtocol() {
        return protocolVersion.name;
    }

    public String getPeerHost() {
        return host;
    }

    public int getPeerPort() {
        return port;
    }

    /** The largest record: as SSLEngineImpl's. */
    public int getPacketBufferSize() {
        return 18432;
    }

    /** The largest record plaintext: as SSLEngineImpl's. */
    public int getApplicationBufferSize() {
        return 16384;
    }

    public String toString() {
        return "[Session" + sessionId + ", " + suite + "]";
    }
}
