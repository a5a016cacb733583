/*
 * Represents protocol versions as canonical objects kept in a registry keyed by value. valueOf
 * returns the registered object, or registers a new "Unknown-" one, so the same major and minor
 * always give the same instance and == is valid. Most of the named constants are aliases of the
 * three versions created here.
 */
package com.ibm.jsse2;

import java.util.HashMap;
import java.util.Map;

/**
 * An SSL/TLS protocol version. The known versions are canonical instances, so
 * they may be compared with ==. The handshake code applies SSLv3 and TLS 1.0
 * rules and reads an SSLv2-format hello.
 */
final class ProtocolVersion {

    /**
     * Must be declared before the create calls, because static initializers run in text order and
     * create would otherwise find it null.
     */
    private static final Map<Integer, ProtocolVersion> known = new HashMap<>();

    static final ProtocolVersion SSL_V2 = create(0, 2, "SSLv2Hello");

    static final ProtocolVersion SSL30 = create(3, 0, "SSLv3");

    static final ProtocolVersion TLS10 = create(3, 1, "TLSv1");

    /** The TLS rules the handshake messages apply: the TLS 1.0 finished and hashes. */
    static final ProtocolVersion TLS12 = TLS10;

    static final ProtocolVersion MIN = SSL30;

    static final ProtocolVersion MINIMUM = MIN;

    static final ProtocolVersion MAX = TLS10;

    static final ProtocolVersion MAXIMUM = MAX;

    static final ProtocolVersion DEFAULT = TLS10;

    static final ProtocolVersion INITIAL = DEFAULT;

    /** AES suites are defined for TLS only. */
    static final ProtocolVersion AES_MIN_VERSION = TLS10;

    /** Version used to check whether a cipher can be created. */
    static final ProtocolVersion PROBE_VERSION = TLS10;

    /** CBC records are split up to and including this version. */
    static final ProtocolVersion SPLIT_LIMIT = TLS10;

    final int value;

    final int rank;

    final int major;

    final int minor;

    final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = major;
        this.minor = minor;
        // E.g. 3,1 gives 0x0301 (769), and the SSLv2 hello's 0,2 gives 2, the lowest value.
        this.value = (major << 8) | minor;
        // Equal to value, so rank comparisons order versions by major, then minor.
        this.rank = value;
        this.name = name;
    }

    private static ProtocolVersion create(int major, int minor, String name) {
        ProtocolVersion v = new ProtocolVersion(major, minor, name);
        known.put(v.value, v);
        return v;
    }

    static ProtocolVersion valueOf(int major, int minor) {
        // Masking maps sign-extended wire bytes into 0..255, e.g. (byte) 0xFE becomes 254, so
        // lookups and names use unsigned numbers.
        major &= 0xff;
        minor &= 0xff;
        // The lock is needed because the HashMap is still written at run time, whenever an unknown
        // version first appears.
        synchronized (known) {
            ProtocolVersion v = known.get((major << 8) | minor);
            if (v == null) {
                v = create(major, minor, "Unknown-" + major + "." + minor);
            }
            return v;
        }
    }

    /** The version with the given protocol name, or null. */
    static ProtocolVersion valueOf(String name) {
        synchronized (known) {
            // Linear search over the registered versions, including any "Unknown-" ones already
            // made; a name not found returns null.
            for (ProtocolVersion v : known.values()) {
                if (v.name.equals(name)) {
                    return v;
                }
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
