// Stand-in for the outside package com.ibm.crypto.pkcs11impl.provider, written from its callers.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

/** Marks an RSA private key held in a PKCS#11 token. */
public interface PKCS11RSAPrivateKey extends RSAPrivateKey {
}
