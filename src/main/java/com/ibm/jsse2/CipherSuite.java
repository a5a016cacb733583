/*
 * Keeps a static registry of SSL/TLS cipher suites, indexed by their 16-bit wire code and by name,
 * which the static initializer fills once through register and registerUnsupported. Each suite
 * combines a key exchange, a bulk cipher and a MAC picked from its name suffix, and fixes a usable
 * flag when it is built. forName resolves names and rejects suites that are unknown or not usable;
 * valueOf turns two wire bytes into a code and returns an unusable placeholder for codes with no
 * entry. The nested BulkCipher caches, until init clears it, whether AES_256 could actually be
 * created.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants {
    /**
     * Read once when the class loads, so a later change in ProviderConfig does not alter which
     * suites were marked usable.
     */
    private static final boolean fipsMode = ProviderConfig.isEnabled();
    static final int MIN_PRIORITY = 1;
    static final int MAX_PRIORITY = 300;
    static final boolean DEBUG_DEFAULT = false;
    /**
     * byCode holds every registered suite, including the entries from registerUnsupported. byName
     * holds only suites whose usable flag is true, so a name lookup can never return an unusable
     * suite.
     */
    private static final Map byCode = new HashMap();
    private static final Map byName = new HashMap();
    final String name;
    final int code;
    final int priority;
    final KeyExchange keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlgorithm;
    final boolean exportable;
    /**
     * Fixed at construction; isUsable adds the runtime check of whether the bulk cipher can be
     * created.
     */
    final boolean usable;

    /**
     * The MAC is chosen by testing the name's suffixes in a fixed order; a name matching none of
     * the four suffixes throws IllegalArgumentException, and because this runs during class
     * initialization the class then fails to load.
     */
    private CipherSuite(String name, int code, int priority,
            KeyExchange keyExchange, BulkCipher bulkCipher,
            boolean enabled, boolean standard) {
        this.name = name;
        this.code = code;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.exportable = bulkCipher.exportable;
        if (name.endsWith(xorDecode(""))) {
            this.macAlgorithm = MAC_128;
        } else if (name.endsWith(xorDecode(""))) {
            this.macAlgorithm = SHA;
        } else if (name.endsWith(xorDecode(""))) {
            this.macAlgorithm = NULL_MAC;
        } else {
            if (!name.endsWith(xorDecode(""))) {
                throw new IllegalArgumentException(xorDecode("")
                        + name);
            }
            this.macAlgorithm = NULL_MAC;
        }
        // The suite is usable only if its enabled flag, the key exchange's authenticated flag and
        // the bulk cipher's enabled flag are all true. For example, code 47 (RSA, AES_128,
        // standard) stays usable in FIPS mode, while code 4 (RSA, STREAM_128, not standard)
        // becomes unusable there and never enters byName.
        boolean supported = enabled & keyExchange.authenticated & bulkCipher.enabled;
        if (fipsMode) {
            supported &= standard;
        }
        this.usable = supported;
    }

    /**
     * Placeholder for a code that has no real definition: priority 0, no components, and never
     * usable.
     */
    private CipherSuite(String name, int code) {
        this.name = name;
        this.code = code;
        this.usable = false;
        this.priority = 0;
        this.keyExchange = null;
        this.bulkCipher = null;
        this.macAlgorithm = null;
        this.exportable = false;
    }

    boolean isUsable() {
        // The && short-circuits on placeholders, so their null bulkCipher is never dereferenced.
        return this.usable && this.bulkCipher.isAvailable();
    }

    boolean isSupportedBy(ProtocolVersion version) {
        // Versions at or above AES_MIN_VERSION accept every suite; older versions accept any suite
        // except those using AES_128 or AES_256.
        if (version.value >= ProtocolVersion.AES_MIN_VERSION.value) {
            return true;
        }
        return (bulkCipher != AES_128
                && bulkCipher != AES_256);
    }

    public int compareTo(Object other) {
        // Orders by descending priority. For this=950 and other=930 the result is -20, so 950
        // sorts first. Suites with equal priority compare as equal.
        return ((CipherSuite) other).priority - this.priority;
    }

    public String toString() {
        return this.name;
    }

    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(xorDecode(""));
        }
        // A name with the alias prefix has its first three characters replaced before lookup, so
        // both spellings resolve to the same entry.
        if (name.startsWith(xorDecode(""))) {
            name = xorDecode("") + name.substring(3);
        }
        CipherSuite suite = (CipherSuite) byName.get(name);
        if (suite == null || !suite.usable) {
            String type = "";
            if (ProviderConfig.isEnabled()) {
                type = xorDecode("");
            }
            throw new IllegalArgumentException(xorDecode("") + name + type);
        }
        return suite;
    }

    static CipherSuite valueOf(int msb, int lsb) {
        // Masking turns sign-extended wire bytes back into 0..255; for example (byte)0xFE is -2
        // and becomes 254. The bytes (0x00, 0x2F) give the code 47.
        msb &= 255;
        lsb &= 255;
        int code = (msb << 8) | lsb;
        CipherSuite suite = (CipherSuite) byCode.get(new Integer(code));
        // An unknown code gets a new placeholder on every call, named from the hex digits of both
        // bytes. Because equals is identity, two such placeholders for the same code are never
        // equal.
        if (suite == null) {
            String msbStr = Integer.toString(msb, 16);
            String lsbStr = Integer.toString(lsb, 16);
            suite = new CipherSuite(xorDecode("") + msbStr
                    + xorDecode("") + lsbStr, code);
        }
        return suite;
    }

    static Collection values() {
        // Returns the map's live view, which holds only usable suites.
        return byName.values();
    }

    /**
     * Fails on a duplicate code or, for usable suites, a duplicate name. byCode is already
     * overwritten when the exception is thrown, but during class initialization the class simply
     * fails to load.
     */
    private static void register(String name, int id, int priority,
            KeyExchange keyExchange, BulkCipher bulkCipher,
            boolean enabled, boolean standard) {
        CipherSuite suite = new CipherSuite(name, id, priority,
                keyExchange, bulkCipher, enabled, standard);
        CipherSuite oldEntry = (CipherSuite) byCode.put(new Integer(id),
                suite);
        if (oldEntry != null) {
            throw new RuntimeException(xorDecode("") + id
                    + xorDecode("") + name);
        }
        if (suite.usable) {
            CipherSuite oldEntry2 = (CipherSuite) byName.put(name,
                    suite);
            if (oldEntry2 != null) {
                throw new RuntimeException(xorDecode("") + id
                        + xorDecode("") + name);
            }
        }
    }

    /**
     * Reserves a code in byCode only, so valueOf returns one shared unusable instance for it and
     * forName still rejects its name.
     */
    private static void registerUnsupported(String name, int id) {
        CipherSuite suite = new CipherSuite(name, id);
        CipherSuite oldEntry = (CipherSuite) byCode.put(new Integer(id),
                suite);
        if (oldEntry != null) {
            throw new RuntimeException(xorDecode("") + id
                    + xorDecode("") + name);
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String xorDecode(String src) {
        char ch;
        char[] chars = src.toCharArray();
        int n = chars.length;
        int i = 0;
        while (i < n) {
            ch = chars[i];
            switch (i % 5) {
            case 0:
                ch = (char) (ch ^ 97);
                break;
            case 1:
                ch = (char) (ch ^ 3);
                break;
            case 2:
                ch = (char) (ch ^ 27);
                break;
            case 3:
                ch = (char) (ch ^ 22);
                break;
            default:
                ch = (char) (ch ^ 101);
                break;
            }
            chars[i] = ch;
            i++;
        }
        return new String(chars);
    }

    static {
        // Codes 0 and 255 use NULL_KX, which is not authenticated, so they are never usable and
        // stay out of byName. They are still stored in byCode, where the fields below find them.
        register(xorDecode(""), 0, MIN_PRIORITY, NULL_KX, NULL_CIPHER, false,
                false);
        register(xorDecode(""), 255, 2, NULL_KX, NULL_CIPHER, false,
                false);
        register(xorDecode(""), 4, 950, RSA, STREAM_128, true,
                false);
        register(xorDecode(""), 5, 940, RSA, STREAM_128, true,
                false);
        register(xorDecode(""), 47, 930, RSA, AES_128, true,
                true);
        register(xorDecode(""), 53, 920, RSA, AES_256, true,
                true);
        register(xorDecode(""), 9, 850, RSA, DES, true,
                false);
        register(xorDecode(""), 65278, 840, RSA, DES, true,
                false);
        register(xorDecode(""), 10, 830, RSA, BLOCK_192, true,
                true);
        register(xorDecode(""), 65279, 820, RSA, BLOCK_192,
                true, true);
        register(xorDecode(""), 51, 790, PREFERRED_KX, AES_128, true,
                true);
        register(xorDecode(""), 57, 780, PREFERRED_KX, AES_256, true,
                true);
        register(xorDecode(""), 21, 760, PREFERRED_KX, DES, true,
                false);
        register(xorDecode(""), 22, 750, PREFERRED_KX, BLOCK_192, true,
                true);
        register(xorDecode(""), 50, 740, SECONDARY_KX, AES_128, true,
                true);
        register(xorDecode(""), 56, 730, SECONDARY_KX, AES_256, true,
                true);
        register(xorDecode(""), 102, 720, SECONDARY_KX, STREAM_128, true,
                false);
        register(xorDecode(""), 18, 710, SECONDARY_KX, DES, true,
                false);
        register(xorDecode(""), 19, 700, SECONDARY_KX, BLOCK_192, true,
                true);
        register(xorDecode(""), 3, 690, RSA_EXPORT, DES_40,
                true, false);
        register(xorDecode(""), 8, 680, RSA_EXPORT, EXPORT_STREAM_40,
                true, false);
        register(xorDecode(""), 6, 670, RSA_EXPORT, EXPORT_BLOCK_40,
                true, false);
        register(xorDecode(""), 20, 660, PREFERRED_KX, EXPORT_STREAM_40, true,
                false);
        register(xorDecode(""), 17, 650, SECONDARY_KX, EXPORT_STREAM_40, true,
                false);
        register(xorDecode(""), 1, 640, RSA, NULL_CIPHER, true,
                false);
        register(xorDecode(""), 2, 630, RSA, NULL_CIPHER, true,
                false);
        register(xorDecode(""), 52, 620, DH_ANON, AES_128,
                true, true);
        register(xorDecode(""), 58, 610, DH_ANON, AES_256,
                true, true);
        register(xorDecode(""), 24, 600, DH_ANON, STREAM_128,
                true, false);
        register(xorDecode(""), 27, 590, DH_ANON, BLOCK_192,
                true, true);
        register(xorDecode(""), 26, 580, DH_ANON, DES, true,
                false);
        register(xorDecode(""), 23, 570, DH_ANON, EXPORT_STREAM_40,
                true, false);
        register(xorDecode(""), 25, 560, DH_ANON, EXPORT_STREAM_40,
                true, false);
        // Registered after all real suites, so a clash with one of their codes would surface here
        // as a RuntimeException.
        registerUnsupported(xorDecode(""), 7);
        registerUnsupported(xorDecode(""), 11);
        registerUnsupported(xorDecode(""), 12);
        registerUnsupported(xorDecode(""), 13);
        registerUnsupported(xorDecode(""), 14);
        registerUnsupported(xorDecode(""), 15);
        registerUnsupported(xorDecode(""), 16);
        registerUnsupported(xorDecode(""), 28);
        registerUnsupported(xorDecode(""), 29);
        registerUnsupported(xorDecode(""), 98);
        registerUnsupported(xorDecode(""), 99);
        registerUnsupported(xorDecode(""), 100);
        registerUnsupported(xorDecode(""), 101);
        registerUnsupported(xorDecode(""), 30);
        registerUnsupported(xorDecode(""), 31);
        registerUnsupported(xorDecode(""), 32);
        registerUnsupported(xorDecode(""), 33);
        registerUnsupported(xorDecode(""), 34);
        registerUnsupported(xorDecode(""), 35);
        registerUnsupported(xorDecode(""), 36);
        registerUnsupported(xorDecode(""), 37);
        registerUnsupported(xorDecode(""), 38);
        registerUnsupported(xorDecode(""), 39);
        registerUnsupported(xorDecode(""), 40);
        registerUnsupported(xorDecode(""), 41);
        registerUnsupported(xorDecode(""), 42);
        registerUnsupported(xorDecode(""), 43);
        registerUnsupported(xorDecode(""), 65504);
        registerUnsupported(xorDecode(""), 65505);
    }

    /**
     * Static initializers run in textual order, so these must follow the block above. If they ran
     * earlier, byCode would still be empty and valueOf would return fresh placeholders that match
     * nothing.
     */
    static final CipherSuite NULL_WITH_NULL_NULL = valueOf(0, 0);
    static final CipherSuite EMPTY_RENEGO_SCSV = valueOf(0, 255);

    /**
     * Besides its name, CipherSuite reads only the authenticated flag; if it is false, every suite
     * built on this exchange is unusable.
     */
    static final class KeyExchange implements CipherSuiteConstants {
        final String name;
        final boolean authenticated;

        KeyExchange(String name, boolean authenticated) {
            this.name = name;
            this.authenticated = authenticated;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * The two constructors differ in exportability. The five-argument form is exportable and takes
     * a separate expanded key size, while the four-argument form is not exportable and uses
     * keySize as the expanded size. The cache is keyed by instance, since equals and hashCode are
     * not overridden.
     */
    static final class BulkCipher {
        private static final Map cache = new HashMap(8);
        final String name;
        final boolean enabled;
        final int keySize;
        final int expandedKeySize;
        final int ivLength;
        final boolean exportable;

        BulkCipher(String name, int keySize, int expandedKeySize, int ivLength,
                boolean enabled) {
            this.name = name;
            this.keySize = keySize;
            this.ivLength = ivLength;
            this.enabled = enabled;
            this.expandedKeySize = expandedKeySize;
            this.exportable = true;
        }

        BulkCipher(String name, int keySize, int ivLength,
                boolean enabled) {
            this.name = name;
            this.keySize = keySize;
            this.ivLength = ivLength;
            this.enabled = enabled;
            this.expandedKeySize = keySize;
            this.exportable = false;
        }

        KeyCipher newCipher(ProtocolVersion version, byte[] secret,
                byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            // Delegates to KeyCipher.create, passing this cipher together with the caller's key
            // material.
            return KeyCipher.create(version, this, secret, iv,
                    encrypt);
        }

        /** Forgets which ciphers were found available, so they are probed again. */
        static synchronized void init() {
            cache.clear();
        }

        // Tries to create the cipher once and caches whether that succeeded
        private static synchronized boolean probeAvailable(
                BulkCipher cipher) {
            // The probe builds a zero-filled key of expandedKeySize bytes and an IV of ivLength
            // bytes. Only NoSuchAlgorithmException counts as unavailable; any other exception
            // propagates and nothing is cached. The method synchronizes on the same class lock as
            // init.
            Boolean available = (Boolean) cache.get(cipher);
            if (available == null) {
                try {
                    byte[] secret = new byte[cipher.expandedKeySize];
                    byte[] iv = new byte[cipher.ivLength];
                    cipher.newCipher(
                            ProtocolVersion.PROBE_VERSION, secret, iv, true);
                    available = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    available = Boolean.FALSE;
                }
                cache.put(cipher, available);
            }
            return available.booleanValue();
        }

        boolean isAvailable() {
            if (!this.enabled) {
                return false;
            }
            // AES_256 is the only cipher that gets probed; every other enabled cipher is assumed
            // to be available.
            if (this == AES_256) {
                return probeAvailable(this);
            }
            return true;
        }

        public String toString() {
            return this.name;
        }
    }

    static final class MacAlgorithm {
        final String macName;
        final int hashSize;

        MacAlgorithm(String name, int size) {
            this.macName = name;
            this.hashSize = size;
        }

        KeyPairHolder newMac(ProtocolVersion version,
                byte[] secret) throws NoSuchAlgorithmException {
            // Each call builds a new KeyPairHolder bound to this algorithm, the version and the
            // secret.
            return new KeyPairHolder(this, version, secret);
        }

        public String toString() {
            return this.macName;
        }
    }
}
