package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Implements PKIX path building against a set of trust anchors.
 * May attempt to build back chains.
 */
public final class PkixPathBuilder extends X509ChainValidator {
    private static final boolean enabled = true;
    private final Set trustedCerts;
    private Set trustedSubjects;
    private final PKIXBuilderParameters params;
    private CertificateFactory certFactory;

    PkixPathBuilder(String trustType, Collection trustedCaCerts) {
        super(decryptString(""), trustType);
        if (trustedCaCerts instanceof Set)
            trustedCerts = (Set) trustedCaCerts;
        else
            trustedCerts = new HashSet(trustedCaCerts);
        Set anchors = new HashSet();
        for (Iterator i = trustedCaCerts.iterator(); i.hasNext();) {
            X509Certificate cert = (X509Certificate) i.next();
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            params = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new RuntimeException(decryptString("") + ex.toString(), ex);
        }
        this.disableRevocation(trustType);
        init();
    }

    PkixPathBuilder(String trustType, PKIXBuilderParameters params) {
        super(decryptString(""), trustType);
        trustedCerts = new HashSet();
        for (Iterator i = params.getTrustAnchors().iterator(); i.hasNext();) {
            TrustAnchor a = (TrustAnchor) i.next();
            X509Certificate cert = a.getTrustedCert();
            if (cert != null)
                trustedCerts.add(cert);
        }
        this.params = params;
        init();
    }

    private void init() {
        // Set up a set of subjects from the trusted certs
        trustedSubjects = new HashSet();
        for (Iterator i = trustedCerts.iterator(); i.hasNext();) {
            X509Certificate cert = (X509Certificate) i.next();
            X500Principal subject = cert.getSubjectX500Principal();
            trustedSubjects.add(subject);
        }
        try {
            certFactory = CertificateFactory.getInstance(decryptString(""), decryptString(""));
        } catch (CertificateException ex) {
            throw new RuntimeException(decryptString(""), ex);
        } catch (NoSuchProviderException ex2) {
            throw new RuntimeException(decryptString(""), ex2);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.jsse2.util.X509ChainValidator#getCertificates()
     */
    public Collection getCertificates() {
        return trustedCerts;
    }

    /**
     * <p>Disables revocation checking.</p>
     */
    private void disableRevocation(String trustType) {
        params.setRevocationEnabled(false);
    }

    public PKIXBuilderParameters getParameters() {
        return params;
    }

    /* (non-Javadoc)
     * @see com.ibm.jsse2.util.X509ChainValidator#doValidate(java.security.cert.X509Certificate[], java.util.Collection, java.lang.Object)
     */
    X509Certificate[] doValidate(X509Certificate[] structuredChain, Collection otherCerts, Object parameter) throws CertificateException {
        if (structuredChain == null || structuredChain.length == 0)
            throw new CertificateException(decryptString(""));

        // Scan the chain, to see whether it is explicitly trusted
        // (ie a certificate occurs which is in the trustedCerts list):
        for (int i = 0; i < structuredChain.length; i++) {
            if (trustedCerts.contains(structuredChain[i])) {
                if (i == 0)
                    return new X509Certificate[] { structuredChain[0]};
                X509Certificate[] partialChain = new X509Certificate[i];
                System.arraycopy(structuredChain, 0, partialChain, 0, i);
                return validateChain(partialChain);
            }
        }

        // Not explicitly trusted; have to validate it as a path
        X509Certificate candidate = structuredChain[structuredChain.length - 1];
        X500Principal issuer = candidate.getIssuerX500Principal();
        X500Principal subject = candidate.getSubjectX500Principal();
        if (trustedSubjects.contains(issuer) && !issuer.equals(subject)) {
            // The chain may be valid; go and check it out
            return validateChain(structuredChain);
        } else {
            // The issuer of the last certificate is not a trusted subject,
            // or the last certificate is self-signed.
            // So we will need to back chain.

            return buildChain(structuredChain, otherCerts);
        }
    }

    /**
     * <p>Validates the given chain, ordered from leaf towards the root, against
     * the trust anchors and returns it with the trust anchor's certificate
     * appended.</p>
     *
     * @param chain the certificates, ordered from leaf towards the root
     */
    private X509Certificate[] validateChain(X509Certificate[] chain) throws CertificateException {
        try {
            PKIXBuilderParameters trustParams = (PKIXBuilderParameters) params.clone();
            applyDate(trustParams);
            CertPathValidator validator = CertPathValidator.getInstance(decryptString(""), decryptString(""));
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(chain));
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, trustParams);
            return appendAnchor(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException ex) {
            throw new ChainValidationException(decryptString("") + ex.toString(), ex);
        }
    }

    /**
     * <p>Builds the full certificate chain for the first certificate of the
     * given chain in the standard way.</p>
     * <p>The given chain and the other available certificates are offered
     * to the builder as a cert store.</p>
     * 
     * @param structuredChain the presented chain
     * @param otherCerts other available certificates; may be null
     */
    private X509Certificate[] buildChain(X509Certificate[] structuredChain, Collection otherCerts) throws CertificateException {
        try {
            PKIXBuilderParameters trustParams = (PKIXBuilderParameters) params.clone();
            applyDate(trustParams);
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(structuredChain[0]);
            trustParams.setTargetCertConstraints(selector);
            Collection combinedCerts = new ArrayList();
            combinedCerts.addAll(Arrays.asList(structuredChain));
            if (otherCerts != null)
                combinedCerts.addAll(otherCerts);
            CertStoreParameters storeParams = new CollectionCertStoreParameters(combinedCerts);
            trustParams.addCertStore(CertStore.getInstance(decryptString(""), storeParams, decryptString("")));
            CertPathBuilder builder = CertPathBuilder.getInstance(decryptString(""), decryptString(""));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(trustParams);
            return appendAnchor(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException ex) {
            throw new ChainValidationException(decryptString("") + ex.toString(), ex);
        }
    }


    /**
     * <p>Utility to turn a cert path into an X509Certificate[], appending the
     * trust anchor's certificate.</p>
     */
    private static X509Certificate[] appendAnchor(CertPath certPath, TrustAnchor anchor) throws CertificateException {
        List certs = certPath.getCertificates();
        X509Certificate[] chain = new X509Certificate[certs.size() + 1];
        certs.toArray(chain);
        X509Certificate trustedCert = anchor.getTrustedCert();
        if (trustedCert == null)
            throw new ChainValidationException(decryptString(""));
        chain[chain.length - 1] = trustedCert;
        return chain;
    }

    private void applyDate(PKIXBuilderParameters trustParams) {
        Date date = validationDate;
        if (date != null)
            trustParams.setDate(date);
    }

    /**
     * Decodes a string literal XORed with a repeating five-value key.
     */
    private static String decryptString(String the_string) {
        char[] ca = the_string.toCharArray();
        int i = 0;
        while (i < ca.length) {
            char c = ca[i];
            switch (i % 5) {
                case 0: 	c ^= 0x66; break;
                case 1: 	c ^= 0x5b; break;
                case 2: 	c ^= 0x24; break;
                case 3: 	c ^= 0x1e; break;
                default: 	c ^= 0x65;
            }
            ca[i] = c;
            i++;
        }

        return new String(ca);
    }
}
