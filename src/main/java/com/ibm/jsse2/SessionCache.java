/*
 * Keeps sessions in a LinkedHashMap keyed by SessionId in insertion order, and every lookup first
 * prunes the sessions that are no longer rejoinable or are older than the timeout. All access
 * locks the cache. The eldest entry is dropped whenever a put pushes the size above maxSize; for
 * example, with maxSize 2, putting A, B and then C drops A. Storing a session again under the same
 * id replaces the value but keeps its first place in the order.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The sessions of a context that later handshakes may resume: the server finds
 * them by id, the client by the peer's host and port. Invalidated and timed-out
 * sessions are dropped.
 */
final class SessionCache implements SSLSessionContext {

    /** Seconds a session may be resumed after its creation; 0 for no limit. */
    private int timeout = 86400;

    /** The most sessions kept, the oldest dropped first; 0 for no limit. */
    private int maxSize;

    /**
     * removeEldestEntry runs after every put and removes at most one entry, which is enough
     * because each put adds at most one.
     */
    private final Map<SessionId, HandshakeHash> sessions = new LinkedHashMap<SessionId, HandshakeHash>() {
        protected boolean removeEldestEntry(Map.Entry<SessionId, HandshakeHash> eldest) {
            return maxSize > 0 && size() > maxSize;
        }
    };

    /** The session with the id, for the server. */
    synchronized HandshakeHash get(byte[] id) {
        // Pruning first means a session that is expired or not rejoinable is never returned.
        prune();
        return sessions.get(new SessionId(id));
    }

    /** The latest session with the peer, for the client. */
    synchronized HandshakeHash get(String host, int port) {
        prune();
        HandshakeHash found = null;
        // found is overwritten on each match, so the last match in insertion order wins; a null
        // host matches nothing.
        for (HandshakeHash session : sessions.values()) {
            if (host != null && host.equals(session.getPeerHost()) && port == session.getPeerPort()) {
                found = session;
            }
        }
        return found;
    }

    synchronized void put(HandshakeHash session) {
        // The back-reference is set before storing, so the session points at the cache that holds
        // it.
        session.context = this;
        sessions.put(session.getSessionId(), session);
    }

    private void prune() {
        long now = System.currentTimeMillis();
        // timeout * 1000L is computed in long, so large timeouts do not overflow int; with 86400
        // s, a session created 86,400,000 ms ago or earlier is removed, because the check is >=.
        sessions.values().removeIf(s -> !s.isRejoinable()
                || timeout > 0 && now - s.getCreationTime() >= timeout * 1000L);
    }

    /**
     * Goes through get(id), so the JSSE lookup prunes too.
     */
    public SSLSession getSession(byte[] id) {
        return get(id);
    }

    public synchronized Enumeration<byte[]> getIds() {
        prune();
        List<byte[]> ids = new ArrayList<byte[]>();
        for (SessionId id : sessions.keySet()) {
            // The arrays handed out are the key arrays themselves, because SessionId.getBytes
            // returns its own array.
            ids.add(id.getBytes());
        }
        return Collections.enumeration(ids);
    }

    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("negative timeout");
        }
        // A value of 0 turns off the age check in prune.
        timeout = seconds;
    }

    public synchronized int getSessionTimeout() {
        return timeout;
    }

    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("negative size");
        }
        maxSize = size;
        // The values iterator runs in insertion order, so removal drops the oldest first; for
        // example, 5 sessions with size 3 lose the first two, and size 0 removes nothing.
        Iterator<HandshakeHash> it = sessions.values().iterator();
        while (maxSize > 0 && sessions.size() > maxSize) {
            it.next();
            it.remove();
        }
    }

    public synchronized int getSessionCacheSize() {
        return maxSize;
    }
}
