/*
 * Holds the application-data record (content type 23) of an engine.
 */
package com.ibm.jsse2;

/**
 * The outbound application data record of an engine.
 */
final class RecordEncoder {

    final OutputRecord record = new OutputRecord((byte) 23);

    RecordEncoder(SSLEngineImpl engine) {
    }
}
