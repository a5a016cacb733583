/*
 * An HttpURLConnection that sends requests over a SecureHttpConnection, answers server (401) and
 * proxy (407) challenges with Basic, Digest or NTLM credentials, and follows redirects.
 * getInputStream drives a retry loop: connect or reuse a saved client, sendRequest adds default
 * headers and writes them with any buffered body, parseResponse fills responseHeaders, and then
 * the proxy, server and redirect steps decide whether to loop again. Credentials come from a
 * cache, the Authenticator or a static callback, and serverAuth, proxyAuth and authPending stay
 * set until finishAuth checks the final response. drainResponse keeps one connection alive across
 * NTLM steps through savedClient and restoreCachedConnection. probeAuthentication runs the same
 * proxy loop for a request that names only the target host and port.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.jsse2.Debug;
import com.ibm.net.ssl.www2.protocol.https.AuthCallback;
import com.ibm.net.ssl.www2.protocol.https.HeaderMap;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class AuthenticatingHttpURLConnection extends HttpURLConnection implements AuthConnection {

    /**
     * Built once in the static initializer from an optional system property, fixed text and
     * agentVersion; sendRequest and sendConnectRequest add it only when the caller has not set
     * that header.
     */
    public static final String userAgent;

    /**
     * Read from a system property in the static initializer; if the property is unset it is null,
     * and StringBuffer.append then writes the text "null" into userAgent.
     */
    static final String agentVersion;

    /**
     * Fallback used by the static initializer when the integer system property for maxRedirects is
     * absent.
     */
    static final int defaultMaxRedirects = 20;

    /**
     * Caps the passes of getInputStream and probeAuthentication; auth retries and followed
     * redirects both count toward it, while NTLM continuation steps do not.
     */
    static final int maxRedirects;

    /**
     * When true, finishAuth passes the final response header to proxyAuth.checkResponse; the value
     * is fixed for the life of the class.
     */
    static final boolean ntlmCacheEnabled;

    /**
     * When true, finishAuth passes the final response header to serverAuth.checkResponse.
     */
    static final boolean digestCacheEnabled;

    /**
     * Static and shared by every connection; createProxyAuth and createServerAuth consult it only
     * when neither the cache nor the Authenticator produced credentials and it accepts the
     * challenge scheme.
     */
    private static AuthCallback globalAuthCallback;

    /**
     * Debug.getInstance can return null, so every use below checks for null before printing.
     */
    static final Debug debug = Debug.getInstance(decodeString(""));
    static final String emptyValue = "";
    static final String emptyKey = "";

    /**
     * Names that getRequestProperty always reports as null and that getRequestProperties leaves
     * out, compared without regard to case.
     */
    private static final String[] restrictedHeaders;

    /**
     * Supplies proxyHost and proxyPort to ensureConnected when the connection is not opened
     * through the static factory.
     */
    protected Handler handler;
    /**
     * The live connection; resetConnection, disconnect, ConnectionInputStream.close and the
     * empty-body path of getInputStream set it to null, so each pass must reconnect or restore
     * before using it.
     */
    protected SecureHttpConnection httpClient;
    /**
     * Replaced and registered with ConnectionSupport on every pass of getInputStream, and
     * unregistered by resetConnection, disconnect and the empty-body path.
     */
    protected RequestInfo request;

    /**
     * Refreshed from httpClient after each connect; sendRequest reads its error flag to detect a
     * write that failed.
     */
    protected PrintStream printStream = null;

    private HeaderMap requestHeaders;
    private HeaderMap responseHeaders;

    /**
     * Once set, getInputStream returns it without sending again, and getOutputStream refuses to
     * hand out a body stream.
     */
    private InputStream responseStream = null;
    /**
     * Holds the request body in memory until sendRequest closes it and uses its size as a length
     * header; repeated getOutputStream calls return this same stream.
     */
    private PosterOutputStream requestBody = null;
    /**
     * Marks that the default headers and request line are already in requestHeaders, so resends on
     * auth retries reuse them; handleRedirect clears it when it discards the headers.
     */
    private boolean requestSent = false;
    /**
     * Set after the first failed write in sendRequest; a second failure while it is set throws
     * instead of retrying, and while set no request line is prepended.
     */
    private boolean tunneling = false;

    /**
     * Remembers a failure so later getInputStream calls rethrow it rather than sending the request
     * again.
     */
    private Exception pendingException = null;

    /**
     * A connection pinned by drainResponse so the next pass reuses the same socket;
     * restoreCachedConnection hands it back and clears this field.
     */
    private SecureHttpConnection savedClient = null;

    /**
     * The server credentials last applied to the request; finishAuth checks them against the final
     * response and then clears the field.
     */
    AuthenticationInfo serverAuth = null;
    /**
     * Space-separated list taken from each server challenge; after success, getInputStream caches
     * Digest credentials for every entry resolved against url.
     */
    String digestDomain;
    /**
     * Parameters object shared by the Digest entries that getInputStream creates for each domain
     * token.
     */
    DigestAuthentication.Parameters digestParams;
    AuthenticationInfo proxyAuth = null;
    /**
     * Stays true until finishAuth has checked every pending auth object, or until a response other
     * than 200 arrives.
     */
    boolean authPending = true;
    /**
     * Set when createServerAuth picks NTLM, so the next 401 is fed to the same auth object as the
     * next handshake step instead of starting over.
     */
    private boolean serverNtlmRetry = false;
    /**
     * Proxy counterpart of serverNtlmRetry, set by createProxyAuth.
     */
    private boolean proxyNtlmRetry = false;
    /**
     * The first NTLM attempt goes out with null credentials; only after that is the Authenticator
     * asked.
     */
    private boolean serverFirstAttempt = true;
    private boolean proxyFirstAttempt = true;
    Object authContext;

    /**
     * Scratch space that drainResponse reads into and throws away; its 128-byte size only sets the
     * chunk size of each read.
     */
    byte[] buffer = new byte[128];

    /**
     * Static bridge so the nested ConnectionInputStream can run the private finishAuth when the
     * body is closed.
     */
    static void finishAuthFor(AuthenticatingHttpURLConnection connection, boolean authQuery) throws IOException {
        connection.finishAuth(authQuery);
    }

    /**
     * Rejects a key with any line break and allows a line break in the value only when a space or
     * tab follows it. Worked cases: "a\n b" passes, "a\nb" throws, and "a\n" throws because
     * nothing follows the break. A null value is allowed, while a null key fails with
     * NullPointerException at the first indexOf.
     */
    private void validateHeader(String key, String value) {
        if(key.indexOf('\n') != -1)
            throw new IllegalArgumentException((new StringBuffer()).append(decodeString("")).append(key).toString());
        if(value != null) {
            int index = value.indexOf('\n');
            while(index != -1) {
                int next = index + 1;
                if(next < value.length()) {
                    char ch = value.charAt(next);
                    // a line break followed by whitespace is a folded continuation line
                    if(ch == ' ' || ch == '\t') {
                        // Searching again from next, past the folded break, lets a value with
                        // several folded lines pass as long as each break is followed by
                        // whitespace.
                        index = value.indexOf('\n', next);
                        continue;
                    }
                }
                throw new IllegalArgumentException((new StringBuffer()).append(decodeString("")).append(value).toString());
            }
        }
    }

    private void sendRequest() throws IOException {

        // Runs on every send, including resends; setIfNotSet keeps any proxy auth header that is
        // already present, such as one chooseProxyAuth put there.
        if(httpClient.usingProxy)
            addProxyAuthHeader(requestHeaders);
        // The default headers are built only once, so the auth retries of getInputStream resend
        // the same header set plus whatever the auth steps changed.
        if(!requestSent) {
            if(!tunneling)
                requestHeaders.prepend((new StringBuffer()).append(method).append(" ").append(httpClient.getRequestFile()).append(" ").append(decodeString("")).toString(), null);
            // These two cache-related headers are added only when caching is turned off for this
            // connection.
            if(!getUseCaches()) {
                requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
                requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
            }
            requestHeaders.setIfNotSet(decodeString(""), userAgent);
            int port = url.getPort();
            String host = url.getHost();
            // The port is appended only when it is explicit and differs from the scheme default; a
            // port of -1 or the default port leaves just the host name.
            if(port != -1 && port != url.getDefaultPort())
                host = (new StringBuffer()).append(host).append("").append(String.valueOf(port)).toString();
            requestHeaders.setIfNotSet(decodeString(""), host);
            requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
            // Picks one of three values for this header: the keep-alive value for a proxied
            // client, the keep-alive value for a direct client, or a third value when tunneling or
            // when keep-alive is off.
            if(!tunneling && httpClient.isKeepAliveEnabled())
                if(httpClient.usingProxy)
                    requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
                else
                    requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
            else
                requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
            long modifiedSince = getIfModifiedSince();
            // Zero means no condition, so the header is added only for a nonzero time, formatted
            // with a fixed pattern in the US locale and a fixed time zone.
            if(modifiedSince != 0L) {
                Date date = new Date(modifiedSince);
                SimpleDateFormat simpledateformat = new SimpleDateFormat(decodeString(""), Locale.US);
                simpledateformat.setTimeZone(TimeZone.getTimeZone(decodeString("")));
                requestHeaders.setIfNotSet(decodeString(""), simpledateformat.format(date));
            }
            AuthenticationInfo authInfo = AuthenticationInfo.getServerAuth(url);
            // Cached server credentials that support preemptive use are sent up front, and
            // serverAuth is recorded so finishAuth later checks the answer.
            if(authInfo != null && authInfo.supportsPreemptiveAuthorization()) {
                requestHeaders.setIfNotSet(authInfo.getHeaderName(), authInfo.getHeaderValue(url, method));
                serverAuth = authInfo;
            }
            if(requestBody != null) {
                // Locking the body stream while closing it fixes its size before the length header
                // is written; set overwrites any length the caller supplied.
                synchronized(requestBody) {
                    requestBody.close();
                    // The type header is added only when the method differs from one fixed name,
                    // and setIfNotSet leaves a caller-supplied type alone.
                    if(!method.equals(decodeString(""))) {
                        String value = decodeString("");
                        requestHeaders.setIfNotSet(decodeString(""), value);
                    }
                    requestHeaders.set(decodeString(""), String.valueOf(requestBody.size()));
                }

            }
            requestSent = true;
        }
        httpClient.sendRequest(requestHeaders, requestBody);
        // A write error on the stream means the connection failed. The code reconnects once,
        // through the proxy if one was in use, with tunneling on, and sends again by recursion.
        // The request line stays in requestHeaders, so it is not prepended a second time; a second
        // failure hits the tunneling check and throws.
        if(printStream.checkError()) {
            String proxyHost = httpClient.getProxyHostName();
            int proxyPort = httpClient.getProxyPort();
            resetConnection();
            if(tunneling)
                throw new IOException(decodeString(""));
            tunneling = true;
            if(proxyHost != null)
                connectTo(url, proxyHost, proxyPort);
            else
                connectTo(url);
            printStream = (PrintStream)httpClient.getOutputStream();
            connected = true;
            responseHeaders = new HeaderMap();
            requestSent = false;
            sendRequest();
        }
    }

    /**
     * The direct overloads open without the cache flag by default; the proxy overloads route to
     * connectViaProxy.
     */
    protected void connectTo(URL url) throws IOException   {
        connectTo(url, false);
    }

    protected void connectTo(URL url, boolean useCache) throws IOException {
        httpClient = SecureHttpConnection.open(url, useCache);
    }

    protected void connectTo(URL url, String proxyHost, int proxyPort) throws IOException  {
        connectTo(url, proxyHost, proxyPort, false);
    }

    protected void connectTo(URL url, String proxyHost, int proxyPort, boolean useCache) throws IOException {
        connectViaProxy(url, proxyHost, proxyPort, useCache);
    }

    protected void connectViaProxy(URL url, String proxyHost, int proxyPort, boolean useCache) throws IOException {
        // Where a SecurityManager is installed, permission to reach the proxy host and port is
        // checked before any connection is made.
        SecurityManager securitymanager = System.getSecurityManager();
        if(securitymanager != null)
            securitymanager.checkConnect(proxyHost, proxyPort);
        httpClient = SecureHttpConnection.open(url, proxyHost, proxyPort, useCache);
    }

    /**
     * Only sets up empty header maps and the handler; no network work happens until a connect or
     * stream call.
     */
    protected AuthenticatingHttpURLConnection(URL url, Handler handler) throws IOException {
        super(url);
        requestHeaders = new HeaderMap();
        responseHeaders = new HeaderMap();
        this.handler = handler;
    }

    /**
     * Wraps the proxy host and port in a new Handler, which ensureConnected reads when it opens
     * the connection.
     */
    public AuthenticatingHttpURLConnection(URL url, String proxyHost, int proxyPort) throws IOException {
        this(url, new Handler(proxyHost, proxyPort));
    }

    /**
     * Replaces the callback for every connection in the JVM, affecting challenges handled from
     * then on.
     */
    public static void setAuthCallback(AuthCallback authCallback) {
        globalAuthCallback = authCallback;
    }

    /**
     * Follows redirects by hand: automatic following is turned off on each connection, and a 300
     * to 307 response other than 304 or 306 is followed only to the same protocol, the same port
     * number and the same host, and only five times. The sixth redirect response, a cross-protocol
     * or cross-host target, or a missing target header all throw SecurityException. Ports are
     * compared as written, so a target with an explicit default port differs from one with -1.
     * Connections of other types return their stream after one pass.
     */
    public static InputStream followRedirects(URLConnection conn) throws IOException {
        boolean redirected = false;
        InputStream inputstream = null;
        int redirectCount = 0;
        do {
            redirected = false;
            if(conn instanceof AuthenticatingHttpURLConnection)
                ((AuthenticatingHttpURLConnection)conn).setInstanceFollowRedirects(false);
            inputstream = conn.getInputStream();
            // For a connection of another type, continue jumps to the loop test, where redirected
            // is still false, so the loop ends.
            if(!(conn instanceof AuthenticatingHttpURLConnection))
                continue;
            AuthenticatingHttpURLConnection http = (AuthenticatingHttpURLConnection)conn;
            int responseCode = http.getResponseCode();
            if(responseCode < 300 || responseCode > 307 || responseCode == 306 || responseCode == 304)
                continue;
            URL target = null;
            URL currentURL = http.getURL();
            String location = http.getHeaderField(decodeString(""));
            // The header value is resolved against the current URL, so a relative target such as
            // "next" is taken relative to the current path.
            if(location != null)
                target = new URL(currentURL, location);
            // The redirect response is disconnected before the next connection opens, so only one
            // connection is open at a time.
            http.disconnect();
            if(target != null && currentURL.getProtocol().equals(target.getProtocol()) && currentURL.getPort() == target.getPort() && sameHost(currentURL, target) && redirectCount < 5) {
                redirected = true;
                conn = target.openConnection();
                redirectCount++;
                continue;
            }
            throw new SecurityException(decodeString(""));
        } while(redirected);
        return inputstream;
    }

    /**
     * Null hosts match only each other. Names equal without regard to case match at once;
     * otherwise both names are resolved inside doPrivileged and the addresses compared. A name
     * that fails to resolve, or a lookup the SecurityManager denies, gives false.
     */
    private static boolean sameHost(URL currentURL, URL otherURL) {
        final String host = currentURL.getHost();
        final String otherHost = otherURL.getHost();
        if(host == null)
            return otherHost == null;
        if(otherHost == null)
            return false;

        if(host.equalsIgnoreCase(otherHost))
            return true;
        // A one-element array lets the anonymous action return its result through a final local.
        final boolean[] same = {false};
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                try {
                    InetAddress address = InetAddress.getByName(host);
                    InetAddress otherAddress = InetAddress.getByName(otherHost);
                    same[0] = address.equals(otherAddress);
                }
                catch(UnknownHostException unknownhostexception) { }
                catch(SecurityException securityexception) { }
                return null;
            }
        });
        return same[0];
    }

    public void connect() throws IOException {
        ensureConnected();
    }

    /**
     * Returns true when already connected or when a client saved by drainResponse can be reused;
     * that client is unpinned and made current. False tells the caller it must open a new
     * connection.
     */
    private boolean restoreCachedConnection() {
        if(connected) {
            return true;
        }
        if(savedClient != null) {
            httpClient = savedClient;
            httpClient.pinned = false;
            savedClient = null;
            connected = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The static factory is used only when the protocol matches one fixed name and the connection
     * is not tunneling; otherwise a client is built with the handler's proxy. connected is set
     * only after both the open and the stream lookup succeed.
     */
    protected void ensureConnected() throws IOException {
        if(connected)
            return;
        try {
            if(decodeString("").equals(url.getProtocol()) && !tunneling)
                httpClient = SecureHttpConnection.open(url);
            else
                httpClient = new SecureHttpConnection(url, handler.proxyHost, handler.proxyPort);
            printStream = (PrintStream)httpClient.getOutputStream();
        }
        catch(IOException ioexception) {
            throw ioexception;
        }
        connected = true;
    }

    /**
     * Gives back the in-memory body stream after checking that output is enabled, rewriting one
     * fixed default method into another and, for one protocol, allowing only two methods. Calling
     * it after the response stream exists throws. Any runtime or I/O failure closes the connection
     * before it is rethrown.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        try {
            if(!doOutput)
                throw new ProtocolException(decodeString(""));
            if(method.equals(decodeString("")))
                method = decodeString("");
            if(!decodeString("").equals(method) && !decodeString("").equals(method) && decodeString("").equals(url.getProtocol())) {
                throw new ProtocolException((new StringBuffer()).append(decodeString("")).append(method).append(decodeString("")).toString());
            }
            if(responseStream != null)
                throw new ProtocolException(decodeString(""));
            if(!restoreCachedConnection())
                connect();
            printStream = (PrintStream)httpClient.getOutputStream();
            if(requestBody == null)
                requestBody = new PosterOutputStream();
            return requestBody;
        } catch(RuntimeException runtimeexception) {
            resetConnection();
            throw runtimeexception;
        }
        catch(IOException e) {
            resetConnection();
            throw e;
        }
    }

    public synchronized InputStream getInputStream() throws IOException {
        if(!doInput)
            throw new ProtocolException(decodeString(""));
        // A stored RuntimeException is rethrown wrapped in a new RuntimeException; other stored
        // exceptions become the cause of a new IOException, and if initCause fails the stored
        // exception is cast and thrown as it is.
        if(pendingException != null) {
            if(pendingException instanceof RuntimeException)
                throw new RuntimeException(pendingException);
            IOException wrapped;
            try {
                wrapped = new IOException();
                wrapped.initCause(pendingException);
            }
            catch(Exception exception) {
                wrapped = (IOException)pendingException;
            }
            throw wrapped;
        }
        if(responseStream != null)
            return responseStream;
        // i counts passes for the maxRedirects limit, while the two auth info locals carry the
        // chosen credentials from one pass to the next.
        int i = 0;
        int code = 0;
        AuthenticationInfo serverAuthInfo = null;
        AuthenticationInfo proxyAuthInfo = null;
        AuthenticationHeader serverHeader = null;
        try{
            // Each pass registers a fresh RequestInfo, reuses the pinned client or connects,
            // sends, parses the response into responseHeaders and wraps the body stream.
            do {
                request = new RequestInfo(url.getFile(), null);
                ConnectionSupport.instance.register(request);
                if(!restoreCachedConnection())
                    connect();
                printStream = (PrintStream)httpClient.getOutputStream();
                sendRequest();
                httpClient.parseResponse(responseHeaders, request, this);
                responseStream = new ConnectionInputStream(this, httpClient.getInputStream());
                code = getResponseCode();
                if(code == HTTP_PROXY_AUTH) {
                    AuthenticationHeader proxyHeader = new AuthenticationHeader(decodeString(""), responseHeaders);
                    // Continuation step of a proxy NTLM handshake: the body is drained so the
                    // pinned connection can carry the next step, the new challenge goes to the
                    // same auth object, and the server headers are refreshed too. The continue
                    // does not raise i, so handshake steps do not use up passes.
                    if(proxyNtlmRetry) {
                        String rawHeader = responseHeaders.findValue(decodeString(""));
                        drainResponse();
                        if(!proxyAuthInfo.setHeaders(this, proxyHeader.headerParser(), rawHeader)) {
                            resetConnection();
                            throw new IOException(decodeString(""));
                        }
                        if(serverAuthInfo != null && serverHeader != null && !serverAuthInfo.setHeaders(this, serverHeader.headerParser(), rawHeader)) {
                            resetConnection();
                            throw new IOException(decodeString(""));
                        }
                        authContext = null;
                        proxyNtlmRetry = false;
                        continue;
                    }
                    // Null means no credentials could be found, and the 407 then falls through to
                    // the error handling below; otherwise the connection is reset and the request
                    // resent.
                    proxyAuthInfo = chooseProxyAuth(proxyAuthInfo, proxyHeader);
                    if(proxyAuthInfo != null) {
                        i++;
                        resetConnection();
                        continue;
                    }
                }
                // Reached once the proxy stops challenging; proxy credentials are cached only
                // after they have worked.
                if(proxyAuthInfo != null)
                    proxyAuthInfo.addToCache();
                if(code == HTTP_UNAUTHORIZED) {
                    serverHeader = new AuthenticationHeader(decodeString(""), responseHeaders);
                    String raw = serverHeader.raw();
                    // Continuation step of a server NTLM handshake, handled like the proxy case
                    // but with no parsed fields passed to setHeaders.
                    if(serverNtlmRetry) {
                        drainResponse();
                        if(!serverAuthInfo.setHeaders(this, null, raw)) {
                            resetConnection();
                            throw new IOException(decodeString(""));
                        }
                        serverNtlmRetry = false;
                        authContext = null;
                        continue;
                    }
                    // Non-NTLM credentials the server calls stale are resent with a fresh header
                    // value; credentials that were simply rejected are removed from the cache
                    // before new ones are sought.
                    if(serverAuthInfo != null && !(serverAuthInfo instanceof NTLMAuthentication))
                        if(serverAuthInfo.isAuthorizationStale(raw)) {
                            resetConnection();
                            i++;
                            requestHeaders.set(serverAuthInfo.getHeaderName(), serverAuthInfo.getHeaderValue(url, method));
                            serverAuth = serverAuthInfo;
                            continue;
                        } else {
                            serverAuthInfo.removeFromCache();
                        }
                    serverAuthInfo = createServerAuth(serverHeader);
                    serverAuth = serverAuthInfo;
                    // A null result leaves the 401 to fall through to the error handling below.
                    if(serverAuthInfo != null) {
                        resetConnection();
                        i++;
                        continue;
                    }
                }
                if(serverAuthInfo != null) {
                    // Digest with a domain list: new Digest credentials are cached for every
                    // domain token resolved against url, and tokens that fail to form a URL are
                    // skipped. In this branch the auth object itself is not added to the cache.
                    if(serverAuthInfo instanceof DigestAuthentication && digestDomain != null) {
                        DigestAuthentication digest = (DigestAuthentication)serverAuthInfo;
                        StringTokenizer tokenizer = new StringTokenizer(digestDomain, " ");
                        String realm = digest.realm;
                        PasswordAuthentication pwdauth = digest.pw;
                        digestParams = digest.params;
                        while(tokenizer.hasMoreTokens()) {
                            String token = tokenizer.nextToken();
                            try {
                                URL domainURL = new URL(url, token);
                                (new DigestAuthentication(false, domainURL, realm, decodeString(""), pwdauth, digestParams)).addToCache();
                            }
                            catch(Exception exception) {}
                        }
                    } else {
                        // For Basic, when the cached path does not start with this request's
                        // reduced path, or is no longer than it, getRootPath of the two is used. A
                        // clone carrying that path replaces the old cache entry.
                        if(serverAuthInfo instanceof BasicAuthentication) {
                            String path = AuthenticationInfo.reducePath(url.getPath());
                            String cachedPath = serverAuthInfo.path;
                            if(!cachedPath.startsWith(path) || path.length() >= cachedPath.length())
                                path = BasicAuthentication.getRootPath(cachedPath, path);
                            BasicAuthentication cloned = (BasicAuthentication)serverAuthInfo.clone();
                            serverAuthInfo.removeFromCache();
                            cloned.path = path;
                            serverAuthInfo = cloned;
                        }
                        serverAuthInfo.addToCache();
                    }
                }
                // Only a 200 triggers verification; any other final code drops authPending, so
                // ConnectionInputStream.close later finds nothing to check.
                if(code == HTTP_OK)
                    finishAuth(false);
                else
                    authPending = false;
                if(!handleRedirect()) {
                    int length = -1;
                    // A missing or non-numeric length header leaves length at -1, which is not
                    // treated as an empty body.
                    try {
                        length = Integer.parseInt(responseHeaders.findValue(decodeString("")));
                    }
                    catch(Exception exception1) { }
                    // Two fixed methods, a zero length, 304 and 204 carry no body: the client is
                    // released and an empty stream stands in. Below 400 this returns at once with
                    // connected cleared; 400 and above go on to throw.
                    if(method.equals(decodeString("")) || method.equals(decodeString("")) || length == 0 || code == 304 || code == 204) {
                        if(request != null) {
                            ConnectionSupport.instance.unregister(request);
                        }

                        httpClient.release();
                        httpClient = null;
                        responseStream = new EmptyInputStream();
                        if(code < 400) {
                            connected = false;
                            return responseStream;
                        }
                    }
                    // 404 and 410 become FileNotFoundException; other error codes become an
                    // IOException with the code and URL. responseStream stays set, so
                    // getErrorStream can still return the body.
                    if(code >= 400) {
                        if(code == HTTP_NOT_FOUND || code == HTTP_GONE)
                            throw new FileNotFoundException(url.toString());
                        throw new IOException((new StringBuffer()).append(decodeString("")).append(code).append(decodeString("")).append(url.toString()).toString());
                    } else
                        return responseStream;
                }
                // A followed redirect uses up one pass; the loop ends with a ProtocolException
                // once maxRedirects passes are spent.
                i++;
            } while(i < maxRedirects);
            throw new ProtocolException((new StringBuffer()).append(decodeString("")).append(i).append("").toString());
        } catch(RuntimeException runtimeexception) {
            resetConnection();
            pendingException = runtimeexception;
            throw runtimeexception;
        }
        catch(IOException e) {
            pendingException = e;
            throw e;
        }
        finally {
            // endAuthRequest runs on the auth object that matches the last response code, whether
            // the loop returned or threw.
            if(code == HTTP_PROXY_AUTH && proxyAuthInfo != null) {
                proxyAuthInfo.endAuthRequest();
            } else if(code == HTTP_UNAUTHORIZED && serverAuthInfo != null) {
                serverAuthInfo.endAuthRequest();
            }
        }
    }

    public InputStream getErrorStream() {
        // Returns the body only after a response of 400 or above that produced a stream; otherwise
        // null.
        if(connected && responseCode >= 400 && responseStream != null) {
            return responseStream;
        } else {
            return null;
        }
    }

    /**
     * Stale non-NTLM proxy credentials are refreshed in the request headers and kept. Any other
     * current credentials are evicted from the cache, and createProxyAuth is asked for new ones;
     * proxyAuth tracks whichever is returned.
     */
    private AuthenticationInfo chooseProxyAuth(AuthenticationInfo current, AuthenticationHeader header) {
        if(current != null && !(current instanceof NTLMAuthentication)){
            if(current.isAuthorizationStale(header.raw())) {
                requestHeaders.set(current.getHeaderName(), current.getHeaderValue(url, method));
                proxyAuth = current;
                return current;
            }
            current.removeFromCache();
        }
        AuthenticationInfo created = createProxyAuth(header);
        proxyAuth = created;
        return created;
    }

    /**
     * The caller's headers are set aside and only one of them is copied into a fresh map, so the
     * request carries nothing else. On 200 within the pass limit the saved headers come back;
     * every other outcome throws with the last status line.
     */
    public synchronized void probeAuthentication() throws IOException {
        int i = 0;
        String statusLine = "";
        int code = 0;
        AuthenticationInfo authInfo = null;
        String proxyHost = null;
        int proxyPort = -1;
        HeaderMap savedHeaders = requestHeaders;
        requestHeaders = new HeaderMap();
        String s = savedHeaders.findValue(decodeString(""));
        if(s != null)
            requestHeaders.add(decodeString(""), s);
        try {
            while(true) {
                // On the first pass the proxy host is null and the port -1; after a challenge the
                // client's proxy host and port are kept and reused.
                if(!restoreCachedConnection())
                    connectViaProxy(url, proxyHost, proxyPort, false);
                sendConnectRequest();
                responseHeaders.reset();
                httpClient.parseResponse(responseHeaders, new RequestInfo(url.getFile(), null), this);
                // The value at index 0 is read as the status line, and its second whitespace token
                // is the code; for "HTTP/1.1 407 Proxy Authentication Required" that gives 407.
                statusLine = responseHeaders.getValue(0);
                StringTokenizer stringtokenizer = new StringTokenizer(statusLine);
                stringtokenizer.nextToken();
                code = Integer.parseInt(stringtokenizer.nextToken().trim());
                if(code == HTTP_PROXY_AUTH) {
                    AuthenticationHeader header = new AuthenticationHeader(decodeString(""), responseHeaders);
                    if(!proxyNtlmRetry) {
                        authInfo = chooseProxyAuth(authInfo, header);
                        if(authInfo != null) {
                            proxyHost = httpClient.getProxyHostName();
                            proxyPort = httpClient.getProxyPort();
                            resetConnection();
                            i++;
                            // past the retry limit the cleanup below is skipped and the check after the loop fails
                            if(i < maxRedirects)
                                continue;
                            break;
                        }
                    } else {
                        String rawHeader = responseHeaders.findValue(decodeString(""));
                        drainResponse();
                        if(!authInfo.setHeaders(this, header.headerParser(), rawHeader)) {
                            httpClient.getProxyHostName();
                            httpClient.getProxyPort();
                            resetConnection();
                            throw new IOException(decodeString(""));
                        }
                        authContext = null;
                        proxyNtlmRetry = false;
                        if(i < maxRedirects)
                            continue;
                        break;
                    }
                }
                // Proxy credentials are cached only after a response other than 407.
                if(authInfo != null) {
                    authInfo.addToCache();
                }
                // Any code other than 200 closes the connection; the check after the loop then
                // throws.
                if(code != HTTP_OK) {
                    resetConnection();
                }
                break;
            }
        } finally {
            if(code == HTTP_PROXY_AUTH && authInfo != null) {
                authInfo.endAuthRequest();
            }
         }
        if(i < maxRedirects && code == HTTP_OK) {
            requestHeaders = savedHeaders;
            responseHeaders.reset();
        } else {
            throw new IOException((new StringBuffer()).append(decodeString("")).append(statusLine).append("").toString());
        }
    }

    /**
     * The port falls back to the scheme default, so the host header condition below only adds a
     * port when it differs from that default.
     */
    private void sendConnectRequest() throws IOException{
        int port = url.getPort();
        if(port == -1)
            port = url.getDefaultPort();
        // The request line names the target host and port, placed between fixed text.
        requestHeaders.prepend((new StringBuffer()).append(decodeString("")).append(url.getHost()).append("").append(port).append(" ").append(decodeString("")).toString(), null);

        requestHeaders.setIfNotSet(decodeString(""), userAgent);
        String header = url.getHost();
        if(port != -1 && port != url.getDefaultPort()) {
            header = (new StringBuffer()).append(header).append("").append(String.valueOf(port)).toString();
        }
        requestHeaders.setIfNotSet(decodeString(""), header);
        requestHeaders.setIfNotSet(decodeString(""), decodeString(""));
        addProxyAuthHeader(requestHeaders);
        httpClient.sendRequest(requestHeaders, null);
        // The first entry is cleared once the request is sent, so a later pass that prepends a new
        // request line does not send the old one again.
        requestHeaders.setAt(0, null, null);
    }

    /**
     * Cached credentials for the client's current proxy host and port are applied up front when
     * they allow it; setIfNotSet keeps a header that is already there.
     */
    private void addProxyAuthHeader(HeaderMap headermap){
        AuthenticationInfo authInfo = AuthenticationInfo.getProxyAuth(httpClient.getProxyHostName(), httpClient.getProxyPort());
        if(authInfo != null && authInfo.supportsPreemptiveAuthorization()) {
            headermap.setIfNotSet(authInfo.getHeaderName(), authInfo.getHeaderValue(url, method));
            proxyAuth = authInfo;
        }
    }

    /**
     * Tries the cache, then the Authenticator, then the static callback for proxy credentials. A
     * null proxy host or an absent challenge returns null. Any Throwable is passed on unchanged
     * through rethrow.
     */
    private AuthenticationInfo createProxyAuth(AuthenticationHeader header) {
        try {
            AuthenticationInfo authInfo = null;
            String raw = header.raw();
            final String proxyHost = httpClient.getProxyHostName();
            int proxyPort = httpClient.getProxyPort();
            if(proxyHost != null && header.isPresent()) {
                HeaderParser fields = header.headerParser();
                String realm = fields.findValue(decodeString(""));
                String scheme = header.scheme();
                char authType = '\0';
                // The scheme maps to a type letter; NTLM is chosen only when supported and
                // enabled. When supported but disabled, a debug line is printed and the type stays
                // zero, so only the callback can supply credentials.
                if(decodeString("").equalsIgnoreCase(scheme))
                    authType = 'B';
                else
                if(decodeString("").equalsIgnoreCase(scheme))
                    authType = 'D';
                else
                if(decodeString("").equalsIgnoreCase(scheme) && NTLMAuthentication.isSupported())
                    if(NTLMAuthentication.isEnabled()) {
                        authType = NTLMAuthentication.NTLM_AUTH;
                        proxyNtlmRetry = true;
                    } else {
                        if(debug != null)
                            debug.println(decodeString(""));
                    }
                // A challenge without a realm is looked up and cached under the empty realm.
                if(realm == null) {
                    realm = "";
                }
                authInfo = AuthenticationInfo.findProxyAuth(proxyHost, proxyPort, realm, authType);
                if(authInfo == null) {
                    if(authType == 'B') {
                        InetAddress addr = null;
                        try {
                            // The proxy address is resolved with privileges for the Authenticator
                            // prompt; a failed lookup leaves it null and the prompt goes ahead
                            // without it.
                            addr = (InetAddress)AccessController.doPrivileged(new PrivilegedExceptionAction() {

                                public Object run() throws UnknownHostException {
                                    return InetAddress.getByName(proxyHost);
                                }

                            });
                        }
                        catch(PrivilegedActionException privilegedactionexception) {}
                        PasswordAuthentication auth = requestPasswordAuth(proxyHost, addr, proxyPort, decodeString(""), realm, scheme);
                        if(auth != null)
                            authInfo = new BasicAuthentication(true, proxyHost, proxyPort, realm, auth);
                    } else if(authType == 'D') {
                        PasswordAuthentication auth1 = requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), realm, scheme);
                        if(auth1 != null) {
                            DigestAuthentication.Parameters history = new DigestAuthentication.Parameters();
                            authInfo = new DigestAuthentication(true, proxyHost, proxyPort, realm, scheme, auth1, history);
                        }
                    } else if(authType == NTLMAuthentication.NTLM_AUTH) {
                        PasswordAuthentication auth2 = null;
                        // The first NTLM attempt uses null credentials; from the second attempt
                        // on, the Authenticator is asked, with an empty prompt.
                        if(!proxyFirstAttempt)
                            auth2 = requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), "", scheme);
                        proxyFirstAttempt = false;
                        authInfo = new NTLMAuthentication(true, proxyHost, proxyPort, auth2);
                    }
                }
                if(authInfo == null && globalAuthCallback != null && globalAuthCallback.handlesScheme(scheme))
                    try {
                        // The callback is given a URL built from a fixed protocol name and the
                        // proxy host and port; a malformed result just skips the callback.
                        URL url2 = new URL(decodeString(""), proxyHost, proxyPort, "");
                        String credentials = globalAuthCallback.getAuthorization(url2, scheme, realm);
                        if(credentials != null)
                            authInfo = new BasicAuthentication(true, proxyHost, proxyPort, realm, credentials);
                    }
                    catch(MalformedURLException malformedurlexception) { }
                // If setHeaders rejects the credentials, null is returned as if none had been
                // found.
                if(authInfo != null && !authInfo.setHeaders(this, fields, raw))
                    authInfo = null;
            }
            return authInfo;
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Server-side counterpart of createProxyAuth, keyed by url instead of the proxy. It also
     * records the challenge's domain list in digestDomain on every call, which is null when the
     * list is absent.
     */
    private AuthenticationInfo createServerAuth(AuthenticationHeader header) {
        AuthenticationInfo authInfo = null;
        String raw = header.raw();
        if(header.isPresent()) {
            HeaderParser fields = header.headerParser();
            String realm = fields.findValue(decodeString(""));
            String scheme = header.scheme();
            char authType = '\0';
            if(decodeString("").equalsIgnoreCase(scheme))
                authType = 'B';
            else
            if(decodeString("").equalsIgnoreCase(scheme))
                authType = 'D';
            else
            if(decodeString("").equalsIgnoreCase(scheme) && NTLMAuthentication.isSupported())
                if(NTLMAuthentication.isEnabled()) {
                    authType = NTLMAuthentication.NTLM_AUTH;
                    serverNtlmRetry = true;
                } else {
                    if(debug != null) {
                        debug.println(decodeString(""));
                    }
                }
            digestDomain = fields.findValue(decodeString(""));
            if(realm == null) {
                realm = "";
            }
            authInfo = AuthenticationInfo.findServerAuth(url, realm, authType);
            InetAddress addr = null;
            // The address is looked up only on a cache miss, because only the Authenticator
            // prompts use it; an unknown host leaves it null.
            if(authInfo == null)
                try {
                    addr = InetAddress.getByName(url.getHost());
                }
                catch(UnknownHostException unknownhostexception) { }
            int port = url.getPort();
            if(port == -1)
                port = url.getDefaultPort();
            if(authInfo == null) {
                if(authType == 'B') {
                    PasswordAuthentication auth = requestPasswordAuth(url.getHost(), addr, port, url.getProtocol(), realm, scheme);
                    if(auth != null)
                        authInfo = new BasicAuthentication(false, url, realm, auth);
                }
                if(authType == 'D') {
                    PasswordAuthentication auth1 = requestPasswordAuth(url.getHost(), addr, port, url.getProtocol(), realm, scheme);
                    if(auth1 != null) {
                        // New Digest credentials get a fresh Parameters object, kept in
                        // digestParams so the later domain entries share it.
                        digestParams = new DigestAuthentication.Parameters();
                        authInfo = new DigestAuthentication(false, url, realm, scheme, auth1, digestParams);
                    }
                }
                if(authType == NTLMAuthentication.NTLM_AUTH) {
                    URL url2;
                    try {
                        url2 = new URL(url, "");
                    }
                    catch(Exception exception) {
                        url2 = url;
                    }
                    PasswordAuthentication auth2 = null;
                    // As on the proxy side, the first NTLM attempt carries null credentials.
                    if(!serverFirstAttempt)
                        auth2 = requestPasswordAuth(url.getHost(), addr, port, url.getProtocol(), "", scheme);
                    serverFirstAttempt = false;
                    authInfo = new NTLMAuthentication(false, url2, auth2);
                }
            }
            if(authInfo == null && globalAuthCallback != null && globalAuthCallback.handlesScheme(scheme)) {
                String credentials = globalAuthCallback.getAuthorization(url, scheme, realm);
                if(credentials != null)
                    authInfo = new BasicAuthentication(false, url, realm, credentials);
            }
            // Credentials that setHeaders rejects are dropped, so the caller sees null and the 401
            // becomes an error.
            if(authInfo != null && !authInfo.setHeaders(this, fields, raw))
                authInfo = null;
        }
        return authInfo;
    }

    /**
     * Does nothing once authPending is false. With authQuery false, an auth object is checked only
     * if its response header is present; ConnectionInputStream.close passes true, so it is checked
     * even when the header is absent. Each checked object is cleared, and authPending ends only
     * when both are null.
     */
    private void finishAuth(boolean authQuery) throws IOException {
        try {
            if(!authPending) {
                return;
            }
            if(ntlmCacheEnabled && proxyAuth != null){
                String header = responseHeaders.findValue(decodeString(""));
                if(authQuery || header != null) {
                    proxyAuth.checkResponse(header, method, url);
                    proxyAuth = null;
                }
            }
            if(digestCacheEnabled && serverAuth != null) {
                String header = responseHeaders.findValue(decodeString(""));
                if(authQuery || header != null) {
                    serverAuth.checkResponse(header, method, url);
                    serverAuth = null;
                }
            }
            if(serverAuth == null && proxyAuth == null) {
                authPending = false;
            }
        }
        catch(IOException ioexception) {
            resetConnection();
            connected = false;
            throw ioexception;
        }
    }

    /**
     * Returns true when the request was rewritten for another pass. It returns false when
     * following is off, for codes outside 300 to 307, for 304 and 306, when the target header is
     * missing, or when an absolute target uses another protocol.
     */
    private boolean handleRedirect() throws IOException {
        if(!getInstanceFollowRedirects())
            return false;
        int code = getResponseCode();
        if(code < 300 || code > 307 || code == 306 || code == 304)
            return false;
        String location = getHeaderField(decodeString(""));
        if(location == null)
            return false;
        URL target = null;
        try {
            target = new URL(location);
            if(!url.getProtocol().equalsIgnoreCase(target.getProtocol())) {
                return false;
            }
        } catch(MalformedURLException malformedurlexception) {
            // A value that does not parse as an absolute URL is resolved relative to url, so the
            // protocol check does not apply to it.
            target = new URL(url, location);
        }
        resetConnection();
        responseHeaders = new HeaderMap();
        // For 305 the same URL is requested again through a proxy at the target's host and port,
        // and the first header entry is rewritten as the new request line.
        if(code == HTTP_USE_PROXY) {
            connectTo(url, target.getHost(), target.getPort());
            requestHeaders.setAt(0, (new StringBuffer()).append(method).append(" ").append(httpClient.getRequestFile()).append(" ").append(decodeString("")).toString(), null);
            connected = true;
        } else {
            url = target;
            // When the method matches one fixed name, a boolean system property is not set and the
            // code is not 307, the request is rebuilt: headers and body are discarded and the
            // method changes to another fixed name. Otherwise the headers are kept and only the
            // request line and host header are updated.
            if(method.equals(decodeString("")) && !Boolean.getBoolean(decodeString("")) && code != 307) {
                requestHeaders = new HeaderMap();
                requestSent = false;
                setRequestMethod(decodeString(""));
                requestBody = null;
                if(!restoreCachedConnection())
                    connect();
            } else {
                if(!restoreCachedConnection())
                    connect();
                requestHeaders.setAt(0, (new StringBuffer()).append(method).append(" ").append(httpClient.getRequestFile()).append(" ").append(decodeString("")).toString(), null);
                int port = url.getPort();
                String host = url.getHost();
                if(port != -1 && port != url.getDefaultPort())
                    host = (new StringBuffer()).append(host).append("").append(String.valueOf(port)).toString();
                requestHeaders.set(decodeString(""), host);
            }
        }
        return true;
    }

    /**
     * Pins the client and saves it so the next pass reuses the same socket. It then discards the
     * body: chunked and keep-alive streams are read to their end, and other streams are read up to
     * the length header. A missing length gives 0, so nothing is read.
     */
    private void drainResponse() throws IOException {
        httpClient.pinned = true;
        savedClient = httpClient;
        InputStream inputstream = httpClient.getInputStream();
        try {
            if(inputstream instanceof ChunkedInputStream || inputstream instanceof KeepAliveStream) {
                while(inputstream.read(buffer) > 0) ;
            } else {
                int total = 0;
                int length = 0;
                try {
                    length = Integer.parseInt(responseHeaders.findValue(decodeString("")));
                }
                catch(Exception exception) { }
                // Reads stop once the total reaches the length, so a 300-byte body read in full
                // chunks takes 128, 128 and 44 bytes; an early end of stream stops the loop.
                for(total = 0; total < length; ) {
                    int read = inputstream.read(buffer);
                    if(read != -1) {
                        total += read;
                    } else
                        break;
                 }
            }
        } catch (IOException ioexception) {
            httpClient.pinned = false;
            savedClient = null;
            resetConnection();
            return;
            }
        try {
            if(inputstream instanceof KeepAliveStream)
                inputstream.close();
        }
        catch(IOException ioexception1) { }
        // Clearing the code, headers and connected flag makes the next pass take the saved client
        // through restoreCachedConnection.
        responseCode = -1;
        responseHeaders = new HeaderMap();
        connected = false;
    }

    /**
     * Closes the client outright rather than returning it for reuse. connected is cleared only
     * when a client existed.
     */
    private void resetConnection() {
        responseCode = -1;
        if(request != null)
            ConnectionSupport.instance.unregister(request);
        if(httpClient != null) {
            httpClient.closeConnection();
            httpClient = null;
            connected = false;
        }
    }

    /**
     * Unlike resetConnection, an open response stream is closed; through ConnectionInputStream
     * that also runs finishAuth and clears httpClient.
     */
    public void disconnect() {
        responseCode = -1;
        if(request != null)
            ConnectionSupport.instance.unregister(request);
        if(httpClient != null) {
            if(responseStream != null) {
                // The client and its keep-alive state are captured before the close, because the
                // close sets httpClient to null.
                SecureHttpConnection client = httpClient;
                boolean keepingAlive = client.isKeepingAlive();
                try {
                    responseStream.close();
                }
                catch(IOException ioexception) { }
                if(keepingAlive)
                    client.closeCachedConnection();
            } else {
                httpClient.closeConnection();
            }
            httpClient = null;
            connected = false;
        }
    }

    /**
     * Reports whether the current client has a proxy host; before connecting, or after a reset or
     * disconnect, it is false.
     */
    public boolean usingProxy() {
        if(httpClient != null) {
            return httpClient.getProxyHostName() != null;
        } else {
            return false;
        }
    }

    /**
     * Forces the request to run if needed and ignores any failure, so the value comes from
     * whatever headers were parsed, possibly none. The four header accessors below follow the same
     * pattern.
     */
    public String getHeaderField(String field) {
        try{
            getInputStream();
        }
        catch (IOException e) {

        }
        return responseHeaders.findValue(field);
    }

    public Map getHeaderFields() {
        try{
            getInputStream();
        }
        catch(IOException e) {
        }
        return responseHeaders.getHeaders();
    }

    public String getHeaderField(int pos) {
        try{
            getInputStream();
        }
        catch(IOException e) {
        }
        return responseHeaders.getValue(pos);
    }

    public String getHeaderFieldKey(int pos) {
        try{
            getInputStream();
        }
        catch(IOException e) {
        }
        return responseHeaders.getKey(pos);
    }

    public void setRequestProperty(String key, String value) {
        // The superclass call runs its own checks before this class validates the value and stores
        // it in requestHeaders, the map that is actually sent.
        super.setRequestProperty(key, value);
        validateHeader(key, value);
        requestHeaders.set(key, value);
    }

    public void addRequestProperty(String key, String value) {
        super.addRequestProperty(key, value);
        validateHeader(key, value);
        requestHeaders.add(key, value);
    }

    /**
     * Skips the superclass, so it can change requestHeaders even after the connection is open.
     */
    void setHeaderInternal(String key, String value) {
        validateHeader(key, value);
        requestHeaders.set(key, value);
    }

    public String getRequestProperty(String field) {
        // A null name skips the restricted check and goes straight to the lookup.
        if(field != null) {
            for(int j = 0; j < restrictedHeaders.length; j++)
                if(field.equalsIgnoreCase(restrictedHeaders[j]))
                    return null;
        }
        return requestHeaders.findValue(field);
    }

    public Map getRequestProperties() {
        // Once connected, the properties cannot be read and IllegalStateException is thrown.
        if(connected)
            throw new IllegalStateException(decodeString(""));
        else
            return requestHeaders.filterHeaders(restrictedHeaders);
    }

    public void finalize() { }

    String getMethod(){
        return method;
    }

    /**
     * Runs the Authenticator prompt inside doPrivileged so the prompt gets this class's
     * privileges; it returns null when the Authenticator gives no credentials.
     */
    private static PasswordAuthentication requestPasswordAuth(final String host, final InetAddress addr, final int port, final String protocol, final String prompt, final String scheme) {
        return (PasswordAuthentication)AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return Authenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
            }

        });
    }

    static {
        // Each action has its own private decodeString, which shadows the class-level one, so each
        // property name in this block is decoded by that action's helper.
        Integer integer = (Integer)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Integer integer = Integer.getInteger(decodeString(""));
                if(integer == null)
                    return new Integer(defaultMaxRedirects);
                else
                    return integer;
            }

            private String decodeString(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    int key;
                    // The key depends on the character's index mod 5, so the sixth character
                    // reuses the key of the first, and the output has the same length as the
                    // input.
                    switch(index % 5) {
                        case 0: key = 14; break;
                        case 1: key = 37; break;
                        case 2: key = 24; break;
                        case 3: key = 31; break;
                        default: key = 17; break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                }
                return new String(chars);
            }
        });

        // The property must parse as an Integer; if it does not, Integer.getInteger returns null
        // and the default of 20 is used.
        maxRedirects = integer.intValue();
        agentVersion = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decodeString(""));
            }

            private String decodeString(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    int key;
                    switch(index % 5) {
                        case 0: key = 96; break;
                        case 1: key = 44; break;
                        case 2: key = 100; break;
                        case 3: key = 110; break;
                        default: key = 51; break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                }
                return new String(chars);
            }
        });

        String s = (String)AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return System.getProperty(decodeString(""));
            }

            private String decodeString(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    int key;
                    switch(index % 5) {
                        case 0: key = 39; break;
                        case 1: key = 50; break;
                        case 2: key = 37; break;
                        case 3: key = 23; break;
                        default: key = 78; break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                }
                return new String(chars);
            }

        });
        String userAgent1;
        // Without the optional property, userAgent is fixed text plus agentVersion; with it, the
        // property value comes first.
        if(s == null)
            userAgent1 = (new StringBuffer()).append(decodeString("")).append(agentVersion).toString();
        else
            userAgent1 = (new StringBuffer()).append(s).append(decodeString("")).append(agentVersion).toString();
        userAgent = userAgent1;
        // Boolean.getBoolean is true only when the named property is set to "true", ignoring case;
        // any other value or none leaves the flag false.
        ntlmCacheEnabled = ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new Boolean(Boolean.getBoolean(decodeString("")));
            }

            private String decodeString(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    int key;
                    switch(index % 5) {
                        case 0: key = 111; break;
                        case 1: key = 103; break;
                        case 2: key = 32; break;
                        case 3: key = 114; break;
                        default: key = 9; break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                }
                return new String(chars);
            }
        })).booleanValue();

        digestCacheEnabled = ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new Boolean(Boolean.getBoolean(decodeString("")));
            }

            private String decodeString(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    int key;
                    switch(index % 5) {
                        case 0: key = 59; break;
                        case 1: key = 5; break;
                        case 2: key = 35; break;
                        case 3: key = 86; break;
                        default: key = 52; break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                }
                return new String(chars);
            }
        })).booleanValue();
    }
    static {
        // The two restricted names are fixed at class load.
        restrictedHeaders = (new String[] {
            decodeString(""), decodeString("")
        });
    }

    // Reverses the XOR obfuscation applied to the string literals of this class.
    private static String decodeString(String s){
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        // The key repeats every five characters, so index 5 uses the same key as index 0, and the
        // length never changes.
        while (index < length) {
            int key;
            switch(index % 5) {
                case 0: key = 34; break;
                case 1: key = 82; break;
                case 2: key = 117; break;
                case 3: key = 33; break;
                default: key = 37; break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that does not declare it.
     * The RuntimeException return type exists only so callers can write throw rethrow(t); the
     * method always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Wraps the response body so that closing it ends the connection's ownership of the client and
     * runs the final auth check.
     */
    static class ConnectionInputStream extends FilterInputStream {

        private final AuthenticatingHttpURLConnection outer;

        public ConnectionInputStream(AuthenticatingHttpURLConnection connection, InputStream stream){
            super(stream);
            outer = connection;
        }

        public void close() throws IOException {
            try{
                super.close();
            } finally {
                // Clearing the outer client and running finishAuth in finally happens even when
                // the close fails. An IOException from finishAuth replaces any exception from the
                // close.
                outer.httpClient = null;
                AuthenticatingHttpURLConnection.finishAuthFor(outer, true);
                }
            }

    }
}
