/*
 * Makes each accepted connection an AltSSLSocket that carries a copy of the server socket's
 * current settings: cipher suites, protocols, client-auth mode, client or server mode, and whether
 * sessions may be created. All setters and getters lock the server socket, and accept reads the
 * settings under the same lock, so each new socket gets one consistent set. The setters put in new
 * CipherSuiteList and ConnectionParams objects rather than change the old ones, so sockets already
 * accepted keep the objects they were given.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * The SSL server socket: it accepts AltSSLSockets that take its settings.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final SSLContextImpl context;

    /**
     * Starts from CipherSuiteList.getFips() rather than from anything the context holds.
     */
    private CipherSuiteList enabledCipherSuites = CipherSuiteList.getFips();

    private ConnectionParams protocols;

    /**
     * One field holds none, need or want, so setNeedClientAuth and setWantClientAuth overwrite
     * each other: setNeedClientAuth(true) followed by setWantClientAuth(false) leaves none.
     */
    private byte clientAuthMode = SSLEngineImpl.CLIENT_AUTH_NONE;

    private boolean useClientMode;

    private boolean enableSessionCreation = true;

    SSLServerSocketImpl(SSLContextImpl ctx) throws IOException {
        // Makes an unbound socket, to be bound later through the ServerSocket bind methods.
        super();
        context = ctx;
        protocols = new ConnectionParams(ctx.enabledProtocols);
    }

    SSLServerSocketImpl(int port, int backlog, SSLContextImpl ctx) throws IOException {
        super(port, backlog);
        context = ctx;
        protocols = new ConnectionParams(ctx.enabledProtocols);
    }

    SSLServerSocketImpl(int port, int backlog, InetAddress address, SSLContextImpl ctx) throws IOException {
        super(port, backlog, address);
        context = ctx;
        protocols = new ConnectionParams(ctx.enabledProtocols);
    }

    /** Accepts a connection as an AltSSLSocket, in server mode unless client mode is set. */
    public Socket accept() throws IOException {
        AltSSLSocket s;
        // Only the snapshot of the settings is taken under the lock; implAccept blocks outside it,
        // so setters and getters do not wait for a client to connect.
        synchronized (this) {
            s = new AltSSLSocket(context, useClientMode, enabledCipherSuites, protocols, clientAuthMode,
                    enableSessionCreation);
        }
        // implAccept attaches the incoming connection to s, so the caller gets the
        // already-configured AltSSLSocket.
        implAccept(s);
        return s;
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.getNames();
    }

    public String[] getSupportedCipherSuites() {
        // Initialises the suite list before reading the default list from it.
        CipherSuiteList.init();
        return CipherSuiteList.getDefault().getNames();
    }

    public String[] getSupportedProtocols() {
        return ConnectionParams.getSupported().getNames();
    }

    public synchronized void setEnabledProtocols(String[] names) {
        protocols = new ConnectionParams(names);
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getNames();
    }

    public synchronized void setNeedClientAuth(boolean flag) {
        // Passing false clears any mode, including a want mode set earlier.
        clientAuthMode = flag ? SSLEngineImpl.CLIENT_AUTH_NEED : SSLEngineImpl.CLIENT_AUTH_NONE;
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED;
    }

    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? SSLEngineImpl.CLIENT_AUTH_WANT : SSLEngineImpl.CLIENT_AUTH_NONE;
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT;
    }

    public synchronized void setUseClientMode(boolean flag) {
        useClientMode = flag;
    }

    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
