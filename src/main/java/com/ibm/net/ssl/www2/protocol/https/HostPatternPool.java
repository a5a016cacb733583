package com.ibm.net.ssl.www2.protocol.https;

import java.util.ArrayList;
import java.util.List;

/**
 * Host name patterns, each with a value. A pattern may start or end with
 * {@code *}, which matches any characters.
 */
public class HostPatternPool {

    private final List<String> patterns = new ArrayList<>();

    private final List<Object> values = new ArrayList<>();

    /** Adds a pattern; a {@code *} other than at its start or end is refused. */
    public void add(String pattern, Object value) throws PatternException {
        if (pattern.length() > 2 && pattern.substring(1, pattern.length() - 1).indexOf('*') >= 0) {
            throw new PatternException(pattern);
        }
        patterns.add(pattern);
        values.add(value);
    }

    /** The value of the first pattern the host matches, or null. */
    public Object match(String host) {
        for (int i = 0; i < patterns.size(); i++) {
            String p = patterns.get(i);
            boolean lead = p.startsWith("*");
            boolean trail = p.length() > 1 && p.endsWith("*");
            String core = p.substring(lead ? 1 : 0, p.length() - (trail ? 1 : 0));
            if (lead && trail ? host.contains(core)
                    : lead ? host.endsWith(core)
                    : trail ? host.startsWith(core)
                    : host.equals(core)) {
                return values.get(i);
            }
        }
        return null;
    }
}
