/*
 * Exercises the record layer with matching keys and IVs on both sides, so a decrypting cipher
 * reads what an encrypting one wrote. OutputRecord adds the MAC, padding and encryption, and
 * InputRecord decrypts and verifies. KeyCipher applies the CBC padding rules of each version, and
 * EngineOutputBuffer hands out records one at a time.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The ciphers are made from JCE directly: KeyCipher.create goes through
 * CryptoProviders, whose static init reads a system property with a blank name.
 */
class RecordLayerTest {

    private static final byte[] MAC_SECRET = new byte[20];

    private static KeyCipher aes(ProtocolVersion version, int mode) throws Exception {
        // The version given here selects the padding rules that cbcPaddingRules checks.
        return new KeyCipher(version, cbc(mode));
    }

    private static Cipher cbc(int mode) throws Exception {
        // With NoPadding, JCE leaves padding to KeyCipher and OutputRecord. Each call makes a
        // freshly initialised cipher.
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        return c;
    }

    /** A TLS record with HMAC-SHA1 and AES-CBC is read back; one with a changed MAC is refused. */
    @Test
    void macAndCbcRecordIsReadBack() throws Exception {
        KeyPairHolder writeMac = new KeyPairHolder(CipherSuiteConstants.SHA, ProtocolVersion.TLS10, MAC_SECRET);
        KeyPairHolder readMac = new KeyPairHolder(CipherSuiteConstants.SHA, ProtocolVersion.TLS10, MAC_SECRET);
        KeyCipher writeCipher = aes(ProtocolVersion.TLS10, Cipher.ENCRYPT_MODE);
        KeyCipher readCipher = aes(ProtocolVersion.TLS10, Cipher.DECRYPT_MODE);
        OutputRecord out = new OutputRecord((byte) 23);
        out.setVersion(ProtocolVersion.TLS10);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        byte[] data = "application data".getBytes("US-ASCII");
        for (int i = 0; i < 2; i++) {
            out.write(data);
            out.computeMac(writeMac);
            out.encrypt(writeCipher);
            out.writeTo(wire);
        }
        byte[] bytes = wire.toByteArray();
        // 16 data bytes plus a 20-byte MAC make 36, which round up to 48, the next multiple of the
        // 16-byte block. With its header, each record is 53 bytes.
        assertEquals(2 * (5 + 48), bytes.length); // 16 data + 20 MAC + 12 padding
        // 53 + 5 skips the first record and the second header. In CBC, a flipped ciphertext bit
        // garbles its own block and flips the same bit of the next plaintext block. The data fills
        // block one, so byte 5 of block two is MAC byte 5.
        bytes[53 + 5 + 5] ^= 1; // second record's first block: garbles the data, changes MAC byte 5

        InputRecord in = new InputRecord();
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        in.readRecord(stream, null);
        in.decrypt(readCipher);
        // After the MAC check, available covers only the 16 data bytes, with MAC and padding taken
        // off.
        assertTrue(in.verifyTrailer(readMac));
        byte[] read = new byte[in.available()];
        in.read(read, 0, read.length);
        assertArrayEquals(data, read);

        in.readRecord(stream, null);
        in.decrypt(readCipher);
        // readMac and readCipher carry over from the first record, so both records are read in
        // sequence on one state, as they were written.
        assertFalse(in.verifyTrailer(readMac));
    }

    /** TLS needs every pad byte to equal the pad length; SSLv3 only a pad length below the block size. */
    @Test
    void cbcPaddingRules() throws Exception {
        byte[] block = new byte[16];
        block[15] = 3; // pad length 3, pad bytes 0
        // One block encrypted as it is: the last byte claims 3 pad bytes before it, but those
        // bytes are 0, not 3.
        byte[] loosePadding = cbc(Cipher.ENCRYPT_MODE).doFinal(block);
        // Each decrypt gets its own copy, so the SSLv3 call sees the original ciphertext whatever
        // the TLS call did to its array. SSLv3 returns 12, which is 16 minus 3 pad bytes minus the
        // length byte.
        assertThrows(BadPaddingException.class,
                () -> aes(ProtocolVersion.TLS10, Cipher.DECRYPT_MODE).decrypt(loosePadding.clone(), 0, 16));
        assertEquals(12, aes(ProtocolVersion.SSL30, Cipher.DECRYPT_MODE).decrypt(loosePadding.clone(), 0, 16));

        byte[] twoBlocks = new byte[32];
        twoBlocks[31] = 16; // a whole block of padding
        // A pad length of 16 plus its length byte makes 17 bytes of padding, more than one block.
        byte[] longPadding = cbc(Cipher.ENCRYPT_MODE).doFinal(twoBlocks);
        assertThrows(BadPaddingException.class,
                () -> aes(ProtocolVersion.SSL30, Cipher.DECRYPT_MODE).decrypt(longPadding, 0, 32));
    }

    /**
     * One whole record is drained a call, as the engine's wrap states expect
     * (the Finished stays after the ChangeCipherSpec); when it does not fit,
     * the cause is BufferOverflowException.
     */
    @Test
    void outputBufferDrainsWholeRecords() throws Exception {
        // Each alert record is 7 bytes, a 5-byte header plus the 2 bytes written, so the buffer
        // holds 14.
        EngineOutputBuffer buffer = new EngineOutputBuffer(16);
        OutputRecord alert = new OutputRecord((byte) 21);
        for (int i = 0; i < 2; i++) {
            alert.write(1);
            alert.write(0);
            // The second record is also expected to be 7 bytes, which shows that writeTo leaves
            // the record empty for the next write.
            alert.writeTo(buffer);
        }
        // A 6-byte destination is one byte short of a record. The drain fails as a whole, and the
        // later drains still start at the first record.
        IOException e = assertThrows(IOException.class, () -> buffer.drainTo(ByteBuffer.allocate(6)));
        assertTrue(e.getCause() instanceof BufferOverflowException);

        ByteBuffer dst = ByteBuffer.allocate(20);
        // 20 bytes would hold both records, yet only the first 7 are drained.
        assertEquals(7, buffer.drainTo(dst));
        assertFalse(buffer.isEmpty());
        // A single record may be spread across buffers, here 3 and 4 bytes.
        assertEquals(7, buffer.drainToAll(new ByteBuffer[] {ByteBuffer.allocate(3), ByteBuffer.allocate(4)}));
        assertTrue(buffer.isEmpty());
        // Byte 0 is the content type; bytes 3 and 4 hold the payload length, so index 4 is 2.
        assertEquals(21, dst.get(0));
        assertEquals(2, dst.get(4));
    }
}
