/*
 * Holds one hello extension's type and raw data. It writes them as a 2-byte type followed by a
 * vector with a 2-byte length.
 */
package com.ibm.jsse2;

import java.io.IOException;

/** A hello extension: its type and its extension_data. */
class HelloExtension {

    final ExtensionType type;

    final int length;

    final byte[] data;

    HelloExtension(ExtensionType type, byte[] data) {
        this.type = type;
        this.data = data;
        // Taken once, at construction.
        this.length = data.length;
    }

    /** The bytes the extension takes in a hello, type and length included. */
    int encodedLength() {
        // 2 bytes of type plus 2 of length: 10 bytes of data take 14.
        return 4 + length;
    }

    void write(HandshakeOutputBuffer out) throws IOException {
        out.writeUint16(type.id);
        out.writeVector16(data);
    }
}
