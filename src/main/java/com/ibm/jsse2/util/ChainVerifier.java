package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Verifies a certificate chain against trusted certificates
 * by matching the subject/issuer names of the presented certificates,
 * checking validity dates, signatures and CA extensions.
 * Omits revocation.
 */
public final class ChainVerifier extends X509ChainValidator {

    final static String keyUsageName = "";
    final static String basicConstraintsName = "";
    final static String nsCertTypeName = "";
    final static String criticalExtName = "";
    final static String policyName = "";
    final static ObjectIdentifier netscapeCertTypeOid = NetscapeCertTypeExtension.NetscapeCertType_Id;
    private static final String keyNameS = "";
    private static final String keyNameT = "";

    private static final Debug debugLogger = Debug.getInstance(decryptString(""));
    private Map certsBySubject;
    private Collection certs;

    ChainVerifier(String trustType, Collection trustedRootCerts) {
        super(decryptString(""), trustType);
        certs = trustedRootCerts;
        certsBySubject = new HashMap();
        for (Iterator i = trustedRootCerts.iterator(); i.hasNext();) {
            X509Certificate cert = (X509Certificate)i.next();
            X500Principal subjectName = cert.getSubjectX500Principal();
            Collection list = (Collection)certsBySubject.get(subjectName);
            if (list == null) {
                list = new ArrayList(2);
                certsBySubject.put(subjectName, list);
            }
            list.add(cert);
        }
    }

    public Collection getCertificates() {
        return certs;
    }

    /* (non-Javadoc)
     * @see com.ibm.jsse2.util.X509ChainValidator#doValidate(java.security.cert.X509Certificate[], java.util.Collection, java.lang.Object)
     */
    X509Certificate[] doValidate(X509Certificate[] certChain, Collection otherCerts, Object parameter) throws CertificateException {
        if (certChain == null || certChain.length == 0)
            throw new CertificateException(decryptString(""));

        // Get the date to use for validation
        Date validationDate = this.validationDate;
        if (validationDate == null)
            validationDate = new Date();
        X509Certificate[] structuredChain = findIssuerChain(certChain, validationDate);

        // For each certificate (apart from the last) in the chain, verify:
        // - right issuer name
        // - correct signature
        // - cA property (and max of pathLen elements)
        // - date validity
        // also:
        // - criticalExtension support
        for (int i = structuredChain.length - 2; i >= 0; i--) {
            X509Certificate parent = structuredChain[i + 1];
            X509Certificate child = structuredChain[i];
            
            // date validity:
            try {
                child.checkValidity(validationDate);
            } catch (CertificateExpiredException ex) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, child);
            } catch (CertificateNotYetValidException ex) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, child);
            }
            
            // correct issuer name:
            X500Principal requiredName = parent.getSubjectX500Principal();
            X500Principal actualName = child.getIssuerX500Principal();
            if (!actualName.equals(requiredName)) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, child);
            }
            
            // correct signature:
            try {
                child.verify(parent.getPublicKey());
            } catch (GeneralSecurityException ex) {
                throw new ChainValidationException(ChainValidationException.SIGNATURE_FAILURE, child, ex);
            }
            
            // cA property (and max of pathLen elements)
            if (i != 0)
            	checkExtensions(child, i);
        }
        
        // For the last certificate only the validity is checked; its cA attribute
        // is checked only if the chain has more than one certificate
        int last = structuredChain.length - 1;
        X509Certificate c = structuredChain[last];
        // date validity:
        try {
            c.checkValidity(validationDate);
        } catch (CertificateExpiredException ex) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, c);
        } catch (CertificateNotYetValidException ex) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, c);
        }

        // cA property if v3 cert and not triviality
        if (last != 0 && c.getVersion() == 3)
            checkExtensions(c, structuredChain.length - 1);

        return structuredChain;
    }

    /**
     * <p>Performs the trust- and
	 * validity- independent checks on the extensions of
     * a CA certificate
     * in an attempted validation.</p>
     * 
     * @param caCert The certificate to check; should not be trusted as a CA if not in correct format
     * @param expectedDepth The index of this certificate in the chain;
     * the first cert is at index 0.
     * 
     */
    private void checkExtensions(X509Certificate caCert, int expectedDepth) throws CertificateException {
        Set criticals = caCert.getCriticalExtensionOIDs();
        if (criticals == null)
            criticals = Collections.EMPTY_SET;

        checkBasicConstraints(caCert, criticals, expectedDepth);
        checkKeyUsage(caCert, criticals);
        checkNetscapeCertType(caCert,criticals);
    }
    
    /**
     * Checks the Netscape certificate type extension as required by the
     * validator type and removes the handled extension from the critical ones.
     * 
     * @param caCert The certificate to be checked
     * @param oids The Set<> of critical extension OIDs to be processed
     * @throws CertificateException When the validator type is unknown or the check fails
     */
    private void checkNetscapeCertType(X509Certificate caCert, Set oids) throws CertificateException {
    	if (type.equals(decryptString(""))) return;
    	else if (type.equals(decryptString("")) || type.equals(decryptString(""))) {
        	if (!hasNetscapeUsage(caCert, decryptString(""))){
        		throw new ChainValidationException(decryptString(""),
        				ChainValidationException.INVALID_CA, caCert);
        	}
    		oids.remove(decryptString(""));
    	}
    	else if (type.equals(decryptString("")) || type.equals(decryptString(""))) {
    		if (!hasNetscapeUsage(caCert, decryptString(""))){
    			throw new ChainValidationException(decryptString(""),
    					ChainValidationException.INVALID_CA, caCert);
    		}
    		oids.remove(decryptString(""));
    	}
    	else {
    		throw new CertificateException(decryptString("") + type);
    	}
    }
    
    /**
     * <p>Tests whether the Netscape certificate type extension of a certificate
     * allows the given usage; a certificate without the extension passes.</p>
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String usage){
    	try {
    		NetscapeCertTypeExtension ext;
    		if (cert instanceof X509CertImpl) {
    			X509CertImpl certImpl = (X509CertImpl)cert;
    			ext = (NetscapeCertTypeExtension)certImpl.getExtension(netscapeCertTypeOid);
    			if (ext == null)
    				return true;
    		} else {
    			byte[] octs = cert.getExtensionValue(decryptString(""));
    			if (octs == null)
    				return true;
    			DerInputStream derInS = new DerInputStream(octs);
    			byte[] val = derInS.getOctetString();
    			DerValue derS = new DerValue(val);
    			byte[] bs = derS.getUnalignedBitString().toByteArray();
    			ext = new NetscapeCertTypeExtension(bs);
    		}
    		return ((Boolean)ext.get(usage)).booleanValue();
    	} catch (IOException ex) {
    		return false;
    	}
    }
    
    /**
     * <p>Check the BasicConstraints extension and remove the handled
     * extension from the criticals.</p>
     * 
     * @param caCert The Certificate to be checked
     * @param criticals The Set<> of criticals to be processed 
     * @param depth The Certificate depth in the chain
     * 
     * @throws CertificateException When the verification of the extension fails
     */
    private void checkBasicConstraints(X509Certificate caCert, Set criticals, int depth) throws CertificateException {
        criticals.remove(decryptString(""));
        int pathLenConstraint = caCert.getBasicConstraints();
        if (pathLenConstraint < 0)
            throw new ChainValidationException(decryptString(""), ChainValidationException.INVALID_CA, caCert);
        if (depth - 1 > pathLenConstraint)
            throw new ChainValidationException(decryptString(""), ChainValidationException.INVALID_CA, caCert);
    }
    
    /**
     * <p>Check the KeyUsage extension and remove the handled
     * extensions from the criticals.</p>
     * 
     * @param caCert The Certificate to be checked
     * @param criticals The Set<> of criticals to be processed 
     * 
     * @throws CertificateException When the verification of the extension fails
     */
    private void checkKeyUsage(X509Certificate caCert, Set criticals) throws CertificateException {
        criticals.remove(decryptString(""));
        criticals.remove(decryptString(""));
        boolean[] keyUsage = caCert.getKeyUsage();
        if (keyUsage != null) {
            if (keyUsage.length < 6)
                throw new ChainValidationException(decryptString(""), ChainValidationException.INVALID_CA, caCert);
            if (!keyUsage[5]) // [5] is keyCertSign
                throw new ChainValidationException(decryptString(""), ChainValidationException.INVALID_CA, caCert);
        }
    }

    /**
     * Builds the chain to be verified: the presented chain itself if it
     * contains a trusted certificate, otherwise the presented chain with a
     * valid trusted issuer of its last certificate appended.
     * 
     * @param userChain the presented chain
     * @param validationDate the date at which the trusted issuer must be valid
     * @return the chain to be checked for.
     * @throws CertificateException if no trusted issuer can be attached
     */
    private X509Certificate[] findIssuerChain(X509Certificate[] userChain, Date validationDate) throws CertificateException {
        List validationChain = new ArrayList(userChain.length);

        // Special case: if the user chain includes a trusted certificate,
        // just validate as is
        for (int i = 0; i < userChain.length; i++) {
            X509Certificate cert = findMatchingCert(userChain[i]);
            if (cert != null) {
                if (debugLogger != null && Debug.isOn(decryptString(""))) {
                    System.out.println(decryptString(""));
                    System.out.println(cert);
                }
                return userChain;
            }
        }
        
        // Start with all the presented certificates.
        for (int i = 0; i < userChain.length; i++) {
            validationChain.add(userChain[i]);
            if (debugLogger != null && Debug.isOn(decryptString("")))
                System.out.println(decryptString("") + userChain[i].toString());
        }

        // We have an implied promise that the chain already has at least one certificate
        X509Certificate lastChainCert = userChain[userChain.length - 1];

        // Is it self-signed?
        X500Principal lastSubjectName = lastChainCert.getSubjectX500Principal();
        X500Principal lastIssuerName = lastChainCert.getIssuerX500Principal();
        if (!lastSubjectName.equals(lastIssuerName)) {
            // Not self-signed; scan for a trusted parent.
            List trustedPotentials = (List) certsBySubject.get(lastIssuerName);
            if (trustedPotentials != null) {
                // Choose the first one that verifies and is valid
                for (Iterator iter = trustedPotentials.iterator(); iter.hasNext();) {
                    X509Certificate trustedPotential = (X509Certificate) iter.next();
                    try {
                        trustedPotential.checkValidity(validationDate);
                        lastChainCert.verify(trustedPotential.getPublicKey());
                        
                        // verified!
                        validationChain.add(trustedPotential);
                        if (debugLogger != null && Debug.isOn(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(trustedPotential);
                        }
                        return (X509Certificate[]) validationChain.toArray(EMPTY_CHAINS);
                    } catch (CertificateExpiredException ex) {
                        if (debugLogger != null && Debug.isOn(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(trustedPotential);
                        }
                    } catch (CertificateNotYetValidException ex) {
                        if (debugLogger != null && Debug.isOn(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(trustedPotential);
                        }
                    } catch (GeneralSecurityException ex) {
                        if (debugLogger != null && Debug.isOn(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(trustedPotential);
                        }
                    }
                }
            }
        }
        
        // We have come to the end of backchaining; there is nothing else to try.
        if (debugLogger != null && Debug.isOn(decryptString("")))
            System.out.println(decryptString(""));
        throw new ChainValidationException(ChainValidationException.NO_PATH);
    }

    /**
     * <p>Trivial search to answer: is the given certificate equal to one
     * of these stored trusted certificates?</p>
     */
    private X509Certificate findMatchingCert(X509Certificate trustThis) {
        X500Principal subjectName = trustThis.getSubjectX500Principal();
        List trustedPotentials = (List) certsBySubject.get(subjectName);
        if (trustedPotentials == null)
            return null;
        for (Iterator iter = trustedPotentials.iterator(); iter.hasNext();) {
            X509Certificate trustedPotential = (X509Certificate) iter.next();
            if (trustedPotential.equals(trustThis))
                return trustThis;
        }
        return null;
    }

    /**
     * Decodes a string literal XORed with a repeating five-value key.
     */
    private static String decryptString(String the_string) {
        char[] ca = the_string.toCharArray();
        char c;
        int i = 0;
        while (i < ca.length) {
            c = ca[i];
            switch (i % 5) {
                case 0: 	c ^= 0x5b; break;
                case 1: 	c ^= 0xe; break;
                case 2: 	c ^= 0x7; break;
                case 3: 	c ^= 0x33; break;
                default: 	c ^= 0x41;
            }
            ca[i] = c;
            i++;
        }

        return new String(ca);
    }
}
