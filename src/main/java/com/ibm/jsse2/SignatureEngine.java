/*
 * Signs or verifies handshake data either through a Signature or, when none exists under the name,
 * through a Cipher over the concatenated MD5 and SHA-1 hashes. Calls must come in this order:
 * construct, then initSign or initVerify, then update or updateWithDigests, then sign or verify.
 * On the cipher path, hashes given through updateWithDigests take the place of whatever update fed
 * into md5 and sha. Failures from the cipher path are reported as SignatureException, like those
 * of a Signature.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

/**
 * A handshake signature under the algorithm name it is given: the Signature of
 * that name or, when there is none, the Cipher of that name, which signs the
 * MD5 and SHA-1 hashes of the data (36 bytes) as TLS signs with raw RSA:
 * encrypted with the private key, checked by decrypting with the public key.
 */
final class SignatureEngine {

    /**
     * Exactly one of signature and cipher is set; every method branches on whether signature is
     * null.
     */
    private Signature signature;

    private Cipher cipher;

    private MessageDigest md5, sha;

    /** The hashes given by updateWithDigests, in place of md5 and sha. */
    private byte[] hashes;

    private Key key;

    private SecureRandom random;

    /** An engine for verifying. */
    SignatureEngine(String algorithm) throws NoSuchAlgorithmException {
        try {
            signature = CryptoProviders.createSignature(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Only a missing Signature triggers the Cipher fallback; if the Cipher is missing too,
            // that exception propagates.
            useCipher(CryptoProviders.createCipher(algorithm));
        }
    }

    /** An engine for signing, from the provider the key needs. */
    SignatureEngine(PrivateKey key, String algorithm) throws GeneralSecurityException {
        try {
            signature = CryptoProviders.getSignature(key, algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Same fallback as above, but the Cipher is looked up for the provider the key needs.
            useCipher(CryptoProviders.getCipher(algorithm, key));
        }
    }

    private void useCipher(Cipher c) {
        cipher = c;
        md5 = DigestFactory.getMD5();
        sha = DigestFactory.getSHA();
    }

    void initSign(PrivateKey k, SecureRandom r) throws InvalidKeyException {
        if (signature != null) {
            signature.initSign(k, r);
        } else {
            // The cipher path only records the key and random here; cipher.init runs later, inside
            // sign.
            key = k;
            random = r;
        }
    }

    void initVerify(PublicKey k) throws InvalidKeyException {
        if (signature != null) {
            signature.initVerify(k);
        } else {
            key = k;
        }
    }

    void update(byte[] b) throws SignatureException {
        if (signature != null) {
            signature.update(b);
        } else {
            md5.update(b);
            sha.update(b);
        }
    }

    void update(byte b) throws SignatureException {
        if (signature != null) {
            signature.update(b);
        } else {
            md5.update(b);
            sha.update(b);
        }
    }

    /** Feeds the MD5 hash and then the SHA-1 hash the digests hold. */
    void updateWithDigests(MessageDigest md5Digest, MessageDigest shaDigest) throws SignatureException {
        // digest() resets the caller's digests, so their running hashes are used up here.
        byte[] m = md5Digest.digest();
        byte[] s = shaDigest.digest();
        if (signature != null) {
            signature.update(m);
            signature.update(s);
        } else {
            // From here on, hashes() returns these bytes; any later update calls still reach md5
            // and sha, but they are ignored.
            hashes = concat(m, s);
        }
    }

    private byte[] hashes() {
        // 16 MD5 bytes followed by 20 SHA-1 bytes make 36; digest() also resets md5 and sha.
        return hashes != null ? hashes : concat(md5.digest(), sha.digest());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    byte[] sign() throws SignatureException {
        if (signature != null) {
            return signature.sign();
        }
        try {
            // The cipher is initialised on every call, so the engine can sign again; if initSign
            // was never called, key is null and init fails, which is reported as a
            // SignatureException.
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            return cipher.doFinal(hashes());
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e);
        }
    }

    boolean verify(byte[] sig) throws SignatureException {
        if (signature != null) {
            return signature.verify(sig);
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The decrypted block must equal the 36 hash bytes exactly; MessageDigest.isEqual
            // compares them in time that does not depend on where they differ.
            return MessageDigest.isEqual(cipher.doFinal(sig), hashes());
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e);
        }
    }
}
