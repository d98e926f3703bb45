/*
 * Parses a DER ticket, checking its application tag and version 5 before it reads the realm,
 * server name and encrypted part, and keeps the full encoding so that encode() returns the
 * received bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0] 5, realm [1] Realm,
 * sname [2] PrincipalName, enc-part [3] EncryptedData }
 */
public class Ticket {
    private final Realm realm;
    private final PrincipalName server;
    private final EncryptedData encPart;
    private final byte[] encoding;

    public Ticket(byte[] data) throws IOException {
        this(new Der(data));
    }

    public Ticket(Der der) throws IOException {
        // 0x61 is the DER identifier of a constructed [APPLICATION 1].
        if (der.tag != 0x61) {
            throw new IOException("Not a ticket: tag " + der.tag);
        }
        Der seq = der.inner();
        if (seq.field(0).asInt() != 5) {
            throw new IOException("Ticket version is not 5");
        }
        realm = new Realm(seq.field(1));
        // The realm is read first because the server name is built with it.
        server = new PrincipalName(seq.field(2), realm);
        encPart = new EncryptedData(seq.field(3));
        encoding = der.encoding();
    }

    public byte[] encode() {
        // A copy is returned so callers cannot change the stored encoding.
        return encoding.clone();
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return server;
    }
}
