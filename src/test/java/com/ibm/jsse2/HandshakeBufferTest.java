/*
 * Sends a HelloRequest and a ClientHello through the record layer and reads them back. A
 * HandshakeOutputBuffer writes into a proxied Connection that copies every OutputRecord onto one
 * byte stream. A ConnectionContext then rebuilds the messages from the InputRecords read off that
 * stream. Each side keeps a CipherState, and their MD5 and SHA digests must agree at the end, so
 * the test fails if writer and reader put different bytes into the handshake hash. The reading
 * side uses the same mark, reset and skip order the handshakers use.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class HandshakeBufferTest {

    /**
     * A HelloRequest and a ClientHello sent through records, read back as the
     * handshakers read them: both sides hash the ClientHello, header included,
     * and neither the HelloRequest; the renegotiation_info data comes back
     * without its length byte.
     */
    @Test
    void bytesReadBackHashLikeTheSentOnes() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The handler answers every Connection method the same way and treats its first argument
        // as the OutputRecord to write. Each record must fit a 5-byte header plus 16384 bytes of
        // payload.
        Connection conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    ByteArrayOutputStream record = new ByteArrayOutputStream();
                    ((OutputRecord) args[0]).writeTo(record);
                    assertTrue(record.size() <= 5 + 16384);
                    record.writeTo(wire);
                    return null;
                });
        CipherState sent = new CipherState(true);
        HandshakeOutputBuffer out = new HandshakeOutputBuffer(ProtocolVersion.TLS10, ProtocolVersion.TLS10, sent, conn);
        new HandshakeMessage.HelloRequest().writeTo(out);
        out.flush();
        // Activated only after the HelloRequest is flushed; the final digest comparison depends on
        // that message staying out of the sent hash.
        sent.activate();

        byte[] clientVerify = new byte[12];
        byte[] serverVerify = new byte[12];
        serverVerify[0] = 1;
        HelloExtensions extensions = new HelloExtensions();
        extensions.add(new ExtensionBlock(clientVerify, serverVerify));
        byte[] suites = new byte[20000]; // more than one record
        out.writeUint8(1);
        // 38 is the two version bytes, the 32-byte random, the one-byte session-id length, the
        // two-byte suite length and the one-byte compression length; the added 1 is the single
        // compression method.
        out.writeUint24(38 + suites.length + 1 + extensions.getLength());
        out.writeUint16(0x0301);
        new Random(new SecureRandom()).write(out);
        out.writeVector8(new byte[0]);
        out.writeVector16(suites);
        out.writeVector8(new byte[] {0});
        extensions.write(out);
        out.mark(); // as ClientHandshaker does before a flush
        out.flush();

        CipherState received = new CipherState(true);
        ConnectionContext in = new ConnectionContext(received);
        InputRecord record = new InputRecord();
        ByteArrayInputStream stream = new ByteArrayInputStream(wire.toByteArray());
        // Every record on the wire is appended to the context, which joins the ClientHello payload
        // that was split across records.
        while (stream.available() > 0) {
            record.readRecord(stream, null);
            in.append(record);
        }
        // HelloRequest, as AbstractSslSession.readRecords takes it
        in.mark(4);
        // Type 0 is the HelloRequest, whose body is empty, so after reset returns to the header,
        // skip(4) passes over the whole message.
        assertEquals(0, in.readUint8());
        in.readUint24();
        in.reset();
        in.skip(4);
        // ClientHello, as readRecords and ServerHandshaker take it
        in.mark(4);
        assertEquals(1, in.readUint8());
        int len = in.readUint24();
        // The second mark is taken at the body start so that reset comes back there and skip(len)
        // lands just past the body; commitMessage then ends the message before the digests are
        // compared.
        in.mark(len);
        in.readUint16();
        new Random(in);
        in.readVector8();
        in.readVector16();
        in.readVector8();
        HelloExtension ext = new HelloExtensions(in).get(ExtensionType.RENEGOTIATION_INFO);
        in.reset();
        in.skip(len);
        in.commitMessage();

        // 24 is the two 12-byte verify values with the length byte left out, so serverVerify's
        // first byte, set to 1, sits at index 12.
        assertEquals(24, ext.length);
        assertEquals(1, ext.data[12]);
        assertArrayEquals(sent.getMd5().digest(), received.getMd5().digest());
        assertArrayEquals(sent.getSha().digest(), received.getSha().digest());
    }
}
