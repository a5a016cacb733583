// Stand-in for the outside package com.ibm.misc, written from its callers.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes bytes as a hex dump, 16 bytes a line: offset, the bytes in hex
 * and the printable ones as text.
 */
public class HexDumpEncoder {

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(buf), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, 16)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (i == 8) {
                    sb.append(' ');
                }
                if (i < n) {
                    int b = line[i] & 0xff;
                    sb.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(System.lineSeparator());
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
