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

    private static boolean isValidOn(X509Certificate cert, Date date) {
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
    public static Set collectCertificates(KeyStore ca) {
        Set trustedSet = new HashSet();

        try {
            for (Enumeration en = ca.aliases(); en.hasMoreElements();) {
                String key = (String) en.nextElement();

                if (ca.isCertificateEntry(key)) {
                    Certificate c = ca.getCertificate(key);
                    if (c instanceof X509Certificate) {
                        trustedSet.add(c);
                    }
                } else if (ca.isKeyEntry(key)) {
                    Certificate[] ck = ca.getCertificateChain(key);
                    if (ck != null && ck.length > 0) {
                        if (ck[0] instanceof X509Certificate) {
                            trustedSet.add(ck[0]);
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
