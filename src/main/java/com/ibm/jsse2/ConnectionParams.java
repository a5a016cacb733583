/*
 * Holds the set of enabled protocol versions, given by name and limited to SSL_V2, SSL30 and
 * TLS10. The constructor keeps them in the given order and compares their numeric values to find
 * the highest, which a client offers, and the lowest, which is used for the hello record. A name
 * of any other version throws IllegalArgumentException.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/** The enabled protocols, by the names of their ProtocolVersion. */
final class ConnectionParams {

    /**
     * The default set: all three versions this code accepts.
     */
    private static final ConnectionParams SUPPORTED = new ConnectionParams(new String[] {
            ProtocolVersion.SSL_V2.name, ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name });

    /**
     * Kept in the order given; a repeated name is kept twice.
     */
    private final List<ProtocolVersion> versions = new ArrayList<ProtocolVersion>();

    /** The highest enabled version: the one a client offers. */
    final ProtocolVersion maxProtocolVersion;

    /** The version of the hello record: SSLv2Hello when it is enabled, else the lowest enabled. */
    final ProtocolVersion outVersion;

    ConnectionParams(String[] names) {
        // With no names both stay null, and so do the two fields.
        ProtocolVersion max = null, min = null;
        for (String name : names) {
            ProtocolVersion v = ProtocolVersion.valueOf(name);
            if (v != ProtocolVersion.SSL_V2 && v != ProtocolVersion.SSL30 && v != ProtocolVersion.TLS10) {
                throw new IllegalArgumentException("unsupported protocol: " + name);
            }
            versions.add(v);
            if (max == null || v.value > max.value) {
                max = v;
            }
            if (min == null || v.value < min.value) {
                min = v;
            }
        }
        maxProtocolVersion = max;
        outVersion = min;
    }

    static ConnectionParams getSupported() {
        return SUPPORTED;
    }

    /**
     * Names come back in the order given, repeats included.
     */
    String[] getNames() {
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions.get(i).name;
        }
        return names;
    }

    boolean isProtocolEnabled(ProtocolVersion version) {
        return versions.contains(version);
    }
}
