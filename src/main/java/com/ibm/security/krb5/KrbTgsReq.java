/*
 * Builds a DER TGS-REQ when constructed, and in getCreds sends it to the KDC of the target realm
 * and turns the TGS-REP into service credentials. The request proves possession of the TGT through
 * a PA-TGS-REQ. That is an AP-REQ carrying the TGT and an authenticator encrypted in the TGT
 * session key, whose checksum covers the encoded request body. The reply is checked for a
 * KRB-ERROR, for its message type and for the nonce sent in the request, and its encrypted part is
 * decrypted with the same session key.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KeyedChecksum;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

/**
 * A TGS exchange (RFC 4120 3.3): asks the KDC for a service ticket with a
 * ticket-granting ticket.
 */
class KrbTgsReq extends KdcSender {
    /**
     * Encryption type numbers written to the request body's etype field, in the order the KDC is
     * asked to prefer them.
     */
    private static final int[] ETYPES = { 17, 16 };

    private final Credentials tgt;
    private final PrincipalName service;
    private final Realm realm;
    private final int nonce;

    KrbTgsReq(Credentials tgt, PrincipalName service) throws KrbException, IOException {
        this.tgt = tgt;
        this.service = service;
        // A service name without a realm is sent to the client's own realm, taken from the TGT.
        realm = service.getRealm() != null ? service.getRealm() : tgt.getClient().getRealm();
        // Masking clears the sign bit, so the nonce is a non-negative INTEGER; getCreds compares
        // it with the nonce echoed in the reply.
        nonce = new SecureRandom().nextInt() & 0x7fffffff;
        boolean[] options = new boolean[32];
        boolean[] tgtFlags = tgt.getFlags();
        // Only the forwardable option is copied, and only when the TGT carries flag 1; every other
        // KDC option stays off.
        options[1] = tgtFlags != null && tgtFlags.length > 1 && tgtFlags[1]; // forwardable
        byte[] body = encodeBody(options, realm, service, tgt.getEndTime(), nonce, ETYPES);

        // PA-TGS-REQ: an AP-REQ whose authenticator holds a checksum of the body
        EncryptionKey key = tgt.getSessionKey();
        // Key usage 6 for the checksum and 7 for the authenticator encryption are the RFC 4120
        // numbers for a PA-TGS-REQ authenticator; the KDC verifies with the same numbers.
        Checksum cksum = new Checksum(KeyedChecksum.checksumType(key.getEType()),
            KeyedChecksum.calculate(key.getEType(), key.getBytes(), 6, body));
        Authenticator auth = new Authenticator(tgt.getClient(), cksum, new KerberosTime(true), null, null);
        byte[] apReq = new APReq(new APOptions(new boolean[32]), tgt.getTicket(),
            new EncryptedData(key, auth.encode(), 7)).encode();
        // A SEQUENCE OF PA-DATA holding one entry of padata-type 1 (PA-TGS-REQ), whose value is
        // the encoded AP-REQ.
        byte[] padata = Der.seq(Der.seq(Der.ctx(1, Der.integer(1)), Der.ctx(2, Der.octets(apReq))));

        // The KDC-REQ with pvno 5 and msg-type 12 is stored in the inherited request field, which
        // send transmits.
        request = Der.app(12, Der.seq(Der.ctx(1, Der.integer(5)), Der.ctx(2, Der.integer(12)),
            Der.ctx(3, padata), Der.ctx(4, body)));
    }

    /** KDC-REQ-BODY of a TGS-REQ: kdc-options, realm, sname, till, nonce, etype. */
    static byte[] encodeBody(boolean[] options, Realm realm, PrincipalName service, Date till, int nonce, int[] etypes) {
        byte[][] types = new byte[etypes.length][];
        for (int i = 0; i < etypes.length; i++) {
            types[i] = Der.integer(etypes[i]);
        }
        return Der.seq(Der.ctx(0, Der.bits(options)), Der.ctx(2, realm.encode()),
            Der.ctx(3, service.encode()), Der.ctx(5, Der.time(till)), Der.ctx(7, Der.integer(nonce)),
            Der.ctx(8, Der.seq(types)));
    }

    /** Sends the request and reads the TGS-REP into service credentials. */
    Credentials getCreds() throws KrbException, IOException {
        send(realm.toString());
        Der reply = new Der(response);
        // 0x7e is [APPLICATION 30], a KRB-ERROR. Its error-code [6] becomes the exception code,
        // and its e-text [11], when present, becomes the message.
        if (reply.tag == 0x7e) {
            Der error = reply.inner();
            Der text = error.optional(11);
            throw new KrbException(error.field(6).asInt(),
                text == null ? "KDC error " + error.field(6).asInt() : text.asString(), true);
        }
        if (reply.tag != 0x6d) {
            throw new KrbException(41, "Not a TGS-REP: tag " + reply.tag, true);
        }
        Der rep = reply.inner();
        if (rep.field(1).asInt() != 13) {
            throw new KrbException(40, "Not a TGS-REP", true);
        }
        Realm crealm = new Realm(rep.field(3));
        PrincipalName client = new PrincipalName(rep.field(4), crealm);
        Ticket ticket = new Ticket(rep.field(5));
        EncryptedData encPart = new EncryptedData(rep.field(6));
        // Key usage 8 decrypts an enc-part sealed with the TGT session key.
        byte[] plain = encPart.reset(encPart.decrypt(tgt.getSessionKey(), 8), true);

        Der enc = new Der(plain);
        // RFC 4120 5.4.2 lets a KDC send EncASRepPart (25) here too
        if (enc.tag != 0x7a && enc.tag != 0x79) {
            throw new KrbException(40, "Not an EncTGSRepPart: tag " + enc.tag, true);
        }
        Der part = enc.inner();
        // A nonce that differs from this request's means the reply answers another request, so it
        // is rejected before any other field is used.
        if (part.field(2).asInt() != nonce) {
            throw new KrbException(36, "The TGS-REP answers another request", true);
        }
        Realm srealm = new Realm(part.field(9));
        // The EncKDCRepPart fields used are key [0], flags [4], endtime [7], srealm [9] and sname
        // [10].
        return new Credentials(client, new PrincipalName(part.field(10), srealm), ticket,
            new EncryptionKey(part.field(0)), part.field(4).asBits(), part.field(7).asTime());
    }
}
