/*
 * Holds a hello random that is either generated here or read from the peer, and writes it out and
 * prints it as hex.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * The 32-byte random of a hello message: the gmt_unix_time in 4 bytes,
 * then 28 random bytes.
 */
final class Random {

    final byte[] randomBytes = new byte[32];

    Random(SecureRandom generator) {
        // Seconds since the epoch, cut to an int and stored big-endian in bytes 0 to 3.
        int time = (int) (System.currentTimeMillis() / 1000);
        randomBytes[0] = (byte) (time >> 24);
        randomBytes[1] = (byte) (time >> 16);
        randomBytes[2] = (byte) (time >> 8);
        randomBytes[3] = (byte) time;
        byte[] rest = new byte[28];
        generator.nextBytes(rest);
        System.arraycopy(rest, 0, randomBytes, 4, 28);
    }

    Random(ConnectionContext in) throws IOException {
        // The peer's bytes are kept as they come; the time field is not checked.
        in.read(randomBytes);
    }

    void write(HandshakeOutputBuffer out) throws IOException {
        out.write(randomBytes);
    }

    void print(PrintStream out) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes) {
            // Two hex digits and a space per byte; trim drops the final space.
            sb.append(String.format("%02X ", b & 0xff));
        }
        out.println(sb.toString().trim());
    }
}
