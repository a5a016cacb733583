package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HeaderMap;
import com.ibm.net.ssl.www2.protocol.https.HostPatternPool;
import com.ibm.net.ssl.www2.protocol.https.PatternException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

/**
 * HTTP connection to a server, opened directly or through a proxy,
 * which can be kept alive and reused from a cache.
 */

public class SecureHttpConnection extends NetworkClient {

	// set when the connection is reused from the cache
	protected boolean streamDone = false;

	private boolean released;
	
	//  request is saved here in case a resend is necessary. 
	HeaderMap request;
	PosterOutputStream postData = null;

	// resend only happens once. 
	boolean retried = false;
	
	// this is the list of site names that need to bypass the proxy. 
	private static HostPatternPool	nonProxyHosts = null;
	
	// this is so the we only create a new <code>HostPatternPool</code>
	// when the property actually changes.
	// Access to this variable is synchronized by the getClass() synchronized block
	private static String lastNoProxy = null;

	private final static int connectionLimit = 100;

	final static int DEFAULT_PORT = 80;

	public static String proxyHost = null;
	public static int proxyPort = DEFAULT_PORT;
	
	private String cachedProxyHost = null;
	private int cachedProxyPort = -1;
	
	protected boolean proxied = false;
	public boolean usingProxy = false;
	protected String serverAddress;
	protected int serverPort;

	protected static KeepAliveCache keepAliveCache = new KeepAliveCache();

	private static boolean keepAliveEnabled = true;
    static
    {
		String keepAliveProperty = (String)AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						return System.getProperty(decode(""));
					}

					private static String decode(String s) {
						char[] chars = s.toCharArray();
						int index = 0;
						while (index < chars.length) {
							int key;
							switch (index % 5) {
							case 0: key = 71; break;
							case 1: key = 105; break;
							case 2: key = 8; break;
							case 3: key = 33; break;
							default: key = 94; break;
							}
							chars[index] = (char) (chars[index] ^ key);
							index++;
						}
						return new String(chars);
					}
				});
		if (keepAliveProperty != null) keepAliveEnabled = new Boolean(keepAliveProperty).booleanValue();
		else keepAliveEnabled = true;
    }
	volatile boolean keepingAlive = false;
	int keepAliveRemaining = -1;
	int keepAliveTimeout = 0;
	
	protected URL url;

	public boolean pinned = false;

	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	// Closes and drops the idle kept-alive connections.
	public synchronized static void clearCache() {
		keepAliveCache.clear();
	}

	// Deserialized from the Keep-Alive response header
	int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}
	
	/**
	 * The proxy host may be given by one of two system properties.
	 *
	 * @return the proxy host, or null if none or empty
	 */
	private String getProxyHostProperty() {
		String result = null;
		
		// check the first property
		result = (String)AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					return System.getProperty(decode(""));
				}

				private static String decode(String s) {
					char[] chars = s.toCharArray();
					int index = 0;
					while (index < chars.length) {
						int key;
						switch (index % 5) {
						case 0: key = 121; break;
						case 1: key = 100; break;
						case 2: key = 38; break;
						case 3: key = 48; break;
						default: key = 17; break;
						}
						chars[index] = (char) (chars[index] ^ key);
						index++;
					}
					return new String(chars);
				}
			});
		
		// then the second one
		if (result == null) result = (String)AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					return System.getProperty(decode(""));
				}

				private static String decode(String s) {
					char[] chars = s.toCharArray();
					int index = 0;
					while (index < chars.length) {
						int key;
						switch (index % 5) {
						case 0: key = 21; break;
						case 1: key = 53; break;
						case 2: key = 127; break;
						case 3: key = 34; break;
						default: key = 92; break;
						}
						chars[index] = (char) (chars[index] ^ key);
						index++;
					}
					return new String(chars);
				}
			});
		
		// check system property is not an empty string too
		if ((result != null) && (result.length() == 0))
			return null;
		
		return result;
	}

	/**
	 * The proxy port is read from one of two system properties.
	 *
	 * @return int with the port property
	 */
	private int getProxyPortProperty() {
		final int[] i = new int[1];
		i[0] = 0;
		AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					if (System.getProperty(decode("")) != null)
						i[0] = Integer.getInteger(decode(""), DEFAULT_PORT).intValue();
					else i[0] = Integer.getInteger(decode(""), DEFAULT_PORT).intValue();
					return null;
				}

				private static String decode(String s) {
					char[] chars = s.toCharArray();
					int index = 0;
					while (index < chars.length) {
						int key;
						switch (index % 5) {
						case 0: key = 110; break;
						case 1: key = 82; break;
						case 2: key = 102; break;
						case 3: key = 106; break;
						default: key = 24; break;
						}
						chars[index] = (char) (chars[index] ^ key);
						index++;
					}
					return new String(chars);
				}
			});

		return i[0];
	}

	public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}

	/*
	 * return true if the host is in the list of hosts that bypass the proxy.
	 */
	private boolean isNonProxyHost(String host) {
	    String nonProxyHostsProperty = null;
    
	    // synchronize on the class so only one setting of nonProxyHosts is visible at a time.
	    synchronized (getClass()) {
	    	nonProxyHostsProperty = (String)AccessController.doPrivileged(
	                    new PrivilegedAction() {
							public Object run() {
								return System.getProperty(decode(""));
							}

							private static String decode(String s) {
								char[] chars = s.toCharArray();
								int index = 0;
								while (index < chars.length) {
									int key;
									switch (index % 5) {
									case 0: key = 79; break;
									case 1: key = 87; break;
									case 2: key = 103; break;
									case 3: key = 7; break;
									default: key = 103; break;
									}
									chars[index] = (char) (chars[index] ^ key);
									index++;
								}
								return new String(chars);
							}
	                    });
	        if (nonProxyHostsProperty == null) {
	           nonProxyHosts = null;
	        } else {
	            if (!nonProxyHostsProperty.equals(lastNoProxy)) {
	                HostPatternPool newProxyHosts = new HostPatternPool();
	                StringTokenizer newProxies = new StringTokenizer(nonProxyHostsProperty,"",false);
	                                                        
	                try {
	                	while (newProxies.hasMoreTokens()) {
	                		newProxyHosts.add(
	                				newProxies.nextToken().toLowerCase(),
	                				Boolean.TRUE);
	                	}
	                } catch (PatternException e) {
	                    System.err.println(decode("") + e);
	                }
	                nonProxyHosts = newProxyHosts;
	            }
        }
        lastNoProxy = nonProxyHostsProperty;
    }
        
    if (nonProxyHosts == null) {
			return false;
		} else {
			if (nonProxyHosts.match(host) != null) {
				return true;
			}
			return false;
		}
    }

	protected SecureHttpConnection() {
	}
    
	private SecureHttpConnection(URL url) throws IOException {
		this(url, null, -1, false);
	}

	protected SecureHttpConnection(URL url, boolean proxied) throws IOException {
		this(url, null, -1, proxied);
	}

	public SecureHttpConnection(URL url, String proxyHost, int proxyPort) throws IOException {
		this(url, proxyHost, proxyPort, false);
	}
	
	private SecureHttpConnection(URL url, String proxyHost, int proxyPort, boolean proxied) throws IOException {

		this.proxied = proxied;

		// cache the given proxy unless the connection is already proxied

		if (!proxied) {
			cachedProxyHost = proxyHost;
			cachedProxyPort = proxyPort < 0 ? getDefaultPort() : proxyPort;
		}

		// check here bacause InetAddress.getByName may throw UnknownHostException

		try {
			serverAddress = InetAddress.getByName(url.getHost()).getHostAddress();
		} catch (UnknownHostException e) {
			serverAddress = url.getHost();
		}
		this.url = url;
		this.serverPort = url.getPort();
		if (serverPort == -1) {
			serverPort = getDefaultPort();
		}

		connect();
	}
	
	/**
	 * Open a server connection for a given URL.
	 *
	 *@param url the URL for the object
	 *@exception IOException if an I/O error occurs while opening the server connection
	 */
	public static SecureHttpConnection open(URL url) throws IOException {
		return open(url, true);
	}

	public static SecureHttpConnection open(URL url, boolean useCache)
		throws IOException {
		return open(url, null, -1, useCache);
	}

	public static SecureHttpConnection open(
		URL url,
		String proxyHost,
		int proxyPort,
		boolean useCache)
		throws IOException {

		SecureHttpConnection c = null;

		// try to find it in the cache:

		if (useCache) {
			c = (SecureHttpConnection) keepAliveCache.get(url, null);

			if (c != null) {
				synchronized (c) {
					c.streamDone = true;
					// if it is released-but-not-reacquired, its
					// released flag is set; clear that now.
					c.released = false;
				}
			}
		}
		
		if (c == null) {
			c = new SecureHttpConnection(url, proxyHost, proxyPort);
		} else {
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				security.checkConnect(url.getHost(), url.getPort());
			}

			c.url = url;
		}

		return c;
	}
/* --------------------- end of static connection openers --------------------*/
    
/* ---------------------- instance methods -----------------------------------*/

	/**
	 * Returns the connection to the keep-alive cache if it may still be
	 * kept alive, otherwise closes it. Pinned connections are left alone.
	 */
	public void release() {
		
		if (pinned) return;
		
		keepAliveRemaining--;
		if ((keepAliveRemaining <= 0) || !isKeepingAlive() || printStream.checkError()) {
			// if we're keeping-alive too much, then don't.
			closeConnection();
		} else {
			releaseToCache();
		}

	}

	protected synchronized void releaseToCache() {
		if (released) return;
		released = true; 
		keepAliveCache.put(url, null, this);
	}

	public void closeCachedConnection() {
		SecureHttpConnection hc = (SecureHttpConnection) keepAliveCache.get(url, null);
		if (hc != null) {
			hc.closeConnection();
		}
	}

    public void openServer(String server, int port) throws IOException {
		socket = openSocket(server, port);
		try {
			printStream = new PrintStream(
				new BufferedOutputStream(socket.getOutputStream()),
					false, encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new InternalError(encoding+decode(""));
		}
		socket.setTcpNoDelay(true);
	}

	public boolean isCachingProxy() {
		return false;
	}
	
	public boolean isStreamDone() {
		return streamDone;
	}
	
	// Does nothing here; subclasses may override.
	// Called before a retry in parseResponse.
	public void prepareRetry() throws IOException, UnknownHostException {
	}

	private synchronized void connectViaProxy(final String server, final int port ) throws IOException {
		// open the socket with this code's own privileges

		try {
			AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws IOException {
								openServer(server,port); 
								return null;
							}
						});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private void connectDirect(String server, int port) throws IOException, UnknownHostException {
		super.openServer(server, port);
	}

	private synchronized void connectDirectPrivileged(final String server, final int port) throws IOException {
		try {
			AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws IOException {
								connectPlain(SecureHttpConnection.this, server,port); 
								return null;
							}
						});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private boolean isLoopbackHost(String host) {

		if (host == null || host.length() == 0) {
			return false;
		}

		if (host.equalsIgnoreCase(decode(""))) {
			return true;
		}
	
		if (!Character.isDigit(host.charAt(0))) return false;

		// OK, for this to be an numeric address, the address
		// must be 4 numbers (0-255) separated by dots. 

		boolean first = true; 
		int count = 0;
		char[] chars = host.toCharArray();
		
		for (int i = 0; i < chars.length; i++){
			char c = chars[i];
			if (c < '0' || c > '9') return false;
			// now, take off contiguous numbers into n.
			int n = 0;
			while (c != '.') {
				if (c < '0' || c > '9') return false;
				n = n * 10 + c - '0';
				// get the next number up; if none, break
				if (++i >= chars.length) break;
				c = chars[i];
			}
			if (n > 255) return false;
			
			// The first number must be 127.
			if (first) {
				first = false;
				if (n != 127) return false;
			}
				
			count++;
		}
		if (count != 4) return false;
		if (host.endsWith("")) return false;
		return true;
	}
			
	protected synchronized void connect() throws IOException { 
	
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(serverAddress, serverPort);
		}

		if (keepingAlive) {
			return;
		}
	
		if (url.getHost() == null) {
			throw new UnknownHostException(decode("") + url);
		}
		String host = url.getHost().toLowerCase();
		boolean loopback = isLoopbackHost(host);
	
		if (url.getProtocol().equals(decode(""))  ||
			url.getProtocol().equals(decode(""))) {		

			// If the cached endpoint is known, just re-use it.

			if (cachedProxyHost != null && !loopback) {
				connectViaProxy(cachedProxyHost, cachedProxyPort);
				usingProxy = true;
				return;
			}

			String proxyHost = getProxyHostProperty();

			if (proxyHost == null
				|| proxied
				|| loopback 	// Go direct because loopback host
				|| isNonProxyHost(host) 	// Go direct because host in noProxy list
				|| isNonProxyHost(serverAddress)) { // Go direct -- same test, numeric ip. 
				openServer(serverAddress, serverPort);
				usingProxy = false;
				return;
			}

			try {
				int proxyPort = getProxyPortProperty();
				connectViaProxy(proxyHost, proxyPort);
				cachedProxyHost = proxyHost;
				cachedProxyPort = proxyPort;
				usingProxy = true;
			} catch (IOException e) {
				// proxy is down, go direct
				openServer(serverAddress, serverPort);
				usingProxy = false;
				return;
			}
		} else {
			if (cachedProxyHost == null || loopback) {
				String proxyHost = getProxyHostProperty();
				if (proxyHost == null
					|| proxied
					|| loopback 	// Go direct because loopback host
					|| isNonProxyHost(host) 	// Go direct because local server
					|| isNonProxyHost(serverAddress)) { // Go direct -- same test, numeric ip. 
					super.openServer(serverAddress, serverPort);
					usingProxy = false;
					return;
				} else {
				    try {
						int proxyPort = getProxyPortProperty();
						connectDirectPrivileged(proxyHost, proxyPort);
						cachedProxyHost = proxyHost;
						cachedProxyPort = proxyPort;
						usingProxy = true;
						return;
				    } catch (IOException e) {
						// proxy is down, go direct
						super.openServer(serverAddress, serverPort);
						usingProxy = false;
						return;
				    }
				}
			} else {
					connectDirectPrivileged(cachedProxyHost,cachedProxyPort);
					usingProxy = true;
					return;
			}
		}
	}

	public String getRequestFile() throws IOException {

		String r = url.getFile();

		if (r == null || r.length() == 0) {
			r = "";
		}

		// a proxy gets the complete URL
		if (usingProxy) {
			r = url.toExternalForm();
		}

		if (r.indexOf('\n') == -1) { 
			return r;
		} else {
			throw new MalformedURLException(decode(""));
		}
	}

	/*
	 * Writes the request headers and flushes them.
	 */
	public void setRequest(HeaderMap r) {
		request = r;
		request.print(printStream);
		printStream.flush();
	}
	
	public void sendRequest(HeaderMap r, PosterOutputStream data) throws IOException {
		this.request = r;
		this.request.print(printStream);
		this.postData = data;
		
		if (postData != null) {
			postData.writeTo(printStream);
		}
		
		printStream.flush();
	}

	public boolean parseResponse(HeaderMap r, RequestInfo cache, AuthConnection authConnection) throws IOException {
		try {
			inputStream = socket.getInputStream();
			inputStream = new BufferedInputStream(inputStream);

			return parseResponseHeaders(r, cache, authConnection);

		} catch (SocketTimeoutException e) {
			// Fail rather than retry on a timeout.
			closeConnection();
			throw e;
		} catch (IOException e) {
			// try again to get a response.
			closeConnection();
			streamDone = false;			
			if  ((retried || request == null)) {
				throw e;
			} else {
			    retried = true;
				connect();
				if (isCachingProxy()) {
					authConnection.probeAuthentication();
				}
				prepareRetry();
				
				sendRequest(request, postData);
				return parseResponse(r, cache, authConnection);
			}
		} 
	}
	
	public int setReadTimeout(int timeout) throws SocketException {
		int oldTimeout = socket.getSoTimeout();
		socket.setSoTimeout(timeout);
		return oldTimeout;
	}
	
/**
 * Reads the status line and headers, sets up keep-alive and the body stream.
 *
 * @return true if the response starts with an HTTP/1.x status line
 */
	private boolean parseResponseHeaders(
			HeaderMap r, 
			RequestInfo cache,
			AuthConnection authConnection) 
		throws IOException {

		keepAliveRemaining = -1;
		keepAliveTimeout = 0;
		int statusCode = 0;

		final int HEADER_LENGTH = 8;
		byte[] buf = new byte[HEADER_LENGTH];
		
		boolean http;
		
		try {
			int n = 0;
			
			// Get the Status-Line ***********************************************

			inputStream.mark(10);
			while (n < buf.length) {
				int count = inputStream.read(buf, n, buf.length - n);
				if (count < 0) {
					break;
				}
				n += count;
			}
			String connectionHeader = null;
			http = ((buf[0] == 'H') && (buf[1] == 'T') && (buf[2] == 'T')
					&& (buf[3] == 'P') && (buf[4] == '/') && (buf[5] == '1') && (buf[6] == '.'));
			inputStream.reset();
			if (http) { // HTTP/1.x
				r.parseHeader(inputStream);
				// If connected to a proxy, check the proxy's header first
				if (usingProxy) {
					connectionHeader = r.findValue(decode(""));
				}
				if (connectionHeader == null) {
					connectionHeader = r.findValue(decode(""));
				}
				
				if (connectionHeader != null && connectionHeader.toLowerCase().equals(decode(""))) {
					// parse the keep-alive parameters
					HeaderParser kv = new HeaderParser(r
							.findValue(decode("")));
	
					if (kv != null) {
						keepAliveRemaining = kv.findInt(decode(""), (usingProxy ? 50 : 5));
						keepAliveTimeout = kv.findInt(decode(""), (usingProxy ? 60 : 5));
						}
				} else if (buf[7] != '0') {
						if (connectionHeader != null) {	
						// A connection header was given without keep-alive:
						// give it one chance then close.
						keepAliveRemaining = 1;
						} else {
						// No connection header: five more can come.
							keepAliveRemaining = 5;
					}
				}
			} 
			else { // HTTP/0.9 or unrecognizable
	
				if (n != 8) {
					// probably keep alive at end of stream
					if (!retried && this.request != null) {
						retried = true;
						closeConnection();
						streamDone = false;			
						connect();
						if (isCachingProxy()) {
							authConnection.probeAuthentication();
						}
						prepareRetry();
						
						sendRequest(this.request, postData);
						return parseResponse(r, cache, authConnection);
		
						} else {
							throw new java.net.SocketException(decode(""));
					}
				}
	
				r.set(decode(""), decode(""));
			}
		} catch (IOException e) {
			//  an SocketTimeoutException or other execption
			throw e;
		}

		try {
			String statusLine = r.getValue(0);
			
			int firstBlank = statusLine.indexOf(' ');
			while (statusLine.charAt(firstBlank) == ' ') firstBlank++;
			
			// three chars only
			statusCode = Integer.parseInt(statusLine.substring(firstBlank, firstBlank+3));

			} catch (Exception e) {
				statusCode = -1;
		}
	
		// Skip the 100s return status part. 
		if (statusCode == 100) {		
			            r.reset();			
						return parseResponseHeaders(r, cache, authConnection);
		}

		int len = -1;

		String headerValue = null;

		try {
			headerValue = r.findValue(decode(""));
		} catch (Exception e) {
			// a missing entry is ignored
		}

		if (headerValue != null
			&& headerValue.equalsIgnoreCase(decode(""))) {

			inputStream = new ChunkedInputStream(inputStream, this, r);
			
			// keep alive for at least another request.
			if (keepAliveRemaining < 0) {
			    keepAliveRemaining = 1;
			}
			
			keepingAlive = true;

				retried = false;
		} else {
		try {
				// Length of content, if present
				len = Integer.parseInt(r.findValue(decode("")));
		} catch (Exception e) {
				// a missing or unparseable entry leaves len at -1
		}

		// keep alive if a length is known, or for a 304 or 204 response
		if (keepAliveRemaining > 1 && (len >= 0
				|| keepAliveRemaining > 1 && (statusCode == 304
					|| statusCode == 204))) {
			keepingAlive = true;
		} else if (keepingAlive) {
			// turn keep-alive off when the response does not allow it
			keepingAlive = false;
		}
		}

		if (len > 0) {
			cache.setDetails(url.getFile(), r.findValue(decode("")));
			cache.update(0, len);
			if (!isKeepingAlive())
				inputStream = new ProgressInputStream(inputStream, cache);
			else {
				inputStream =
					new KeepAliveStream(inputStream, cache, this);
					retried = false;
			}
		} else {
				ConnectionSupport.instance.unregister(cache);
		}

		return http;
	}

	public synchronized InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return printStream;
	}

	public String toString() {
		return getClass().getName()
			+ ""
			+ url
			+ "";

	}

	public final boolean isKeepingAlive() {
		return isKeepAliveEnabled() && keepingAlive;
	}

	// Intentionally empty.
	protected void finalize() throws Throwable {
	}

	public void closeConnection() {
		try {
			keepingAlive = false;
			socket.close();
		} catch (Exception e) {
		}

	}

	public String getProxyHostName() {
		if (!usingProxy)
			return null;
		return cachedProxyHost;
	}

	public int getProxyPort() {
		return cachedProxyPort;
	}

	static void connectPlain(com.ibm.net.ssl.www2.protocol.http.SecureHttpConnection conn, String server, int port) throws IOException, UnknownHostException {
		conn.connectDirect(server,port);
	}

	// Decodes an obfuscated string.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0: key = 84; break;
			case 1: key = 114; break;
			case 2: key = 116; break;
			case 3: key = 47; break;
			default: key = 92; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}
