/*
 * Checks name handling in GSSManagerImpl against a running KDC fixture: host-based names
 * canonicalize with the configured realm, names compare as Kerberos principals across name types,
 * exported name tokens are read back, and unknown name types are refused. setUp starts the fixture
 * once for all the tests.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.krb5.KdcFixture;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

public class GSSNameImplTest {
	private static GSSManagerImpl manager;
	private static Oid krb5;

	@BeforeClass
	public static void setUp() throws Exception {
		KdcFixture.start(); // its krb5.conf has default_realm EXAMPLE.COM
		manager = new GSSManagerImpl();
		krb5 = Krb5MechFactory.getKrb5MechOid();
	}

	@Test
	public void hostBasedServiceGetsTheRealmOfKrb5Conf() throws Exception {
		GSSName service = manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
		assertFalse(service.isMN());
		GSSName mn = service.canonicalize(krb5);
		assertTrue(mn.isMN());
		assertEquals("HTTP/localhost@EXAMPLE.COM", mn.toString());
		assertEquals(GSSName.NT_HOSTBASED_SERVICE, mn.getStringNameType());
	}

	@Test
	public void namesAreComparedAsKerberosPrincipals() throws Exception {
		GSSName service = manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
		GSSName principal = manager.createName("HTTP/localhost@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5);
		GSSName alice = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5);
		assertTrue(service.equals(principal));
		// Equal names must give equal hash codes so they work as map keys.
		assertEquals(service.hashCode(), principal.hashCode());
		assertFalse(service.equals(alice));
		assertTrue(alice.equals(manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME)));
	}

	/**
	 * Builds an RFC 2743 exported name: a two-byte token ID, a two-byte OID length, the DER OID, a
	 * four-byte name length, then the UTF-8 name.
	 */
	private static byte[] exportToken(String principal) throws Exception {
		byte[] der = krb5.getDER();
		byte[] name = principal.getBytes("UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x0401); // RFC 2743 3.2
		out.writeShort(der.length);
		out.write(der);
		out.writeInt(name.length);
		out.write(name);
		return bytes.toByteArray();
	}

	@Test
	public void exportedNameTokenIsReadBack() throws Exception {
		GSSName imported = manager.createName(exportToken("alice@EXAMPLE.COM"), GSSName.NT_EXPORT_NAME);
		assertTrue(imported.isMN());
		assertEquals("alice@EXAMPLE.COM", imported.toString());
		assertTrue(imported.equals(manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5)));
		// a name of 200 bytes: its length has a byte of 128 or more
		StringBuilder longName = new StringBuilder("HTTP/");
		// The loop stops at 188 characters, so the name reaches 200 bytes, a length whose low byte
		// is 0xC8.
		while (longName.length() < 200 - "@EXAMPLE.COM".length()) {
			longName.append('h');
		}
		longName.append("@EXAMPLE.COM");
		assertEquals(longName.toString(),
				manager.createName(exportToken(longName.toString()), GSSName.NT_EXPORT_NAME).toString());
		try {
			byte[] bad = exportToken("alice@EXAMPLE.COM");
			// Changes the token ID from 04 01 to 04 02, which must be refused as BAD_NAME.
			bad[1] = 2;
			manager.createName(bad, GSSName.NT_EXPORT_NAME);
			fail("not an exported name");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_NAME, e.getMajor());
		}
	}

	@Test
	public void unsupportedNameTypeIsRefused() throws Exception {
		Oid unknown = new Oid("1.2.3.4.5");
		try {
			// 1.2.3.4.5 is no known name type, and it is refused both without and with an explicit
			// mechanism.
			manager.createName("alice", unknown);
			fail("unsupported name type");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_NAMETYPE, e.getMajor());
		}
		try {
			manager.createName("alice", unknown, krb5);
			fail("unsupported name type");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_NAMETYPE, e.getMajor());
		}
	}
}
