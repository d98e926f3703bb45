/*
 * Checks how the Kerberos GSS mechanism builds credentials: acceptor keys come from a default
 * keytab named in krb5.conf or from a KeyTab held by the current Subject, and an initiator takes
 * the TGT of the Subject. Each test asks GSSManagerImpl for a credential, then unwraps the
 * Krb5Credential element to compare its keys or tickets with what the KDC fixture issued. Tests
 * that swap java.security.krb5.conf restore the fixture's file in a finally block, because the
 * property is global and later tests rely on it.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSCredentialImpl;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcFixture;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

public class Krb5CredentialTest {
	private static GSSManagerImpl manager;
	private static final Oid krb5 = Krb5MechFactory.getKrb5MechOid();

	@BeforeClass
	public static void setUp() throws Exception {
		// The KDC must be running, and java.security.krb5.conf pointing at it, before any GSS
		// object is made.
		KdcFixture.start();
		manager = new GSSManagerImpl();
	}

	/** Points java.security.krb5.conf at a copy of the KDC's that names keytab as the default. */
	private static void useDefaultKeytab(File keytab) throws Exception {
		// The fixture's own file is left untouched: only the copy gains the default_keytab_name
		// line, placed right under the [libdefaults] header so it lands in that section.
		String conf = new String(Files.readAllBytes(KdcFixture.krb5Conf().toPath()), "UTF-8");
		File copy = new File(KdcFixture.dir(), "keytab-krb5.conf");
		Files.write(copy.toPath(), conf.replace("[libdefaults]", "[libdefaults]\n default_keytab_name = FILE:"
				+ keytab.getPath()).getBytes("UTF-8"));
		System.setProperty("java.security.krb5.conf", copy.getPath());
	}

	/**
	 * Both casts assume the manager returned its own implementation; the boolean picks the
	 * initiator element (true) or the acceptor element (false).
	 */
	private static Krb5Credential element(GSSCredential cred, boolean initiate) throws GSSException {
		return (Krb5Credential) ((GSSCredentialImpl) cred).getElement(krb5, initiate);
	}

	@Test
	public void acceptorKeysComeFromTheKeytab() throws Exception {
		// The keytab is found only through the default in krb5.conf, since this credential is made
		// with no Subject.
		useDefaultKeytab(KdcFixture.httpKeytab());
		try {
			GSSName service = manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
			GSSCredential cred = manager.createCredential(service, 0, krb5, GSSCredential.ACCEPT_ONLY);
			// The host-based name HTTP@localhost must come back as the full principal in the
			// fixture's realm.
			assertEquals("HTTP/localhost@EXAMPLE.COM", cred.getName().toString());
			assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage());
			// Acceptor keys taken from a keytab carry no expiry, so the accept lifetime is
			// indefinite.
			assertEquals(GSSCredential.INDEFINITE_LIFETIME, cred.getRemainingAcceptLifetime(krb5));
			Krb5Credential element = element(cred, false);
			// An acceptor-only credential holds no ticket.
			assertNull(element.getKrbCredentials());
			boolean aes128 = false;
			// The loop passes if any key is etype 17 with 16 bytes, which fits the aes128 type the
			// KDC is configured with; the des3 key is allowed to be there too.
			for (EncryptionKey key : element.getServiceKeys()) {
				aes128 |= key.getEType() == 17 && key.getBytes().length == 16;
			}
			assertTrue(aes128);
		} finally {
			System.setProperty("java.security.krb5.conf", KdcFixture.krb5Conf().getPath());
		}
	}

	@Test
	public void acceptorKeysComeFromTheKeyTabOfTheSubject() throws Exception {
		// Logging in with initiator false leaves a KeyTab but no TGT in the Subject.
		Subject http = KdcFixture.login(KdcFixture.HTTP, KdcFixture.httpKeytab(), false); // holds a KeyTab
		GSSCredential cred = Subject.doAs(http, (PrivilegedExceptionAction<GSSCredential>) () -> manager
				.createCredential(GSSCredential.ACCEPT_ONLY)); // no name: the Subject's principal
		assertEquals("HTTP/localhost@EXAMPLE.COM", cred.getName().toString());
		assertTrue(element(cred, false).getServiceKeys().length > 0);
	}

	@Test
	public void initiatorTakesTheTgtOfTheSubject() throws Exception {
		Subject alice = KdcFixture.login(KdcFixture.ALICE, KdcFixture.aliceKeytab(), true);
		// Passing a null name makes the mechanism take the principal from the Subject's TGT.
		GSSCredential cred = Subject.doAs(alice, (PrivilegedExceptionAction<GSSCredential>) () -> manager
				.createCredential(null, 0, krb5, GSSCredential.INITIATE_ONLY));
		assertEquals("alice@EXAMPLE.COM", cred.getName().toString());
		assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
		assertTrue(cred.getRemainingLifetime() > 0);
		KerberosTicket tgt = alice.getPrivateCredentials(KerberosTicket.class).iterator().next();
		Krb5Credential element = element(cred, true);
		// The element has to carry the very TGT that the login stored, shown by its session key
		// matching byte for byte.
		assertArrayEquals(tgt.getSessionKey().getEncoded(), element.getKrbCredentials().getSessionKey().getBytes());
		assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", element.getKrbCredentials().getServer().toString());
	}

	@Test
	public void noCredentialsIsNoCred() throws Exception {
		try {
			// Called outside Subject.doAs, so no TGT is reachable and the major code must be
			// NO_CRED.
			manager.createCredential(GSSCredential.INITIATE_ONLY); // no Subject
			fail("no ticket-granting ticket");
		} catch (GSSException e) {
			assertEquals(GSSException.NO_CRED, e.getMajor());
		}
		useDefaultKeytab(KdcFixture.httpKeytab());
		try {
			// The default keytab holds only the HTTP principal, so asking to accept as bob also
			// has to fail with NO_CRED.
			manager.createCredential(manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME), 0, krb5,
					GSSCredential.ACCEPT_ONLY);
			fail("no key of bob");
		} catch (GSSException e) {
			assertEquals(GSSException.NO_CRED, e.getMajor());
		} finally {
			System.setProperty("java.security.krb5.conf", KdcFixture.krb5Conf().getPath());
		}
	}
}
