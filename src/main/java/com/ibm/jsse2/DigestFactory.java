/*
 * Returns a new MD5 or SHA-1 MessageDigest from the installed providers, turning a missing
 * algorithm into an unchecked exception.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 and SHA-1 digests of the handshake. (CryptoProviders' digest
 * methods take no algorithm, so they serve neither of the two.)
 */
final class DigestFactory {

    private DigestFactory() {
    }

    static MessageDigest getMD5() {
        return get("MD5");
    }

    static MessageDigest getSHA() {
        return get("SHA-1");
    }

    private static MessageDigest get(String algorithm) {
        try {
            // getInstance returns a fresh object on each call, so each caller gets its own digest
            // state.
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
