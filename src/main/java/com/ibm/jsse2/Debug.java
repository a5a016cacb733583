/*
 * Decides from the javax.net.debug property whether a debug option is on, and prints to standard
 * output. The property is read once at class load, in a privileged block. getInstance hands out a
 * prefixed printer only for enabled options, so callers must test its result for null. The static
 * helpers print to any stream.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Debug output of the provider, switched on by the javax.net.debug system
 * property: "all", or a list of the options that {@link #isOn} is asked about.
 */
public class Debug {

    /** The stream all debug output goes to. */
    public static final PrintStream out = System.out;

    /**
     * CHANNEL and channel are the same stream as out.
     */
    public static final PrintStream CHANNEL = out;

    public static final PrintStream channel = out;

    /**
     * Read once, so later changes to the property have no effect.
     */
    private static final String options = AccessController.doPrivileged(
            (PrivilegedAction<String>) () -> System.getProperty("javax.net.debug"));

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    /** Returns a Debug for the option, or null when debugging is off for it. */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug(option) : null;
    }

    /** Whether debug output is on for the option. */
    public static boolean isOn(String option) {
        // With the property unset, every option is off.
        if (options == null) {
            return false;
        }
        String all = options.toLowerCase();
        // Matching is by substring and ignores case: the property "SSL,Handshake" turns on both
        // "ssl" and "handshake".
        return all.contains("all") || all.contains(option.toLowerCase());
    }

    public void println(String message) {
        out.println(prefix + ": " + message);
    }

    public static void print(PrintStream stream, String message) {
        stream.print(message);
    }

    public static void println(PrintStream stream, String message) {
        stream.println(message);
    }

    public static void log(PrintStream stream, String message) {
        println(stream, message);
    }

    /** Prints a label and the bytes in hex. */
    public static void printHex(PrintStream stream, String label, byte[] bytes) {
        StringBuilder sb = new StringBuilder(label).append(':');
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // A new line starts every 16 bytes, the first included: bytes 1, 2, 3 under label
                // "x" print "x:" and then a line "01 02 03". Masking with 0xff prints a negative
                // byte as two hex digits.
                sb.append(i % 16 == 0 ? "\n" : " ").append(String.format("%02X", bytes[i] & 0xff));
            }
        }
        stream.println(sb);
    }
}
