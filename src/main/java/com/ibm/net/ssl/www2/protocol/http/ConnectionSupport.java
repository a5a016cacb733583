package com.ibm.net.ssl.www2.protocol.http;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The requests in progress.
 */
class ConnectionSupport {

    static final ConnectionSupport instance = new ConnectionSupport();

    private final Set<RequestInfo> entries = Collections.synchronizedSet(new HashSet<>());

    void register(RequestInfo entry) {
        entries.add(entry);
    }

    /** Removes the entry; one that was never registered is ignored. */
    void unregister(RequestInfo entry) {
        entries.remove(entry);
    }
}
