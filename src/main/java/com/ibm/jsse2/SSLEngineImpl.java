/*
 * Implements a non-blocking TLS engine over caller-supplied byte buffers. wrap either encrypts
 * application data into records through encryptRecords or drains handshake and alert bytes queued
 * in outputBuffer. unwrap reads one record per call through decryptRecords, which dispatches it by
 * content type to key switching, handleAlert, the handshaker or the destination buffers. The int
 * handshakeState moves between new-handshake, done, data, negotiating, closing and closed values
 * and decides what each call may do. Cipher and MAC state start as INITIAL placeholders and are
 * replaced from the handshaker. Failures end in fail, which sends a fatal alert, keeps the first
 * exception in handshakeFailure and throws it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;

/**
 * SSLEngine implementation that drives the record layer and the handshakers.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements Connection {

    /** Initial handshake in progress. */
    private static final int STATE_NEW_HANDSHAKE = 1;

    /** Handshake finished, no application data written since. */
    private static final int STATE_HANDSHAKE_DONE = 2;

    /** Renegotiation in progress. */
    private static final int STATE_NEGOTIATING = 3;

    /** Application data is being exchanged. */
    private static final int STATE_DATA = 4;

    private static final int STATE_APP_DATA = 5;

    /** Closing after the initial handshake. */
    private static final int STATE_CLOSING = 6;

    /** Closing during the initial handshake. */
    private static final int STATE_HANDSHAKE_CLOSING = 7;

    /** Engine is closed. */
    private static final int STATE_CLOSED = 8;

    /**
     * Largest amount of plaintext encryptRecords places in one call, summed over all source
     * buffers; getApplicationBufferSize reports the same value to callers sizing their destination
     * buffers.
     */
    private static final int APPLICATION_BUFFER_SIZE = 16384;

    /**
     * Reported by getPacketBufferSize and used as the capacity of outputBuffer; it exceeds
     * APPLICATION_BUFFER_SIZE by 2048 bytes.
     */
    private static final int PACKET_BUFFER_SIZE = 18432;

    /**
     * Peer host given to the three-argument constructor, null for the one-argument constructor;
     * getHost returns it and getHostAddress resolves it.
     */
    private String peerHost;

    /**
     * Peer port from the constructor, 0 when none was given; reported unchanged by getPeerPort and
     * getPort.
     */
    private int peerPort;

    /* Client authentication modes. */
    static final byte CLIENT_AUTH_NONE = 0;

    /**
     * Stored by setWantClientAuth(true); need and want share clientAuthMode, so only one of them
     * can be active at a time.
     */
    static final byte CLIENT_AUTH_WANT = 1;

    /**
     * Stored by setNeedClientAuth(true) and handed to every ServerHandshaker that createHandshaker
     * builds.
     */
    static final byte CLIENT_AUTH_NEED = 2;

    /**
     * Holds one of the STATE_* values; the numeric order matters, because sendAlertRecord treats
     * any value at or above STATE_CLOSED as closed and an end of file in decryptRecords counts as
     * a handshake failure only when the value is at most STATE_NEW_HANDSHAKE.
     */
    private int handshakeState;

    /** Set once an alert has been written. */
    private boolean alertSent;

    /**
     * Set when a change_cipher_spec record is accepted and cleared when the next handshake record
     * arrives; while it is set, decryptRecords rejects application data, so only handshake
     * messages may follow a key switch.
     */
    private boolean changeCipherSpecReceived;

    /**
     * Set once by closeInboundImpl; it stops that method from running twice, and while it is false
     * a closing engine still reads input passed to unwrap.
     */
    private boolean inboundDone;

    /**
     * Set by closeOutboundImpl and also by isOutboundDone once the engine is closed; in
     * STATE_CLOSING, wrap encrypts no more application data after it is set.
     */
    private boolean outboundDone;

    /**
     * First fatal failure of the engine; fail sets it once and rethrows the same object on every
     * later failure, isActive wraps it into a new SSLException, and handleAlert fills it from a
     * fatal alert received from the peer.
     */
    private SSLException handshakeFailure;

    /**
     * One of the CLIENT_AUTH_* values; it is given to each new ServerHandshaker and pushed into an
     * unfinished one whenever the need or want setters change it.
     */
    private byte clientAuthMode;

    /**
     * Starts from CipherSuiteList.getFips(); createHandshaker and setEnabledCipherSuites derive
     * the handshaker's filter from it, adding or removing the renegotiation SCSV as the case
     * needs.
     */
    private CipherSuiteList enabledCipherSuites;

    /**
     * Handed to the handshaker through setReady when it is created and again whenever
     * setEnableSessionCreation changes it before the handshake finishes.
     */
    private boolean enableSessionCreation = true;

    /**
     * False after construction, so a new engine acts as a client until setUseClientMode(false) is
     * called; it selects ServerHandshaker or ClientHandshaker in createHandshaker.
     */
    private boolean serverMode;

    /**
     * Monitor kept apart from the engine's own monitor; writeRecord, shouldSplitRecord and
     * encryptRecords hold it while they use writeCipher, writeState, firstAppRecord and the
     * encoder record, so records are encrypted and queued one at a time.
     */
    private Object lock;

    /**
     * MAC state for inbound records; it starts as KeyPairHolder.INITIAL and is replaced by
     * updateInputKeys when a change_cipher_spec record arrives.
     */
    private KeyPairHolder readState;

    /**
     * MAC state for outbound records, replaced by updateOutputKeys; writeRecord and encryptRecords
     * compute each record's MAC with it before encrypting.
     */
    private KeyPairHolder writeState;

    /**
     * Cipher for inbound records; decryptRecords applies it to every record before the content
     * type is dispatched.
     */
    private KeyCipher readCipher;

    /**
     * Cipher for outbound records; besides encrypting, it tells shouldSplitRecord whether
     * splitting applies and encryptRecords how large an encrypted record will be.
     */
    private KeyCipher writeCipher;

    /**
     * Context that created the engine; initialize takes the enabled protocols from it and each new
     * handshaker receives it.
     */
    private SSLContextImpl config;

    /**
     * Marks that the handshaker reported HS_FINISHED while outputBuffer still held bytes; the next
     * wrap that empties the buffer completes the handshake, and createHandshaker clears it so a
     * new handshake does not inherit it.
     */
    private boolean finishedPending;

    /**
     * HandshakeHash.INITIAL until a handshake completes, then the handshaker's result; getSession
     * returns it and fail invalidates it.
     */
    private HandshakeHash session;

    /**
     * Current handshaker; it is set to null as soon as a handshake completes, so code that uses it
     * between handshakes checks for null first.
     */
    private AbstractSslSession handshaker;

    /**
     * Version written into alert records and, through setProtocolVersion, into the encoder record;
     * shouldSplitRecord compares it with ProtocolVersion.SPLIT_LIMIT.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.INITIAL;

    /**
     * Taken from the session when a handshake completes and cleared when either direction closes.
     */
    private SessionId sessionId;

    /**
     * Secure renegotiation flag set through setSecureRenegotiation and reset to false when either
     * direction closes.
     */
    private boolean secureRenegotiation;
    
    /**
     * Copy of the client's verify data kept for renegotiation; either close method sets it back to
     * null.
     */
    private byte[] clientVerifyData;
    
    /**
     * Copy of the server's verify data, kept and cleared in the same way as clientVerifyData.
     */
    private byte[] serverVerifyData;

    /**
     * Copy of the peer certificate digest; setPeerCertificateDigest clones the array and either
     * close method clears it.
     */
    private byte[] peerCertificateDigest;
    
    /** The outbound data buffer. */
    private EngineOutputBuffer outputBuffer;

    /** The inbound data reader. */
    private EngineInputReader inputReader;

    /** The outbound record encoder. */
    private RecordEncoder recordEncoder;

    /** The protocols enabled on this engine. */
    private ConnectionParams protocols;

    /** True until the first application data record is written with the current keys. */
    private boolean firstAppRecord = true;

    /**
     * Whether a client adds the renegotiation SCSV to the cipher suites of its
     * initial handshake. True unless a system property turns it off.
     */
    static boolean sendRenegotiationScsv;

    static {
        // Once per class load, the split setting is logged when debugging is on, and then the SCSV
        // system property is read inside doPrivileged so that the read does not depend on the
        // permissions of the calling code.
        if (Debug.isOn(decode(""))) {
            if (RecordSource.splitEnabled) {
                Debug.println(Debug.out, decode(""));
            } else {
                Debug.println(Debug.out, decode(""));
            }
        }
        // The anonymous action returns the property value, which is null when the property is
        // unset.
        String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decodeString(""));
            }

            /** Decodes a string constant. */
            private String decodeString(String s) {
                // XORs each character with one of five keys chosen by its index modulo 5; the keys
                // differ from those in the static decode method.
                char[] chars = s.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int key;
                    switch (i % 5) {
                    case 0:
                        key = 70;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 44;
                        break;
                    default:
                        key = 126;
                        break;
                    }
                    // XOR with the same key restores the input, so applying the routine twice to a
                    // string gives back the original characters.
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }
        });
        // Only a value equal, ignoring case, to the decoded comparison string turns the SCSV off;
        // every other value, and an absent property, leaves sendRenegotiationScsv true.
        if (value != null) {
            sendRenegotiationScsv = !value.equalsIgnoreCase(decode(""));
        } else {
            sendRenegotiationScsv = true;
        }
        if (Debug.isOn(decode(""))) {
            if (sendRenegotiationScsv) {
                Debug.println(Debug.out, decode(""));
            } else {
                Debug.println(Debug.out, decode(""));
            }
        }
    }

    /**
     * Creates an engine without peer information.
     */
    SSLEngineImpl(SSLContextImpl ctx) {
        // Without a peer, peerHost stays null and peerPort stays 0.
        super();
        initialize(ctx);
    }

    /**
     * Creates an engine for the given peer.
     */
    SSLEngineImpl(SSLContextImpl ctx, String peerHost, int peerPort) {
        // The peer details are only stored for reporting; no network connection is made here.
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        initialize(ctx);
    }

    /**
     * Specify if the engine is to operate in client-mode.
     * 
     * @param value
     *            true for client mode, false for server mode.
     */
    public synchronized void setUseClientMode(boolean value) {
        // The mode may change only in STATE_NEW_HANDSHAKE and only until the handshaker finishes;
        // any other state throws IllegalArgumentException.
        switch (handshakeState) {
        case STATE_NEW_HANDSHAKE:
            if (handshaker.isFinished()) {
                throw new IllegalArgumentException(decode(""));
            }
            // Since serverMode is the inverse of client mode, equality here means the requested
            // mode differs from the current one; the handshaker is then replaced by one of the
            // other role, while asking for the current mode changes nothing.
            if (serverMode == value) {
                serverMode = !value;
                createHandshaker();
            }
            break;

        default:
            if (Debug.isOn(decode(""))) {
                Debug.println(Debug.out, decode("") + handshakeState);
            }
            throw new IllegalArgumentException(decode(""));
        }
    }

    /**
     * Returns whether the initial handshake is still in progress.
     */
    public boolean isHandshaking() {
        // Only the initial handshake counts; during a renegotiation in STATE_NEGOTIATING this
        // method returns false.
        boolean handshaking = false;

        if (handshakeState == STATE_NEW_HANDSHAKE) {
            handshaking = true;
        }
        return handshaking;
    }

    /**
     * Initialize this SSLEngine object.
     * 
     * @param ctx
     *            The SSLContext that was created for this SSLEngine.
     */
    private void initialize(SSLContextImpl ctx) {
        // Fields read by createHandshaker (config, enabledCipherSuites, protocols, serverMode,
        // clientAuthMode) must be set before it runs at the end of this method, because the
        // handshaker is built from them.
        config = ctx;

        this.enabledCipherSuites = CipherSuiteList.getFips();
        // The engine's protocol list is taken from the context's enabled protocols;
        // setEnabledProtocols may later replace it.
        this.protocols = new ConnectionParams(ctx.enabledProtocols);

        session = HandshakeHash.INITIAL;

        // The engine starts in the initial handshake with the placeholder cipher and MAC states
        // set just below, so the first records are sent without protection.
        handshakeState = STATE_NEW_HANDSHAKE;

        // Set up initial data that is valid for initial handshake.
        readCipher = KeyCipher.INITIAL;
        readState = KeyPairHolder.INITIAL;
        writeCipher = KeyCipher.INITIAL;
        writeState = KeyPairHolder.INITIAL;
        
        // Each engine gets its own record lock, separate from the engine's monitor.
        lock = new Object();

        // buffers for outbound data.
        outputBuffer = new EngineOutputBuffer(getPacketBufferSize());

        // buffers for inbound data.
        inputReader = new EngineInputReader(this);

        // The encoder carries the outbound application data record that encryptRecords fills,
        // protects and drains into caller buffers.
        recordEncoder = new RecordEncoder(this);

        createHandshaker();
    }

    /**
     * Get the handshake state.
     */
    private synchronized int getHandshakeState() {
        // Synchronized so reads from unsynchronized callers such as decryptRecords and isActive
        // see the value last stored under the engine's monitor.
        return this.handshakeState;
    }

    /**
     * Ensure that the engine is open.
     */
    public void assertOpen() throws IOException {
        // isActive may itself throw the stored handshake failure before the closed state is
        // checked; otherwise an IOException is thrown when isActive returns true or the engine is
        // in STATE_CLOSED.
        if (isActive() || getHandshakeState() == STATE_CLOSED) {
            throw new IOException(decode(""));
        }
    }

    /**
     * Discard input already read; nothing to do for an engine.
     * 
     * @param in
     *            The record that contains the data to clean up.
     */
    public void discardInput(InputRecord in) throws IOException {
        // No-op in SSLEngine implementation.
    }

    /**
     * Get the lock that record writing synchronizes on.
     */
    public Object getLock() {
        // Exposed so that code outside this class can serialize its record writing with
        // writeRecord and encryptRecords.
        return lock;
    }

    /**
     * Set the handshake state with synchronization.
     */
    private synchronized void setHandshakeState(int value) {
        handshakeState = value;
    }

    /**
     * Encrypt a record and put it into the outbound buffer.
     * 
     * @param out
     *            Record that contains data.
     * @exception IOException
     *                if the data cannot be written.
     */
    public void writeRecord(OutputRecord out) throws IOException {
        synchronized (lock) {
            // An empty record produces no output and leaves firstAppRecord unchanged.
            if (out.isEmpty()) {
                return;
            }

            // Encrypt and flush the message data from the buffer.
            out.computeMac(writeState);

            // The MAC computed in the previous step over the plaintext is encrypted together with
            // the data, so the order of these two calls matters.
            out.encrypt(writeCipher);

            // Encrypted bytes are queued in outputBuffer; wrap later copies them into the caller's
            // destination buffers.
            out.writeTo(outputBuffer);
            outputBuffer.flush();
            
            // Content type 23 is application data; after the first such record written under the
            // current keys, shouldSplitRecord may start splitting later records.
            if (firstAppRecord && out.contentType() == 23) {
                firstAppRecord = false;
            }
        }
    }

    /**
     * Whether outgoing application data is split into a one byte record
     * followed by a record holding the rest.
     */
    public boolean shouldSplitRecord() {
        // Splitting needs all four conditions: a protocol version at or below SPLIT_LIMIT, a write
        // cipher that asks for it, at least one application record already written with the
        // current keys, and the global RecordSource switch.
        synchronized(lock) {
            if (protocolVersion.value > ProtocolVersion.SPLIT_LIMIT
                    .value)
                return false;
            if (!writeCipher.needsRecordSplit()) {
                return false;
            }
            if (firstAppRecord){
                return false;
            }
            return RecordSource.splitEnabled;
        }
    }

    /**
     * Returns whether the connection is ready for application data. Throws an
     * exception if the connection failed.
     * 
     * @return true is the connection is ready for application data, false
     *         otherwise.
     */
    public boolean isActive() throws IOException {
        // States with a handshake under way, plus STATE_DATA, report false; any other state
        // reports true unless a failure is stored, in which case an SSLException carrying that
        // failure as its cause is thrown.
        switch (getHandshakeState()) {
        case STATE_NEW_HANDSHAKE:
        case STATE_NEGOTIATING:
        case STATE_DATA:
            return false;
        }
        if (handshakeFailure == null) {
            return true;
        }
        IOException ioe = new SSLException(decode("") + handshakeFailure);
        ioe.initCause(handshakeFailure);
        throw ioe;
    }

    /**
     * Decrypt the records that have been received.
     * 
     * @param in
     *            Input record.
     * @param src
     *            Input byte buffers containing SSL records.
     * @param dst
     *            Application data buffers.
     * @exception IOException
     *                if the record cannot be decrypted.
     */
    private ProtoSSLEngineResult decryptRecords(InputRecord in, ByteBuffer[] src, ByteBuffer[] dst)
            throws IOException {
        // resultStatus stays null when the engine is already closed or the record has a content
        // type not handled below; the caller then receives a null status.
        ProtoSSLEngineResult.Status resultStatus = null;
        int bytesConsumed = 0;
        int bytesProduced = 0;
        InputStream istream = null;
        int[] startPositions = null;
        int lengthOfDestination = 0;

        // total room in the destination buffers
        for (int i = 0; i < dst.length; ++i) {
            // Total free space over all destination buffers, used by exceedsLimit before
            // decryption.
            lengthOfDestination += dst[i].remaining();
        }

        // A single source buffer is read directly; several are chained into one stream. In both
        // cases the starting positions are kept so sources can be rewound on underflow or
        // overflow.
        if (src.length == 1) {
            istream = new ByteBufferInputStream(src[0]);
            startPositions = new int[1];
            startPositions[0] = src[0].position();
        } else {
            istream = new ByteBufferArrayInputStream(src);
            startPositions = new int[src.length];
            for (int x = 0; x < src.length; ++x) {
                startPositions[x] = src[x].position();
            }
        }

        // A closed engine reads nothing and returns consumed and produced counts of 0.
        if (getHandshakeState() != STATE_CLOSED) {
            try {
                // The record is marked not secure while it is read and checked; only the
                // application data branch below marks it secure.
                in.setSecure(false);
                in.readRecord(istream, outputBuffer);
            } catch (SSLHandshakeException hse) {
                // When no output is waiting, a fatal unexpected_message alert is sent and fail
                // throws; when output is waiting, only the inbound side is closed so wrap can
                // still deliver the queued bytes, and the exception is rethrown.
                if (outputBuffer.isEmpty()) {
                    sendAlertWithCause((byte) 10, hse);
                } else {
                    closeInboundImpl(false);
                    throw hse;
                }
            } catch (SSLException sx) {
                // Not enough bytes for a complete record: restore the source
                // positions and report underflow.
                Throwable cause = sx.getCause();
                // A BufferUnderflowException cause means the sources hold only part of a record.
                // Every source is rewound to its start and BUFFER_UNDERFLOW with counts of 0 is
                // returned, so the caller can append more bytes and retry; for example, 3 of 5
                // header bytes leave all positions unchanged.
                if (cause != null
                        && cause instanceof BufferUnderflowException) {
                    for (int x = 0; x < src.length; ++x) {
                        src[x].position(startPositions[x]);
                    }
                    return new ProtoSSLEngineResult(
                            ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0,
                            0);
                }
                // Every other SSLException is answered with a fatal unexpected_message alert, and
                // fail throws the stored failure.
                sendAlertWithCause((byte) 10, sx);
            } catch (EOFException e) {
                // STATE_NEW_HANDSHAKE is 1, so only an end of input during the initial handshake
                // becomes an SSLHandshakeException; later states get an SSLProtocolException.
                boolean negotiating = false;
                SSLException sslEx = null;
                negotiating = getHandshakeState() <= STATE_NEW_HANDSHAKE ? true
                        : false;
                if (negotiating) {
                    sslEx = new SSLHandshakeException(decode(""));
                } else {
                    sslEx = new SSLProtocolException(decode(""));
                }
                throw sslEx;
            }

            // verify that we have enough space in the destination buffers
            // before decrypting.
            if (in.exceedsLimit(lengthOfDestination, readState)) {
                // The decrypted record would not fit into the destination space, so sources are
                // rewound and an IOException with a BufferOverflowException cause is thrown;
                // unwrap turns that cause into BUFFER_OVERFLOW with counts of 0.
                for (int x = 0; x < src.length; ++x) {
                    src[x].position(startPositions[x]);
                }
                throw (IOException) new IOException().initCause(new BufferOverflowException());
            }
            try {
                // A padding failure is turned into a fatal alert with description 20,
                // bad_record_mac in the TLS alert list, through fail, which throws.
                in.decrypt(readCipher);
            } catch (BadPaddingException bpe) {
                fail((byte) 20, decode(""), bpe);
            }
            // A failed trailer check on a handshake record raises a fatal handshake_failure (40);
            // on any other record type it raises bad_record_mac (20).
            if (!in.verifyTrailer(readState)) {
                if (in.peekType() == 22) {
                    sendAlertWithMessage((byte) 40, decode(""));
                } else {
                    sendAlertWithMessage((byte) 20, decode(""));
                }
            }
            // lock to keep this method in sync with wrap()
            synchronized(this) {
                // Dispatch based on content type.
                switch (in.peekType()) {
                case 20: // change_cipher_spec
                    // A change_cipher_spec record is accepted only while a handshake is running
                    // and only as exactly one byte of value 1; anything else raises a fatal alert,
                    // which throws before the keys are switched.
                    if ((handshakeState != STATE_NEW_HANDSHAKE
                            && handshakeState != STATE_NEGOTIATING)
                            || in.available() != 1 || in.read() != 1) {
                        sendAlertWithMessage((byte) 10, decode("") + handshakeState);
                    }
                    // Inbound keys switch at once, so the next record read, normally Finished, is
                    // decrypted and checked with the new cipher and MAC.
                    updateInputKeys();
                    changeCipherSpecReceived = true;
                    // HS_NEED_UNWRAP tells the caller that the peer's next handshake message must
                    // still be read.
                    resultStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;

                case 21: // alert
                    if (Debug.isOn(decode(""))) {
                        Debug.println(Debug.out, decode(""));
                    }
                    // handleAlert may shut the engine down, hand a warning to the handshaker or
                    // throw; its status becomes the result.
                    resultStatus = handleAlert(in);
                    break;

                case 22: // handshake
                    // A handshake record after the handshake completed starts a renegotiation: the
                    // state moves to STATE_NEGOTIATING and a fresh handshaker is built, and
                    // createHandshaker sees that state and marks it as a renegotiation.
                    if ((handshakeState == STATE_DATA)
                            || (handshakeState == STATE_HANDSHAKE_DONE)) {
                        handshakeState = STATE_NEGOTIATING;
                        createHandshaker();
                    }
    
                    // Clearing the flag allows application data again once the handshake messages
                    // after a key switch have arrived.
                    changeCipherSpecReceived = false;
                    try {
                        handshaker.readRecords(in);
                    } catch (IOException e) {
                        throw e;
                    }
                    // After the handshaker has taken in the record, wrapRecord decides what the
                    // caller must do next.
                    resultStatus = handshaker.wrapRecord();
                    if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED
                            && !outputBuffer.isEmpty()) {
                        // output is still pending for the peer
                        finishedPending = true;
                        resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    // Completion stores the handshake hash as the session, copies its id, drops
                    // the handshaker and moves to STATE_HANDSHAKE_DONE; the first application data
                    // record or wrap then moves on to STATE_DATA.
                    if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        session = handshaker.getHandshakeHash();
                        sessionId = session.getSessionId();
                        handshaker = null;
                        handshakeState = STATE_HANDSHAKE_DONE;
                    }
                    break;

                case 23: // application data
                    {
                        // Application data moves DONE to DATA and is accepted without a state
                        // change while in data, renegotiation or either closing state; during the
                        // initial handshake, and in any other state, it raises an
                        // SSLProtocolException.
                        if (handshakeState == STATE_HANDSHAKE_DONE) {
                            handshakeState = STATE_DATA;
                        } else if (handshakeState == STATE_DATA
                                || handshakeState == STATE_NEGOTIATING
                                || handshakeState == STATE_CLOSING || handshakeState == STATE_HANDSHAKE_CLOSING) {
                            // don't change the handshake state.
                        } else {
                            throw new SSLProtocolException(decode("") + handshakeState);
                        }
                        // application data may not follow a change cipher spec
                        if (changeCipherSpecReceived) {
                            throw new SSLProtocolException(decode(""));
                        }
    
                        // Marking the record secure before reading; this is the only branch that
                        // does so.
                        in.setSecure(true);
    
                        // available is the number of plaintext bytes left in the record after
                        // decryption and checking, which is also the count reported as produced.
                        int available = 0;
                        available = in.available();
                        // With one destination the whole record must fit into it; otherwise only
                        // src[0] is rewound and an overflow is thrown.
                        if (dst.length == 1) {
                            int remaining = dst[0].remaining();        
                            if (remaining < available) {
                                // not enough room for the whole record
                                src[0].position(startPositions[0]);
                                throw (IOException) new IOException().initCause(new BufferOverflowException());
                            }
                            // A heap buffer is filled directly through its backing array at
                            // position plus arrayOffset, which leaves the position where it was; a
                            // direct buffer has no usable array, so the bytes go through a
                            // temporary array and put, which moves the position.
                            int pos = dst[0].position();
                            if (!dst[0].isDirect()) {
                                in.read(dst[0].array(), pos
                                        + dst[0].arrayOffset(), available);
                            } else {
                                byte[] temp = new byte[in.available()];
                                in.read(temp, 0, temp.length); // fetch the data
                                dst[0].put(temp, 0, temp.length);
                            }    
                            // Both paths end with position at the first new byte and limit just
                            // after the last, so the caller sees exactly the decrypted data; for
                            // example, position 10 with 100 bytes gives position 10 and limit 110.
                            dst[0].limit(pos + available);
                            dst[0].position(pos);
    
                            resultStatus = ProtoSSLEngineResult.Status.OK;
                            bytesProduced = available;
                            break;
                        }
                        // With several destinations the summed free space must hold the whole
                        // record, or all sources are rewound and an overflow is thrown.
                        int remaining = 0;
                        boolean isDirect = false;
                        for (int x = 0; x < dst.length; ++x) {
                            remaining += dst[x].remaining();
                        }
                        if (remaining < available) {
                            // not enough room for the whole record
                            for (int x = 0; x < src.length; ++x) {
                                src[x].position(startPositions[x]);
                            }
                            throw (IOException) new IOException().initCause(new BufferOverflowException());
                        }
                        // direct buffers have no backing array and are filled
                        // with put()
                        for (int x = 0; x < dst.length; ++x) {
                            // If any destination is direct, the loop stops and every destination
                            // is then filled through the put path below, heap buffers included.
                            isDirect = dst[x].isDirect();
                            if (isDirect) {
                                break;
                            }
                        }
                        int[] pos = new int[dst.length];
                        for (int x = 0; x < dst.length; ++x) {
                            pos[x] = dst[x].position();
                        }
                        // bytes of the record still to be read
                        int amountToRead = available;
    
                        // Each heap buffer gets min(remaining, bytes still to read); buffers after
                        // the record runs out get limit equal to position so they show no data.
                        // For 300 bytes and three buffers with 200 free each, the first receives
                        // 200, the second 100 and the third none.
                        if (!isDirect) {
                            for (int x = 0; x < dst.length; ++x) {
                                pos[x] = dst[x].position();
                                int sizeOfArray = dst[x].remaining();
                                if (sizeOfArray > amountToRead) {
                                    sizeOfArray = amountToRead;
                                }
                                if (amountToRead <= 0) {
                                    dst[x].limit(dst[x].position());
                                } else {
                                    in.read(dst[x].array(), pos[x]
                                            + dst[x].arrayOffset(), sizeOfArray);
                                    dst[x].limit(pos[x] + sizeOfArray);
                                    dst[x].position(pos[x]);    
                                    amountToRead -= sizeOfArray;
                                }
                            }
                        } else {
                            // The direct path copies the record once into temp and then puts
                            // slices into each buffer in order; i marks how far temp has been
                            // handed out.
                            byte[] temp = new byte[in.available()];
                            in.read(temp, 0, temp.length); // fetch the data
                            int i = 0; // current read position in temp
                            for (int x = 0; x < dst.length; ++x) {
                                int sizeOfBuffer = dst[x].remaining();
                                pos[x] = dst[x].position();
                                // fewer bytes left than room in this buffer
                                if (temp.length - i < sizeOfBuffer) {
                                    // Only the bytes left in temp are put, so a later buffer
                                    // receives fewer bytes than it has room for, or none.
                                    sizeOfBuffer = temp.length - i;
                                }
                                dst[x].put(temp, i, sizeOfBuffer);
                                i += sizeOfBuffer;
                                // After put the position is at the end of the new bytes; the limit
                                // is set there and the position moved back, leaving the written
                                // range visible.
                                dst[x].limit(dst[x].position());
                                dst[x].position(pos[x]);
                            }
                        }
    
                        resultStatus = ProtoSSLEngineResult.Status.OK;
                        bytesProduced = available;
                        break;
                    }

                default:
                    break;
                }
            }

        }

        // Consumed bytes are the sum of how far each source position moved while the record was
        // read, including header and MAC bytes.
        for (int x = 0; x < src.length; ++x) {
            bytesConsumed += src[x].position() - startPositions[x];
        }
        return new ProtoSSLEngineResult(resultStatus, bytesConsumed,
                bytesProduced);
    }

    /**
     * Return the reader for the peer's records.
     */
    public EngineInputReader getInputReader() {
        return inputReader;
    }

    /**
     * Creates a new handshaker for the current mode and configures its cipher
     * suites, protocols and session creation flag.
     */
    private void createHandshaker() {
        // A handshaker built in STATE_NEGOTIATING is marked as a renegotiation, which changes its
        // SCSV handling and record version below.
        boolean isReneg = false;

        if (handshakeState == STATE_NEGOTIATING) {
            isReneg = true;
            if (Debug.isOn(decode(""))) {
                Debug.println(Debug.out, getCurrentThreadName() + decode(""));
            }
        }
        // Servers receive the current clientAuthMode; clients receive no client authentication
        // setting.
        if (serverMode) {
            handshaker = new ServerHandshaker(this, config, protocols,
                    clientAuthMode, isReneg);
        } else {
            handshaker = new ClientHandshaker(this, config, protocols, isReneg);
        }

        // With delegation on, getDelegatedTask returns whatever the handshaker offers through
        // getPendingTask.
        handshaker.delegateTasks = true;
        
        // set the handshaker's cipher suites
        if (!serverMode && sendRenegotiationScsv && !isReneg) {
            // An initial client handshake lists the renegotiation SCSV if sendRenegotiationScsv is
            // set; a renegotiation removes it when the enabled list contains it; every other case
            // uses the enabled list as it is.
            handshaker.filter = enabledCipherSuites.withRenegotiationScsv();
        } else if (isReneg
                && enabledCipherSuites
                        .contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
            handshaker.filter = enabledCipherSuites.withoutRenegotiationScsv();
        } else {
            handshaker.filter = enabledCipherSuites;
        }

        // Set the handshaker's session creation flags.
        handshaker.setReady(enableSessionCreation);

        // A renegotiating handshaker writes its records with the version already agreed on this
        // connection.
        if (handshakeState == STATE_NEGOTIATING) {
            handshaker.outputBuffer.outputRecord.setRenegotiationVersion(protocolVersion);
        }

        // Clearing this prevents a Finished that was pending in a previous handshake from
        // completing the new one on the next wrap.
        finishedPending = false;
    }

    /**
     * Starts the handshaker for the current state if it has not yet started.
     */
    private synchronized void performHandshakeStep() throws IOException {
        // In STATE_NEW_HANDSHAKE the existing handshaker is used, STATE_DATA gets a new one
        // without changing the state, STATE_NEGOTIATING returns at once, and every other state
        // throws SocketException.
        switch (handshakeState) {
        case STATE_NEW_HANDSHAKE:
            // nothing else to do.
            break;

        case STATE_DATA:
            // need to start a new handshake.
            createHandshaker();
            break;

        case STATE_NEGOTIATING:
            return; // nothing more to do
            
        default:
            throw new SocketException(decode(""));
        }

        // An unfinished client handshaker is started; an unfinished server handshaker is started,
        // and its cipherState activated, only outside STATE_NEW_HANDSHAKE.
        if (!handshaker.isFinished()) {
            if (handshaker instanceof ClientHandshaker) {
                handshaker.startHandshake();
            } 
            else if(handshakeState != STATE_NEW_HANDSHAKE) {
                handshaker.startHandshake();
                handshaker.cipherState.activate();
            }
        }
    }

    /**
     * Send a warning alert.
     */
    public void sendAlert(byte alertDescription) throws IOException {
        // Level 1 is a warning; the alert goes out through sendAlertRecord, which does nothing
        // once the engine is closed.
        sendAlertRecord((byte) 1, alertDescription);
    }

    /**
     * Send a fatal alert with a message.
     */
    public synchronized void sendAlertWithMessage(byte alertDescription,
            String message) throws SSLException {
        // Delegates to fail, which throws, so this method does not return normally.
        fail(alertDescription, message, null);
    }

    /**
     * Send a fatal alert with a cause.
     */
    public synchronized void sendAlertWithCause(byte alertDescription,
            Throwable cause) throws SSLException {
        // Same as sendAlertWithMessage but with a cause; fail keeps the cause itself when it is
        // already an SSLException.
        fail(alertDescription, null, cause);
    }

    /**
     * Send a fatal alert upon an error and throw the resulting exception.
     */
    public synchronized void fail(byte description, String message,
            Throwable cause) throws SSLException {
        // Invalidating the session before anything else makes sure the failed connection's session
        // cannot be resumed.
        session.invalidate();
        // On the first failure the inbound side is closed without close_notify and a fatal alert
        // is queued; if writing the alert fails and nothing is queued, the engine is shut down. On
        // any later failure the engine is simply shut down.
        if (handshakeFailure == null) {
            closeInboundImpl(false);
            try {
                sendAlertRecord((byte) 2, description);
            } catch (IOException ioe) {
                if (outputBuffer.isEmpty()) {
                    shutdown();
                }
            }
            // The stored failure is either the given SSLException or one built by Alerts from the
            // alert description, cause and message; the same object is thrown now and on every
            // later call.
            if (cause instanceof SSLException) {
                handshakeFailure = (SSLException) cause;
            } else {
                handshakeFailure = Alerts.createException(description, cause, message);
            }
        } else {
            shutdown();
        }
        throw handshakeFailure;
    }

    /**
     * Closes both directions without sending close_notify and then forces STATE_CLOSED; the close
     * methods set a closing state first, so this final assignment has to come after them.
     */
    void shutdown() {
        if (Debug.isOn(decode(""))) {
            Debug.println(Debug.out, decode(""));
        }
        closeInboundImpl(false);
        closeOutboundImpl(false);
        handshakeState = STATE_CLOSED;
    }

    /**
     * Send an alert record.
     */
    private void sendAlertRecord(byte level, byte description)
            throws IOException {
        // No alert is written once the state has reached STATE_CLOSED.
        if (handshakeState >= STATE_CLOSED) {
            return;
        }

        // Content type 21 marks an alert record, sent with the current protocol version.
        OutputRecord out = new OutputRecord((byte) 21);
        out.setVersion(protocolVersion);
        boolean debug = Debug.isOn(decode(""));
        if (debug) {
            Debug.println(Debug.out, getCurrentThreadName()
                    + decode("")
                    + protocolVersion
                    + decode(""));
            if (level == 2) {
                Debug.print(Debug.out, decode(""));
            } else if (level == 1) {
                Debug.print(Debug.out, decode(""));
            } else {
                Debug.print(Debug.out, decode("")
                        + (0xFF & level)
                        + decode(""));
            }
            Debug.println(Debug.out, decode("")
                    + Alerts.describe(description));
        }

        // The alert body is two bytes, the level followed by the description.
        out.write(level);
        out.write(description);

        try {
            // writeRecord encrypts the alert with the current write keys and queues it in
            // outputBuffer, so the alert leaves the engine only on a later wrap.
            writeRecord(out);
        } catch (IOException ioe) {
            if (debug) {
                Debug.println(Debug.out, decode("") + ioe);
            }
            throw ioe;
        }

        // Set only after the record was queued; the close methods check it so that close_notify is
        // not added after another alert.
        alertSent = true;
    }

    /**
     * Switch the inbound direction to the handshaker's new keys.
     */
    private void updateInputKeys() throws SSLException {
        // Inbound keys may change only while a handshake runs; the handshaker builds the new
        // cipher and MAC, and a missing algorithm becomes an SSLException with the original as its
        // cause.
        if ((handshakeState != STATE_NEW_HANDSHAKE)
                && (handshakeState != STATE_NEGOTIATING)) {
            throw new SSLProtocolException(decode(""));
        }
        try {
            readCipher = handshaker.createReadCipher();
            readState = handshaker.createReadMac();
        } catch (NoSuchAlgorithmException keyException) {
            throw (SSLException) new SSLException(decode("")).initCause(keyException);
        }
    }

    /**
     * Switch the outbound direction to the handshaker's new keys.
     */
    public void updateOutputKeys() throws SSLException {
        // Same rule as for the inbound keys, for the write side; being public, it lets code
        // outside this class switch the outbound keys at the point it chooses.
        if ((handshakeState != STATE_NEW_HANDSHAKE)
                && (handshakeState != STATE_NEGOTIATING)) {
            throw new SSLProtocolException(decode(""));
        }
        try {
            writeCipher = handshaker.createWriteCipher();
            writeState = handshaker.createWriteMac();
        } catch (NoSuchAlgorithmException e) {
            throw (SSLException) new SSLException(decode("")).initCause(e);
        }
        
        // no application data has been written with the new keys yet
        firstAppRecord = true;
    }

    /**
     * The encoder record is updated too, so application data records carry the same version as
     * alerts.
     */
    public synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        // Application data records built later by encryptRecords take this version from the
        // encoder record.
        recordEncoder.record.setVersion(version);
    }

    /**
     * Get the session of this SSLEngine.
     */
    public SSLSession getSession() {
        // Returns the HandshakeHash stored when the last handshake completed, or
        // HandshakeHash.INITIAL before that.
        synchronized (this) {
            return session;
        }
    }

    /**
     * Because need and want share one field, the last call wins: setWantClientAuth(true) followed
     * by setNeedClientAuth(false) leaves CLIENT_AUTH_NONE.
     */
    public synchronized void setNeedClientAuth(boolean flag) {
        clientAuthMode = (flag) ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
        if (handshaker != null && handshaker instanceof ServerHandshaker
                && !handshaker.isFinished()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    /**
     * True only when the last client authentication call set CLIENT_AUTH_NEED.
     */
    public synchronized boolean getNeedClientAuth() {
        return (clientAuthMode == CLIENT_AUTH_NEED);
    }

    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = (flag) ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
        if (handshaker != null && handshaker instanceof ServerHandshaker
                && !handshaker.isFinished()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    public synchronized boolean getWantClientAuth() {
        return (clientAuthMode == CLIENT_AUTH_WANT);
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    /**
     * Return the names of all supported cipher suites.
     * 
     * @return Array of cipher suite names.
     */
    public String[] getSupportedCipherSuites() {
        // The list is initialized before the default suites are read.
        CipherSuiteList.init();
        return CipherSuiteList.getDefault().getNames();
    }

    /**
     * An unfinished handshaker is given the new list, with the SCSV added for a client outside
     * renegotiation; a renegotiating handshaker receives the list as given.
     */
    public synchronized void setEnabledCipherSuites(String[] values) {
        enabledCipherSuites = new CipherSuiteList(values);
        if (handshaker != null && !handshaker.isFinished()) {
            if (!serverMode && sendRenegotiationScsv
                    && handshakeState != STATE_NEGOTIATING) {
                handshaker.filter = enabledCipherSuites.withRenegotiationScsv();
            } else {
                handshaker.filter = enabledCipherSuites;
            }
        }
    }

    public synchronized String[] getEnabledCipherSuites() {
        // The SCSV is removed from the returned names, so it is not reported as an enabled suite.
        return enabledCipherSuites.withoutRenegotiationScsv().getNames();
    }

    public String[] getSupportedProtocols() {
        return ConnectionParams.getSupported().getNames();
    }

    /**
     * An unfinished handshaker receives the new protocol parameters at once; a finished one keeps
     * the old parameters.
     */
    public synchronized void setEnabledProtocols(String[] protocols) {
        this.protocols = new ConnectionParams(protocols);
        if (handshaker != null && !handshaker.isFinished()) {
            handshaker.initParams(this.protocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getNames();
    }

    private static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * From DONE or DATA a renegotiation starts with a new handshaker; closing or closed states
     * throw IllegalStateException; during a running handshake nothing changes and the next wrap
     * drives it.
     */
    public void beginHandshake() {
        switch (handshakeState) {
        case STATE_HANDSHAKE_DONE:
        case STATE_DATA:
            // start a renegotiation
            handshakeState = STATE_NEGOTIATING;
            createHandshaker();
            break;

        case STATE_HANDSHAKE_CLOSING:
        case STATE_CLOSING:
        case STATE_CLOSED:
            throw new IllegalStateException(decode(""));

        default:
            break;
        }
    }

    /**
     * A single-buffer wrap either encrypts application data or moves handshake and closing bytes
     * from outputBuffer into sslDataBuffer.
     */
    public synchronized ProtoSSLEngineResult wrap(ByteBuffer applicationDataBuffer,
            ByteBuffer sslDataBuffer) throws SSLException,
            ReadOnlyBufferException {
        // Any non-null source buffer, even an empty one, moves DONE to DATA; during the initial
        // handshake, application data raises SSLProtocolException.
        if (applicationDataBuffer != null) {
            if (handshakeState == STATE_HANDSHAKE_DONE) {
                handshakeState = STATE_DATA;
            } else if (handshakeState == STATE_NEW_HANDSHAKE) {
                throw new SSLProtocolException(decode(""));
            }
        }

        // The destination is checked after the state change above, so a null or read-only
        // destination can still leave the engine in STATE_DATA.
        if (sslDataBuffer == null) {
            throw new NullPointerException();
        }
        if (sslDataBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        ProtoSSLEngineResult result = null;
        int bytesProduced = 0;
        ProtoSSLEngineResult.Status resultStatus = null;
        switch (handshakeState) {
        case STATE_NEGOTIATING:
        case STATE_NEW_HANDSHAKE:
            // Because a non-null source already threw in STATE_NEW_HANDSHAKE, this branch runs
            // only during a renegotiation, where data is encrypted with the current keys.
            if (applicationDataBuffer != null) {
                try {
                    result = encryptRecords(new ByteBuffer[] {applicationDataBuffer}, new ByteBuffer[] {sslDataBuffer});
                } catch (BufferOverflowException bofEx){
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + bofEx.toString());
                        bofEx.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            } else {
                // When the handshaker is missing or not finished, restartHandshake replaces it and
                // lets it send its first messages, whose bytes are drained and reported with
                // HS_NEED_UNWRAP.
                if ((handshaker == null) || (!handshaker.isFinished())) {
                    try {
                        restartHandshake();
                        bytesProduced = outputBuffer.drainTo(sslDataBuffer);
                        result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesProduced);
                    } catch (IOException e) {
                        if (Debug.isOn(decode(""))) {
                            Debug.print(Debug.out, decode("") + e.toString());
                            e.printStackTrace();
                        }

                        // A BufferOverflowException cause means sslDataBuffer is too small and
                        // becomes BUFFER_OVERFLOW; any other failure goes to handleException.
                        if (e.getCause() instanceof BufferOverflowException) {
                            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        } else {
                            handleException(e);
                        }
                    }
                    break;
                }
                // Queued output is drained first. Bytes left over give HS_NEED_WRAP; an empty
                // buffer with finishedPending completes the handshake; otherwise the handshaker's
                // next step is asked for, and an HS_FINISHED from it becomes HS_NEED_UNWRAP with
                // finishedPending set.
                if (!outputBuffer.isEmpty()) {
                    try {
                        bytesProduced = outputBuffer.drainTo(sslDataBuffer);
                    } catch (IOException e) {
                        if (Debug.isOn(decode(""))) {
                            Debug.print(Debug.out, decode("") + e.toString());
                            e.printStackTrace();
                        }
                        if (e.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(e);
                    }
                    if (!outputBuffer.isEmpty()) {
                        resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else {
                        if (finishedPending) {
                            resultStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getHandshakeHash();
                            sessionId = session.getSessionId();
                            handshaker = null;
                            handshakeState = STATE_HANDSHAKE_DONE;
                        } else {
                            try {
                                resultStatus = handshaker.wrapRecord();
                                if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishedPending = true;
                                    resultStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException e) {
                                if (Debug.isOn(decode(""))) {
                                    Debug.print(Debug.out, decode("") + e.toString());
                                    e.printStackTrace();
                                }
                                handleException(e);
                            }
                            
                        }
                    }
                    result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
                    break;
                }

                // With nothing queued, the handshaker's unwrapRecord result is returned together
                // with whatever output it produced; HS_FINISHED with bytes still queued becomes
                // HS_NEED_WRAP and sets finishedPending.
                try {
                    resultStatus = handshaker.unwrapRecord();
                    bytesProduced = outputBuffer.drainTo(sslDataBuffer);
                    if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED && !outputBuffer.isEmpty()) {
                        resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                } catch (IOException e) {
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    if (e.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    handleException(e);
                }
                result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
                break;
            }

        // In STATE_DATA the source buffer is wrapped in a one-element array and encrypted as one
        // record.
        case STATE_DATA:
            try {
                result = encryptRecords(new ByteBuffer[] {applicationDataBuffer}, new ByteBuffer[] {sslDataBuffer});
            } catch (BufferOverflowException bofEx){
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            break;

        // While closing, data is still encrypted until the outbound side is done; otherwise
        // control falls through to drain the queued bytes, normally close_notify.
        case STATE_CLOSING:
            if (!outboundDone && applicationDataBuffer != null
                    && applicationDataBuffer.remaining() != 0) {
                try {
                    result = encryptRecords(new ByteBuffer[] {applicationDataBuffer}, new ByteBuffer[] {sslDataBuffer});
                } catch (BufferOverflowException bofEx){
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + bofEx.toString());
                        bofEx.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            // else fall through...
        case STATE_HANDSHAKE_CLOSING:
            // Queued bytes are drained into the destination. Bytes left over give HS_NEED_WRAP; an
            // empty queue shuts the engine down and reports CLOSED. A drain failure shuts the
            // engine down and throws an SSLException carrying the original as its cause.
            if (!outputBuffer.isEmpty()) {
                int produced;
                try {
                    produced = outputBuffer.drainTo(sslDataBuffer);
                } catch (IOException e) {
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    shutdown();
                    throw (SSLException) new SSLException(e.toString()).initCause(e);
                }
                ProtoSSLEngineResult.Status closeStatus;
                if (!outputBuffer.isEmpty()) {
                    closeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else {
                    shutdown();
                    closeStatus = ProtoSSLEngineResult.Status.CLOSED;
                }
                result = new ProtoSSLEngineResult(closeStatus, 0, produced);
            } else {
                shutdown();
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
            
        // A closed engine produces nothing and reports CLOSED on every call.
        case STATE_CLOSED:
            // nothing to send.
            result = new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;

        default:
            // do nothing
            break;
        }
        // report
        if (Debug.isOn(decode(""))) {
            Debug.println(Debug.out, decode("")
                    + result.inBytesConsumed()
                    + decode("")
                    + result.outBytesProduced()
                    + decode("") + result.getStatus());
        }

        return result;
    }

    public synchronized ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dst)
            throws SSLException, ReadOnlyBufferException {
        ByteBuffer[] src = srcs;
        // hasData is true only if some non-null buffer still has bytes; an array of empty or null
        // buffers counts as having no data.
        boolean hasData = false;
        if (srcs != null && srcs.length > 0) {
            for (int x = 0; x < srcs.length; ++x) {
                if (srcs[x] != null && srcs[x].hasRemaining()) {
                    hasData = true;
                    break;
                }
            }
        }
        // remove null buffers from the source array
        if (hasData) {
            // Null buffers are left out only when there is data. For [a, null, b], c is
            // decremented at the null so b lands in slot 1, giving [a, b].
            int nonNull = 0;
            for (int i = 0; i < srcs.length; ++i) {
                if (srcs[i] != null) {
                    ++nonNull;
                }
            }
            if (nonNull < srcs.length) {
                int c = 0;
                src = new ByteBuffer[nonNull];
                for (int i = 0; i < srcs.length; ++i, ++c) {
                    if (srcs[i] != null) {
                        src[c] = srcs[i];
                    } else {
                        --c; // skip this index
                    }
                }
            }
            // Unlike the single-buffer wrap, only sources that actually hold bytes move DONE to
            // DATA or trigger the initial-handshake check.
            if (handshakeState == STATE_HANDSHAKE_DONE) {
                handshakeState = STATE_DATA;
            } else if (handshakeState == STATE_NEW_HANDSHAKE) {
                throw new SSLProtocolException(decode(""));
            }
        }

        // Every destination must be present and writable; the checks run after the state change
        // above.
        if (dst == null || dst.length == 0) {
            throw new NullPointerException();
        }

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] == null) {
                throw new NullPointerException();
            } else if (dst[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
        }

        ProtoSSLEngineResult result = null;
        int bytesProduced = 0;
        ProtoSSLEngineResult.Status resultStatus = null;
        switch (handshakeState) {
        // The handshake branches mirror the single-buffer wrap but spread output over all
        // destinations through drainToAll.
        case STATE_NEGOTIATING:
        case STATE_NEW_HANDSHAKE:
            // As in the single-buffer wrap, data reaching this point means a renegotiation,
            // because the initial handshake already threw.
            if (hasData) {
                try {
                    result = encryptRecords(src, dst);
                } catch (BufferOverflowException bofEx){
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + bofEx.toString());
                        bofEx.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            } else {
                if ((handshaker == null) || (!handshaker.isFinished())) {
                    try {
                        restartHandshake();
                        bytesProduced = outputBuffer.drainToAll(dst);
                        result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesProduced);
                    } catch (IOException e) {
                        if (Debug.isOn(decode(""))) {
                            Debug.print(Debug.out, decode("") + e.toString());
                            e.printStackTrace();
                        }

                        if (e.getCause() instanceof BufferOverflowException) {
                            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        } else {
                            handleException(e);
                        }
                    }
                    break;
                }
                if (!outputBuffer.isEmpty()) {
                    try {
                        bytesProduced = outputBuffer.drainToAll(dst);
                    } catch (IOException e) {
                        if (Debug.isOn(decode(""))) {
                            Debug.print(Debug.out, decode("") + e.toString());
                            e.printStackTrace();
                        }
                        if (e.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(e);
                    }
                    if (!outputBuffer.isEmpty()) {
                        resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else {
                        if (finishedPending) {
                            resultStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getHandshakeHash();
                            sessionId = session.getSessionId();
                            handshaker = null;
                            handshakeState = STATE_HANDSHAKE_DONE;
                        } else {
                            try {
                                resultStatus = handshaker.wrapRecord();
                                if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishedPending = true;
                                    resultStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException e) {
                                if (Debug.isOn(decode(""))) {
                                    Debug.print(Debug.out, decode("") + e.toString());
                                    e.printStackTrace();
                                }
                                handleException(e);
                            }
                            
                        }
                    }
                    result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
                    break;
                }
                try {
                    resultStatus = handshaker.unwrapRecord();
                    bytesProduced = outputBuffer.drainToAll(dst);
                    if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED && !outputBuffer.isEmpty()) {
                        resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                } catch (IOException e) {
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    if (e.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    handleException(e);
                }
                result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
                break;
            }

        // Without data in STATE_DATA the result is OK with counts of 0 and no state change.
        case STATE_DATA:
            if (hasData) {
                try {
                    result = encryptRecords(src, dst);
                } catch (BufferOverflowException bofEx){
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + bofEx.toString());
                        bofEx.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            } 
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, bytesProduced);
            break;

        // Same closing rule as the single-buffer wrap: data is encrypted until the outbound side
        // is done, then queued bytes are drained.
        case STATE_CLOSING:
            if (!outboundDone && hasData) {
                try {
                    result = encryptRecords(src, dst);
                } catch (BufferOverflowException bofEx){
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + bofEx.toString());
                        bofEx.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            // else fall through...
        case STATE_HANDSHAKE_CLOSING:
            if (!outputBuffer.isEmpty()) {
                int produced;
                try {
                    produced = outputBuffer.drainToAll(dst);
                } catch (IOException e) {
                    if (Debug.isOn(decode(""))) {
                        Debug.print(Debug.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    // Unlike the single-buffer version, a destination that is too small here
                    // reports BUFFER_OVERFLOW instead of shutting the engine down.
                    if (e.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    shutdown();
                    throw (SSLException) new SSLException(e.toString()).initCause(e);
                }
                ProtoSSLEngineResult.Status closeStatus;
                if (!outputBuffer.isEmpty()) {
                    closeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else {
                    shutdown();
                    closeStatus = ProtoSSLEngineResult.Status.CLOSED;
                }
                result = new ProtoSSLEngineResult(closeStatus, 0, produced);
            } else {
                shutdown();
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
            
        case STATE_CLOSED:
            // nothing to send.
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
        default:
            // do nothing
            break;
        }
        // report
        if (Debug.isOn(decode(""))) {
            Debug.println(Debug.out, decode("")
                    + result.inBytesConsumed()
                    + decode("")
                    + result.outBytesProduced()
                    + decode("")
                    + result.getStatus());
        }

        return result;
    }

    /**
     * This method is not synchronized; decryptRecords takes the engine's monitor only for the
     * content-type dispatch.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer sslDataBuffer,
            ByteBuffer applicationDataBuffer) throws SSLException,
            ReadOnlyBufferException {
        ProtoSSLEngineResult result = null;

        switch (handshakeState) {
        case STATE_CLOSING:
        case STATE_HANDSHAKE_CLOSING:
            // While closing, input that is still accepted is read so that, for example, the peer's
            // close_notify can be processed; otherwise queued output is reported as HS_NEED_WRAP,
            // or the engine shuts down and reports CLOSED.
            if (!inboundDone && sslDataBuffer != null && sslDataBuffer.remaining() != 0) {
                break;
            }
            if (!outputBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            shutdown();
            return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        case STATE_CLOSED:
            return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        default:
            // do nothing
            break;
        }
        // With no input, any state other than the initial handshake reports BUFFER_UNDERFLOW;
        // during the initial handshake, queued output gives HS_NEED_WRAP, and otherwise the
        // handshaker's wrapRecord status is returned with counts of 0.
        if ((sslDataBuffer == null) || (sslDataBuffer.remaining() == 0)) {
            if (handshakeState != STATE_NEW_HANDSHAKE) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
            if (!outputBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            try {
                return new ProtoSSLEngineResult(handshaker.wrapRecord(), 0, 0);
            } catch (IOException e) {
                if (Debug.isOn(decode(""))) {
                    Debug.print(Debug.out, decode("") + e.toString());
                    e.printStackTrace();
                }
                handleException(e);
            }
        }

        // A null destination passes this check; only a read-only one is rejected.
        if (applicationDataBuffer != null && applicationDataBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        
        try {
            if (Debug.isOn(decode(""))) {
                Debug.println(Debug.out, decode(""));
            }
            // The engine's input record from inputReader is reused for every record, and both
            // buffers are wrapped in one-element arrays.
            result = decryptRecords(inputReader.inputRecord,
                    new ByteBuffer[] {sslDataBuffer},
                    new ByteBuffer[] {applicationDataBuffer});
            
        } catch (IOException e) {
            if (Debug.isOn(decode(""))) {
                Debug.print(Debug.out, decode("") + e.toString());
                e.printStackTrace();
            }

            // Only an overflow cause becomes BUFFER_OVERFLOW; underflow is reported inside
            // decryptRecords, and every other failure goes to handleException.
            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof BufferOverflowException) {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                } 
                else {
                    handleException(e);
                }
            } else {
                handleException(e);
            }
        }

        if (Debug.isOn(decode(""))) {
            Debug.println(Debug.out, decode("")
                    + result.inBytesConsumed()
                    + decode("")
                    + result.outBytesProduced()
                    + decode("") + result.getStatus());
        }
        return result;
    }

    public ProtoSSLEngineResult unwrap(ByteBuffer[] srcs, ByteBuffer[] dst)
            throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult result = null;
        // hasNoData ends false as soon as one non-null buffer with bytes is found; for [empty,
        // null, buffer with 5 bytes] it ends false, while [empty, null] leaves it true.
        boolean hasNoData = false;
        ByteBuffer[] src = srcs;
        if (srcs == null || srcs.length == 0) {
            hasNoData = true;
        } else {
            for (int i = 0; i < srcs.length; ++i) {
                if (srcs[i] == null || srcs[i].remaining() == 0) {
                    hasNoData = true;
                } else {
                    hasNoData = false;
                    break;
                }
            }
            if (hasNoData == false) {
                // remove null buffers from the source array
                int nonNull = 0;
                // Null buffers are counted and left out exactly as in the array form of wrap, so
                // decryptRecords sees only real buffers.
                for (int i = 0; i < srcs.length; ++i) {
                    if (srcs[i] != null) {
                        ++nonNull;
                    }
                }
                if (nonNull < srcs.length) {
                    int c = 0;
                    src = new ByteBuffer[nonNull];
                    for (int i = 0; i < srcs.length; ++i, ++c) {
                        if (srcs[i] != null) {
                            src[c] = srcs[i];
                        } else {
                            --c; // skip this index
                        }
                    }
                }
            }
        }

        // Same closing and closed rules as the single-buffer unwrap, using hasNoData in place of
        // the remaining-bytes check.
        switch (handshakeState) {
        case STATE_CLOSING:
        case STATE_HANDSHAKE_CLOSING:
            if (!inboundDone && !hasNoData) {
                break;
            }
            if (!outputBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            shutdown();
            return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        case STATE_CLOSED:
            return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        default:
            // do nothing
            break;
        }
        // Same no-input handling as the single-buffer unwrap: underflow outside the initial
        // handshake, otherwise queued output or the handshaker's next step.
        if (hasNoData == true) {
            if (handshakeState != STATE_NEW_HANDSHAKE) {
                return new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
            if (!outputBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            try {
                return new ProtoSSLEngineResult(handshaker.wrapRecord(), 0, 0);
            } catch (IOException e) {
                if (Debug.isOn(decode(""))) {
                    Debug.print(Debug.out, decode("") + e.toString());
                    e.printStackTrace();
                }
                handleException(e);
            }
        }

        // A null destination array skips the read-only check; each element is expected to be
        // non-null here.
        if (dst != null) {
            for (int i = 0; i < dst.length; ++i) {
                if (dst[i].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        }
        
        try {
            if (Debug.isOn(decode(""))) {
                Debug.println(Debug.out, decode(""));
            }
            // Sources reach decryptRecords with nulls removed, while destinations are passed
            // unchanged.
            result = decryptRecords(inputReader.inputRecord, src, dst);
        } catch (IOException e) {
            if (Debug.isOn(decode(""))) {
                Debug.print(Debug.out, decode("") + e.toString());
                e.printStackTrace();
            }
            if (e.getCause() instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            handleException(e);
        }
        if (Debug.isOn(decode(""))) {
            Debug.println(Debug.out, decode("")
                    + result.inBytesConsumed()
                    + decode("")
                    + result.outBytesProduced()
                    + decode("") + result.getStatus());
        }
        return result;
    }

    /**
     * Returns null between handshakes, since the handshaker is set to null when a handshake
     * completes.
     */
    public Runnable getDelegatedTask() {
    	if(handshaker != null) return handshaker.getPendingTask();
    	else return null;
    }

    /**
     * Creates a new handshaker and lets it send its first messages.
     */
    private void restartHandshake() throws IOException {
        // Always builds a new handshaker for the current state and mode before any start decision
        // is made.
        createHandshaker();
        // A client starts at once; a server started here also activates its cipherState, while a
        // server in the initial handshake is only created and not started.
        if (handshaker instanceof ClientHandshaker) {
            handshaker.startHandshake();
        } else if (handshakeState != STATE_NEW_HANDSHAKE) {
            handshaker.startHandshake();
            handshaker.cipherState.activate();
        }
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public boolean isInboundDone() {
        return inboundDone;
    }

    public boolean isOutboundDone() {
        // Returns true only in STATE_CLOSED; after closeOutbound alone it stays false until wrap
        // has drained the queued bytes and shut the engine down.
        if (handshakeState == STATE_CLOSED) {
            outboundDone = true;
            return true;
        }
        return false;
    }

    public void closeOutbound() {
        closeOutboundImpl(true);
    }

    private void closeOutboundImpl(boolean sendCloseNotify) {
        // The close work runs once; the state becomes HANDSHAKE_CLOSING during the initial
        // handshake and CLOSING otherwise.
        if (!outboundDone) {
            if (handshakeState == STATE_NEW_HANDSHAKE) {
                handshakeState = STATE_HANDSHAKE_CLOSING;
            } else {
                handshakeState = STATE_CLOSING;
            }
            // Session id and renegotiation data are dropped, so later handshakes on this engine
            // cannot use them.
            sessionId = null;
            secureRenegotiation = false;
            clientVerifyData = null;
            serverVerifyData = null;
            peerCertificateDigest = null;
            outboundDone = true;
            // close_notify is a warning alert with description 0; it is queued only when asked for
            // and no other alert has been sent, and a write failure is ignored.
            if (sendCloseNotify & !alertSent) {
                try {
                    sendAlertRecord((byte) 1, (byte) 0);
                } catch (IOException e) {
                    // the alert is sent on a best effort basis
                }
            }
        }
    }

    public void closeInbound() {
        closeInboundImpl(true);
    }

    /**
     * Mirrors closeOutboundImpl for the inbound side, with its own done flag, so each direction
     * closes independently and each may queue close_notify once.
     */
    private void closeInboundImpl(boolean sendCloseNotify) {
        if (!inboundDone) {
            if (handshakeState == STATE_NEW_HANDSHAKE) {
                handshakeState = STATE_HANDSHAKE_CLOSING;
            } else {
                handshakeState = STATE_CLOSING;
            }
            sessionId = null;
            secureRenegotiation = false;
            clientVerifyData = null;
            serverVerifyData = null;
            peerCertificateDigest = null;
            inboundDone = true;
            if (sendCloseNotify & !alertSent) {
                try {
                    sendAlertRecord((byte) 1, (byte) 0);
                } catch (IOException e) {
                    // the alert is sent on a best effort basis
                }
            }
        }
    }

    /**
     * The flag reaches an unfinished handshaker at once; a finished one keeps its previous
     * setting.
     */
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
        if (handshaker != null && !handshaker.isFinished()) {
            handshaker.setReady(enableSessionCreation);
        }
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    /**
     * The same constant also sizes outputBuffer, so callers that size their network buffers by it
     * match the engine's own queue.
     */
    public int getPacketBufferSize() {
        return PACKET_BUFFER_SIZE;
    }

    public int getApplicationBufferSize() {
        return APPLICATION_BUFFER_SIZE;
    }

    /**
     * Processes an alert record received from the peer.
     */
    private ProtoSSLEngineResult.Status handleAlert(InputRecord in) throws IOException {
        // The first byte read is the level (1 warning, 2 fatal) and the second the description.
        ProtoSSLEngineResult.Status resultStatus = null;
        byte level = (byte) in.read();
        byte description = (byte) in.read();
        // A description byte of -1 is treated as malformed and raises a fatal alert 47 through
        // sendAlertWithMessage, which throws.
        if (description == -1) {
            sendAlertWithMessage((byte) 47, decode(""));
        }
        if (Debug.isOn(decode(""))) {
            Debug.print(Debug.out, getCurrentThreadName());
            Debug.print(Debug.out, decode("") + protocolVersion + decode(""));
            if (level == 2) {
                Debug.print(Debug.out, decode(""));
            } else if (level == 1) {
                Debug.print(Debug.out, decode(""));
            } else {
                Debug.print(Debug.out, decode("") + (0xFF & level) + decode(""));
            }
            Debug.println(Debug.out, Alerts.describe(description));
        }
        // A warning close_notify during the initial handshake is turned into a fatal
        // unexpected_message; after it, the engine shuts down and reports CLOSED. Other warnings
        // go to any handshaker, and the caller is told to unwrap again.
        if (level == 1) {
            if (description == 0) {
                if (handshakeState == STATE_NEW_HANDSHAKE) {
                    sendAlertWithMessage((byte) 10, decode(""));
                } else {
                    shutdown();
                    resultStatus = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {
                if (handshaker != null) {
                    handshaker.receivedAlert(description);
                }
                resultStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        } else {
            // For a fatal alert, handshakeFailure is set from it first, so fail finds a stored
            // failure, skips sending an alert of its own, shuts the engine down and throws the
            // exception built from the peer's alert.
            String message = decode("") + Alerts.describe(description);
            if (handshakeFailure == null) {
                handshakeFailure = Alerts.fromReceived(description, message);
            }
            sendAlertWithMessage((byte) 10, message);
        }
        return resultStatus;
    }

    public void setAutoClose(boolean flag) throws IOException {
        // No-op in SSLEngine implementation.
    }

    public String getHost() {
        return getPeerHost();
    }

    public int getPort() {
        return getPeerPort();
    }

    /**
     * An engine has no socket, so it reports -1 as its local port.
     */
    public int getLocalPort() {
        return -1;
    }

    /**
     * Closing shuts both directions without queuing close_notify.
     */
    public void close() {
        shutdown();
    }

    /**
     * Resolves the stored peer host through InetAddress and returns null when resolution fails.
     */
    public String getHostAddress() {
        try {
            return InetAddress.getByName(getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Turns an exception into a fatal alert and throws it as an SSLException.
     */
    public void handleException(Exception e) throws SSLException {
        // While the engine is open, the error becomes a fatal alert: unexpected_message for
        // SSLExceptions and plain IOExceptions, internal_error (80) for others. Once closing or
        // closed, it is only wrapped in a new SSLException and thrown.
        if (handshakeState != STATE_CLOSING && handshakeState != STATE_HANDSHAKE_CLOSING
                && handshakeState != STATE_CLOSED) {
            boolean isSslException = e instanceof SSLException;
            // For a plain IOException the SSLException thrown by fail is caught here, since it is
            // an IOException, and rethrown wrapped with the original exception's text.
            if (!isSslException && e instanceof IOException) {
                try {
                    sendAlertWithCause((byte) 10, e);
                } catch (IOException ioe) {
                    throw (SSLException) new SSLException(e.toString()).initCause(ioe);
                }
            }
            // sendAlertWithCause ends in fail, which throws the stored failure.
            sendAlertWithCause(isSslException ? (byte) 10 : (byte) 80, e);
            return;
        }
        throw (SSLException) new SSLException(e.toString()).initCause(e);
    }

    /**
     * Encrypts application data from the source buffers into records in the
     * destination buffers.
     */
    private ProtoSSLEngineResult encryptRecords(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException {
        // Start positions let every source be rewound when encryption fails, so a BUFFER_OVERFLOW
        // result consumes nothing.
        int bytesConsumed = 0;
        int bytesProduced = 0;
        int[] startPositions = new int[src.length];
        for (int x = 0; x < src.length; x++) {
            startPositions[x] = src[x].position();
        }
        // dstSpace is the free space summed over all destinations and is checked before any record
        // is drained.
        int dstSpace = 0;
        for (int x = 0; x < dst.length; x++) {
            dstSpace += dst[x].remaining();
        }
        try {
            // All encoder work, and the split decision, run under the record lock.
            synchronized (lock) {
                if (shouldSplitRecord()) {
                    // amount of data that fits into one record
                    int dataLength = 0;
                    // dataLength counts what fits into one call; for sources of 10000 and 10000
                    // bytes it is 10000 + min(10000, 6384) = 16384.
                    for (int x = 0; x < src.length; x++) {
                        dataLength += Math.min(src[x].remaining(), APPLICATION_BUFFER_SIZE - dataLength);
                    }
                    // A split happens only with two or more bytes; the space check allows for both
                    // protected records, each an encrypted payload plus MAC and a 5-byte record
                    // header.
                    if (dataLength > 1) {
                        // send the first byte in a record of its own
                        if (dstSpace < writeCipher.encryptedSize(1 + writeState.getSize()) + 5
                                + (writeCipher.encryptedSize(dataLength - 1 + writeState.getSize()) + 5)) {
                            recordEncoder.record.reset();
                            throw new BufferOverflowException();
                        }
                        // The single split byte is taken from the first source that still has
                        // bytes and counted as consumed.
                        for (int x = 0; x < src.length; x++) {
                            if (src[x].remaining() > 0) {
                                bytesConsumed++;
                                recordEncoder.record.write(src[x].get(src[x].position()));
                                src[x].position(src[x].position() + 1);
                                break;
                            }
                        }
                        // Each overflow check resets the encoder record before throwing, so its
                        // bytes do not carry over into the next call.
                        if (recordEncoder.record.wouldOverflow(dstSpace, writeState, writeCipher)) {
                            recordEncoder.record.reset();
                            throw new BufferOverflowException();
                        }
                        // The one-byte record is protected and drained on its own before the rest
                        // of the data is written.
                        recordEncoder.record.computeMac(writeState);
                        recordEncoder.record.encrypt(writeCipher);
                        bytesProduced += recordEncoder.record.drainTo(dst, false);
                    }
                    // The rest is capped by bytes already consumed; with the split byte counted,
                    // sources of 9999 and 10000 give 9999 and then min(10000, 6384) = 6384, so
                    // later buffers give 0 once the cap is reached.
                    for (int x = 0; x < src.length; x++) {
                        // a buffer that does not fit whole gives what fits
                        int len = Math.min(src[x].remaining(), APPLICATION_BUFFER_SIZE - bytesConsumed);
                        bytesConsumed += len;
                        // Array-backed sources are read through their array, so their position is
                        // moved explicitly; other sources move their own position through get.
                        if (src[x].hasArray()) {
                            recordEncoder.record.write(src[x].array(), src[x].position() + src[x].arrayOffset(),
                                    len);
                            src[x].position(src[x].position() + len);
                        } else {
                            byte[] temp = new byte[len];
                            src[x].get(temp, 0, temp.length);
                            recordEncoder.record.write(temp);
                        }
                    }
                    // The final check covers the remaining record before it is MACed, encrypted
                    // and drained into the destinations.
                    if (recordEncoder.record.wouldOverflow(dstSpace, writeState, writeCipher)) {
                        recordEncoder.record.reset();
                        throw new BufferOverflowException();
                    }
                    recordEncoder.record.computeMac(writeState);
                    recordEncoder.record.encrypt(writeCipher);
                    bytesProduced += recordEncoder.record.drainTo(dst, true);
                } else {
                    // Without splitting, all data is gathered into one record under the same
                    // 16384-byte cap.
                    for (int x = 0; x < src.length; x++) {
                        // a buffer that does not fit whole gives what fits
                        int len = Math.min(src[x].remaining(), APPLICATION_BUFFER_SIZE - bytesConsumed);
                        bytesConsumed += len;
                        if (src[x].hasArray()) {
                            recordEncoder.record.write(src[x].array(), src[x].position() + src[x].arrayOffset(),
                                    len);
                            src[x].position(src[x].position() + len);
                        } else {
                            byte[] temp = new byte[len];
                            src[x].get(temp, 0, temp.length);
                            recordEncoder.record.write(temp);
                        }
                    }
                    if (recordEncoder.record.wouldOverflow(dstSpace, writeState, writeCipher)) {
                        recordEncoder.record.reset();
                        throw new BufferOverflowException();
                    }
                    recordEncoder.record.computeMac(writeState);
                    recordEncoder.record.encrypt(writeCipher);
                    // Only one record is drained here, so its size is assigned rather than added.
                    bytesProduced = recordEncoder.record.drainTo(dst, true);
                }
                // Cleared after any successful encryption, so a later call on the same keys may
                // split.
                if (firstAppRecord) {
                    firstAppRecord = false;
                }
            }
        } catch (IOException e) {
            // handleException turns the IOException into an alert and exception; the rewind after
            // it only runs if that call returns.
            handleException(e);
            for (int x = 0; x < src.length; x++) {
                src[x].position(startPositions[x]);
            }
        } catch (RuntimeException e) {
            // Sources are rewound before a runtime failure is classified, so a too-small
            // destination yields BUFFER_OVERFLOW with counts of 0 and the source positions
            // unchanged.
            for (int x = 0; x < src.length; x++) {
                src[x].position(startPositions[x]);
            }
            if (e instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            handleException(e);
        }
        // Reached on success, and also when handleException returns without throwing.
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, bytesConsumed, bytesProduced);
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

    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    public void setClientVerifyData(byte[] verifyData) {
        // The array is copied, so changes the caller later makes to verifyData do not reach the
        // engine; the getter returns the stored copy itself.
        clientVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, clientVerifyData, 0, verifyData.length);
    }

    public void setServerVerifyData(byte[] verifyData) {
        serverVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, serverVerifyData, 0, verifyData.length);
    }

    public byte[] getPeerCertificateDigest() {
        return peerCertificateDigest;
    }

    public void setPeerCertificateDigest(byte[] hash) {
        // A null digest is stored as null; otherwise a clone is kept.
        peerCertificateDigest = hash == null ? null : hash.clone();
    }

    /** Decodes a string constant. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 116;
                break;
            case 1:
                key = 113;
                break;
            case 2:
                key = 110;
                break;
            case 3:
                key = 17;
                break;
            default:
                key = 29;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
