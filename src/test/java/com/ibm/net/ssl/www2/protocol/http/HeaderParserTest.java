/*
 * Checks HeaderParser on a Digest-style value: keys match regardless of case, quoted values lose
 * their escapes, spaces may stand around =, and findInt falls back to its default for null input.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HeaderParserTest {

    @Test
    void parsesParameters() {
        HeaderParser p = new HeaderParser("Digest Realm=\"a, \\\"b\\\"\", nonce=x1,stale = true");
        assertEquals("a, \"b\"", p.findValue("realm"));
        assertEquals("x1", p.findValue("NONCE"));
        assertEquals("true", p.findValue("stale"));
        assertNull(p.findValue("digest"));
        assertEquals(7, new HeaderParser(null).findInt("timeout", 7));
        assertEquals(60, new HeaderParser("timeout=60, max=x").findInt("timeout", 5));
    }
}
