/*
 * Builds, parses and writes the Diffie-Hellman ClientKeyExchange body. The body is a 2-byte length
 * followed by the public value as unsigned bytes, or nothing when the value is implicit.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * The Diffie-Hellman ClientKeyExchange: the client's public value Yc, or
 * nothing when the value is implicit in the client certificate.
 */
final class DhClientKeyExchange extends HandshakeMessage {

    /** Yc, or null when implicit. */
    private byte[] dhYc;

    DhClientKeyExchange(BigInteger yc) {
        dhYc = toUnsignedBytes(yc);
    }

    /**
     * The implicit form: dhYc stays null, so the body is empty.
     */
    DhClientKeyExchange() {
    }

    DhClientKeyExchange(ConnectionContext context) throws IOException {
        dhYc = context.readVector16();
    }

    BigInteger getPublicValue() {
        // Signum 1 reads the bytes as a positive magnitude, so a leading byte of 0x80 or more does
        // not make the value negative.
        return new BigInteger(1, dhYc);
    }

    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int getLength() {
        // The 2 counts the length prefix: a 128-byte value gives 130.
        return dhYc == null ? 0 : dhYc.length + 2;
    }

    void writeBody(HandshakeOutputBuffer out) throws IOException {
        if (dhYc != null) {
            out.writeVector16(dhYc);
        }
    }

    void print(PrintStream out) throws IOException {
        out.println("ClientKeyExchange, DH");
    }
}
