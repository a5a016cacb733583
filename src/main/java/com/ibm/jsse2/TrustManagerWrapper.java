/*
 * Forwards each trust check and the issuer list to one wrapped X509 trust manager, changing
 * nothing on the way.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager a context hands to its handshakers: it passes each check to
 * the trust manager the context was given. For an anonymous suite the client
 * asks it with no chain; a delegate that does not take that throws.
 */
class TrustManagerWrapper implements X509TrustManager {

    /**
     * Package-visible, so code in the package can reach the wrapped manager directly.
     */
    final X509TrustManager delegate;

    TrustManagerWrapper(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    /**
     * Any CertificateException from the delegate propagates unchanged, so the delegate alone
     * decides trust.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
