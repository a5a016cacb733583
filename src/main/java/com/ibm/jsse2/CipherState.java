/*
 * Keeps one running MD5 digest and one running SHA-1 digest over the handshake messages. update
 * feeds both, and activate resets them. The getters hand out clones, so a caller can finish a hash
 * without disturbing the running one.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * The running MD5 and SHA-1 hash of the handshake messages, from which the
 * Finished and CertificateVerify messages are computed.
 */
final class CipherState {

    private final MessageDigest md5;

    private final MessageDigest sha;

    /**
     * @param certVerify whether a CertificateVerify is signed or checked in
     *        this handshake; the digests are cloned for each use, so one
     *        running pair serves it as well as the Finished messages
     */
    CipherState(boolean certVerify) {
        md5 = DigestFactory.getMD5();
        sha = DigestFactory.getSHA();
    }

    void update(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha.update(b, off, len);
    }

    /** Starts the hash afresh: the HelloRequest just sent is no part of it. */
    void activate() {
        md5.reset();
        sha.reset();
    }

    /** A copy of the MD5 hash so far, for the caller to finish. */
    MessageDigest getMd5() {
        return copy(md5);
    }

    /** A copy of the SHA-1 hash so far, for the caller to finish. */
    MessageDigest getSha() {
        return copy(sha);
    }

    private static MessageDigest copy(MessageDigest md) {
        // Cloning lets each Finished or CertificateVerify computation finish its own copy; a
        // digest that cannot clone fails with an unchecked RuntimeException.
        try {
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
