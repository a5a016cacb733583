/*
 * Checks HeaderMap twice: as a parsed response, where lookups ignore case and the last of repeated
 * keys wins, and as a request that is built up and then printed.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class HeaderMapTest {

    @Test
    void parsesResponse() throws Exception {
        HeaderMap m = new HeaderMap();
        m.add("Stale", "x");
        String raw = "HTTP/1.1 200 OK\r\nX-A: 1\r\nx-a: 2\nX-Long: a\r\n\tb\r\n\r\nbody";
        // parseHeader drops entries already present, keeps the status line under a null key,
        // accepts bare LF line ends and joins a continuation line with one space.
        m.parseHeader(new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
        assertNull(m.getKey(0));
        assertEquals("HTTP/1.1 200 OK", m.getValue(0));
        // findValue gives the last X-A, 2, while getHeaders keeps keys case-sensitive, so X-A
        // lists only 1.
        assertEquals("2", m.findValue("X-A"));
        assertEquals("a b", m.findValue("x-long"));
        assertNull(m.findValue("Stale"));
        assertEquals(List.of("1"), m.getHeaders().get("X-A"));
    }

    @Test
    void printsRequest() {
        HeaderMap m = new HeaderMap();
        // Host stays h because a key differing only in case already exists; set then replaces both
        // Accept values with one.
        m.setIfNotSet("Host", "h");
        m.setIfNotSet("host", "other");
        m.add("Accept", "a");
        m.add("accept", "b");
        m.set("ACCEPT", "c");
        m.add("X-Empty", null);
        m.prepend("GET / HTTP/1.1", null);
        // The entry prepended last has a null key and a null value; it prints nothing, so the
        // request line still leads.
        m.prepend(null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.print(new PrintStream(out, true));
        assertEquals("GET / HTTP/1.1\r\nHost: h\r\nAccept: c\r\nX-Empty: \r\n\r\n", out.toString());
        // Filtering out accept leaves only Host; the request line and the null-valued X-Empty are
        // left out as well.
        assertEquals(List.of("h"), m.filterHeaders(new String[] {"accept"}).get("Host"));
        assertEquals(1, m.filterHeaders(new String[] {"accept"}).size());
    }
}
