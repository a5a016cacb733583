/*
 * Derives TLS 1.0 key material and Finished data. compute splits the secret into two halves,
 * overlapping by one byte when its length is odd, and zeroes out. Each expand call then XORs one
 * P_hash stream into out. The HMAC is built by hand from ipad and opad over the digest passed in,
 * so the caller's digests are reset and reused as scratch and must not be in use elsewhere during
 * a call.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The TLS 1.0 pseudo-random function (RFC 2246 section 5): P_MD5 over the
 * first half of the secret XOR P_SHA-1 over the second half, with the HMACs
 * built on the digests given, and the labels the handshake passes to it.
 */
final class PRF {

    static final byte[] CLIENT_FINISHED = label("client finished");
    static final byte[] SERVER_FINISHED = label("server finished");
    static final byte[] MASTER_SECRET_LABEL = label("master secret");
    static final byte[] KEY_EXPANSION_LABEL = label("key expansion");
    static final byte[] CLIENT_WRITE_KEY_LABEL = label("client write key");
    static final byte[] SERVER_WRITE_KEY_LABEL = label("server write key");
    static final byte[] IV_BLOCK_LABEL = label("IV block");

    private static final int HMAC_BLOCK = 64;

    private PRF() {
    }

    private static byte[] label(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Fills out with PRF(secret, label, seed1 + seed2). A null secret is the
     * empty secret. The digests serve as scratch.
     */
    static void compute(MessageDigest md5, MessageDigest sha, byte[] secret, byte[] label,
            byte[] seed1, byte[] seed2, byte[] out) {
        if (secret == null) {
            secret = new byte[0];
        }
        // Rounded up: a 48-byte secret gives halves [0,24) and [24,48); a 5-byte secret gives
        // [0,3) and [2,5), sharing byte 2.
        int half = (secret.length + 1) / 2;
        // Needed because both expand calls XOR into out rather than assigning.
        Arrays.fill(out, (byte) 0);
        expand(md5, Arrays.copyOfRange(secret, 0, half), label, seed1, seed2, out);
        expand(sha, Arrays.copyOfRange(secret, secret.length - half, secret.length), label, seed1, seed2, out);
    }

    /** XORs P_hash(secret, label + seed1 + seed2) into out. */
    private static void expand(MessageDigest md, byte[] secret, byte[] label,
            byte[] seed1, byte[] seed2, byte[] out) {
        md.reset();
        // Keys longer than the 64-byte block are hashed first; shorter ones are zero-padded by the
        // loop below.
        byte[] key = secret.length > HMAC_BLOCK ? md.digest(secret) : secret;
        byte[] ipad = new byte[HMAC_BLOCK];
        byte[] opad = new byte[HMAC_BLOCK];
        for (int i = 0; i < HMAC_BLOCK; i++) {
            byte k = i < key.length ? key[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5c);
        }
        byte[] a = null;
        // Each pass yields one digest-sized block, 16 bytes for MD5 or 20 for SHA-1, and the last
        // block is cut off. For 48 output bytes, MD5 runs 3 full blocks, while SHA-1 runs 3 blocks
        // and uses 8 bytes of the third.
        for (int off = 0; off < out.length; ) {
            // A(i) = HMAC(secret, A(i-1)), A(0) = label + seed
            md.update(ipad);
            if (a == null) {
                md.update(label);
                md.update(seed1);
                md.update(seed2);
            } else {
                md.update(a);
            }
            a = outer(md, opad);
            // HMAC(secret, A(i) + label + seed)
            md.update(ipad);
            md.update(a);
            md.update(label);
            md.update(seed1);
            md.update(seed2);
            byte[] block = outer(md, opad);
            for (int i = 0; i < block.length && off < out.length; i++) {
                out[off++] ^= block[i];
            }
        }
    }

    /** Ends an HMAC whose inner hash input is in md. */
    private static byte[] outer(MessageDigest md, byte[] opad) {
        // digest() resets md, so opad begins a new hash, and digest(inner) adds inner before
        // finishing.
        byte[] inner = md.digest();
        md.update(opad);
        return md.digest(inner);
    }
}
