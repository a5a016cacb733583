/*
 * Maps SSLv3 and TLS alert description bytes to their protocol names and builds the SSLException
 * that a fatal alert turns into. describe supplies the text. fromReceived picks the exception
 * class from the description alone. createException adds the choice of message and the cause on
 * top of fromReceived, so sent and received alerts map to the same exception types.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * The alert descriptions of SSLv3 and TLS, and the exceptions that stand for
 * fatal alerts.
 */
final class Alerts {

    private Alerts() {
    }

    /** The protocol name of an alert description. */
    static String describe(byte description) {
        switch (description) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        // The mask reads the signed byte as unsigned, so byte -56 prints as "unknown alert 200"
        // rather than as a negative number.
        default: return "unknown alert " + (description & 0xff);
        }
    }

    /**
     * The exception for a fatal alert this side sends: the message, else the
     * cause, else the alert tells what went wrong.
     */
    static SSLException createException(byte description, Throwable cause, String message) {
        if (message == null) {
            // Example: with message null, cause null and description 40, the message becomes
            // "handshake_failure".
            message = cause != null ? cause.toString() : describe(description);
        }
        // The class comes from fromReceived, so a handshake_failure this side sends and one it
        // receives both give SSLHandshakeException.
        SSLException e = fromReceived(description, message);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** The exception for a fatal alert: SSLHandshakeException for a handshake alert. */
    static SSLException fromReceived(byte description, String message) {
        // Per describe, these are handshake_failure, no_certificate, the certificate alerts,
        // unknown_ca and insufficient_security; every other code, unknown ones included, gives a
        // plain SSLException.
        switch (description) {
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 48:
        case 71:
            return new SSLHandshakeException(message);
        default:
            return new SSLException(message);
        }
    }
}
