/*
 * Declares what a handshaker needs from its connection: record writing under a shared lock, key
 * switching, alerts, the input reader and protocol version, and the session, renegotiation and
 * peer data kept between handshakes. The default fatal, fatalAlert, warning and warningAlert
 * methods only forward to sendAlertWithMessage, sendAlertWithCause, fail and sendAlert. An
 * implementation therefore writes only the abstract methods.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * The connection a handshaker drives: the SSLEngineImpl, or the blocking
 * AltSSLSocket. The abstract methods carry the connection's own names; the
 * default methods are the names the handshakers call them by.
 */
interface Connection {

    /**
     * The object that record writes synchronize on; AltSSLSocket returns the same lock its
     * writeRecord holds.
     */
    Object getLock();

    void writeRecord(OutputRecord out) throws IOException;

    /**
     * Switches outgoing records to the keys the handshaker has just created.
     */
    void updateOutputKeys() throws SSLException;

    /** Sends a warning alert. */
    void sendAlert(byte description) throws IOException;

    /** Sends a fatal alert and throws the resulting exception. */
    void sendAlertWithMessage(byte description, String message) throws SSLException;

    /** Sends a fatal alert and throws the resulting exception. */
    void sendAlertWithCause(byte description, Throwable cause) throws SSLException;

    /** Sends a fatal alert and throws the resulting exception. */
    void fail(byte description, String message, Throwable cause) throws SSLException;

    EngineInputReader getInputReader();

    void setProtocolVersion(ProtocolVersion version);

    /** The id of the session this connection resumes or created. */
    SessionId getSessionId();

    /** Whether the peer supports secure renegotiation. */
    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean flag);

    /** The client's verify data of the last handshake. */
    byte[] getClientVerifyData();

    void setClientVerifyData(byte[] data);

    /** The server's verify data of the last handshake. */
    byte[] getServerVerifyData();

    void setServerVerifyData(byte[] data);

    /** The digest of the peer's certificate of the last handshake. */
    byte[] getPeerCertificateDigest();

    void setPeerCertificateDigest(byte[] digest);

    String getHost();

    String getPeerHost();

    int getPort();

    /**
     * With AltSSLSocket these never return normally, because its fail always throws, and
     * sendAlertWithMessage and sendAlertWithCause both end in fail.
     */
    default void fatal(byte description, String message) throws SSLException {
        sendAlertWithMessage(description, message);
    }

    default void fatal(byte description, Throwable cause) throws SSLException {
        sendAlertWithCause(description, cause);
    }

    default void fatal(byte description, String message, Throwable cause) throws SSLException {
        fail(description, message, cause);
    }

    default void fatalAlert(byte description, String message) throws SSLException {
        sendAlertWithMessage(description, message);
    }

    default void fatalAlert(byte description, Throwable cause) throws SSLException {
        sendAlertWithCause(description, cause);
    }

    default void fatalAlert(byte description, String message, Throwable cause) throws SSLException {
        fail(description, message, cause);
    }

    /**
     * A warning alert returns normally, and with AltSSLSocket throws only if writing the record
     * fails.
     */
    default void warning(byte description) throws IOException {
        sendAlert(description);
    }

    default void warningAlert(byte description) throws IOException {
        sendAlert(description);
    }
}
