/*
 * Parses, encodes and compares Kerberos principal names. The string constructor splits a name into
 * components and a realm. When no realm is given it falls back to the configured default realm and
 * records that the realm was deduced. The DER constructor takes components and name type from the
 * encoding and the realm from its caller. getNameString re-escapes components so that its output
 * parses back to the same components. Equality and hashing use components and realm but not the
 * name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Der;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name (RFC 4120 5.2.2) with its realm. The string form
 * is a/b@REALM; "\" escapes a "/" or "@" inside a component.
 */
public class PrincipalName {
    public static final int KRB_NT_PRINCIPAL = 1;

    private final int nameType;
    private final String[] components;
    private Realm realm;
    private boolean realmDeduced;

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int nameType) throws KrbException {
        if (name == null || name.length() == 0) {
            throw new KrbException(60, "Empty principal name", true);
        }
        this.nameType = nameType;
        List<String> parts = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        String realmName = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as a literal
            // backslash.
            if (c == '\\' && i + 1 < name.length()) {
                current.append(name.charAt(++i));
            } else if (c == '/' && realmName == null) {
                parts.add(current.toString());
                current.setLength(0);
            } else if (c == '@' && realmName == null) {
                parts.add(current.toString());
                current.setLength(0);
                realmName = "";
            } else {
                current.append(c);
            }
        }
        if (realmName == null) {
            parts.add(current.toString());
        } else {
            realmName = current.toString();
        }
        // Rejects empty components and an empty realm, as in a//b, @EX.COM or a@.
        if (parts.contains("") || "".equals(realmName)) {
            throw new KrbException(60, "Malformed principal name " + name, true);
        }
        components = parts.toArray(new String[parts.size()]);
        if (realmName == null) {
            // A configuration that cannot be read, or that has no default realm, leaves the realm
            // null and realmDeduced false instead of failing the parse.
            try {
                realmName = Config.getInstance().getDefaultRealm();
            } catch (KrbException e) {
                realmName = null;
            }
            realmDeduced = realmName != null;
        }
        realm = realmName == null ? null : new Realm(realmName);
    }

    /** Decodes the DER form; the realm travels beside it in Kerberos messages. */
    public PrincipalName(Der der, Realm realm) throws IOException {
        nameType = der.field(0).asInt();
        Der[] strings = der.field(1).children();
        components = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            components[i] = strings[i].asString();
        }
        this.realm = realm;
    }

    public byte[] encode() {
        byte[][] strings = new byte[components.length][];
        for (int i = 0; i < components.length; i++) {
            strings[i] = Der.string(components[i]);
        }
        return Der.seq(Der.ctx(0, Der.integer(nameType)), Der.ctx(1, Der.seq(strings)));
    }

    public int getNameType() {
        return nameType;
    }

    /** The components joined by "/", without the realm. */
    public String getNameString() {
        StringBuilder sb = new StringBuilder();
        for (String c : components) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            // Backslashes are doubled first, so the escapes added afterwards for "/" and "@" are
            // not escaped a second time.
            sb.append(c.replace("\\", "\\\\").replace("/", "\\/").replace("@", "\\@"));
        }
        return sb.toString();
    }

    public Realm getRealm() {
        return realm;
    }

    /**
     * A realm set explicitly no longer counts as deduced.
     */
    public void setRealm(Realm realm) throws KrbException {
        if (realm == null) {
            throw new KrbException(60, "Null realm", true);
        }
        this.realm = realm;
        realmDeduced = false;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    public boolean isRealmDeduced() {
        return realmDeduced;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) o;
        // The name type is not compared, so names that differ only in type are equal; hashCode
        // uses the components alone, which keeps it consistent with equals.
        return Arrays.equals(components, other.components)
            && (realm == null ? other.realm == null : realm.equals(other.realm));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return realm == null ? getNameString() : getNameString() + "@" + realm;
    }
}
