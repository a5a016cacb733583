/*
 * Defines an engine whose wrap and unwrap return one combined status, and the View that adapts it
 * to javax.net.ssl.SSLEngine. View splits each combined status into an SSLEngineResult status and
 * a handshake status, and remembers the last handshake status between calls for
 * getHandshakeStatus. Each engine owns exactly one View, made when the engine is constructed. View
 * changes the handling of wrap, unwrap, beginHandshake and getHandshakeStatus; every other method
 * forwards to the engine unchanged.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * The engine API. Its results carry the handshake status in their one status,
 * so the engine is handed to applications through {@link #asSSLEngine()}.
 */
abstract class ProtoSSLEngine {

    /**
     * The field initializer passes this before the subclass constructor runs; View only stores the
     * reference, so nothing reads engine state that early.
     */
    private final SSLEngine view = new View(this);

    /** The javax.net.ssl.SSLEngine that stands for this engine. */
    SSLEngine asSSLEngine() {
        return view;
    }

    /** Whether the initial handshake is in progress. */
    public abstract boolean isHandshaking();

    public abstract void beginHandshake() throws SSLException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst)
            throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst)
            throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst)
            throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst)
            throws SSLException, ReadOnlyBufferException;

    /**
     * A null return means no task is pending; View's getHandshakeStatus relies on that.
     */
    public abstract Runnable getDelegatedTask();

    public abstract void closeInbound() throws SSLException;

    public abstract boolean isInboundDone();

    public abstract void closeOutbound();

    public abstract boolean isOutboundDone();

    public abstract String[] getSupportedCipherSuites();

    public abstract String[] getEnabledCipherSuites();

    public abstract void setEnabledCipherSuites(String[] suites);

    public abstract String[] getSupportedProtocols();

    public abstract String[] getEnabledProtocols();

    public abstract void setEnabledProtocols(String[] protocols);

    public abstract SSLSession getSession();

    public abstract void setUseClientMode(boolean mode);

    public abstract boolean getUseClientMode();

    public abstract void setNeedClientAuth(boolean need);

    public abstract boolean getNeedClientAuth();

    public abstract void setWantClientAuth(boolean want);

    public abstract boolean getWantClientAuth();

    public abstract void setEnableSessionCreation(boolean flag);

    public abstract boolean getEnableSessionCreation();

    public abstract String getPeerHost();

    public abstract int getPeerPort();

    /**
     * The engine as a javax.net.ssl.SSLEngine. It maps each result to a
     * status and a handshake status, and keeps the last handshake status.
     */
    private static final class View extends SSLEngine {

        private final ProtoSSLEngine engine;

        /**
         * Updated by result and beginHandshake, and never left at FINISHED, which is reported only
         * in the one result that carries it.
         */
        private HandshakeStatus handshakeStatus = HandshakeStatus.NOT_HANDSHAKING;

        View(ProtoSSLEngine engine) {
            this.engine = engine;
        }

        public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
                throws SSLException {
            // The subrange becomes a new array, but the buffers themselves are shared, so the
            // engine moves the caller's buffer positions directly.
            return result(engine.wrap(Arrays.copyOfRange(srcs, offset, offset + length),
                    new ByteBuffer[] {dst}));
        }

        public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
                throws SSLException {
            ByteBuffer[] dst = Arrays.copyOfRange(dsts, offset, offset + length);
            // The limits are saved before the call because the engine moves them, and they are
            // restored below.
            int[] limits = new int[dst.length];
            for (int i = 0; i < dst.length; i++) {
                limits[i] = dst[i].limit();
            }
            ProtoSSLEngineResult r = engine.unwrap(new ByteBuffer[] {src}, dst);
            // the engine leaves the data between position and limit (an empty
            // record leaves the limit at the position); the caller expects
            // the position moved past it and the limit as it was
            for (int i = 0; i < dst.length; i++) {
                if (r.outBytesProduced() > 0 || dst[i].limit() != limits[i]) {
                    // E.g. a buffer with limit 100 into which the engine put 30 bytes from
                    // position 0, leaving limit 30, ends with position 30 and limit 100.
                    dst[i].position(dst[i].limit()).limit(limits[i]);
                }
            }
            return result(r);
        }

        /**
         * Synchronized because handshakeStatus is shared by wrap, unwrap, getHandshakeStatus and
         * beginHandshake.
         */
        private synchronized SSLEngineResult result(ProtoSSLEngineResult r) {
            // the engine gives no result for a wrap with nothing to send once
            // the handshake is done, and no status for a record of a content
            // type it does not know (which it drops): nothing changed
            if (r == null || r.getStatus() == null) {
                // Reports the remembered handshake status, any bytes consumed and nothing
                // produced.
                return new SSLEngineResult(SSLEngineResult.Status.OK, handshakeStatus,
                        r == null ? 0 : r.inBytesConsumed(), 0);
            }
            // The HS_* statuses stand for an operation that succeeded, so they keep OK and only
            // set the handshake status.
            SSLEngineResult.Status status = SSLEngineResult.Status.OK;
            HandshakeStatus hs;
            switch (r.getStatus()) {
            case BUFFER_UNDERFLOW:
                status = SSLEngineResult.Status.BUFFER_UNDERFLOW;
                hs = handshakeStatus;
                break;
            case BUFFER_OVERFLOW:
                status = SSLEngineResult.Status.BUFFER_OVERFLOW;
                hs = handshakeStatus;
                break;
            case CLOSED:
                status = SSLEngineResult.Status.CLOSED;
                // Closing ends any handshake, so the handshake status no longer applies.
                hs = HandshakeStatus.NOT_HANDSHAKING;
                break;
            case HS_NEED_WRAP:
                hs = HandshakeStatus.NEED_WRAP;
                break;
            case HS_NEED_UNWRAP:
                hs = HandshakeStatus.NEED_UNWRAP;
                break;
            case HS_NEED_TASK:
                hs = HandshakeStatus.NEED_TASK;
                break;
            case HS_FINISHED:
                // until the engine ends the initial handshake, the peer's Finished is still to come
                hs = engine.isHandshaking() ? HandshakeStatus.NEED_UNWRAP : HandshakeStatus.FINISHED;
                break;
            default:
                // Plain OK keeps the remembered status while a handshake runs, and reports
                // NOT_HANDSHAKING otherwise.
                hs = engine.isHandshaking() ? handshakeStatus : HandshakeStatus.NOT_HANDSHAKING;
                break;
            }
            // E.g. HS_FINISHED after the initial handshake returns FINISHED in this result but
            // stores NOT_HANDSHAKING.
            handshakeStatus = hs == HandshakeStatus.FINISHED ? HandshakeStatus.NOT_HANDSHAKING : hs;
            return new SSLEngineResult(status, hs, r.inBytesConsumed(), r.outBytesProduced());
        }

        public synchronized HandshakeStatus getHandshakeStatus() {
            // once the tasks have run, a wrap takes the handshake on
            if (handshakeStatus == HandshakeStatus.NEED_TASK && engine.getDelegatedTask() == null) {
                handshakeStatus = HandshakeStatus.NEED_WRAP;
            }
            return handshakeStatus;
        }

        public void beginHandshake() throws SSLException {
            // Called first so that isHandshaking already reflects the new handshake when the
            // status is chosen below.
            engine.beginHandshake();
            synchronized (this) {
                // a client, or a renegotiating server, speaks first
                handshakeStatus = engine.getUseClientMode() || !engine.isHandshaking()
                        ? HandshakeStatus.NEED_WRAP : HandshakeStatus.NEED_UNWRAP;
            }
        }

        public Runnable getDelegatedTask() {
            return engine.getDelegatedTask();
        }

        public void closeInbound() throws SSLException {
            engine.closeInbound();
        }

        public boolean isInboundDone() {
            return engine.isInboundDone();
        }

        public void closeOutbound() {
            engine.closeOutbound();
        }

        public boolean isOutboundDone() {
            return engine.isOutboundDone();
        }

        public String[] getSupportedCipherSuites() {
            return engine.getSupportedCipherSuites();
        }

        public String[] getEnabledCipherSuites() {
            return engine.getEnabledCipherSuites();
        }

        public void setEnabledCipherSuites(String[] suites) {
            engine.setEnabledCipherSuites(suites);
        }

        public String[] getSupportedProtocols() {
            return engine.getSupportedProtocols();
        }

        public String[] getEnabledProtocols() {
            return engine.getEnabledProtocols();
        }

        public void setEnabledProtocols(String[] protocols) {
            engine.setEnabledProtocols(protocols);
        }

        public SSLSession getSession() {
            return engine.getSession();
        }

        public void setUseClientMode(boolean mode) {
            engine.setUseClientMode(mode);
        }

        public boolean getUseClientMode() {
            return engine.getUseClientMode();
        }

        public void setNeedClientAuth(boolean need) {
            engine.setNeedClientAuth(need);
        }

        public boolean getNeedClientAuth() {
            return engine.getNeedClientAuth();
        }

        public void setWantClientAuth(boolean want) {
            engine.setWantClientAuth(want);
        }

        public boolean getWantClientAuth() {
            return engine.getWantClientAuth();
        }

        public void setEnableSessionCreation(boolean flag) {
            engine.setEnableSessionCreation(flag);
        }

        public boolean getEnableSessionCreation() {
            return engine.getEnableSessionCreation();
        }

        public String getPeerHost() {
            return engine.getPeerHost();
        }

        public int getPeerPort() {
            return engine.getPeerPort();
        }
    }
}
