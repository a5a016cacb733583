/*
 * Computes the MAC appended to each record of one direction. The constructor picks the scheme
 * once: an HMAC keyed with the secret for TLS 1.0 and later, an MD5 or SHA-1 digest with the SSLv3
 * pads below that, or nothing for the null MAC. compute builds a header from the sequence number,
 * type, version and length, runs it and the data through that scheme, and advances the counter. It
 * must therefore be called exactly once per record, in record order.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC of the records of one direction: the SSLv3 MAC over MD5 or SHA-1,
 * or HMAC-MD5 / HMAC-SHA1 for TLS. It counts the records it has computed the
 * MAC of.
 */
final class KeyPairHolder {

    /** The null MAC of the initial connection state. */
    static final KeyPairHolder INITIAL = new KeyPairHolder();

    /**
     * 0 for the null MAC, else the algorithm's hashSize; compute returns an empty array when it is
     * 0 and reads no other field.
     */
    private final int size;

    private final ProtocolVersion version;

    /** The TLS HMAC; null for SSLv3. */
    private final Mac hmac;

    /** The SSLv3 hash; null for TLS. */
    private final MessageDigest digest;

    private final byte[] secret;

    private final byte[] pad1;

    private final byte[] pad2;

    /** The sequence number of the next record. */
    private long sequence;

    private KeyPairHolder() {
        size = 0;
        version = null;
        hmac = null;
        digest = null;
        secret = pad1 = pad2 = null;
    }

    KeyPairHolder(CipherSuite.MacAlgorithm algorithm, ProtocolVersion version, byte[] secret)
            throws NoSuchAlgorithmException {
        this.version = version;
        this.secret = secret;
        boolean md5;
        if (algorithm == CipherSuiteConstants.NULL_MAC) {
            size = 0;
            hmac = null;
            digest = null;
            pad1 = pad2 = null;
            return;
        } else if (algorithm == CipherSuiteConstants.MAC_128) {
            md5 = true;
        } else if (algorithm == CipherSuiteConstants.SHA) {
            md5 = false;
        } else {
            throw new NoSuchAlgorithmException(algorithm.toString());
        }
        size = algorithm.hashSize;
        // value is (major << 8) | minor, so SSLv3 is 0x0300 and TLS 1.0 is 0x0301; anything at or
        // above 0x0301 takes the HMAC branch.
        if (version.value >= ProtocolVersion.TLS10.value) {
            String name = md5 ? "HmacMD5" : "HmacSHA1";
            hmac = Mac.getInstance(name);
            try {
                hmac.init(new SecretKeySpec(secret, name));
            } catch (InvalidKeyException e) {
                throw new NoSuchAlgorithmException(name, e);
            }
            digest = null;
            pad1 = pad2 = null;
        } else {
            hmac = null;
            digest = MessageDigest.getInstance(md5 ? "MD5" : "SHA-1");
            pad1 = md5 ? Pads.MD5_PAD1 : Pads.SHA_PAD1;
            pad2 = md5 ? Pads.MD5_PAD2 : Pads.SHA_PAD2;
        }
    }

    /** The MAC size in bytes: 0, 16 or 20. */
    int getSize() {
        return size;
    }

    /** The MAC of the next record, of the given content type and data. */
    byte[] compute(byte type, byte[] buf, int off, int len) {
        if (size == 0) {
            return new byte[0];
        }
        // 8 sequence bytes, 1 type byte and 2 length bytes, plus 2 version bytes only in the TLS
        // form: 13 versus 11.
        byte[] header = new byte[hmac != null ? 13 : 11];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        // Advanced as soon as it is written, so a record whose MAC is computed and then dropped
        // still uses up a number.
        sequence++;
        int i = 8;
        header[i++] = type;
        if (hmac != null) {
            header[i++] = (byte) version.major;
            header[i++] = (byte) version.minor;
        }
        // Big-endian 16-bit length, e.g. 300 gives 0x01 0x2C; only the low 16 bits are kept.
        header[i++] = (byte) (len >> 8);
        header[i] = (byte) len;
        if (hmac != null) {
            hmac.update(header);
            hmac.update(buf, off, len);
            return hmac.doFinal();
        }
        // SSLv3 form is hash(secret, pad2, hash(secret, pad1, header, data)); digest() resets the
        // digest, so the outer pass starts fresh.
        digest.update(secret);
        digest.update(pad1);
        digest.update(header);
        digest.update(buf, off, len);
        byte[] inner = digest.digest();
        digest.update(secret);
        digest.update(pad2);
        digest.update(inner);
        return digest.digest();
    }
}
