// Stand-in for the outside package com.ibm.security.x509, written from its callers.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * The Netscape certificate type extension: one bit a usage, the first
 * bit in the high bit of the first byte.
 */
public class NetscapeCertTypeExtension {

    public static ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // usage names by bit; bit 4 is reserved
    private static final String[] NAMES = {
        "ssl_client", "ssl_server", "s_mime", "object_signing",
        null, "ssl_ca", "s_mime_ca", "object_signing_ca"
    };

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /** Whether the named usage bit is set; IOException for an unknown name. */
    public Object get(String name) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equals(NAMES[i])) {
                return Boolean.valueOf(bits.length > i / 8 && (bits[i / 8] & (0x80 >>> (i % 8))) != 0);
            }
        }
        throw new IOException("Unknown certificate type: " + name);
    }
}
