package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of header (key, value) pairs; keys compare case-insensitively.
 * A request line is kept as a key with a null value, a response status line as
 * a value with a null key, both at index 0.
 */
public class HeaderMap {

    private final List<String[]> entries = new ArrayList<>();

    public void prepend(String key, String value) {
        entries.add(0, new String[] {key, value});
    }

    public void add(String key, String value) {
        entries.add(new String[] {key, value});
    }

    /** Sets the value of the key: the first entry with it gets the value, later ones go; absent, it is appended. */
    public void set(String key, String value) {
        int i = indexOf(key);
        if (i < 0) {
            add(key, value);
            return;
        }
        entries.get(i)[1] = value;
        for (int j = entries.size() - 1; j > i; j--) {
            if (matches(key, entries.get(j)[0])) {
                entries.remove(j);
            }
        }
    }

    public void setIfNotSet(String key, String value) {
        if (indexOf(key) < 0) {
            add(key, value);
        }
    }

    public void setAt(int i, String key, String value) {
        entries.set(i, new String[] {key, value});
    }

    /** The value of the last entry with the key, or null. */
    public String findValue(String key) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (matches(key, entries.get(i)[0])) {
                return entries.get(i)[1];
            }
        }
        return null;
    }

    public String getKey(int i) {
        return i >= 0 && i < entries.size() ? entries.get(i)[0] : null;
    }

    public String getValue(int i) {
        return i >= 0 && i < entries.size() ? entries.get(i)[1] : null;
    }

    public void reset() {
        entries.clear();
    }

    /** Prints each entry as {@code key: value} (the request line, first and without a value, alone), then an empty line. */
    public void print(PrintStream out) {
        boolean first = true;
        for (String[] e : entries) {
            if (e[0] != null) {
                out.print(e[0] + (e[1] != null ? ": " + e[1] : first ? "" : ": ") + "\r\n");
                first = false;
            }
        }
        out.print("\r\n");
    }

    /** Replaces the entries by the status line and the header fields read up to the empty line. */
    public void parseHeader(InputStream in) throws IOException {
        reset();
        String status = readLine(in);
        if (status != null) {
            add(null, status);
            mergeHeader(in);
        }
    }

    /** Appends the header fields read up to the empty line, joining folded lines to the field before. */
    public void mergeHeader(InputStream in) throws IOException {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            char c = line.charAt(0);
            if ((c == ' ' || c == '\t') && !entries.isEmpty()) {
                String[] last = entries.get(entries.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            add(colon < 0 ? null : line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    public Map<String, List<String>> getHeaders() {
        return filterHeaders(new String[0]);
    }

    /** The entries as a map of key to values, without the excluded keys and the entries with no value. */
    public Map<String, List<String>> filterHeaders(String[] excluded) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        next:
        for (String[] e : entries) {
            if (e[1] == null) {
                continue;
            }
            for (String x : excluded) {
                if (x.equalsIgnoreCase(e[0])) {
                    continue next;
                }
            }
            map.computeIfAbsent(e[0], k -> new ArrayList<>()).add(e[1]);
        }
        map.replaceAll((k, v) -> Collections.unmodifiableList(v));
        return Collections.unmodifiableMap(map);
    }

    /** Reads a line ended by LF or CRLF, as header octets; null at the end of the stream. */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        if (c < 0 && sb.length() == 0) {
            return null;
        }
        int n = sb.length();
        return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
    }

    private int indexOf(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (matches(key, entries.get(i)[0])) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(String key, String k) {
        return key == null ? k == null : key.equalsIgnoreCase(k);
    }
}
