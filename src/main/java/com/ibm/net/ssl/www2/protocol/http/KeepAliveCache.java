package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Idle kept-alive connections, keyed by protocol, host, port and an extra key.
 * A connection idle longer than its keep-alive timeout is closed and dropped.
 */
class KeepAliveCache {

    // seconds an idle connection is kept when the server gave no timeout
    private static final int DEFAULT_TIMEOUT = 5;

    private record Idle(SecureHttpConnection hc, long expires) {
    }

    private final Map<List<Object>, Deque<Idle>> idle = new HashMap<>();

    /** Removes and returns an idle live connection for the URL, or null. */
    synchronized SecureHttpConnection get(URL url, Object extra) {
        expire();
        List<Object> key = key(url, extra);
        Deque<Idle> q = idle.get(key);
        if (q == null) {
            return null;
        }
        Idle e = q.pollLast();
        if (q.isEmpty()) {
            idle.remove(key);
        }
        return e.hc();
    }

    synchronized void put(URL url, Object extra, SecureHttpConnection hc) {
        expire();
        int timeout = hc.getKeepAliveTimeout() > 0 ? hc.getKeepAliveTimeout() : DEFAULT_TIMEOUT;
        idle.computeIfAbsent(key(url, extra), k -> new ArrayDeque<>())
                .addLast(new Idle(hc, System.currentTimeMillis() + timeout * 1000L));
    }

    /** Closes and drops every idle connection. */
    synchronized void clear() {
        for (Deque<Idle> q : idle.values()) {
            for (Idle e : q) {
                e.hc().closeConnection();
            }
        }
        idle.clear();
    }

    // closes and drops the connections past their timeout or closed
    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Deque<Idle>> qs = idle.values().iterator(); qs.hasNext();) {
            Deque<Idle> q = qs.next();
            for (Iterator<Idle> it = q.iterator(); it.hasNext();) {
                Idle e = it.next();
                if (e.expires() <= now || e.hc().socket.isClosed()) {
                    e.hc().closeConnection();
                    it.remove();
                }
            }
            if (q.isEmpty()) {
                qs.remove();
            }
        }
    }

    private static List<Object> key(URL url, Object extra) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return Arrays.asList(url.getProtocol(), url.getHost(), port, extra);
    }
}
