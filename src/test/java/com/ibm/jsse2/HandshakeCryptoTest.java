/*
 * Checks key derivation and key exchange against computations made independently with JCE. A local
 * P_hash built on JCE HMACs gives the expected TLS 1.0 PRF output, and a JCE RSA cipher opens the
 * client's encrypted pre-master secret. Both tests use fresh random secrets on each run, so they
 * check agreement between the two computations, not fixed vectors.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HandshakeCryptoTest {

    /** P_hash of RFC 2246 from the JCE's HMAC. */
    private static byte[] pHash(String mac, byte[] secret, byte[] seed, int len) throws Exception {
        Mac hmac = Mac.getInstance(mac);
        hmac.init(new SecretKeySpec(secret, mac));
        byte[] out = new byte[len];
        byte[] a = seed;
        // Each round computes A(i) = HMAC(A(i-1)), starting with A(0) = seed, and then HMAC(A(i) +
        // seed). doFinal leaves the key in place, so the update followed by doFinal(seed) hashes
        // the concatenation. Blocks are copied until len bytes are filled, and the last block is
        // cut short.
        for (int off = 0; off < len; ) {
            a = hmac.doFinal(a);
            hmac.update(a);
            byte[] block = hmac.doFinal(seed);
            for (int i = 0; i < block.length && off < len; i++) {
                out[off++] = block[i];
            }
        }
        return out;
    }

    /**
     * The PRF equals P_MD5 over the first half of the secret XOR P_SHA-1 over
     * the second, the halves sharing the middle byte of an odd-length secret,
     * also for a half longer than the HMAC block.
     */
    @Test
    void prfMatchesRfc2246() throws Exception {
        byte[] seed1 = "client random".getBytes();
        byte[] seed2 = "server random".getBytes();
        // The label and both randoms are joined in the order in which compute receives them as
        // separate arguments.
        byte[] seed = new byte[PRF.KEY_EXPANSION_LABEL.length + seed1.length + seed2.length];
        System.arraycopy(PRF.KEY_EXPANSION_LABEL, 0, seed, 0, PRF.KEY_EXPANSION_LABEL.length);
        System.arraycopy(seed1, 0, seed, PRF.KEY_EXPANSION_LABEL.length, seed1.length);
        System.arraycopy(seed2, 0, seed, seed.length - seed2.length, seed2.length);
        // 47 gives an odd length whose two halves share a byte. 201 gives 101-byte halves, longer
        // than the 64-byte HMAC block, so HMAC must hash the key first.
        for (int secretLength : new int[] {47, 201}) {
            byte[] secret = new byte[secretLength];
            new SecureRandom().nextBytes(secret);
            // Rounded up: for 47 the half is 24, so MD5 takes bytes 0 to 23 and SHA-1 takes bytes
            // 23 to 46, and byte 23 is used by both.
            int half = (secretLength + 1) / 2;
            // 104 is a multiple of neither 16 nor 20, so both P_hash loops end on a partial block.
            byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), seed, 104);
            byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secretLength - half, secretLength), seed, 104);
            byte[] expected = new byte[104];
            for (int i = 0; i < expected.length; i++) {
                expected[i] = (byte) (md5[i] ^ sha[i]);
            }
            byte[] out = new byte[104];
            PRF.compute(DigestFactory.getMD5(), DigestFactory.getSHA(), secret, PRF.KEY_EXPANSION_LABEL,
                    seed1, seed2, out);
            assertArrayEquals(expected, out);
        }
    }

    /**
     * The client's pre-master secret is the highest version and 46 random
     * bytes, PKCS#1 encrypted for the server's key; TLS adds a length field.
     */
    @Test
    void clientPreMasterSecretDecryptsWithTheServerKey() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        // Only the first argument differs between the two objects. The test expects it to decide
        // whether getLength counts a two-byte length field.
        RsaClientKeyExchange tls = new RsaClientKeyExchange(ProtocolVersion.TLS10, ProtocolVersion.TLS10,
                new SecureRandom(), kp.getPublic());
        RsaClientKeyExchange ssl3 = new RsaClientKeyExchange(ProtocolVersion.SSL30, ProtocolVersion.TLS10,
                new SecureRandom(), kp.getPublic());

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // 48 bytes: the version from the second argument, TLS10, as the bytes 3 and 1, followed by
        // 46 random bytes.
        byte[] preMaster = cipher.doFinal(ssl3.encrypted);
        assertEquals(48, preMaster.length);
        assertEquals(3, preMaster[0]);
        assertEquals(1, preMaster[1]);
        assertArrayEquals(ssl3.preMasterSecret, preMaster);
        // A 1024-bit key gives a 128-byte ciphertext; the TLS form adds 2 length bytes, and the
        // SSLv3 form sends the ciphertext alone.
        assertEquals(128 + 2, tls.getLength());
        assertEquals(128, ssl3.getLength());
    }
}
