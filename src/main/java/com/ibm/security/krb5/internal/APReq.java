/*
 * Reads and writes the AP-REQ message. The byte-array constructor parses an [APPLICATION 14]
 * element and checks protocol version 5, then message type 14. It then decodes the options, ticket
 * and encrypted authenticator. The other constructor takes those parts as given, and encode writes
 * them back with the same fixed version and type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0] 5, msg-type [1] 14,
 * ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }
 */
public class APReq {
    private final APOptions options;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    public APReq(byte[] data) throws IOException, KrbException {
        Der der = new Der(data);
        // 0x6e is [APPLICATION 14]; a wrong tag is reported, with the tag as the message argument,
        // before any field is read.
        if (der.tag != 0x6e) {
            throw new KrbApErrException(40, "Not an AP-REQ: tag {0}", new Object[] { Integer.valueOf(der.tag) });
        }
        Der seq = der.inner();
        if (seq.field(0).asInt() != 5) {
            throw new KrbApErrException(39, "Protocol version is not 5", null);
        }
        if (seq.field(1).asInt() != 14) {
            throw new KrbApErrException(40, "Message type is not AP-REQ", null);
        }
        options = new APOptions(seq.field(2));
        ticket = new Ticket(seq.field(3));
        authenticator = new EncryptedData(seq.field(4));
    }

    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        this.options = options;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public byte[] encode() {
        return Der.app(14, Der.seq(Der.ctx(0, Der.integer(5)), Der.ctx(1, Der.integer(14)),
            Der.ctx(2, options.encode()), Der.ctx(3, ticket.encode()), Der.ctx(4, authenticator.encode())));
    }

    public Ticket getTicket() {
        return ticket;
    }

    public APOptions getOptions() {
        return options;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
