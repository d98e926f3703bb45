/*
 * Runs a real AP-REQ token and real keytabs from the Kerby KDC through the Kerberos data types.
 * The helper innerApReq strips the GSS framing so APReq decodes only the inner message; the tests
 * then check the decoded fields, that a ticket encodes back to the same bytes, how keys are chosen
 * from a keytab by etype and version, which errors truncated or mistyped input raises, and how
 * principal names are parsed.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Ticket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

/** Real tokens and keytabs from a Kerby KDC through the Kerberos data types. */
public class ApReqTokenTest {

    /**
     * Reads the 0x60 GSS header, checks that it names the Kerberos mechanism OID and that its
     * stated length covers exactly the rest of the stream, then drops the two-byte token ID to
     * leave the DER AP-REQ.
     */
    private static byte[] innerApReq(byte[] token) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        TokenHeader header = new TokenHeader(in);
        assertEquals(new Oid("1.2.840.113554.1.2.2"), header.getMechanism());
        assertEquals(in.available(), header.getMechTokenLen());
        byte[] inner = new byte[header.getMechTokenLen()];
        // A ByteArrayInputStream hands over all bytes it has left, so one read fills the whole
        // inner array.
        in.read(inner);
        assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(inner, 2));
        return Arrays.copyOfRange(inner, 2, inner.length);
    }

    @Test
    public void realApReqDecodes() throws Exception {
        APReq apReq = new APReq(innerApReq(KdcFixture.apReqToken()));
        Ticket ticket = apReq.getTicket();
        assertEquals("EXAMPLE.COM", ticket.getRealm().toString());
        assertEquals("HTTP/localhost", ticket.getServer().getNameString());
        assertEquals(17, ticket.getEncryptedPart().getEType());
        assertEquals(17, apReq.getEncryptedAuthenticator().getEType());
        assertEquals(KdcFixture.HTTP, ticket.getServer().toString());
        // the ticket re-encodes to the same bytes inside a new AP-REQ
        APReq again = new APReq(new APReq(apReq.getOptions(), ticket, apReq.getEncryptedAuthenticator()).encode());
        assertArrayEquals(ticket.encode(), again.getTicket().encode());
    }

    @Test
    public void keytabGivesThatPrincipalsKeys() throws Exception {
        Credentials creds = Credentials.getServiceCreds(KdcFixture.HTTP, KdcFixture.httpKeytab());
        EncryptionKey[] keys = creds.getServiceKeys();
        // Two keys, one for each enctype the fixture's KDC is configured with; AES128 keys are 16
        // bytes and des3 keys 24.
        assertEquals(2, keys.length);
        assertEquals(16, creds.getServiceKey(17).getBytes().length);
        assertEquals(24, creds.getServiceKey(16).getBytes().length);
        // The keytab was exported once, so its keys carry key version 1 and asking for version 2
        // fails with the return code checked below.
        assertEquals(Integer.valueOf(1), creds.getServiceKey(17, 1).getKeyVersionNumber());
        try {
            creds.getServiceKey(17, 2);
            fail("no key of version 2");
        } catch (KrbException expected) {
            assertEquals(44, expected.returnCode());
        }
        try {
            Credentials.getServiceCreds(KdcFixture.ALICE, KdcFixture.httpKeytab());
            fail("alice has no key in the HTTP keytab");
        } catch (KrbException expected) {
            // The error message has to name the principal that has no key.
            assertTrue(expected.getMessage().contains(KdcFixture.ALICE));
        }
    }

    @Test
    public void truncatedOrMalformedTokensAreRefused() throws Exception {
        byte[] apReq = innerApReq(KdcFixture.apReqToken());
        // Each cut, from one byte up to one byte short of the whole message, must end in an
        // IOException, never in a partly filled APReq.
        for (int cut : new int[] { 1, 2, 10, apReq.length / 2, apReq.length - 1 }) {
            try {
                new APReq(Arrays.copyOf(apReq, cut));
                fail("truncated at " + cut);
            } catch (IOException expected) {
                // refused
            }
        }
        byte[] wrongType = apReq.clone();
        // Replacing the outer tag keeps the DER well formed but marks another message type, so
        // decoding fails as a KrbException with return code 40 rather than an IOException.
        wrongType[0] = 0x6f;
        try {
            new APReq(wrongType);
            fail("not an AP-REQ");
        } catch (KrbException expected) {
            assertEquals(40, expected.returnCode());
        }
        try {
            // The header starts with the 0x60 tag but its body holds no OID, which must be refused
            // as a defective token.
            new TokenHeader(new ByteArrayInputStream(new byte[] { 0x60, 0x05, 0x07 }));
            fail("no OID");
        } catch (GSSException expected) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, expected.getMajor());
        }
    }

    @Test
    public void principalNamesParseEscapesAndDefaultRealm() throws Exception {
        // The default realm comes from the fixture's krb5.conf, so the KDC has to be set up before
        // a name without a realm is parsed.
        KdcFixture.start();
        // The escaped slash stays inside the first component instead of splitting it, so the name
        // has two components.
        PrincipalName p = new PrincipalName("a\\/b/host");
        assertEquals("a\\/b/host@EXAMPLE.COM", p.toString());
        assertTrue(p.isRealmDeduced());
        // A name whose realm was deduced equals the same name written with that realm spelled out.
        assertEquals(new PrincipalName("a\\/b/host@EXAMPLE.COM"), p);
        try {
            // Two slashes in a row would make an empty component, which the parser refuses.
            new PrincipalName("a//b@R");
            fail("empty component");
        } catch (KrbException expected) {
            // refused
        }
    }
}
