// Stand-in for the outside package com.ibm.security.util, written from its callers.
package com.ibm.security.util;

/**
 * An object identifier, held in its dotted form (e.g. 2.5.4.3).
 */
public final class ObjectIdentifier {

    private final String dotted;

    public ObjectIdentifier(String dotted) {
        // This stub stores any string without checking it; the library rejects malformed dotted
        // forms.
        this.dotted = dotted;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && dotted.equals(((ObjectIdentifier) o).dotted);
    }

    public int hashCode() {
        return dotted.hashCode();
    }

    public String toString() {
        return dotted;
    }
}
