/*
 * Encodes a TGS request body with KrbTgsReq.encodeBody, then decodes it with Apache Kerby's
 * KdcReqBody. It checks that the realm, server name and type, till time, nonce, etype order and
 * option bits all survive the round trip.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.apache.kerby.kerberos.kerb.type.kdc.KdcOption;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.junit.Test;

public class KrbTgsReqTest {

    @Test
    public void tgsReqBodyDecodesWithKerby() throws Exception {
        boolean[] options = new boolean[32];
        // Index 1 of the option bits is the one Kerby reads as FORWARDABLE, as the last assertion
        // checks.
        options[1] = true;
        // This is a whole number of seconds, so the exact equality on till holds even though the
        // encoded time carries no milliseconds.
        Date till = new Date(1700000000000L);
        byte[] body = KrbTgsReq.encodeBody(options, new Realm("EXAMPLE.COM"),
            new PrincipalName("HTTP/localhost@EXAMPLE.COM", 3), till, 123456789, new int[] { 17, 16 });

        KdcReqBody decoded = new KdcReqBody();
        decoded.decode(body);
        assertEquals("EXAMPLE.COM", decoded.getRealm());
        assertEquals(Arrays.asList("HTTP", "localhost"), decoded.getSname().getNameStrings());
        assertEquals(3, decoded.getSname().getNameType().getValue());
        assertEquals(till.getTime(), decoded.getTill().getTime());
        assertEquals(123456789, decoded.getNonce());
        assertEquals(2, decoded.getEtypes().size());
        assertEquals(17, decoded.getEtypes().get(0).getValue());
        assertEquals(16, decoded.getEtypes().get(1).getValue());
        assertTrue(decoded.getKdcOptions().isFlagSet(KdcOption.FORWARDABLE));
    }
}
