/*
 * Decodes the body chunk by chunk: it reads a hex size line, serves at most that many bytes, and
 * skips the CRLF before reading the next size. A size of 0 ends the body, and merging the trailer
 * fields and releasing the connection happen exactly once there, because eof is set. Closing
 * before the end closes the connection instead, since unread body bytes would remain on it. A
 * stream cut short inside a chunk or a size line throws EOFException, so a truncated body is never
 * taken as complete.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HeaderMap;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body in the chunked transfer coding. At the last chunk the
 * trailer fields are merged into the response headers and the connection is
 * handed back for reuse; closed before that, the connection is closed.
 */
class ChunkedInputStream extends InputStream {

    private final InputStream in;

    private final SecureHttpConnection hc;

    private final HeaderMap responses;

    // bytes left in the current chunk
    private int remaining;

    /**
     * Tells the first size line, which has no CRLF before it, apart from the later ones.
     */
    private boolean started;

    private boolean eof;

    ChunkedInputStream(InputStream in, SecureHttpConnection hc, HeaderMap responses) {
        this.in = in;
        this.hc = hc;
        this.responses = responses;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masks the byte to 0..255, so a 0xFF byte is not mistaken for end of stream.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (eof) {
            return -1;
        }
        if (remaining == 0) {
            if (started) {
                HeaderMap.readLine(in); // the CRLF after the chunk data
            }
            started = true;
            remaining = readChunkSize();
            // eof is set before release, so later reads return -1 and close does nothing to the
            // released connection.
            if (remaining == 0) {
                responses.mergeHeader(in);
                eof = true;
                hc.release();
                return -1;
            }
        }
        // Capping at remaining keeps the read from running into the next size line.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0) {
            throw new EOFException();
        }
        remaining -= n;
        return n;
    }

    // the hex size of the next chunk; extensions after ';' are ignored
    private int readChunkSize() throws IOException {
        String line = HeaderMap.readLine(in);
        if (line == null) {
            throw new EOFException();
        }
        int semi = line.indexOf(';');
        try {
            // Chunk extensions are cut at ';' and the size is parsed as hex; for example, "1a;x=y"
            // gives 26.
            return Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    public void close() {
        // After a normal end this does nothing, which leaves the released connection open for
        // reuse.
        if (!eof) {
            eof = true;
            hc.closeConnection();
        }
    }
}
