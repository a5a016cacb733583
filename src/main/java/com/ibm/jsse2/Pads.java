/*
 * Fixed SSLv3 pad arrays of 0x36 and 0x5c bytes, 48 long for MD5 and 40 for SHA-1, shared by every
 * caller.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/**
 * The pads of the SSLv3 MAC and of the SSLv3 finished and certificate verify
 * hashes.
 */
final class Pads {

    static final byte[] MD5_PAD1 = pad(0x36, 48);

    static final byte[] MD5_PAD2 = pad(0x5c, 48);

    static final byte[] SHA_PAD1 = pad(0x36, 40);

    static final byte[] SHA_PAD2 = pad(0x5c, 40);

    private Pads() {
    }

    private static byte[] pad(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }
}
