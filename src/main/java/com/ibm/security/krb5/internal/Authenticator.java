/*
 * Converts between the Authenticator structure and its DER form. The parsing constructor checks
 * the [APPLICATION 2] tag and version 5, and leaves absent optional fields null. The building
 * constructor takes the realm from the client name and the microseconds from ctime. encode leaves
 * null optional fields out, because Der.ctx returns an empty array for them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;

/**
 * Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0] 5,
 * crealm [1], cname [2], cksum [3] OPTIONAL, cusec [4], ctime [5],
 * subkey [6] OPTIONAL, seq-number [7] OPTIONAL, authorization-data [8] OPTIONAL }
 */
public class Authenticator {
    private final Realm crealm;
    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;

    public Authenticator(byte[] data) throws IOException {
        Der der = new Der(data);
        if (der.tag != 0x62) {
            throw new IOException("Not an Authenticator: tag " + der.tag);
        }
        Der seq = der.inner();
        if (seq.field(0).asInt() != 5) {
            throw new IOException("Authenticator version is not 5");
        }
        crealm = new Realm(seq.field(1));
        // The principal is decoded without a realm; the realm read from field 1 is kept separately
        // in crealm.
        cname = new PrincipalName(seq.field(2), null);
        Der c = seq.optional(3);
        cksum = c == null ? null : new Checksum(c);
        cusec = seq.field(4).asInt();
        ctime = new KerberosTime(seq.field(5));
        Der k = seq.optional(6);
        subKey = k == null ? null : new EncryptionKey(k);
        Der s = seq.optional(7);
        // The sequence number travels as an unsigned 32-bit value and is narrowed back to int; for
        // example, 4294967295 decodes to -1.
        seqNumber = s == null ? null : Integer.valueOf((int) s.asLong());
    }

    /** An authenticator for the client, whose name carries its realm. */
    public Authenticator(PrincipalName client, Checksum cksum, KerberosTime ctime,
                         EncryptionKey subKey, Integer seqNumber) {
        // The client's realm becomes crealm, so it must be set for encode to write the crealm
        // field.
        this.crealm = client.getRealm();
        this.cname = client;
        this.cksum = cksum;
        this.cusec = ctime.getMicroSeconds();
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    public byte[] encode() {
        // Masking with 0xffffffffL writes a negative sequence number as its unsigned value: -1
        // becomes 4294967295, encoded in five bytes 00 ff ff ff ff, which the parsing constructor
        // turns back into -1.
        return Der.app(2, Der.seq(Der.ctx(0, Der.integer(5)), Der.ctx(1, crealm.encode()),
            Der.ctx(2, cname.encode()), Der.ctx(3, cksum == null ? null : cksum.encode()),
            Der.ctx(4, Der.integer(cusec)), Der.ctx(5, ctime.encode()),
            Der.ctx(6, subKey == null ? null : subKey.encode()),
            Der.ctx(7, seqNumber == null ? null : Der.integer(seqNumber.longValue() & 0xffffffffL))));
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public int getMicroSeconds() {
        return cusec;
    }

    public Realm getRealm() {
        return crealm;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }
}
