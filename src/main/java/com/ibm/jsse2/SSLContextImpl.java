/*
 * Holds the state that every socket factory, server socket factory and engine made from one
 * context shares: one X509 key manager, a trust manager wrapped in a TrustManagerWrapper, a random
 * source, separate client and server session caches, and two lazily made RSA key pairs. engineInit
 * must run before anything reads that state, because the manager and random fields stay null until
 * then. getDefaultImpl does this once for a shared instance. Factories and engines are given this
 * context and read the managers, the random source and the RSA keys through the package-private
 * getters.
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL context: the key and trust managers, the random source, the session
 * caches and the ephemeral RSA keys its connections share, and the factories
 * and engines that make those connections.
 */
public final class SSLContextImpl extends SSLContextSpi {

    /**
     * Built lazily under the class lock by getDefaultImpl, and null until the first call.
     */
    private static SSLContextImpl defaultImpl;

    /** The protocols a new engine enables. */
    String[] enabledProtocols = ConnectionParams.getSupported().getNames();

    /**
     * Null until engineInit succeeds.
     */
    private X509KeyManager keyManager;

    /**
     * Null until engineInit succeeds; after that it is always a TrustManagerWrapper, whether the
     * manager came from the caller or from the default factory.
     */
    private TrustManagerWrapper trustManager;

    private SecureRandom random;

    /**
     * The client and server caches are kept apart, so a server lookup by id never sees a session
     * the client stored under a host and port, and the reverse.
     */
    private final SessionCache clientCache = new SessionCache();

    private final SessionCache serverCache = new SessionCache();

    /** The cached ephemeral RSA keys: [0] for export suites, [1] for the others. */
    private final KeyPair[] rsaKeys = new KeyPair[2];

    /** The context the factories' public constructors use, with the JDK's default managers. */
    static synchronized SSLContextImpl getDefaultImpl() {
        if (defaultImpl == null) {
            // Stored only after init succeeds, so a failed init leaves defaultImpl null and the
            // next call tries again; the checked failure becomes an IllegalStateException because
            // the callers cannot throw it.
            SSLContextImpl context = new SSLContextImpl();
            try {
                context.engineInit(null, null, null);
            } catch (KeyManagementException e) {
                throw new IllegalStateException(e);
            }
            defaultImpl = context;
        }
        return defaultImpl;
    }

    /**
     * Takes the first X509 key and trust manager given. Where none is given it
     * uses the JDK's default ones: the javax.net.ssl.keyStore key store, and the
     * trust store the JDK's trust manager factory reads.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        try {
            // A null array, an empty one, or one without an X509KeyManager makes first return
            // null, and the default key managers are loaded instead; for example, given only a
            // non-X509 manager, the defaults are used.
            X509KeyManager k = first(km, X509KeyManager.class);
            keyManager = k != null ? k : first(defaultKeyManagers(), X509KeyManager.class);
            X509TrustManager t = first(tm, X509TrustManager.class);
            if (t == null) {
                // Init with a null KeyStore makes the factory read the JDK's default trust store;
                // only this default path is wrapped as StrictTrustManager, while a caller's
                // manager gets a plain TrustManagerWrapper.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                t = new StrictTrustManager(first(tmf.getTrustManagers(), X509TrustManager.class));
            }
            trustManager = new TrustManagerWrapper(t);
        } catch (GeneralSecurityException | IOException e) {
            // Both failure kinds become the one checked exception engineInit may throw; keyManager
            // may already have been replaced when the trust setup fails, while trustManager and
            // random keep their old values.
            throw new KeyManagementException(e);
        }
        random = sr != null ? sr : new SecureRandom();
    }

    /**
     * Scans in array order and returns the first element of the type; null elements are skipped
     * because isInstance(null) is false, and a null array or no match gives null.
     */
    private static <T> T first(Object[] managers, Class<T> type) {
        for (int i = 0; managers != null && i < managers.length; i++) {
            if (type.isInstance(managers[i])) {
                return type.cast(managers[i]);
            }
        }
        return null;
    }

    /**
     * Reads the standard javax.net.ssl key store properties; without a keyStore property no file
     * is read and the factory is initialised with a null KeyStore, and the password is null when
     * its property is unset.
     */
    private static KeyManager[] defaultKeyManagers() throws GeneralSecurityException, IOException {
        String file = System.getProperty("javax.net.ssl.keyStore");
        String pass = System.getProperty("javax.net.ssl.keyStorePassword");
        char[] password = pass == null ? null : pass.toCharArray();
        KeyStore ks = null;
        if (file != null) {
            ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
            // try-with-resources closes the file even when load throws, for example on a wrong
            // password.
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, password);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        return kmf.getKeyManagers();
    }

    X509KeyManager getKeyManager() {
        return keyManager;
    }

    /**
     * Returns the same object as getKeyManager; both names are served by one field.
     */
    X509KeyManager getX509KeyManager() {
        return getKeyManager();
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Returns the same object as getTrustManager.
     */
    X509TrustManager getX509TrustManager() {
        return getTrustManager();
    }

    SecureRandom getSecureRandom() {
        return random;
    }

    /** The context keeps its ephemeral keys itself. */
    SSLContextImpl getEphemeralKeyManager() {
        return this;
    }

    /**
     * The ephemeral RSA key pair, made once per context: 512 bits for export
     * suites, 1024 otherwise. Null when no key could be made.
     */
    synchronized KeyPair getRSAKeyPair(boolean export, SecureRandom sr) {
        // Slot 0 holds the export key and slot 1 the other, so each kind is generated at most once
        // per context; the method lock keeps two threads from both generating, and only the first
        // caller's sr is used.
        int i = export ? 0 : 1;
        if (rsaKeys[i] == null) {
            try {
                KeyPairGenerator kpg = CryptoProviders.getKeyPairGenerator("RSA");
                kpg.initialize(export ? 512 : 1024, sr);
                rsaKeys[i] = kpg.generateKeyPair();
            } catch (GeneralSecurityException e) {
                // A failure is not cached: the slot stays null, so the next call tries to generate
                // again.
                return null;
            }
        }
        return rsaKeys[i];
    }

    protected SessionCache engineGetClientSessionContext() {
        return clientCache;
    }

    protected SessionCache engineGetServerSessionContext() {
        return serverCache;
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        // Each call makes a new factory bound to this context, so every factory shares its
        // managers and caches.
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine() {
        // Each engine is a new SSLEngineImpl bound to this context; only the SSLEngine view it
        // returns goes to the caller.
        return new SSLEngineImpl(this).asSSLEngine();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SSLEngineImpl(this, host, port).asSSLEngine();
    }
}
