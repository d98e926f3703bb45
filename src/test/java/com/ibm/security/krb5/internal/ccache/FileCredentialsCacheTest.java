/*
 * Tests FileCredentialsCache.getTGT on two credentials caches: one built by hand in the version 4
 * layout from a KdcFixture login ticket, and one written by Kerby's client. The helpers write the
 * cache's primitives: length-prefixed byte strings, principals as type, component count, realm and
 * components, and times as whole seconds. Each test compares the parsed client, server and session
 * key with the source ticket. The hand-built case also checks the ticket bytes, end time and
 * flags.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KdcFixture;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.junit.Test;

public class FileCredentialsCacheTest {
  /**
   * A byte string is written as a 4-byte big-endian count followed by the bytes.
   */
  private static void data(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b.length);
    out.write(b);
  }

  private static void principal(DataOutputStream out, int type, String realm, String... names) throws IOException {
    out.writeInt(type);
    out.writeInt(names.length);
    data(out, realm.getBytes("UTF-8"));
    for (String n : names) {
      data(out, n.getBytes("UTF-8"));
    }
  }

  /**
   * Returns epoch seconds, dropping milliseconds; a null date, such as an absent renew-till,
   * becomes 0.
   */
  private static int seconds(java.util.Date d) {
    return d == null ? 0 : (int) (d.getTime() / 1000);
  }

  @Test
  public void readsTheTgtOfAVersion4Cache() throws Exception {
    Subject alice = KdcFixture.login(KdcFixture.ALICE, KdcFixture.aliceKeytab(), true);
    KerberosTicket t = alice.getPrivateCredentials(KerberosTicket.class).iterator().next();
    File file = File.createTempFile("krb5cc_", null);
    file.deleteOnExit();
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    // 0x0504 marks the version 4 layout that the test name refers to.
    out.writeShort(0x0504);
    out.writeShort(12); // header: one tag, the KDC time offset
    // Tag 1 takes a length of 8, then the 8-byte offset written as zero; 2 + 2 + 8 gives the 12
    // written as the header length.
    out.writeShort(1);
    out.writeShort(8);
    out.writeLong(0);
    // The cache's default principal comes first, followed by the credential's client and then the
    // krbtgt server.
    principal(out, 1, "EXAMPLE.COM", "alice");
    principal(out, 1, "EXAMPLE.COM", "alice");
    principal(out, 2, "EXAMPLE.COM", "krbtgt", "EXAMPLE.COM");
    out.writeShort(t.getSessionKeyType());
    data(out, t.getSessionKey().getEncoded());
    out.writeInt(seconds(t.getAuthTime()));
    out.writeInt(seconds(t.getStartTime()));
    out.writeInt(seconds(t.getEndTime()));
    out.writeInt(seconds(t.getRenewTill()));
    out.writeByte(0);
    int flags = 0;
    // Flag i goes into bit 31 - i, so flag 0 is the top bit; for example, only flag 1 set gives
    // 0x40000000. Flags past index 31 are dropped.
    for (int i = 0; i < 32 && i < t.getFlags().length; i++) {
      flags |= t.getFlags()[i] ? 1 << (31 - i) : 0;
    }
    out.writeInt(flags);
    out.writeInt(1); // one address
    out.writeShort(2);
    data(out, new byte[] { 127, 0, 0, 1 });
    out.writeInt(0); // no authdata
    data(out, t.getEncoded());
    // An empty second ticket.
    data(out, new byte[0]);
    out.close();

    Credentials c = FileCredentialsCache.getTGT(file, null);
    assertEquals("alice@EXAMPLE.COM", c.getClient().toString());
    assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", c.getServer().toString());
    assertEquals(t.getSessionKeyType(), c.getSessionKey().getEType());
    assertArrayEquals(t.getSessionKey().getEncoded(), c.getSessionKey().getBytes());
    assertArrayEquals(t.getEncoded(), c.getTicket().encode());
    assertEquals(seconds(t.getEndTime()), seconds(c.getEndTime()));
    for (int i = 0; i < 32; i++) {
      assertEquals("flag " + i, i < t.getFlags().length && t.getFlags()[i], c.getFlags()[i]);
    }
    // Asking for a client other than the cached alice yields null.
    assertNull(FileCredentialsCache.getTGT(file, "bob@EXAMPLE.COM"));
  }

  @Test
  public void readsTheTgtOfAVersion3CacheWrittenByKerby() throws Exception {
    KrbClient client = KdcFixture.kerbyClient();
    TgtTicket tgt = client.requestTgt(KdcFixture.ALICE, KdcFixture.aliceKeytab());
    File file = File.createTempFile("krb5cc_", null);
    file.deleteOnExit();
    // Kerby writes this cache itself, so the parser reads a file that the helpers above did not
    // produce.
    client.storeTicket(tgt, file);

    Credentials c = FileCredentialsCache.getTGT(file, null);
    assertEquals("alice@EXAMPLE.COM", c.getClient().toString());
    assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", c.getServer().toString());
    assertEquals(tgt.getSessionKey().getKeyType().getValue(), c.getSessionKey().getEType());
    assertArrayEquals(tgt.getSessionKey().getKeyData(), c.getSessionKey().getBytes());
  }
}
