/*
 * Keeps an ordered list of entries, each pairing a mechanism with a provider and a factory.
 * Several providers may serve one mechanism, and lookups take the first matching entry, so list
 * position is preference. Providers enter through load, which scans the provider's properties for
 * keys with the GSS prefix, parses the rest of each key as an OID and instantiates the named
 * factory class. The Kerberos 5 provider is added at construction, so the registry starts out
 * offering that mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms of a manager, in order of preference. A provider names the
 * factory of a mechanism in its property GSS_PROVIDER_PROPERTY_PREFIX + oid.
 */
class MechanismRegistry {
	private static final class Entry {
		final Oid mech;
		final Provider provider;
		final MechanismFactory factory;

		Entry(Oid mech, Provider provider, MechanismFactory factory) {
			this.mech = mech;
			this.provider = provider;
			this.factory = factory;
		}
	}

	/**
	 * In order of preference; the same mechanism may appear once for each provider.
	 */
	private final List<Entry> entries = new ArrayList<Entry>();
	private final Debug debug;

	MechanismRegistry(int debugOptions) throws GSSException {
		// -1 selects the default debug settings; any other value switches on exactly that one
		// option bit.
		if (debugOptions == -1) {
			debug = new Debug();
		} else {
			BitSet options = new BitSet();
			options.set(debugOptions);
			debug = new Debug(options);
		}
		addProviderAtEnd(Krb5MechFactory.getKrb5Provider(), Krb5MechFactory.getKrb5MechOid());
	}

	synchronized Oid[] getAllMechs() {
		List<Oid> mechs = new ArrayList<Oid>();
		for (Entry e : entries) {
			// Duplicates from several providers are dropped, and each mechanism keeps its first
			// position.
			if (!mechs.contains(e.mech)) {
				mechs.add(e.mech);
			}
		}
		return mechs.toArray(new Oid[mechs.size()]);
	}

	synchronized Oid[] getMechsForName(Oid nameType) {
		List<Oid> mechs = new ArrayList<Oid>();
		for (Oid mech : getAllMechs()) {
			// getFactory cannot return null here, since each mechanism comes from an entry; the
			// preferred factory is the one asked.
			if (contains(getFactory(mech).getNameTypes(), nameType)) {
				mechs.add(mech);
			}
		}
		return mechs.toArray(new Oid[mechs.size()]);
	}

	Oid[] getNamesForMech(Oid mech) throws GSSException {
		// A null mechanism yields the default mechanism's name types.
		MechanismFactory factory = getFactory(mech);
		if (factory == null) {
			throw new GSSException(GSSException.BAD_MECH, 0, "no provider of mechanism " + mech);
		}
		return factory.getNameTypes();
	}

	/** The first factory of that mechanism; a null mechanism is the default (first) one. */
	synchronized MechanismFactory getFactory(Oid mech) {
		for (Entry e : entries) {
			if (mech == null || e.mech.equals(mech)) {
				return e.factory;
			}
		}
		return null;
	}

	synchronized void addProviderAtFront(Provider p, Oid mech) throws GSSException {
		// Inserted before the existing entries, the new provider becomes preferred; load first
		// removes its earlier entries for the same mechanisms.
		entries.addAll(0, load(p, mech));
	}

	synchronized void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		entries.addAll(load(p, mech));
	}

	/** The entries of p for mech, or for every mechanism it names when mech is null. */
	private List<Entry> load(Provider p, Oid mech) throws GSSException {
		if (p == null) {
			throw new GSSException(GSSException.FAILURE, 0, "no provider");
		}
		String prefix = GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX;
		List<Entry> added = new ArrayList<Entry>();
		for (Object k : p.keySet()) {
			// Keys that are not Strings or lack the prefix belong to other services.
			if (!(k instanceof String) || !((String) k).startsWith(prefix)) {
				continue;
			}
			String key = (String) k;
			Oid oid;
			try {
				oid = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
			} catch (GSSException e) {
				continue; // not a mechanism property
			}
			if (mech != null && !mech.equals(oid)) {
				continue;
			}
			// Removing first means that adding the same provider again does not leave a duplicate
			// entry.
			removeEntry(p, oid);
			added.add(new Entry(oid, p, newFactory(p, p.getProperty(key))));
			debug.out(Debug.OPTS_CAT_PROVIDER, p.getName() + " " + oid);
		}
		// A provider with no matching mechanism is an error rather than a call that does nothing.
		if (added.isEmpty()) {
			throw new GSSException(GSSException.BAD_MECH, 0,
					"provider " + p.getName() + " has no mechanism " + (mech == null ? "" : mech.toString()));
		}
		return added;
	}

	// a provider added again for a mechanism moves
	private void removeEntry(Provider p, Oid mech) {
		// Iterates backwards so that removals do not shift entries not yet visited; providers are
		// matched by identity.
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).provider == p && entries.get(i).mech.equals(mech)) {
				entries.remove(i);
			}
		}
	}

	private static MechanismFactory newFactory(Provider p, String className) throws GSSException {
		try {
			// A provider class loaded by the bootstrap loader reports a null class loader, so this
			// class's own loader is used instead.
			ClassLoader loader = p.getClass().getClassLoader();
			Class<?> c = Class.forName(className, true,
					loader != null ? loader : MechanismRegistry.class.getClassLoader());
			// The factory class needs an accessible no-argument constructor; any failure,
			// including a class that is not a MechanismFactory, becomes FAILURE with the cause
			// attached.
			return (MechanismFactory) c.newInstance();
		} catch (Exception e) {
			GSSException g = new GSSException(GSSException.FAILURE, 0, "cannot load " + className + ": " + e);
			g.initCause(e);
			throw g;
		}
	}

	private static boolean contains(Oid[] oids, Oid oid) {
		for (Oid o : oids) {
			// Null entries in a factory's name types are skipped.
			if (o != null && o.equals(oid)) {
				return true;
			}
		}
		return false;
	}
}
