/*
 * Returns fixed crypto settings.
 */
package com.ibm.jsse2;

import java.security.Security;

/**
 * The provider's crypto settings. The code names no property for them, so they
 * hold plain defaults: FIPS mode off, other providers allowed, and the most
 * preferred installed provider as the default one.
 */
final class ProviderConfig {

    private ProviderConfig() {
    }

    /** Whether FIPS mode is on: then only the standard suites are usable. */
    static boolean isEnabled() {
        return false;
    }

    /** Whether all crypto must come from the default provider. */
    static boolean useDefaultProviderOnly() {
        return false;
    }

    /** The provider crypto comes from when no other one is chosen. */
    static String getDefaultProviderName() {
        // The first entry of Security.getProviders() is the most preferred installed provider; the
        // array index fails if none is installed.
        return Security.getProviders()[0].getName();
    }
}
