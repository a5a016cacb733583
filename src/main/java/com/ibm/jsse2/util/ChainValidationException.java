/*
 * Exception recording why certificate-chain validation failed: a failure kind and, when known, the
 * offending certificate. The kind constants are decoded from literals by the XOR helper at class
 * load, and callers read them back through getType and getCert.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * <p>Represents a failure to do certificate validation.</p>
 * 
 * @see CertificateException
 */
public class ChainValidationException extends CertificateException {

	public static final Object NO_PATH = decryptString("");
	public static final Object UNKNOWN = decryptString("");
	public static final Object INVALID_CA = decryptString("");
	public static final Object EXPIRED = decryptString("");
	public static final Object NOT_YET_VALID = decryptString("");
	public static final Object SIGNATURE_FAILURE = decryptString("");
	public static final Object ISSUER_MISMATCH = decryptString("");

    /**
     * Stays null for the two message-only constructors, and cert stays null there too.
     */
    private Object type;
    private X509Certificate cert;
    
    public ChainValidationException(String msg) {
		super(msg);
	}

	public ChainValidationException(String msg, Throwable cause) {
		super(msg);
		// The cause is attached after construction because the super call takes only the message.
		initCause(cause);
	}

	public ChainValidationException(Object type) {
		this(type, null);
	}

	public ChainValidationException(Object type, X509Certificate cert) {
		// The type doubles as the message, so a non-String type throws ClassCastException.
		super((String)type);
		this.type = type;
		this.cert = cert;
	}
        
        public ChainValidationException(Object type, X509Certificate cert, Throwable cause){
            this(type, cert);
            initCause(cause); 
        }

	public ChainValidationException(String detail, Object type, X509Certificate cert) {
		// Here the message comes from detail, and the kind is stored separately.
		super(detail);
		this.type = type;
		this.cert = cert;
	}

    public ChainValidationException(String detail, Object type, X509Certificate cert, Throwable cause) {
		this(detail, type, cert);
		initCause(cause);
    }
    
	public Object getType() {
		return type;
	}
	
	public X509Certificate getCert() {
		return cert;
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
    	    // The key cycles with the index modulo 5, so index 7 takes the case 2 value.
    	    switch (i % 5) {
    		case 0: 	c ^= 0x71; break;
    		case 1: 	c ^= 0x1a; break;
    		case 2: 	c ^= 0x38; break;
    		case 3: 	c ^= 0x75; break;
    		default: 	c ^= 0x46;
    	    }
    	    ca[i] = c;
    	    i++;
        }
    
    	return new String(ca);
        }
}
