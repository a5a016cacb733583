/*
 * Checks HostPatternPool matching: a leading star matches a suffix, a trailing star a prefix, a
 * plain name only itself, and a star in the middle is refused.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HostPatternPoolTest {

    @Test
    void matchesBypassGlobs() throws Exception {
        HostPatternPool pool = new HostPatternPool();
        pool.add("*.example.com", "suffix");
        pool.add("192.168.*", "prefix");
        pool.add("intranet", "exact");
        assertEquals("suffix", pool.match("www.example.com"));
        assertEquals("prefix", pool.match("192.168.0.1"));
        assertEquals("exact", pool.match("intranet"));
        assertNull(pool.match("example.org"));
        assertNull(pool.match("intranet2"));
        assertThrows(PatternException.class, () -> pool.add("a*b", "middle"));
    }
}
