/*
 * Implements a blocking SSL socket over its own or a layered socket. Reads pull records through
 * inputReader's InputRecord, and processRecord dispatches each one by content type to the
 * handshaker, to alert handling, or to the application input stream. Writes go through
 * writeRecord, which MACs and encrypts under the current write state. handshakeState moves from
 * new handshake to application data when the handshaker finishes, to negotiating when either side
 * renegotiates, and to closed on close or on any fatal error. Reading serializes on readLock,
 * record writing on lock, and state changes on the socket's own monitor.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The blocking SSLSocket: it drives the handshakers like SSLEngineImpl does,
 * reading and writing the records on its own socket, or on the socket it is
 * layered over.
 */
final class AltSSLSocket extends SSLSocket implements Connection {

    /** Initial handshake not yet done. */
    private static final int STATE_NEW_HANDSHAKE = 1;

    /** Handshake done, application data flows. */
    private static final int STATE_APP_DATA = 2;

    /** Renegotiation in progress. */
    private static final int STATE_NEGOTIATING = 3;

    /** Socket is closed. */
    private static final int STATE_CLOSED = 8;

    /**
     * Volatile because startHandshake, readAppData, writeAppData and getSession test it without
     * holding the monitor that changes it.
     */
    private volatile int handshakeState = STATE_NEW_HANDSHAKE;

    /**
     * Null only until init runs; close relies on that to spot a socket whose Socket constructor
     * failed.
     */
    private SSLContextImpl config;

    /** The socket the records travel over when this one is layered, else null. */
    private Socket layered;

    /**
     * Matters only for a layered socket: shutdown closes the underlying socket only when this is
     * true.
     */
    private boolean autoClose = true;

    private InputStream sockIn;

    private OutputStream sockOut;

    /** The peer's host name: kept by connect() (called inside Socket's constructors), or given with a layered socket. */
    private String peerHost;

    private boolean serverMode;

    /**
     * Kept across handshakes so each new ServerHandshaker starts with it; the need and want
     * setters both write this one field.
     */
    private byte clientAuthMode = SSLEngineImpl.CLIENT_AUTH_NONE;

    private boolean enableSessionCreation = true;

    private CipherSuiteList enabledCipherSuites;

    private ConnectionParams protocols;

    /**
     * Replaced for every handshake and set to null by finishHandshake, so the setters check it for
     * null before touching it.
     */
    private AbstractSslSession handshaker;

    /**
     * Stays the initial session until a handshake finishes; getSession returns it, and fail
     * invalidates whichever session is current.
     */
    private HandshakeHash session = HandshakeHash.INITIAL;

    private ProtocolVersion protocolVersion = ProtocolVersion.INITIAL;

    /**
     * The MAC states and ciphers start at the initial values; the read pair changes on a received
     * change_cipher_spec, the write pair on updateOutputKeys.
     */
    private KeyPairHolder readState = KeyPairHolder.INITIAL;

    private KeyPairHolder writeState = KeyPairHolder.INITIAL;

    private KeyCipher readCipher = KeyCipher.INITIAL;

    private KeyCipher writeCipher = KeyCipher.INITIAL;

    /**
     * The first fatal error; once it is set, fail sends no further alert and checkOpen rethrows it
     * on every later call.
     */
    private SSLException handshakeFailure;

    /** Set once an alert has been written. */
    private boolean alertSent;

    /**
     * Set by a change_cipher_spec and cleared by the next handshake record, so application data
     * arriving between the two is rejected.
     */
    private boolean changeCipherSpecReceived;

    /** Set when the peer's close_notify has arrived. */
    private boolean inboundDone;

    /** True until the first application data record is written with the current keys. */
    private boolean firstAppRecord = true;

    /**
     * Cleared by shutdown together with the renegotiation data below, so a closed socket reports
     * none of it.
     */
    private SessionId sessionId;

    private boolean secureRenegotiation;

    private byte[] clientVerifyData;

    private byte[] serverVerifyData;

    private byte[] peerCertificateDigest;

    /** Record writing synchronizes on it. */
    private final Object lock = new Object();

    /** Record reading synchronizes on it. */
    private final Object readLock = new Object();

    /**
     * Its inputRecord holds the last record read; application bytes stay there between read calls
     * until they are consumed.
     */
    private EngineInputReader inputReader;

    /**
     * One reused application data record (content type 23) whose version follows
     * setProtocolVersion.
     */
    private final OutputRecord appRecord = new OutputRecord((byte) 23);

    /**
     * Guarded by its own monitor; finishHandshake copies it before calling the listeners.
     */
    private final List<HandshakeCompletedListener> listeners = new ArrayList<HandshakeCompletedListener>();

    private final InputStream appInput = new AppInputStream();

    private final OutputStream appOutput = new AppOutputStream();

    AltSSLSocket(SSLContextImpl ctx) {
        super();
        init(ctx);
    }

    AltSSLSocket(SSLContextImpl ctx, String host, int port) throws IOException, UnknownHostException {
        super(host, port);
        init(ctx);
    }

    AltSSLSocket(SSLContextImpl ctx, InetAddress host, int port) throws IOException {
        super(host, port);
        init(ctx);
    }

    AltSSLSocket(SSLContextImpl ctx, String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        super(host, port, localHost, localPort);
        init(ctx);
    }

    AltSSLSocket(SSLContextImpl ctx, InetAddress host, int port, InetAddress localHost, int localPort)
            throws IOException {
        super(host, port, localHost, localPort);
        init(ctx);
    }

    /** A socket layered over an existing connection to host:port. */
    AltSSLSocket(SSLContextImpl ctx, Socket s, String host, int port, boolean autoClose) throws IOException {
        super();
        layered = s;
        peerHost = host;
        this.autoClose = autoClose;
        init(ctx);
    }

    /** An unconnected socket for SSLServerSocketImpl.accept, with its settings. */
    AltSSLSocket(SSLContextImpl ctx, boolean clientMode, CipherSuiteList suites, ConnectionParams protocols,
            byte clientAuthMode, boolean enableSessionCreation) {
        super();
        serverMode = !clientMode;
        enabledCipherSuites = suites;
        this.protocols = protocols;
        this.clientAuthMode = clientAuthMode;
        this.enableSessionCreation = enableSessionCreation;
        init(ctx);
    }

    /**
     * Runs after Socket's constructor and this class's field initializers, so createHandshaker
     * sees handshakeState in the new-handshake state.
     */
    private void init(SSLContextImpl ctx) {
        config = ctx;
        // Only the accept constructor supplies suites; every other constructor gets the getFips
        // suite list and the context's enabled protocols.
        if (enabledCipherSuites == null) {
            enabledCipherSuites = CipherSuiteList.getFips();
            protocols = new ConnectionParams(ctx.enabledProtocols);
        }
        // Must follow the settings above, because createHandshaker reads serverMode, protocols and
        // the suites.
        inputReader = new EngineInputReader(this);
        createHandshaker();
    }

    /** Connects, and keeps the host name for the session cache. */
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Socket's constructors call this before this class's field initializers run; peerHost has
        // no initializer, so the value set here survives. The null test keeps a host name that is
        // already known.
        super.connect(endpoint, timeout);
        if (peerHost == null && endpoint instanceof InetSocketAddress) {
            peerHost = ((InetSocketAddress) endpoint).getHostString();
        }
    }

    /**
     * Creates a new handshaker for the current mode and configures its cipher
     * suites, protocols and session creation flag.
     */
    private void createHandshaker() {
        // A handshaker made while negotiating is a renegotiation one; during init and
        // setUseClientMode the state is still the new-handshake one.
        boolean isReneg = handshakeState == STATE_NEGOTIATING;
        if (serverMode) {
            handshaker = new ServerHandshaker(this, config, protocols, clientAuthMode, isReneg);
        } else {
            handshaker = new ClientHandshaker(this, config, protocols, isReneg);
        }
        handshaker.delegateTasks = false;
        handshaker.filter = handshakeSuites();
        handshaker.setReady(enableSessionCreation);
        if (isReneg) {
            // Renegotiation records carry the version agreed in the previous handshake.
            handshaker.outputBuffer.outputRecord.setRenegotiationVersion(protocolVersion);
        }
    }

    /** The suites a handshake offers: a client's first one adds the renegotiation SCSV. */
    private CipherSuiteList handshakeSuites() {
        boolean isReneg = handshakeState == STATE_NEGOTIATING;
        // Example: a client's first handshake with sendRenegotiationScsv on offers the enabled
        // suites plus EMPTY_RENEGO_SCSV, while a renegotiation drops that SCSV if the enabled list
        // holds it; a server gets the enabled list unchanged.
        if (!serverMode && SSLEngineImpl.sendRenegotiationScsv && !isReneg) {
            return enabledCipherSuites.withRenegotiationScsv();
        }
        if (isReneg && enabledCipherSuites.contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
            return enabledCipherSuites.withoutRenegotiationScsv();
        }
        return enabledCipherSuites;
    }

    /**
     * Starts a handshake: the client sends its hello, a server renegotiating
     * sends a HelloRequest.
     */
    private synchronized void kickstartHandshake() throws IOException {
        // The application data state means renegotiation: switch to negotiating with a fresh
        // handshaker. Any other state except new handshake (already negotiating, or closed)
        // returns quietly.
        if (handshakeState == STATE_APP_DATA) {
            handshakeState = STATE_NEGOTIATING;
            createHandshaker();
        } else if (handshakeState != STATE_NEW_HANDSHAKE) {
            return;
        }
        try {
            // A client sends its hello in both cases; a server sends nothing for the initial
            // handshake and waits for the client's hello.
            if (!handshaker.isFinished()) {
                if (handshaker instanceof ClientHandshaker) {
                    handshaker.startHandshake();
                } else if (handshakeState != STATE_NEW_HANDSHAKE) {
                    handshaker.startHandshake();
                    // Resets the handshake hash so the HelloRequest just sent is no part of it.
                    handshaker.cipherState.activate();
                }
            }
        } catch (IOException e) {
            // handleException sends a fatal alert and throws.
            handleException(e);
        }
    }

    /** Runs the initial handshake to its end. */
    private void performInitialHandshake() throws IOException {
        // The state is tested again under readLock, so a thread that waited here while another
        // finished the handshake does nothing.
        synchronized (readLock) {
            if (handshakeState == STATE_NEW_HANDSHAKE) {
                kickstartHandshake();
                // finishHandshake, reached from processRecord, moves the state on; a failure
                // leaves this loop through the exception readRecord throws.
                while (handshakeState == STATE_NEW_HANDSHAKE) {
                    readRecord();
                }
            }
        }
    }

    public void startHandshake() throws IOException {
        checkOpen();
        // After the initial handshake this only starts a renegotiation; its records are handled by
        // later reads.
        if (handshakeState == STATE_NEW_HANDSHAKE) {
            performInitialHandshake();
        } else {
            kickstartHandshake();
        }
    }

    /** Throws if the connection failed or is closed. */
    private void checkOpen() throws IOException {
        if (handshakeFailure != null) {
            // A new exception on each call, with the stored one as its cause, so the trace shows
            // the current call.
            throw new SSLException(handshakeFailure.toString(), handshakeFailure);
        }
        if (handshakeState == STATE_CLOSED) {
            throw new SocketException();
        }
    }

    private void connectStreams() throws IOException {
        // The streams are fetched lazily under the write lock, so a socket created unconnected
        // gets them once it is connected; the layered socket's streams win when there is one.
        synchronized (lock) {
            if (sockOut == null) {
                sockIn = layered != null ? layered.getInputStream() : super.getInputStream();
                sockOut = layered != null ? layered.getOutputStream() : super.getOutputStream();
            }
        }
    }

    /**
     * Reads one record and handles it; an application data record is left in
     * the input record, marked secure.
     */
    private void readRecord() throws IOException {
        checkOpen();
        connectStreams();
        InputRecord in = inputReader.inputRecord;
        // Cleared before reading so AppInputStream.available counts nothing while this record is
        // not yet processed.
        in.setSecure(false);
        try {
            in.readRecord(sockIn, sockOut);
        } catch (EOFException e) {
            // End of stream during the initial handshake is a handshake failure; later it is a
            // protocol error.
            SSLException sslEx = handshakeState == STATE_NEW_HANDSHAKE
                    ? new SSLHandshakeException(e.getMessage())
                    : new SSLProtocolException(e.getMessage());
            throw (SSLException) sslEx.initCause(e);
        } catch (SSLException e) {
            // A malformed record gets unexpected_message; fail always throws, so processing does
            // not go on.
            sendAlertWithCause((byte) 10, e);
        }
        // Processing holds the socket's monitor, the same one fail and the setters use.
        synchronized (this) {
            try {
                processRecord(in);
            } catch (IOException | RuntimeException e) {
                handleException(e);
            }
        }
    }

    private void processRecord(InputRecord in) throws IOException {
        try {
            in.decrypt(readCipher);
        } catch (BadPaddingException e) {
            // A decryption padding failure is answered with bad_record_mac.
            fail((byte) 20, null, e);
        }
        if (!in.verifyTrailer(readState)) {
            // A bad MAC on a handshake record gives handshake_failure, on any other record
            // bad_record_mac; either way fail throws before dispatch.
            sendAlertWithMessage(in.peekType() == 22 ? (byte) 40 : (byte) 20, null);
        }
        switch (in.peekType()) {
        case 20: // change_cipher_spec
            // Valid only during a handshake and only as a one-byte body equal to 1; otherwise
            // unexpected_message, with the state number as its message.
            if ((handshakeState != STATE_NEW_HANDSHAKE && handshakeState != STATE_NEGOTIATING)
                    || in.available() != 1 || in.read() != 1) {
                sendAlertWithMessage((byte) 10, String.valueOf(handshakeState));
            }
            updateInputKeys();
            changeCipherSpecReceived = true;
            break;

        case 21: // alert
            handleAlert(in);
            break;

        case 22: // handshake
            // A handshake record after the handshake means the peer is renegotiating, so a
            // renegotiation handshaker takes over.
            if (handshakeState == STATE_APP_DATA) {
                handshakeState = STATE_NEGOTIATING;
                createHandshaker();
            }
            changeCipherSpecReceived = false;
            handshaker.readRecords(in);
            if (handshaker.isHandshakeDone()) {
                finishHandshake();
            }
            break;

        case 23: // application data
            // Application data before the first handshake finishes is rejected.
            if (handshakeState == STATE_NEW_HANDSHAKE) {
                throw new SSLProtocolException(String.valueOf(handshakeState));
            }
            // application data may not follow a change cipher spec
            if (changeCipherSpecReceived) {
                throw new SSLProtocolException(String.valueOf(handshakeState));
            }
            // Marks the record as application data so readAppData and available hand its bytes
            // out.
            in.setSecure(true);
            break;

        default:
            break;
        }
    }

    /** Takes the session of the finished handshake and tells the listeners. */
    private void finishHandshake() {
        // Once the handshaker is dropped, setters and warning alerts no longer reach it until a
        // new one is made.
        session = handshaker.getHandshakeHash();
        sessionId = session.getSessionId();
        handshaker = null;
        handshakeState = STATE_APP_DATA;
        HandshakeCompletedListener[] ls;
        synchronized (listeners) {
            // Copied under the list's lock so the listeners run without it and may add or remove
            // listeners themselves.
            ls = listeners.toArray(new HandshakeCompletedListener[0]);
        }
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
        for (HandshakeCompletedListener l : ls) {
            l.handshakeCompleted(event);
        }
    }

    /** Processes an alert record received from the peer. */
    private void handleAlert(InputRecord in) throws IOException {
        byte level = (byte) in.read();
        byte description = (byte) in.read();
        if (description == -1) {
            sendAlertWithMessage((byte) 47, null);
        }
        // Level 1 is a warning; any other level is treated as fatal.
        if (level == 1) {
            if (description == 0) {
                // A close_notify before the initial handshake finishes gets unexpected_message;
                // afterwards it ends input, and close answers with this side's own close_notify.
                if (handshakeState == STATE_NEW_HANDSHAKE) {
                    sendAlertWithMessage((byte) 10, Alerts.describe(description));
                } else {
                    inboundDone = true;
                    close();
                }
            } else if (handshaker != null) {
                // Other warnings go to the handshaker if one is running, and are ignored
                // otherwise.
                handshaker.receivedAlert(description);
            }
        } else {
            String message = Alerts.describe(description);
            // The received alert becomes handshakeFailure first, so fail sends no alert of its own
            // and throws the peer's error, e.g. SSLHandshakeException("bad_certificate") for
            // description 42.
            if (handshakeFailure == null) {
                handshakeFailure = Alerts.fromReceived(description, message);
            }
            sendAlertWithMessage((byte) 10, message);
        }
    }

    /** Turns an exception into a fatal alert and throws it as an SSLException. */
    private void handleException(Exception e) throws IOException {
        if (handshakeState != STATE_CLOSED) {
            // An IOException maps to unexpected_message, any other exception to internal_error.
            sendAlertWithCause(e instanceof IOException ? (byte) 10 : (byte) 80, e);
        }
        // fail always throws, so this line is reached only when the socket was already closed.
        throw e instanceof SSLException ? (SSLException) e : new SSLException(e);
    }

    private void updateInputKeys() throws SSLException {
        // Keys may change only while a handshake is in progress.
        if (handshakeState != STATE_NEW_HANDSHAKE && handshakeState != STATE_NEGOTIATING) {
            throw new SSLProtocolException(String.valueOf(handshakeState));
        }
        try {
            readCipher = handshaker.createReadCipher();
            readState = handshaker.createReadMac();
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Switches to the handshaker's new write cipher and MAC, and re-arms firstAppRecord so that
     * splitFirstByte leaves the first application record under the new keys whole.
     */
    public void updateOutputKeys() throws SSLException {
        if (handshakeState != STATE_NEW_HANDSHAKE && handshakeState != STATE_NEGOTIATING) {
            throw new SSLProtocolException(String.valueOf(handshakeState));
        }
        try {
            writeCipher = handshaker.createWriteCipher();
            writeState = handshaker.createWriteMac();
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
        // no application data has been written with the new keys yet
        firstAppRecord = true;
    }

    /** MACs, encrypts and sends a record. */
    public void writeRecord(OutputRecord out) throws IOException {
        // Holding lock keeps handshake, alert and application records from interleaving on the
        // stream.
        synchronized (lock) {
            // An empty record sends nothing and leaves firstAppRecord as it was.
            if (out.isEmpty()) {
                return;
            }
            connectStreams();
            // The MAC is computed over the plaintext before encryption.
            out.computeMac(writeState);
            out.encrypt(writeCipher);
            out.writeTo(sockOut);
            if (firstAppRecord && out.contentType() == 23) {
                firstAppRecord = false;
            }
        }
    }

    /**
     * Whether outgoing application data is split into a one byte record
     * followed by a record holding the rest.
     */
    private boolean splitFirstByte() {
        // Splitting applies only to protocol versions up to SPLIT_LIMIT, to ciphers that ask for
        // it, to records after the first application record under the current keys, and while
        // RecordSource.splitEnabled is on.
        return protocolVersion.value <= ProtocolVersion.SPLIT_LIMIT.value && writeCipher.needsRecordSplit()
                && !firstAppRecord && RecordSource.splitEnabled;
    }

    private int readAppData(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 without starting the handshake.
        if (len == 0) {
            return 0;
        }
        if (handshakeState == STATE_NEW_HANDSHAKE) {
            performInitialHandshake();
        }
        synchronized (readLock) {
            InputRecord in = inputReader.inputRecord;
            // Reads records until a processed application data record has bytes left; handshake
            // and alert records are handled along the way.
            while (!in.isSecure() || in.available() == 0) {
                // After the peer's close_notify the stream reports end of input.
                if (inboundDone) {
                    return -1;
                }
                readRecord();
            }
            // May return fewer bytes than asked: only what is left in the current record.
            return in.read(b, off, len);
        }
    }

    private void writeAppData(byte[] b, int off, int len) throws IOException {
        if (handshakeState == STATE_NEW_HANDSHAKE) {
            performInitialHandshake();
        }
        synchronized (lock) {
            checkOpen();
            // Example: writing 40000 bytes with splitting on sends 1, 16384, 16384 and 7231 bytes;
            // with it off, 16384, 16384 and 7232. A single byte is never split.
            if (len > 1 && splitFirstByte()) {
                writeAppRecord(b, off, 1);
                off++;
                len--;
            }
            while (len > 0) {
                // 16384 bytes is the largest plaintext a record may hold.
                int n = Math.min(len, 16384);
                writeAppRecord(b, off, n);
                off += n;
                len -= n;
            }
        }
    }

    private void writeAppRecord(byte[] b, int off, int len) throws IOException {
        appRecord.write(b, off, len);
        writeRecord(appRecord);
    }

    public void sendAlert(byte description) throws IOException {
        // Warning level 1, where fail sends level 2.
        sendAlertRecord((byte) 1, description);
    }

    public synchronized void sendAlertWithMessage(byte description, String message) throws SSLException {
        fail(description, message, null);
    }

    public synchronized void sendAlertWithCause(byte description, Throwable cause) throws SSLException {
        fail(description, null, cause);
    }

    /** Sends a fatal alert, closes the socket and throws the resulting exception. */
    public synchronized void fail(byte description, String message, Throwable cause) throws SSLException {
        // An invalidated session is not offered for resumption.
        session.invalidate();
        // Only the first failure sends an alert; a later one just shuts down and rethrows the
        // stored exception.
        if (handshakeFailure == null) {
            try {
                sendAlertRecord((byte) 2, description);
            } catch (IOException e) {
                // the alert is sent on a best effort basis
            }
            // An SSLException cause is kept as it is; anything else is wrapped by
            // Alerts.createException with the message or the cause.
            handshakeFailure = cause instanceof SSLException ? (SSLException) cause
                    : Alerts.createException(description, cause, message);
        }
        shutdown();
        throw handshakeFailure;
    }

    private void sendAlertRecord(byte level, byte description) throws IOException {
        // Once closed, alerts are dropped silently.
        if (handshakeState == STATE_CLOSED) {
            return;
        }
        OutputRecord out = new OutputRecord((byte) 21);
        out.setVersion(protocolVersion);
        out.write(level);
        out.write(description);
        writeRecord(out);
        // Stops close from adding a close_notify after this alert.
        alertSent = true;
    }

    /** Closes the connection without an alert. */
    private void shutdown() {
        // The state changes first, so sendAlertRecord and close do nothing from here on.
        handshakeState = STATE_CLOSED;
        sessionId = null;
        secureRenegotiation = false;
        clientVerifyData = null;
        serverVerifyData = null;
        peerCertificateDigest = null;
        try {
            // The layered socket is closed only with autoClose; this socket is closed in every
            // case.
            if (layered != null && autoClose) {
                layered.close();
            }
            super.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sends close_notify and closes the connection. */
    public void close() throws IOException {
        if (config == null) {
            // a constructor of Socket failed
            super.close();
            return;
        }
        synchronized (this) {
            // A second close does nothing.
            if (handshakeState == STATE_CLOSED) {
                return;
            }
            // close_notify goes out only when no alert was sent earlier.
            if (!alertSent) {
                try {
                    sendAlertRecord((byte) 1, (byte) 0);
                } catch (IOException e) {
                    // the alert is sent on a best effort basis
                }
            }
            shutdown();
        }
    }

    public InputStream getInputStream() {
        return appInput;
    }

    public OutputStream getOutputStream() {
        return appOutput;
    }

    public SSLSession getSession() {
        // A handshake failure is swallowed here, and the initial session is returned.
        if (handshakeState == STATE_NEW_HANDSHAKE) {
            try {
                startHandshake();
            } catch (IOException e) {
                // the session stays the null session
            }
        }
        synchronized (this) {
            return session;
        }
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        synchronized (listeners) {
            if (!listeners.remove(listener)) {
                throw new IllegalArgumentException();
            }
        }
    }

    public synchronized void setUseClientMode(boolean mode) {
        // The mode can change only before the initial handshake has begun.
        if (handshakeState != STATE_NEW_HANDSHAKE || handshaker.isFinished()) {
            throw new IllegalArgumentException();
        }
        // serverMode equals the argument only when the requested mode differs from the current
        // one, e.g. a client socket (serverMode false) asked for server mode (mode false); only
        // then is the handshaker rebuilt.
        if (serverMode == mode) {
            serverMode = !mode;
            createHandshaker();
        }
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public synchronized void setNeedClientAuth(boolean flag) {
        // Need and want share one field, so setNeedClientAuth(false) also clears an earlier
        // setWantClientAuth(true).
        setClientAuthMode(flag ? SSLEngineImpl.CLIENT_AUTH_NEED : SSLEngineImpl.CLIENT_AUTH_NONE);
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED;
    }

    public synchronized void setWantClientAuth(boolean flag) {
        setClientAuthMode(flag ? SSLEngineImpl.CLIENT_AUTH_WANT : SSLEngineImpl.CLIENT_AUTH_NONE);
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT;
    }

    private void setClientAuthMode(byte mode) {
        clientAuthMode = mode;
        // The new mode also reaches a server handshaker still in progress; later handshakers read
        // the field.
        if (handshaker instanceof ServerHandshaker && !handshaker.isFinished()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(mode);
        }
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
        // A running handshaker takes the new flag; later ones get it from createHandshaker.
        if (handshaker != null && !handshaker.isFinished()) {
            handshaker.setReady(flag);
        }
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    public String[] getSupportedCipherSuites() {
        CipherSuiteList.init();
        return CipherSuiteList.getDefault().getNames();
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
        if (handshaker != null && !handshaker.isFinished()) {
            // Recomputed through handshakeSuites so the SCSV rule holds for the new list as well.
            handshaker.filter = handshakeSuites();
        }
    }

    public synchronized String[] getEnabledCipherSuites() {
        // The renegotiation SCSV is never shown to callers.
        return enabledCipherSuites.withoutRenegotiationScsv().getNames();
    }

    public String[] getSupportedProtocols() {
        return ConnectionParams.getSupported().getNames();
    }

    public synchronized void setEnabledProtocols(String[] names) {
        protocols = new ConnectionParams(names);
        if (handshaker != null && !handshaker.isFinished()) {
            handshaker.initParams(protocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getNames();
    }

    /** The layered socket's peer port: the session cache keys client sessions by it. */
    public int getPort() {
        return layered != null ? layered.getPort() : super.getPort();
    }

    /* Connection */

    public Object getLock() {
        // The write lock that writeRecord holds.
        return lock;
    }

    public EngineInputReader getInputReader() {
        return inputReader;
    }

    public synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        // Application records follow the new version too.
        appRecord.setVersion(version);
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean flag) {
        secureRenegotiation = flag;
    }

    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    public void setClientVerifyData(byte[] verifyData) {
        // Verify data are cloned on the way in, so later changes to the caller's array do not
        // reach this socket; the getters return the stored array itself.
        clientVerifyData = verifyData.clone();
    }

    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    public void setServerVerifyData(byte[] verifyData) {
        serverVerifyData = verifyData.clone();
    }

    public byte[] getPeerCertificateDigest() {
        return peerCertificateDigest;
    }

    public void setPeerCertificateDigest(byte[] digest) {
        // null clears the digest.
        peerCertificateDigest = digest == null ? null : digest.clone();
    }

    public String getHost() {
        return peerHost;
    }

    public String getPeerHost() {
        return peerHost;
    }

    /** The application data read from the connection. */
    private final class AppInputStream extends InputStream {

        private final byte[] one = new byte[1];

        public int read() throws IOException {
            // Masks the byte to 0..255 so a 0xff byte is not mistaken for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return readAppData(b, off, len);
        }

        public int available() {
            InputRecord in = inputReader.inputRecord;
            // Only a processed application data record counts; otherwise 0.
            return in.isSecure() ? in.available() : 0;
        }

        public void close() throws IOException {
            // Closing either stream closes the whole socket.
            AltSSLSocket.this.close();
        }
    }

    /** The application data written to the connection, in records of at most 16384 bytes. */
    private final class AppOutputStream extends OutputStream {

        public void write(int b) throws IOException {
            // The cast keeps the low eight bits of b, as OutputStream.write(int) requires.
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            writeAppData(b, off, len);
        }

        public void close() throws IOException {
            AltSSLSocket.this.close();
        }
    }
}
