/*
 * Handles the RSA key exchange on both sides. The client constructor builds the secret and
 * encrypts it. The server constructor reads the encoding its version calls for, decrypts it, and
 * replaces any bad result with random bytes. getLength and writeBody apply the same TLS test, so
 * the length sent always matches the bytes written.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/**
 * The RSA ClientKeyExchange: the 48-byte pre-master secret (client_version and
 * 46 random bytes) encrypted with the server's RSA key, PKCS#1 padded. TLS
 * sends it with a two-byte length, SSLv3 without.
 */
final class RsaClientKeyExchange extends HandshakeMessage {

    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    private final ProtocolVersion protocolVersion;

    /**
     * 48 bytes on both sides once construction has succeeded.
     */
    byte[] preMasterSecret;

    byte[] encrypted;

    /** The client side: makes and encrypts the pre-master secret. */
    RsaClientKeyExchange(ProtocolVersion current, ProtocolVersion maxVersion,
            SecureRandom random, PublicKey serverKey) throws IOException {
        protocolVersion = current;
        preMasterSecret = new byte[48];
        random.nextBytes(preMasterSecret);
        // The whole array is random first, then the first two bytes are overwritten with the
        // version, leaving 46 random bytes.
        preMasterSecret[0] = (byte) maxVersion.major;
        preMasterSecret[1] = (byte) maxVersion.minor;
        try {
            Cipher cipher = Cipher.getInstance(RSA_PKCS1);
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, random);
            encrypted = cipher.doFinal(preMasterSecret);
        } catch (GeneralSecurityException e) {
            // Turned into SSLKeyException with the cause kept, so callers handle a single SSL
            // exception type.
            throw (SSLKeyException) new SSLKeyException(e.getMessage()).initCause(e);
        }
    }

    /**
     * The server side: reads and decrypts the pre-master secret. When it does
     * not decrypt or does not start with the version of the ClientHello, a
     * random pre-master secret takes its place, so the failure shows only in
     * the Finished messages.
     */
    RsaClientKeyExchange(ProtocolVersion current, ProtocolVersion clientHelloVersion,
            SecureRandom random, ConnectionContext context, int messageLength,
            PrivateKey privateKey) throws IOException {
        protocolVersion = current;
        // TLS 1.0 and later read a vector with a 2-byte length; SSLv3 takes the whole message
        // length as the ciphertext.
        if (current.rank >= ProtocolVersion.TLS10.rank) {
            encrypted = context.readVector16();
        } else {
            encrypted = new byte[messageLength];
            context.read(encrypted);
        }
        try {
            Cipher cipher = CryptoProviders.getCipher(RSA_PKCS1, privateKey);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            preMasterSecret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException | RuntimeException e) {
            preMasterSecret = null;
        }
        // The check uses the ClientHello version, not the negotiated one: a client offering 3,1
        // that ends up on 3,0 must still send 3,1 here.
        if (preMasterSecret == null || preMasterSecret.length != 48
                || preMasterSecret[0] != (byte) clientHelloVersion.major
                || preMasterSecret[1] != (byte) clientHelloVersion.minor) {
            preMasterSecret = new byte[48];
            random.nextBytes(preMasterSecret);
        }
    }

    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int getLength() {
        // The 2 bytes are the vector length: a 128-byte ciphertext gives 130 under TLS and 128
        // under SSLv3.
        return protocolVersion.rank >= ProtocolVersion.TLS10.rank ? encrypted.length + 2 : encrypted.length;
    }

    void writeBody(HandshakeOutputBuffer out) throws IOException {
        if (protocolVersion.rank >= ProtocolVersion.TLS10.rank) {
            out.writeVector16(encrypted);
        } else {
            out.write(encrypted);
        }
    }

    void print(PrintStream out) throws IOException {
        out.println("ClientKeyExchange, RSA, " + protocolVersion);
    }
}
