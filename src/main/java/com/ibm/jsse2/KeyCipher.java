/*
 * Encrypts and decrypts record bodies in place for one direction, using a JCE cipher chosen by the
 * suite's bulk cipher. That is RC4 as a stream cipher, or RC2, DES, triple DES or AES in CBC mode
 * without JCE padding. For CBC, padding is handled here. encrypt fills the record out to the next
 * block boundary. decrypt checks the length, strips the pad, and checks it the TLS or the SSLv3
 * way according to the version. With no cipher, both methods leave the bytes as they are.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of the records of one direction. A CBC cipher pads the
 * records it encrypts and checks the padding of those it decrypts.
 */
final class KeyCipher {

    /** The null cipher of the initial connection state. */
    static final KeyCipher INITIAL = new KeyCipher(null, null);

    private final ProtocolVersion version;

    /** The JCE cipher; null for the null cipher. */
    private final Cipher cipher;

    /** The CBC block size; 0 for a stream cipher or the null cipher. */
    private final int blockSize;

    KeyCipher(ProtocolVersion version, Cipher cipher) {
        this.version = version;
        this.cipher = cipher;
        // A stream cipher reports a block size of 0, which is what marks it as a stream cipher
        // here.
        this.blockSize = cipher == null ? 0 : cipher.getBlockSize();
    }

    /**
     * Creates the cipher of a suite, keyed for encryption or decryption. Any
     * failure is given as NoSuchAlgorithmException.
     */
    static KeyCipher create(ProtocolVersion version, CipherSuite.BulkCipher bulk, byte[] key,
            byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
        if (bulk == CipherSuiteConstants.NULL_CIPHER) {
            // The shared null cipher; its version is null, which the null cipher never reads.
            return INITIAL;
        }
        String transformation = transformation(bulk);
        try {
            Cipher c = CryptoProviders.createCipher(transformation);
            // The key algorithm is the part before the slash: AES/CBC/NoPadding gives AES, and RC4
            // stays RC4.
            int slash = transformation.indexOf('/');
            SecretKeySpec spec = new SecretKeySpec(key,
                    slash < 0 ? transformation : transformation.substring(0, slash));
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // A cipher with no IV is initialized with the key alone.
            if (bulk.ivLength == 0) {
                c.init(mode, spec);
            } else {
                c.init(mode, spec, new IvParameterSpec(iv));
            }
            return new KeyCipher(version, c);
        } catch (NoSuchAlgorithmException e) {
            // Passed on as it is, not wrapped again.
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            // Any other failure, a rejected key included, is reported as the algorithm being
            // unavailable.
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    /** The JCE transformation of a bulk cipher, chosen by the suite's cipher constant. */
    private static String transformation(CipherSuite.BulkCipher bulk) throws NoSuchAlgorithmException {
        if (bulk == CipherSuiteConstants.STREAM_128 || bulk == CipherSuiteConstants.EXPORT_STREAM_40) {
            return "RC4";
        } else if (bulk == CipherSuiteConstants.EXPORT_BLOCK_40) {
            return "RC2/CBC/NoPadding";
        } else if (bulk == CipherSuiteConstants.DES || bulk == CipherSuiteConstants.DES_40) {
            return "DES/CBC/NoPadding";
        } else if (bulk == CipherSuiteConstants.BLOCK_192) {
            return "DESede/CBC/NoPadding";
        } else if (bulk == CipherSuiteConstants.AES_128 || bulk == CipherSuiteConstants.AES_256) {
            return "AES/CBC/NoPadding";
        }
        // A bulk cipher that none of the branches knows.
        throw new NoSuchAlgorithmException(bulk.toString());
    }

    /** The size of len bytes once padded and encrypted. */
    int encryptedSize(int len) {
        // At least one pad byte is always added: with 16-byte blocks, 20 bytes give 32 and 32
        // bytes give 48.
        return blockSize == 0 ? len : (len / blockSize + 1) * blockSize;
    }

    /** Whether records are sent split, which CBC ciphers are. */
    boolean needsRecordSplit() {
        return blockSize != 0;
    }

    /**
     * Pads and encrypts len bytes in place; the buffer must hold
     * encryptedSize(len) bytes from off. Returns the new length.
     */
    int encrypt(byte[] buf, int off, int len) {
        if (cipher == null) {
            return len;
        }
        if (blockSize != 0) {
            int padded = encryptedSize(len);
            // Every pad byte, the final length byte included, holds the pad length: 20 bytes in
            // 16-byte blocks get 12 bytes of value 11.
            byte pad = (byte) (padded - len - 1);
            for (int i = off + len; i < off + padded; i++) {
                buf[i] = pad;
            }
            len = padded;
        }
        try {
            // The length is now a whole number of blocks, so the in-place update returns all of it
            // under NoPadding.
            return cipher.update(buf, off, len, buf, off);
        } catch (ShortBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts len bytes in place and strips the padding. TLS requires every
     * pad byte to equal the pad length, SSLv3 only a pad length below the
     * block size. Returns the new length.
     */
    int decrypt(byte[] buf, int off, int len) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        // Checked before decrypting. An empty record is refused too, since it cannot hold the pad
        // length byte.
        if (blockSize != 0 && (len == 0 || len % blockSize != 0)) {
            throw new BadPaddingException("record length " + len + " is not a multiple of the block size");
        }
        try {
            len = cipher.update(buf, off, len, buf, off);
        } catch (ShortBufferException e) {
            throw new IllegalStateException(e);
        }
        if (blockSize == 0) {
            return len;
        }
        // The last byte gives the pad length: 32 bytes ending in 11 leave 20 bytes of data.
        int padLen = buf[off + len - 1] & 0xff;
        int newLen = len - padLen - 1;
        if (newLen < 0) {
            throw new BadPaddingException("padding length " + padLen + " exceeds the record");
        }
        if (version.value >= ProtocolVersion.TLS10.value) {
            // Checks the pad bytes that come before the length byte, which was already read.
            for (int i = off + newLen; i < off + len - 1; i++) {
                if ((buf[i] & 0xff) != padLen) {
                    throw new BadPaddingException("padding bytes differ from the padding length");
                }
            }
        } else if (padLen >= blockSize) {
            // SSLv3 leaves the pad bytes arbitrary, so only the length is checked: with 16-byte
            // blocks, a pad length of 16 or more fails.
            throw new BadPaddingException("padding length " + padLen + " is not below the block size");
        }
        return newLen;
    }
}
