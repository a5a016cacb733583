/*
 * Wraps a session id array so it can serve as a hash map key, compared and hashed by content.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/** A session id as sent in the hello messages: 0 to 32 bytes. */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        // The array is kept as given, not copied, so changing it after use as a key changes the
        // key's hash.
        this.id = id;
    }

    /** The number of id bytes, without the length byte. */
    int getLength() {
        return id.length;
    }

    byte[] getBytes() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof SessionId && Arrays.equals(id, ((SessionId) o).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < id.length; i++) {
            // Prints signed decimal bytes; for example, bytes 1 and 0xFE print as {1, -2}.
            sb.append(i == 0 ? "" : ", ").append(id[i]);
        }
        return sb.append('}').toString();
    }
}
