/*
 * A checked exception that holds only the message it is built with, which it passes on to
 * Exception.
 */
package com.ibm.net.ssl.www2.protocol.https;

/**
 * A host pattern that is not of a form {@link HostPatternPool} accepts.
 */
public class PatternException extends Exception {

    public PatternException(String message) {
        super(message);
    }
}
