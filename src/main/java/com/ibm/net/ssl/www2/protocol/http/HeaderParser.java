package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a header value of the form {@code [scheme] k=v, k="quoted", ...}
 * into keys and values; keys compare case-insensitively. A token without
 * {@code =} (such as the scheme) is a key with a null value.
 */
public class HeaderParser {

    private final List<String> keys = new ArrayList<>();

    private final List<String> values = new ArrayList<>();

    public HeaderParser(String raw) {
        if (raw == null) {
            return;
        }
        int n = raw.length();
        int i = 0;
        while (true) {
            while (i < n && (raw.charAt(i) == ',' || Character.isWhitespace(raw.charAt(i)))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int start = i;
            while (i < n && raw.charAt(i) != '=' && raw.charAt(i) != ','
                    && !Character.isWhitespace(raw.charAt(i))) {
                i++;
            }
            String key = raw.substring(start, i);
            while (i < n && Character.isWhitespace(raw.charAt(i))) {
                i++;
            }
            String value = null;
            if (i < n && raw.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(raw.charAt(i))) {
                    i++;
                }
                if (i < n && raw.charAt(i) == '"') {
                    StringBuilder sb = new StringBuilder();
                    for (i++; i < n && raw.charAt(i) != '"'; i++) {
                        if (raw.charAt(i) == '\\' && i + 1 < n) {
                            i++;
                        }
                        sb.append(raw.charAt(i));
                    }
                    i++;
                    value = sb.toString();
                } else {
                    start = i;
                    while (i < n && raw.charAt(i) != ',' && !Character.isWhitespace(raw.charAt(i))) {
                        i++;
                    }
                    value = raw.substring(start, i);
                }
            }
            keys.add(key);
            values.add(value);
        }
    }

    /** The value of the first key equal to the given one, ignoring case, or null. */
    public String findValue(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equalsIgnoreCase(key)) {
                return values.get(i);
            }
        }
        return null;
    }

    public int findInt(String key, int dflt) {
        try {
            return Integer.parseInt(findValue(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
