/*
 * Abstract base for certificate-chain validators. The factories pick ChainVerifier or
 * PkixPathBuilder by algorithm name, with trusted certificates coming from a keystore, a
 * collection or PKIX builder parameters. Every validate call goes through validateChain. That
 * method runs the subclass's doValidate and then gives the first certificate of the result to a
 * CertificateUsageChecker built from the same algorithm and type.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * Validates X.509 certificate chains and checks the usage of the
 * first certificate of a validated chain.
 */

public abstract class X509ChainValidator {

    static final X509Certificate[] EMPTY_CHAINS = new X509Certificate[0];

    /**
     * A type name passed to a factory also becomes the variant of the CertificateUsageChecker, so
     * it decides which usage checks validateChain applies.
     */
    public static final String BASIC_TYPE = "";
    public static final String CHAIN_TYPE = "";
    public static final String END_ENTITY_TYPE = "";
    public static final String CA_TYPE = "";
    public static final String TLS_TYPE = "";
    public static final String ANY_TYPE = "";
    public static final String NAME_TYPE = "";

    private static final Debug debug = Debug.getInstance(decodeText(""));

    /** The type of validation to be performed */
    final String type;

    /**
     * Optional date to validate the certificates against.
     */
    volatile Date validationDate;

    final CertificateUsageChecker checker;

    X509ChainValidator(String algorithm, String type) {
        this.type = type;
        // The checker is built once, so the type and algorithm can't change for this validator's
        // lifetime.
        checker = CertificateUsageChecker.create(algorithm, type);
    }

    /**
     * Creates a validator from the certificates of a keystore.
     */
    public static X509ChainValidator fromKeyStore(
        String algorithm, String type, KeyStore keyStore)
    {
        // The keystore is read once here, so entries added to it later are not seen by the
        // returned validator.
        Set trustedCertificates = KeyStoreCertificates.collectCertificates(keyStore);
        return fromCollection(algorithm, type, trustedCertificates);
    }

    public static X509ChainValidator fromCollection(
        String algorithm, String type, Collection certificates)
    {
        // Unrecognised algorithm names throw IllegalArgumentException that includes the name.
        if (algorithm.equals(decodeText(""))) {
            return new ChainVerifier(type, certificates);
        } else if (algorithm.equals(decodeText(""))) {
            return new PkixPathBuilder(type, certificates);
        } else {
            throw new IllegalArgumentException(decodeText("") + algorithm);
        }
    }

    public static X509ChainValidator fromParameters(
        String algorithm, String type, PKIXBuilderParameters params)
    {

        // Accepts a single algorithm name and builds a PkixPathBuilder from the parameters; any
        // other name throws.
        if (!algorithm.equals(decodeText(""))) {
            throw new IllegalArgumentException(decodeText(""));
        }

        return new PkixPathBuilder(type, params);
    }

    public final X509Certificate[] validate(X509Certificate[] certChain) throws CertificateException
    {
        // Passes null for both otherCerts and check, so this form suits types whose checks ignore
        // the check argument.
        return validateChain(certChain, null, null);
    }
    
    public final X509Certificate[] validateWith(X509Certificate[] certChain, Collection otherCerts) throws CertificateException
    {
        return validateChain(certChain, otherCerts, null);
    }

    public final X509Certificate[] validateChain(
        X509Certificate[] certChain,
        Collection otherCerts,
        Object check)
        throws CertificateException
    {

        X509Certificate[] validatedChain = doValidate(certChain, otherCerts, check);

        // A validated chain of length one gets no usage check; for length two or more only element
        // 0 is checked.
        if (validatedChain.length > 1) {
            checker.checkCertificate(validatedChain[0], check);
        }

        return validatedChain;
    }

    // validates the chain and returns the validated chain
    abstract X509Certificate[] doValidate(X509Certificate[] certChain, Collection otherCerts, Object check)
        throws CertificateException;

    public abstract Collection getCertificates();

    // set date for validation
    public void setValidationDate(Date date) {
        // The field is volatile, so a date set from one thread is seen by validations running on
        // another.
        validationDate = date;
    }

    /*
     * String decoding: each character is XORed with a repeating five-value key.
     */
    private static String decodeText(String str) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        int i = 0;
        while (i < len) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x67;
                    break;
                case 1:
                    key = 0x63;
                    break;
                case 2:
                    key = 0x22;
                    break;
                case 3:
                    key = 0x06;
                    break;
                default:
                    key = 0x53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }
}
