// Stand-in for the outside package com.ibm.security.util, written from its callers.
package com.ibm.security.util;

import java.io.IOException;

/**
 * Reads DER values (tag, definite length, contents) one after another from bytes.
 */
public class DerInputStream {

    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        buf = data;
    }

    /** Whether more values follow. */
    public boolean available() {
        // Unlike the library's available(), which returns the count of unread bytes as an int,
        // this stub returns only a boolean.
        return pos < buf.length;
    }

    /** Reads the next value. */
    public DerValue getDerValue() throws IOException {
        byte tag = next();
        int len = next() & 0xff;
        if (len > 0x80 && len <= 0x84) {
            int n = len - 0x80;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (next() & 0xff);
            }
        } else if (len >= 0x80) {
            throw new IOException("Unsupported DER length");
        }
        if (len < 0 || len > buf.length - pos) {
            throw new IOException("DER value too long");
        }
        byte[] value = new byte[len];
        System.arraycopy(buf, pos, value, 0, len);
        pos += len;
        return new DerValue(tag, value);
    }

    /** Reads the next value, which must be an OCTET STRING, and returns its contents. */
    public byte[] getOctetString() throws IOException {
        DerValue v = getDerValue();
        if (v.tag != DerValue.tag_OctetString) {
            throw new IOException("Not an octet string");
        }
        return v.value;
    }

    private byte next() throws IOException {
        if (pos >= buf.length) {
            throw new IOException("Truncated DER value");
        }
        return buf[pos++];
    }
}
