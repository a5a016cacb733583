/*
 * Checks two response-body streams on input held in memory. ProgressInputStream ends at the length
 * carried by a RequestInfo entry, and ChunkedInputStream joins chunk data and leaves out sizes,
 * extensions and line ends.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

// The ends of the kept-alive and chunked bodies hand the connection back to a
// SecureHttpConnection, whose static initialiser stops on a blank property name:
// only what runs before that is tested.
class BodyStreamsTest {

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void bodyEndsAtTheLengthTheEntryCarries() throws Exception {
        RequestInfo entry = new RequestInfo("/f", null);
        // After update(0, 3) the stream stops after three of the six bytes.
        entry.update(0, 3);
        InputStream in = new ProgressInputStream(bytes("abcdef"), entry);
        assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    void chunksDecoded() throws Exception {
        InputStream in = new ChunkedInputStream(bytes("4\r\nWiki\r\nA;ext=1\r\npedia, in\r\n0\r\n\r\n"), null, null);
        // Chunks of 4 bytes and of hex A, that is 10 bytes, make 13. The extension after the
        // semicolon is ignored, and exactly 13 bytes are read.
        assertEquals("Wikipedia, in", new String(in.readNBytes(13), StandardCharsets.ISO_8859_1));
    }
}
