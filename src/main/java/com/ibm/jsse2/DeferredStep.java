/*
 * Holds the outcome of a handshake step run as a delegated task: a state code and, on failure, the
 * IOException.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The base of a handshake step handed out as a delegated task.
 */
abstract class DeferredStep {

    /** 0 while pending, 1 when done, 2 when failed. */
    int state;

    /** Why the step failed. */
    IOException error;

    int getState() {
        return state;
    }

    IOException getException() {
        return error;
    }
}
