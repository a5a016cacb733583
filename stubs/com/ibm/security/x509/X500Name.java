// Stand-in for the outside package com.ibm.security.x509, written from its callers.
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name parsed from its DER encoding
 * (SEQUENCE OF SET OF SEQUENCE { type OID, value }).
 */
public class X500Name implements Principal {

    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier("2.5.4.3");

    private final byte[] encoded;
    private final List<ObjectIdentifier> types = new ArrayList<>();
    private final List<DerValue> values = new ArrayList<>();

    public X500Name(byte[] encoded) throws IOException {
        this.encoded = encoded.clone();
        DerInputStream rdns = expect(new DerValue(encoded), 0x30).getData();
        while (rdns.available()) {
            DerInputStream atvs = expect(rdns.getDerValue(), 0x31).getData();
            while (atvs.available()) {
                DerInputStream atv = expect(atvs.getDerValue(), 0x30).getData();
                types.add(atv.getDerValue().getOID());
                values.add(atv.getDerValue());
            }
        }
    }

    private static DerValue expect(DerValue v, int tag) throws IOException {
        if (v.tag != tag) {
            throw new IOException("Invalid X.500 name");
        }
        return v;
    }

    /** The value of the last (most specific) attribute of the type, or null. */
    public DerValue findMostSpecificAttribute(ObjectIdentifier type) {
        for (int i = types.size() - 1; i >= 0; i--) {
            if (types.get(i).equals(type)) {
                return values.get(i);
            }
        }
        return null;
    }

    public String getName() {
        // This stub returns X500Principal's RFC 2253 form, whereas the library's
        // X500Name.getName() returns its own toString form, which puts a comma and a space between
        // attributes.
        return new X500Principal(encoded).getName();
    }
}
