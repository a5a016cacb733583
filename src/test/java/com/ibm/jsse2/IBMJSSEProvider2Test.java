/*
 * Calls install twice and checks that the JVM-wide Security list then holds one instance of the
 * provider.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IBMJSSEProvider2Test {

    /** install() adds the provider once, however often it is called. */
    @Test
    void installAddsTheProviderOnce() {
        IBMJSSEProvider2.install();
        IBMJSSEProvider2.install();
        try {
            assertEquals(1, Arrays.stream(Security.getProviders())
                    .filter(p -> p instanceof IBMJSSEProvider2).count());
        } finally {
            // Runs even when the count assertion fails and removes the first match by name, so
            // later tests start without the provider.
            Provider installed = Arrays.stream(Security.getProviders())
                    .filter(p -> p instanceof IBMJSSEProvider2).findFirst().orElse(null);
            if (installed != null) {
                Security.removeProvider(installed.getName());
            }
        }
    }
}
