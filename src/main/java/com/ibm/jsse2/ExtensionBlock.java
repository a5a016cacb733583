/*
 * Builds the renegotiation_info extension from one or two verify data arrays. It writes the extra
 * inner length byte that this extension's format requires.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The renegotiation_info extension (RFC 5746). Its length and data are those
 * of renegotiated_connection, without the length byte: empty on a first
 * handshake, else the client's verify data, from a server followed by the
 * server's.
 */
final class ExtensionBlock extends HelloExtension {

    /**
     * The extension of a first handshake, written as the five bytes ff 01 00 01 00.
     */
    static final ExtensionBlock EMPTY = new ExtensionBlock(new byte[0]);

    ExtensionBlock(byte[] clientVerify) {
        super(ExtensionType.RENEGOTIATION_INFO, clientVerify);
    }

    ExtensionBlock(byte[] clientVerify, byte[] serverVerify) {
        this(concat(clientVerify, serverVerify));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    int encodedLength() {
        // Type, extension length and the inner length byte take 5 bytes: 12 bytes of verify data
        // give 17.
        return 5 + length;
    }

    void write(HandshakeOutputBuffer out) throws IOException {
        out.writeUint16(type.id);
        // The extension length also counts the inner length byte: 12 bytes of data give 13.
        out.writeUint16(1 + length);
        out.writeVector8(data);
    }
}
