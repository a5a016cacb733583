/*
 * Defines the shared key-exchange, bulk-cipher and MAC instances that CipherSuite's static table
 * combines. CipherSuite compares them by identity (for example bulkCipher != AES_128 and this ==
 * AES_256), so each constant must stay a single instance.
 */
package com.ibm.jsse2;

interface CipherSuiteConstants {
    /**
     * NULL_KX, DH_RSA and DISABLED_KX are not authenticated, so any suite built on them is never
     * usable.
     */
    public static final CipherSuite.KeyExchange NULL_KX = new CipherSuite.KeyExchange(
            "NULL", false);
    public static final CipherSuite.KeyExchange RSA = new CipherSuite.KeyExchange(
            "RSA", true);
    public static final CipherSuite.KeyExchange RSA_EXPORT = new CipherSuite.KeyExchange(
            "RSA_EXPORT", true);
    public static final CipherSuite.KeyExchange DH_RSA = new CipherSuite.KeyExchange(
            "DH_RSA", false);
    public static final CipherSuite.KeyExchange DISABLED_KX = new CipherSuite.KeyExchange(
            "", false);
    public static final CipherSuite.KeyExchange SECONDARY_KX = new CipherSuite.KeyExchange(
            "", true);
    public static final CipherSuite.KeyExchange PREFERRED_KX = new CipherSuite.KeyExchange(
            "", true);
    public static final CipherSuite.KeyExchange DH_ANON = new CipherSuite.KeyExchange(
            "DH_anon", true);
    // the names the handshakers give the key exchanges above
    public static final CipherSuite.KeyExchange DHE_RSA = PREFERRED_KX, DHE_DSS = SECONDARY_KX, DH_DSS = DISABLED_KX;
    /**
     * These aliases refer to the same instances as the constants above, so identity comparisons
     * match under either name.
     */
    public static final CipherSuite.KeyExchange K_RSA = RSA, K_RSA_EXPORT = RSA_EXPORT, K_DHE_RSA = PREFERRED_KX,
            K_DHE_DSS = SECONDARY_KX, K_DH_ANON = DH_ANON;
    /**
     * NULL_CIPHER uses the five-argument constructor, so suites built on it count as exportable.
     */
    public static final CipherSuite.BulkCipher NULL_CIPHER = new CipherSuite.BulkCipher(
            "NULL", 0, 0, 0, true);
    /**
     * The 40-bit export ciphers take 5 key bytes, which are expanded to 16.
     */
    public static final CipherSuite.BulkCipher EXPORT_STREAM_40 = new CipherSuite.BulkCipher(
            "", 5, 16, 0, true);
    public static final CipherSuite.BulkCipher EXPORT_BLOCK_40 = new CipherSuite.BulkCipher(
            "", 5, 16, 8, true);
    public static final CipherSuite.BulkCipher DES_40 = new CipherSuite.BulkCipher(
            "DES/40", 5, 8, 8, true);
    /**
     * Four-argument constants are not exportable, and their expanded key size equals keySize; for
     * example DES uses 8 and 8.
     */
    public static final CipherSuite.BulkCipher STREAM_128 = new CipherSuite.BulkCipher(
            "", 16, 0, true);
    public static final CipherSuite.BulkCipher DES = new CipherSuite.BulkCipher(
            "DES", 8, 8, true);
    public static final CipherSuite.BulkCipher BLOCK_192 = new CipherSuite.BulkCipher(
            "", 24, 8, true);
    /**
     * IDEA is disabled, so isAvailable always returns false for it.
     */
    public static final CipherSuite.BulkCipher IDEA = new CipherSuite.BulkCipher(
            "IDEA", 16, 8, false);
    public static final CipherSuite.BulkCipher AES_128 = new CipherSuite.BulkCipher(
            "AES/128", 16, 16, true);
    public static final CipherSuite.BulkCipher AES_256 = new CipherSuite.BulkCipher(
            "AES/256", 32, 16, true);
    /**
     * The constructor selects one of these MACs by the suite name's suffix; their hash sizes are
     * 0, 16 and 20.
     */
    public static final CipherSuite.MacAlgorithm NULL_MAC = new CipherSuite.MacAlgorithm(
            "NULL", 0);
    public static final CipherSuite.MacAlgorithm MAC_128 = new CipherSuite.MacAlgorithm(
            "", 16);
    public static final CipherSuite.MacAlgorithm SHA = new CipherSuite.MacAlgorithm(
            "SHA", 20);
}
