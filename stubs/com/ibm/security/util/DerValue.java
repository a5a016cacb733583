// Stand-in for the outside package com.ibm.security.util, written from its callers.
package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One DER value: its tag and its contents.
 */
public class DerValue {

    static final byte tag_BitString = 0x03;
    static final byte tag_OctetString = 0x04;
    static final byte tag_ObjectId = 0x06;

    public final byte tag;
    final byte[] value;

    DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    /** Decodes the first DER value of the encoding. */
    public DerValue(byte[] encoding) throws IOException {
        this(new DerInputStream(encoding).getDerValue());
    }

    private DerValue(DerValue v) {
        this(v.tag, v.value);
    }

    /** The contents, as a stream of the values they hold. */
    public DerInputStream getData() {
        return new DerInputStream(value);
    }

    /** The bits of a BIT STRING, first bit in the high bit of the first byte. */
    public BitArray getUnalignedBitString() throws IOException {
        if (tag != tag_BitString || value.length == 0) {
            throw new IOException("Not a bit string");
        }
        int unused = value[0];
        if (unused < 0 || unused > 7) {
            throw new IOException("Invalid bit string");
        }
        byte[] bits = new byte[value.length - 1];
        System.arraycopy(value, 1, bits, 0, bits.length);
        return new BitArray(bits.length * 8 - unused, bits);
    }

    /** The text of a directory string, or null for any other value. */
    public String getAsString() throws IOException {
        Charset cs;
        switch (tag) {
            case 0x0C: cs = StandardCharsets.UTF_8; break;          // UTF8String
            case 0x13:                                               // PrintableString
            case 0x16: cs = StandardCharsets.US_ASCII; break;       // IA5String
            case 0x14: cs = StandardCharsets.ISO_8859_1; break;     // T61String
            case 0x1E: cs = StandardCharsets.UTF_16BE; break;       // BMPString
            case 0x1C: cs = Charset.forName("UTF-32BE"); break;     // UniversalString
            // GeneralString (tag 0x1B) also reaches this branch and gives null in this stub,
            // unlike the library's getAsString, which decodes it.
            default: return null;
        }
        return new String(value, cs);
    }

    /** The OBJECT IDENTIFIER this value holds. */
    public ObjectIdentifier getOID() throws IOException {
        if (tag != tag_ObjectId || value.length == 0) {
            throw new IOException("Not an object identifier");
        }
        StringBuilder sb = new StringBuilder();
        long n = 0;
        boolean first = true;
        for (int i = 0; i < value.length; i++) {
            n = (n << 7) | (value[i] & 0x7f);
            if ((value[i] & 0x80) != 0) {
                continue;
            }
            if (first) {
                int top = n < 80 ? (int) (n / 40) : 2;
                sb.append(top).append('.').append(n - 40L * top);
                first = false;
            } else {
                sb.append('.').append(n);
            }
            n = 0;
        }
        // If the last byte still has its high bit set, this stub silently drops that unfinished
        // component, whereas the library rejects such an encoding with an IOException.
        return new ObjectIdentifier(sb.toString());
    }
}
