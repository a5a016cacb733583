/*
 * Parses, sizes and writes the extension list of a hello message. Parsing reads the 2-byte total
 * and then one extension at a time, checking each extension's own length and that the total is
 * used up exactly. renegotiation_info is read into an ExtensionBlock, and any other type is kept
 * as raw bytes. An empty list is written as nothing at all, not even the length field.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** The extensions block of a hello message; absent when it has none. */
final class HelloExtensions {

    private final List<HelloExtension> extensions = new ArrayList<HelloExtension>();

    HelloExtensions() {
    }

    HelloExtensions(ConnectionContext in) throws IOException {
        int remaining = in.readUint16();
        // remaining can drop below zero when the last extension overruns the total; the loop then
        // ends and the check below throws.
        while (remaining > 0) {
            ExtensionType type = ExtensionType.valueOf(in.readUint16());
            int len = in.readUint16();
            HelloExtension ext;
            if (type == ExtensionType.RENEGOTIATION_INFO) {
                // Reads the inner length byte and the data; the check below then requires len to
                // equal that data length plus one.
                ext = new ExtensionBlock(in.readVector8());
            } else {
                byte[] data = new byte[len];
                in.read(data);
                ext = new HelloExtension(type, data);
            }
            // This always holds for a plain extension, which read exactly len bytes.
            if (ext.encodedLength() != 4 + len) {
                throw new SSLProtocolException("bad length of extension " + type);
            }
            extensions.add(ext);
            // For example, a total of 5 holding an empty renegotiation_info with len 1 leaves 0.
            remaining -= 4 + len;
        }
        if (remaining != 0) {
            throw new SSLProtocolException("bad extensions length");
        }
    }

    /** The bytes the block takes: 0 when empty, else its 2-byte length and the extensions. */
    int getLength() {
        if (extensions.isEmpty()) {
            return 0;
        }
        int len = 2;
        for (HelloExtension ext : extensions) {
            len += ext.encodedLength();
        }
        return len;
    }

    void write(HandshakeOutputBuffer out) throws IOException {
        if (extensions.isEmpty()) {
            return;
        }
        // The length field excludes its own 2 bytes.
        out.writeUint16(getLength() - 2);
        for (HelloExtension ext : extensions) {
            ext.write(out);
        }
    }

    void print(PrintStream out) {
        for (HelloExtension ext : extensions) {
            Debug.printHex(out, ext.type.toString(), ext.data);
        }
    }

    /** The extension of this type, or null. */
    HelloExtension get(ExtensionType type) {
        for (HelloExtension ext : extensions) {
            // Types are compared by identity, so only a shared constant such as RENEGOTIATION_INFO
            // finds parsed extensions.
            if (ext.type == type) {
                return ext;
            }
        }
        return null;
    }

    void add(HelloExtension ext) {
        extensions.add(ext);
    }

    /**
     * Returns the live list: changes made through it change this block.
     */
    List<HelloExtension> list() {
        return extensions;
    }
}
