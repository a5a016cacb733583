/*
 * Owns the InputRecord that a connection's inbound data is read into.
 */
package com.ibm.jsse2;

/**
 * The inbound side of a connection: the record the peer's data is read into.
 */
final class EngineInputReader {

    final InputRecord inputRecord = new InputRecord();

    EngineInputReader(Connection conn) {
    }
}
