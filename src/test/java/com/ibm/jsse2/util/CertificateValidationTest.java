/*
 * Loads five certificates from certs.pem, in the order the keytool commands made them, and checks
 * three utilities against them. KeyStoreCertificates gathers certificates from a key store.
 * X509ChainValidator builds a chain up to a trusted root, or refuses it and names the certificate
 * at fault. HostMatchMode matches an IP address against subject alternative names. The
 * certificates are static state, set once by load before any test runs.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * certs.pem holds root, inter, leaf, expired, underLeaf; leaf.p12 (password changeit) holds leaf's key
 * and chain. Made with keytool, K="keytool -storepass changeit -keypass changeit -keyalg EC
 * -groupname secp256r1 -startdate 2000/01/01", R="keytool -storepass changeit -certreq":
 *   $K -keystore ca.p12 -genkeypair -alias root -dname CN=Root -ext bc:c -validity 36500
 *   $K -keystore ca.p12 -genkeypair -alias inter -dname CN=Inter -validity 36500
 *   $R -keystore ca.p12 -alias inter | $K -keystore ca.p12 -gencert -alias root -rfc
 *       -ext bc:c -ext ku:c=keyCertSign,cRLSign -validity 36500                      (inter)
 *   $K -keystore leaf.p12 -genkeypair -alias leaf -dname CN=Leaf -validity 36500
 *   $R -keystore leaf.p12 -alias leaf | $K -keystore ca.p12 -gencert -alias inter -rfc
 *       -ext san=ip:127.0.0.1 -validity 36500                                         (leaf)
 *   keytool -storepass changeit -keystore leaf.p12 -importcert -alias leaf -file leaf+inter+root.pem
 *   CN=Old, CN=Under: genkeypair into ca.p12 as above, then
 *   $R ... | $K -keystore ca.p12 -gencert -alias inter -rfc -validity 2                (expired)
 *   $R ... | $K -keystore leaf.p12 -gencert -alias leaf -rfc -validity 36500           (underLeaf)
 */
class CertificateValidationTest {

    /**
     * Indexes into the parsed array, so they hold only while certs.pem keeps its order.
     */
    static X509Certificate root, inter, leaf, expired, underLeaf;

    @BeforeAll
    static void load() throws Exception {
        try (InputStream in = CertificateValidationTest.class.getResourceAsStream("certs.pem")) {
            X509Certificate[] c = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
            root = c[0];
            inter = c[1];
            leaf = c[2];
            expired = c[3];
            underLeaf = c[4];
        }
    }

    @Test
    void collectsTrustedCertificatesAndFirstCertificateOfKeyEntries() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("leaf.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        ks.setCertificateEntry("root", root);

        // The key entry's chain also holds inter and root, yet inter is absent, so only the first
        // certificate of a key entry is taken; root comes from the trusted entry.
        assertEquals(Set.of(leaf, root), KeyStoreCertificates.collectCertificates(ks));
    }

    @Test
    void validatesChainAgainstTrustedRootAndAppendsIt() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which KeyStore requires before entries can be
        // set.
        ks.load(null, null);
        ks.setCertificateEntry("root", root);
        X509ChainValidator validator = X509ChainValidator.fromKeyStore("", X509ChainValidator.BASIC_TYPE, ks);

        // The chain goes in without its root, two certificates in and three out, and the trusted
        // root is appended at the end.
        assertArrayEquals(new X509Certificate[] {leaf, inter, root},
                validator.validate(new X509Certificate[] {leaf, inter}));
    }

    @Test
    void refusesBrokenChainsNamingTheCertificate() throws Exception {
        byte[] encoded = leaf.getEncoded();
        // Changing the signature leaves the names intact, so the certificate still parses and
        // still chains to inter by name.
        encoded[encoded.length - 1] ^= 1; // last byte of the signature
        X509Certificate badSignature = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));

        // expired was issued for only 2 days, so the validity check is what refuses it.
        assertSame(expired, refused(Set.of(root), expired, inter).getCert());
        // leaf was issued by inter, not root, so placing root next to it breaks the chain by name.
        ChainValidationException wrongIssuer = refused(Set.of(root), leaf, root);
        assertSame(leaf, wrongIssuer.getCert());
        assertNull(wrongIssuer.getCause()); // refused by name, not by the signature check
        // Apart from its signature this is leaf, so only the signature check can refuse it.
        assertSame(badSignature, refused(Set.of(root), badSignature, inter).getCert());
        // underLeaf was signed by leaf; the refusal names the issuer that may not sign
        // certificates, not the certificate it signed.
        assertSame(leaf, refused(Set.of(root), underLeaf, leaf, inter).getCert()); // leaf is no CA
        assertNull(refused(Collections.emptySet(), leaf, inter).getCert());     // no trusted issuer
    }

    /**
     * Trusts a plain set of certificates instead of a key store, and returns the exception so each
     * case can check which certificate it names.
     */
    private static ChainValidationException refused(Set<X509Certificate> trusted, X509Certificate... chain) {
        X509ChainValidator validator = X509ChainValidator.fromCollection("", X509ChainValidator.BASIC_TYPE, trusted);
        return assertThrows(ChainValidationException.class, () -> validator.validate(chain));
    }

    @Test
    void verifiesIpAddressAgainstSubjectAltNames() throws Exception {
        HostMatchMode matcher = HostMatchMode.forMode(HostMatchMode.MODE_TOKEN_MATCH);

        matcher.verifyHost("127.0.0.1", leaf);
        assertThrows(CertificateException.class, () -> matcher.verifyHost("127.0.0.2", leaf));
    }
}
