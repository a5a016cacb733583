/*
 * Walks the response headers by index and collects every value under the given name. It splits
 * each value into single challenges, ranks each by its scheme, and keeps the first challenge of
 * the highest rank. A HeaderParser is then built over that chosen challenge's raw text. raw and
 * scheme stay null when no header of that name is present.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HeaderMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The challenges of a response (every header of the given name, several
 * challenges in one header as RFC 7235 allows), and the one chosen: Digest
 * before NTLM (when it can be done) before Basic, else the first.
 */
class AuthenticationHeader {

    private String raw;

    private String scheme;

    private HeaderParser parser;

    AuthenticationHeader(String headerName, HeaderMap responses) {
        List<String> challenges = new ArrayList<>();
        // The loop stops only when both the key and the value at i are null; header names are
        // compared without regard to case.
        for (int i = 0; responses.getKey(i) != null || responses.getValue(i) != null; i++) {
            if (headerName.equalsIgnoreCase(responses.getKey(i)) && responses.getValue(i) != null) {
                split(responses.getValue(i), challenges);
            }
        }
        int best = -1;
        for (String c : challenges) {
            // The scheme is the text before the first space or tab.
            String s = c.split("[ \t]", 2)[0];
            int rank = s.equalsIgnoreCase("Digest") ? 3
                    : s.equalsIgnoreCase("NTLM") && NTLMAuthentication.isSupported() && NTLMAuthentication.isEnabled() ? 2
                    : s.equalsIgnoreCase("Basic") ? 1 : 0;
            // The strict > keeps the first challenge of a rank, and an unknown scheme ranks 0 so
            // one is still chosen; for example, "Basic realm=a, Digest realm=b" picks Digest.
            if (rank > best) {
                best = rank;
                raw = c;
                scheme = s;
            }
        }
        // The parser is built even when raw is null because no challenge was found.
        parser = new HeaderParser(raw);
    }

    /** Adds the challenges of one header value: a new one starts at an item that is not a name=value parameter. */
    private static void split(String value, List<String> out) {
        // start is where the current challenge begins, or -1 before the first one; item is where
        // the current comma-separated item begins.
        int start = -1;
        int item = 0;
        boolean quoted = false;
        for (int i = 0; i <= value.length(); i++) {
            // A virtual comma past the end flushes the last item.
            char c = i < value.length() ? value.charAt(i) : ',';
            // An unescaped quote toggles the quoted state, so commas inside quoted values do not
            // split an item.
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                String it = value.substring(item, i).trim();
                // An item that is not a parameter begins a new challenge, and the previous one
                // ends just before the comma in front of it; for example, 'Basic realm="a", Digest
                // realm="b", nonce="n"' yields 'Basic realm="a"' and 'Digest realm="b",
                // nonce="n"'.
                if (it.length() > 0 && !isParameter(it)) {
                    if (start >= 0) {
                        out.add(value.substring(start, item - 1).trim());
                    }
                    start = item;
                }
                item = i + 1;
            }
        }
        if (start >= 0) {
            out.add(value.substring(start).trim());
        }
    }

    /**
     * An item is a parameter when a token is followed, after optional whitespace, by '='; 'realm =
     * "x"' is one, 'Basic realm="x"' is not.
     */
    private static boolean isParameter(String item) {
        int i = 0;
        while (i < item.length() && item.charAt(i) != '=' && item.charAt(i) != ' ' && item.charAt(i) != '\t') {
            i++;
        }
        String rest = item.substring(i).trim();
        return rest.startsWith("=");
    }

    /** The chosen challenge as sent, or null when there is none. */
    String raw() {
        return raw;
    }

    HeaderParser headerParser() {
        return parser;
    }

    boolean isPresent() {
        return raw != null;
    }

    String scheme() {
        return scheme;
    }
}
