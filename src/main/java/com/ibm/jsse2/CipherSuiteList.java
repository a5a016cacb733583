/*
 * Holds an ordered list of cipher suites, which can come from validated names, from a handshake
 * vector of two-byte codes, or from the usable registry entries sorted by priority. write sends
 * the codes back as a vector. The default and FIPS lists are cached statically and rebuilt after
 * init clears them together with the bulk-cipher availability cache. getNames fills a name array
 * once and hands out copies of it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
    private static CipherSuiteList defaultList;
    private static CipherSuiteList fipsList;
    private final Collection suites;
    /**
     * Filled lazily by getNames and never reset, so the list's contents must not change after
     * construction.
     */
    private String[] suiteNames;

    private CipherSuiteList(Collection suites) {
        this.suites = suites;
    }

    CipherSuiteList(CipherSuite suite) {
        this.suites = new ArrayList(1);
        suites.add(suite);
    }

    /**
     * Keeps duplicates and order as given, and an empty array gives an empty list. forName throws
     * for unknown or unusable names. If a suite's cipher is unavailable, init runs once for the
     * whole call, then the check repeats; a second failure throws.
     */
    CipherSuiteList(String[] suiteNames) {
        if (suiteNames == null) {
            throw new IllegalArgumentException(xorDecode(""));
        }
        this.suites = new ArrayList(suiteNames.length);
        boolean initialized = false;
        for (int i = 0; i < suiteNames.length; i++) {
            String name = suiteNames[i];
            CipherSuite suite = CipherSuite.forName(name);
            if (!suite.isUsable()) {
                if (!initialized) {
                    init();
                    initialized = true;
                }
                if (!suite.isUsable()) {
                    String type = "";
                    if (ProviderConfig.isEnabled()) {
                        type = xorDecode("");
                    }
                    throw new IllegalArgumentException(xorDecode("")
                            + name + xorDecode("")
                            + type);
                }
            }
            suites.add(suite);
        }
    }

    /**
     * An odd byte count cannot hold whole two-byte codes, so it is rejected. For example, the
     * bytes {0x00,0x2F,0x00,0xFF} give codes 47 and 255. Unknown codes become placeholders, so
     * this list may contain unusable suites.
     */
    CipherSuiteList(ConnectionContext input) throws IOException {
        byte[] bytes = input.readVector16();
        if ((bytes.length & 1) != 0) {
            throw new SSLException(xorDecode(""));
        }
        this.suites = new ArrayList(bytes.length >> 1);
        for (int i = 0; i < bytes.length; i += 2) {
            suites.add(CipherSuite.valueOf(bytes[i], bytes[i + 1]));
        }
    }

    boolean contains(CipherSuite suite) {
        // Matching uses identity; registered suites are single instances, so a suite parsed from
        // the wire matches the registry entry.
        return this.suites.contains(suite);
    }

    Iterator iterator() {
        return this.suites.iterator();
    }

    int size() {
        return this.suites.size();
    }

    synchronized String[] getNames() {
        if (this.suiteNames == null) {
            this.suiteNames = new String[this.suites.size()];
            Iterator iterator = this.suites.iterator();
            for (int i = 0; i < this.suiteNames.length; i++) {
                CipherSuite suite = (CipherSuite) iterator.next();
                this.suiteNames[i] = suite.name;
            }
        }
        // Returns a copy so callers cannot alter the cached array.
        return (String[]) this.suiteNames.clone();
    }

    public String toString() {
        return this.suites.toString();
    }

    void write(HandshakeOutputBuffer output) throws IOException {
        byte[] bytes = new byte[this.suites.size() * 2];
        int pos = 0;
        for (CipherSuite suite : (Collection<CipherSuite>) this.suites) {
            // Writes the code high byte first; for example 65279 gives 0xFE, 0xFF. Order follows
            // the collection's iteration order.
            bytes[pos] = (byte) (suite.code >> 8);
            bytes[pos + 1] = (byte) suite.code;
            pos += 2;
        }
        output.writeVector16(bytes);
    }

    /** Makes the suite lists be built again from the ciphers available now. */
    static synchronized void init() {
        // Clears the bulk-cipher cache first, so the lists rebuilt afterwards probe the ciphers
        // again.
        CipherSuite.BulkCipher.init();
        defaultList = null;
        fipsList = null;
    }

    private static CipherSuiteList enabledAtLeast(int priority) {
        // The TreeSet sorts by compareTo, putting the highest priority first; two suites with
        // equal priority would collapse into one entry.
        Set set = new TreeSet();
        for (CipherSuite suite : (Collection<CipherSuite>) CipherSuite.values()) {
            if (suite.usable
                    && suite.priority >= priority && suite.isUsable()) {
                set.add(suite);
            }
        }
        return new CipherSuiteList(set);
    }

    static synchronized CipherSuiteList getDefault() {
        if (defaultList == null) {
            defaultList = enabledAtLeast(CipherSuite.MIN_PRIORITY);
        }
        return defaultList;
    }

    static synchronized CipherSuiteList getFips() {
        if (fipsList == null) {
            fipsList = enabledAtLeast(CipherSuite.MIN_PRIORITY);
        }
        return fipsList;
    }

    CipherSuiteList withRenegotiationScsv() {
        // Works on a copy, so the original list is unchanged. The SCSV is appended at the end only
        // if missing, and since a parsed code 255 is the same instance, an existing one is
        // detected.
        Collection suites = new ArrayList(this.suites);
        if (!suites.contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
            suites.add(CipherSuite.EMPTY_RENEGO_SCSV);
        }
        return new CipherSuiteList(suites);
    }

    CipherSuiteList withoutRenegotiationScsv() {
        Collection suites = new ArrayList(this.suites);
        // ArrayList.remove drops only the first occurrence.
        suites.remove(CipherSuite.EMPTY_RENEGO_SCSV);
        return new CipherSuiteList(suites);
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
                ch = (char) (ch ^ 68);
                break;
            case 1:
                ch = (char) (ch ^ 61);
                break;
            case 2:
                ch = (char) (ch ^ 62);
                break;
            case 3:
                ch = (char) (ch ^ 64);
                break;
            default:
                ch = (char) (ch ^ 78);
                break;
            }
            chars[i] = ch;
            i++;
        }
        return new String(chars);
    }
}
