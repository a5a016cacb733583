// Stand-in for the outside package com.ibm.security.x509, written from its callers.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.X509Certificate;

/**
 * An X.509 certificate that hands out its parsed extensions.
 */
public abstract class X509CertImpl extends X509Certificate {

    /** The parsed extension with the OID, or null if the certificate has none. */
    public abstract Object getExtension(ObjectIdentifier oid);
}
