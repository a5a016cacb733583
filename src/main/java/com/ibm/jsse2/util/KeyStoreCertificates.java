/*
 * Gathers X.509 certificates from a KeyStore into a Set, and gives a date test that treats only
 * expiry as failure.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class KeyStoreCertificates {

    private KeyStoreCertificates() {
        // made private, not to be implemented
    }

    /**
     * checkValidity throws one of two exceptions, and only CertificateExpiredException gives
     * false. A certificate whose validity starts after the date still counts as not expired.
     */
    private static boolean isNotExpiredOn(X509Certificate cert, Date date) {
        try {
            cert.checkValidity(date);
            return true;
        } catch (CertificateExpiredException ee) {
            return false;
        } catch (CertificateNotYetValidException eee) {
            return true;
        }
    }

    /**
     * Collects the X.509 certificates of the keystore's certificate entries
     * and the first certificate of each key entry's chain.
     * Keystore errors end the collection silently.
     */
    public static Set collectCertificates(KeyStore keyStore) {
        // A HashSet drops equal certificates, so a certificate stored under two aliases appears
        // once.
        Set trustedSet = new HashSet();

        // A KeyStoreException, such as from an uninitialized keystore, ends the loop and returns
        // whatever was collected before it.
        try {
            for (Enumeration en = keyStore.aliases(); en.hasMoreElements();) {
                String alias = (String) en.nextElement();

                if (keyStore.isCertificateEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        trustedSet.add(cert);
                    }
                } else if (keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // Key entries with a null or empty chain add nothing; otherwise only the
                    // chain's first certificate is taken.
                    if (chain != null && chain.length > 0) {
                        if (chain[0] instanceof X509Certificate) {
                            trustedSet.add(chain[0]);
                        }
                    }
                }
            }
        } catch (KeyStoreException e) {
            /* do nothing */
        }

        return trustedSet;
    }
}
