// Stand-in for the outside package com.ibm.security.util, written from its callers.
package com.ibm.security.util;

/**
 * A run of bits, the first bit in the high bit of the first byte.
 */
public class BitArray {

    private final byte[] bytes;

    BitArray(int length, byte[] bits) {
        bytes = new byte[(length + 7) / 8];
        System.arraycopy(bits, 0, bytes, 0, bytes.length);
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
