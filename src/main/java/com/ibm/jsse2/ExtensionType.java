/*
 * Names hello extension types by their 16-bit id; only renegotiation_info has a shared constant.
 */
package com.ibm.jsse2;

/** The type of a hello extension. */
final class ExtensionType {

    /** renegotiation_info (RFC 5746). */
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    final int id;

    private final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The type with this id; a type this code does not know gets a new instance. */
    static ExtensionType valueOf(int id) {
        // Only the known id maps to the shared instance, so comparing types with == works just for
        // RENEGOTIATION_INFO.
        if (id == RENEGOTIATION_INFO.id) {
            return RENEGOTIATION_INFO;
        }
        // Unknown ids get a generated name: id 5 prints as type_5.
        return new ExtensionType(id, "type_" + id);
    }

    public String toString() {
        return name;
    }
}
