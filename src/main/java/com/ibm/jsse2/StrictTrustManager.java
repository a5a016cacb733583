/*
 * Marks, by its type, the trust manager that engineInit builds from the JDK's default factory, and
 * adds no behaviour of its own.
 */
package com.ibm.jsse2;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager a context uses when it is given none: the JDK's default
 * one. It accepts no anonymous suite; the client refuses those before asking it.
 */
final class StrictTrustManager extends TrustManagerWrapper {

    StrictTrustManager(X509TrustManager delegate) {
        super(delegate);
    }
}
