/*
 * Decodes the decrypted part of a Kerberos ticket from its DER bytes into final fields, which are
 * all set once in the constructor and returned by the getters. The constructor checks the outer
 * tag, then reads the context-tagged fields of the inner sequence by number.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;

/**
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE { flags [0], key [1], crealm [2],
 * cname [3], transited [4], authtime [5], starttime [6] OPTIONAL, endtime [7],
 * renew-till [8] OPTIONAL, caddr [9] OPTIONAL, authorization-data [10] OPTIONAL }
 */
public class EncTicketPart {
    private final TicketFlags flags;
    private final EncryptionKey key;
    private final Realm crealm;
    private final PrincipalName cname;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;

    public EncTicketPart(byte[] data) throws IOException {
        Der der = new Der(data);
        // 0x63 is the DER identifier of a constructed [APPLICATION 3]; any other first tag is
        // refused before any field is read.
        if (der.tag != 0x63) {
            throw new IOException("Not an EncTicketPart: tag " + der.tag);
        }
        Der seq = der.inner();
        flags = new TicketFlags(seq.field(0));
        key = new EncryptionKey(seq.field(1));
        crealm = new Realm(seq.field(2));
        // The client realm is parsed first because the client name is built with it.
        cname = new PrincipalName(seq.field(3), crealm);
        authTime = new KerberosTime(seq.field(5));
        // When starttime [6] is absent, startTime stays null and getStartTime() returns null;
        // transited [4] and fields [8] to [10] are not read.
        Der start = seq.optional(6);
        startTime = start == null ? null : new KerberosTime(start);
        endTime = new KerberosTime(seq.field(7));
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getClientRealm() {
        return crealm;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }
}
