/*
 * Checks which mechanisms GSSManagerImpl offers and how providers add more: by default it offers
 * only Kerberos with its name types, and added providers go before or after it in the mechanism
 * list.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class MechanismRegistryTest {
	private final Oid krb5 = Krb5MechFactory.getKrb5MechOid();

	@Test
	public void kerberosIsTheMechanismAndNamesItsNameTypes() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		assertArrayEquals(new Oid[] { krb5 }, manager.getMechs());
		assertArrayEquals(new Oid[] { krb5 }, manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE));
		// An unknown name type gives an empty array, not an exception.
		assertEquals(0, manager.getMechsForName(new Oid("1.2.3.4.5")).length);
		Oid[] types = manager.getNamesForMech(krb5);
		assertTrue(Arrays.asList(types).containsAll(Arrays.asList(GSSName.NT_USER_NAME,
				GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)));
		assertTrue(!Arrays.asList(types).contains(null));
		try {
			manager.getNamesForMech(new Oid("1.2.3.4.5"));
			fail("no such mechanism");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_MECH, e.getMajor());
		}
	}

	@Test
	public void providersAreAddedAtTheFrontAndAtTheEnd() throws Exception {
		Oid front = new Oid("1.2.840.48018.1.2.2");
		Oid end = new Oid("1.3.6.1.4.1.99999.1");
		Provider p = new Provider("Test", 1.0, "test mechanisms") {
			private static final long serialVersionUID = 1L;
		};
		// Through the provider property prefix, both test OIDs map to Krb5MechFactory, so either
		// one can be instantiated.
		p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + front, Krb5MechFactory.class.getName());
		p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + end, Krb5MechFactory.class.getName());
		GSSManagerImpl manager = new GSSManagerImpl();
		manager.addProviderAtFront(p, front);
		manager.addProviderAtEnd(p, end);
		// front goes before krb5 and end goes after it.
		assertArrayEquals(new Oid[] { front, krb5, end }, manager.getMechs());
		assertTrue(manager.getMechFactory(end) instanceof Krb5MechFactory);
		// With no OID the first mechanism is the default, and the same factory object must be
		// returned both times.
		assertTrue(manager.getMechFactory(null) == manager.getMechFactory(front)); // the default is first
		GSSManagerImpl all = new GSSManagerImpl();
		all.addProviderAtEnd(p, null); // every mechanism the provider names
		// The provider's two mechanisms plus krb5 make three.
		assertEquals(3, all.getMechs().length);
		try {
			// An OID that the provider does not list is refused with BAD_MECH.
			manager.addProviderAtEnd(p, new Oid("1.2.3.4.5"));
			fail("the provider has no such mechanism");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_MECH, e.getMajor());
		}
	}
}
