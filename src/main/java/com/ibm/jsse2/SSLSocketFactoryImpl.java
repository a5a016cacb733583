package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket Factory that produces AltSSLSockets
 * @see javax.net.ssl.SSLSocketFactory
 * @see com.ibm.jsse2.AltSSLSocket
 */
public final class SSLSocketFactoryImpl extends SSLSocketFactory
{
    private static SSLContextImpl defaultContext = null;

    private SSLContextImpl context;

    /**
     * The constructor <code>SSLSocketFactoryImpl</code> sets the default
     * SSLContextImpl.
     */
    public SSLSocketFactoryImpl() {
        this.context = SSLContextImpl.getDefaultImpl();
    }
    
    /**
	 * The constructor <code>SSLSocketFactoryImpl</code> sets the given
	 * SSLContextImpl.
	 */
    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    /**
	 * Returns an unconnected socket.  This call creates a AltSSLSocket object.
	 * @return a socket.
	 * @see  javax.net.ssl.SSLSocket
	 */
    public Socket createSocket() {
        return new AltSSLSocket(context);
	}
    
    /**
	 * Returns a socket.
     * <p> This call creates a AltSSLSocket object.
     * @param  host  where this socket should be connected to
     * @param  port	port to connect to
	 * @return a socket.
	 * @see  javax.net.ssl.SSLSocket
	 */
    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException {
        return new AltSSLSocket(context, host, port);
	}
    

    /**
     * Returns a new socket that is layered over an existing socket
     * connection to the named host, at the given port.
     *
     * @param s The existing socket connected to host
     * @param host The named host to be connected
     * @param port The port to be contacted on the host
     * @param autoClose Whether the underlying socket should
     *  be closed when this socket is closed.
     *
     * @return an <code> java.net.Socket</code> object
     *
     * @throws IOException  if there are network related issues during the
     *  creation of the socket.
     */
    public Socket createSocket(Socket s, String host, int port,
									   	boolean autoClose) throws IOException
	{
		return new AltSSLSocket(context, s, host, port, autoClose);
	}
	
    /**
	 * Returns a socket.
     * <p> This call creates a AltSSLSocket object.
     * @param host where this socket should be connected to
     * @param port	port to connect to
	 * @return a socket.
	 */
    public Socket createSocket(InetAddress host, int port)
        throws IOException {
		return new AltSSLSocket(context, host, port);
	}
    
    /**
     * Creates a socket.
     * <p>
     * This call creates a AltSSLSocket object.
     * @param  host  host is used in creating a socket.
     * @param  port  port is used in creating a socket.
     * @param  localHost  the host the socket is to be bound to.
     * @param  localPort  the port the socket is to be bound to.
	 * @return a socket.
     * @throws  IOException  exception might be thrown and it is
     * declared in the Socket.
     * @see  javax.net.ssl.SSLSocket
	 */
    public Socket createSocket(String host, int port,
                        InetAddress localHost, int localPort)
        throws IOException {
        return new AltSSLSocket(context, host, port, localHost, localPort);
	}

    /**
     * Creates a socket.
     * <p>
     * This call creates a AltSSLSocket object.
     * @param  remoteHost  host is used in creating a socket.
     * @param  remotePort  remote port is used in creating a socket.
     * @param  localHost  the host to which the socket is to be bound.
     * @param  localPort  the port to which the socket is to be bound.
     * @return  socket created.
     * @throws  IOException  exception might be thrown and it is
     * declared in the Socket.
     * @see  javax.net.ssl.SSLSocket
     */
    public Socket createSocket(InetAddress remoteHost,
                                        int remotePort,
                                        InetAddress localHost,
                                        int localPort) throws IOException {
        return new AltSSLSocket(context, remoteHost, remotePort, localHost, localPort);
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
