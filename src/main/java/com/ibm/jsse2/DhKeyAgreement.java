/*
 * Runs one side of an ephemeral Diffie-Hellman exchange. generateKeyPair must be called first. It
 * makes the key pair, either in a group already set or in a group of the asked size, and reads p,
 * g and the public value back from the generated key. getAgreedSecret then combines the private
 * key with the peer's public value in that same group. Any JCE failure is rethrown unchecked.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * One side of an ephemeral Diffie-Hellman key agreement. The client takes the
 * server's group; the server takes the provider's well-known group of the size
 * it asks for.
 */
final class DhKeyAgreement implements DHKeyInfo {

    private BigInteger p, g, y;

    private PrivateKey privateKey;

    /** The client side, in the server's group. */
    DhKeyAgreement(BigInteger p, BigInteger g) {
        this.p = p;
        this.g = g;
    }

    /**
     * The server side; the group is chosen by generateKeyPair from the size
     * the caller gives for the strength (2048 bits strong, 512 export).
     */
    DhKeyAgreement(boolean strong) {
    }

    /** Generates the key pair: in the group given, or else in a group of the given size. */
    void generateKeyPair(SecureRandom random, int bits) {
        try {
            KeyPairGenerator kpg = CryptoProviders.getKeyPairGenerator("DH");
            // No group was set, so the generator picks one of the given size.
            if (p == null) {
                kpg.initialize(bits, random);
            } else {
                kpg.initialize(new DHParameterSpec(p, g), random);
            }
            KeyPair kp = kpg.generateKeyPair();
            DHPublicKey pub = (DHPublicKey) kp.getPublic();
            // Read back from the key so that a group the generator chose is known too.
            p = pub.getParams().getP();
            g = pub.getParams().getG();
            y = pub.getY();
            privateKey = kp.getPrivate();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getG() {
        return g;
    }

    /** Our public value. */
    public BigInteger getYs() {
        return y;
    }

    /** The pre-master secret agreed with the peer's public value, leading zero bytes stripped. */
    byte[] getAgreedSecret(BigInteger peerY) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(privateKey);
            // The peer's value is rebuilt into a key in our own group; true marks this as the last
            // phase.
            ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(peerY, p, g)), true);
            byte[] secret = ka.generateSecret();
            // Leading zero bytes are dropped: a secret of 00 00 AB CD gives AB CD, and an all-zero
            // secret gives an empty array.
            int i = 0;
            while (i < secret.length && secret[i] == 0) {
                i++;
            }
            return Arrays.copyOfRange(secret, i, secret.length);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
