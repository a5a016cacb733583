/*
 * Describes where incoming records come from.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A source of SSL/TLS records read from the peer.
 */
interface RecordSource {

    /**
     * Whether application data in CBC records is sent as a one byte record
     * followed by a record with the rest. No property of the code sets it.
     */
    boolean splitEnabled = false;

    /**
     * Reads the next record from the stream; an alert that the input calls for
     * goes to the output stream.
     */
    void readRecord(InputStream is, OutputStream os) throws IOException;

    /** Appends the unread bytes of the given record to this one. */
    void appendFrom(InputRecord iRec) throws IOException;

    void close();
}
