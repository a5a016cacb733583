package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Factory for SSL server sockets.
 */
public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory
{
	/**
	 * <code>DEFAULT_BACKLOG</code> is the backlog used when none is given.
	 */
    private static final int DEFAULT_BACKLOG = 50;

	/**
	 * <code>context</code> is the context the created server sockets use.
	 */
    private SSLContextImpl context;

	/**
	 * The constructor <code>SSLServerSocketFactoryImpl</code> sets the
	 * default SSLContextImpl.
	 */
    public SSLServerSocketFactoryImpl() {
        this.context = SSLContextImpl.getDefaultImpl();
	}

	/**
	 * The constructor <code>SSLServerSocketFactoryImpl</code> sets a
	 * SSLContextImpl.
	 * @param  context  <code>SSLContextImpl</code> used by the created
	 * server sockets.
	 */
    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
	}

	/**
	 * Returns an unbound server socket.  This call creates a
	 * SSLServerSocketImpl object.
	 * @return a server socket.
	 * @throws  IOException  because it is declared in the ServerSocket.
	 * @see  java.net.ServerSocket
	 * @see  SSLServerSocketImpl
	 */
    public ServerSocket createServerSocket() throws IOException {
        return new SSLServerSocketImpl(this.context);
	}

	/**
	 * Returns a server socket.  This call creates a SSLServerSocketImpl
	 * object with a backlog of 50.
 	 * @param  port  port server listens to.
	 * @return a server socket.
	 * @throws  IOException  because it is declared in the ServerSocket.
	 * @see  java.net.ServerSocket
	 * @see  SSLServerSocketImpl
	 */
    public ServerSocket createServerSocket(int port)
        throws IOException {
        return new SSLServerSocketImpl(port, DEFAULT_BACKLOG, this.context);
	}

	/**
	 * Returns a server socket.  This call creates a SSLServerSocketImpl
	 * object.
 	 * @param  port  port server listens to.
 	 * @param  backlog	backlog to use when binding the ServerSocket.
	 * @return a server socket.
	 * @throws  IOException  because it is declared in the ServerSocket.
	 * @see  java.net.ServerSocket
	 * @see  SSLServerSocketImpl
	 */
    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException {
        return new SSLServerSocketImpl(port, backlog, this.context);
	}

	/**
	 * Returns a server socket.  This call creates a SSLServerSocketImpl
	 * object.
 	 * @param  port  port server listens to.
 	 * @param  backlog	backlog to use when binding the ServerSocket.
	 * @param  ifAddress	address to bind the socket with.
	 * @return a server socket.
	 * @throws  IOException  because it is declared in the ServerSocket.
	 * @see  java.net.ServerSocket
	 * @see  SSLServerSocketImpl
	 */
    public ServerSocket createServerSocket(int port,
    												int backlog, 
													InetAddress ifAddress)
        throws IOException {
        return new SSLServerSocketImpl(port, backlog, ifAddress, this.context);
	}

	/**
	 * <code>getDefaultCipherSuites</code> returns the list of default cipher
	 * suites enabled for the SSL connections.
	 * @return	the array of names of the cipher suites enabled for SSL
	 *          connections.
	 */
	public String[] getDefaultCipherSuites() {
	    CipherSuiteList.init();
	    return (CipherSuiteList.getFips().getNames());
	}	

	/**
	 * Returns the list of cipher suites which are supported by the SSL
	 * connections.
	 * @return	the list of cipher suites supported by the SSL connections.
	 */
	public String[] getSupportedCipherSuites() {
	    CipherSuiteList.init();
	    return (CipherSuiteList.getDefault().getNames());
	}
}
