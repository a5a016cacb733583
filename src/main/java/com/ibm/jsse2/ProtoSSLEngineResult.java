/*
 * Carries an engine's combined status and byte counts to View, which splits them into the two
 * SSLEngineResult statuses.
 */
package com.ibm.jsse2;

/**
 * The result of an engine wrap or unwrap: one status for both the operation
 * and the handshake, and the bytes consumed and produced.
 */
final class ProtoSSLEngineResult {

    /**
     * The HS_* values imply the operation itself succeeded; a null status is accepted, and View
     * reads it as no change.
     */
    enum Status {
        OK, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, CLOSED,
        HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK, HS_FINISHED
    }

    private final Status status;

    private final int consumed;

    private final int produced;

    ProtoSSLEngineResult(Status status, int consumed, int produced) {
        this.status = status;
        this.consumed = consumed;
        this.produced = produced;
    }

    Status getStatus() {
        return status;
    }

    int inBytesConsumed() {
        return consumed;
    }

    int outBytesProduced() {
        return produced;
    }
}
