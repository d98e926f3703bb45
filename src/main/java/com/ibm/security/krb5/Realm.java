/*
 * Wraps a realm name. The DER constructor accepts any string tag that Der.asString allows, while
 * encode always writes a GeneralString. Equality and hashing follow the name.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;

import java.io.IOException;

/**
 * A Kerberos realm name.
 */
public class Realm {
    /** A realm taken from the configuration needs no extra permission. */
    public static final boolean AUTODEDUCEREALM = true;

    private final String name;

    public Realm(String name) {
        this.name = name;
    }

    public Realm(Der der) throws IOException {
        this(der.asString());
    }

    public byte[] encode() {
        return Der.string(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Realm && ((Realm) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
