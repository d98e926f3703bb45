/*
 * Holds one credential element per mechanism in a LinkedHashMap keyed by OID, so the first element
 * added answers every query made with a null mechanism. Each constructor except the wrapping one
 * goes through add, which turns the name into this provider's name element, asks the manager for
 * the mechanism credential and rejects a second element for the same mechanism. GSSContextImpl
 * takes elements through getElement, which also checks the direction of use. After dispose, every
 * accessor that checks the state fails with NO_CRED.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** A GSS credential: one element per mechanism, in the order they were added. */
public class GSSCredentialImpl implements GSSCredential {
	private final GSSManagerImpl manager;
	/**
	 * Insertion order matters: element(null), and so getName(), use the first entry.
	 */
	private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();
	private boolean disposed;

	GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
		// A null name and a null mechanism let the manager pick the default mechanism's default
		// credential.
		this(manager, null, DEFAULT_LIFETIME, (Oid) null, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
			throws GSSException {
		this.manager = manager;
		add(name, lifetime, lifetime, mech, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
			throws GSSException {
		this.manager = manager;
		// A null array means the default mechanism, as in the single-mechanism constructor.
		if (mechs == null) {
			add(name, lifetime, lifetime, null, usage);
			return;
		}
		for (Oid mech : mechs) {
			add(name, lifetime, lifetime, mech, usage);
		}
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) throws GSSException {
		this.manager = manager;
		// Wraps an element made elsewhere, keyed by the mechanism it reports.
		elements.put(element.getMechanism(), element);
	}

	/** The element for mech (null: the first), able to initiate or to accept. */
	public synchronized GSSCredentialSpi getElement(Oid mech, boolean initiate) throws GSSException {
		// A missing element fails with NO_CRED here rather than BAD_MECH, since the calling
		// context has no credential to use.
		GSSCredentialSpi element = element(mech, GSSException.NO_CRED);
		if (initiate ? !element.isInitiatorCredential() : !element.isAcceptorCredential()) {
			throw new GSSException(GSSException.NO_CRED, 0,
					"no " + (initiate ? "initiator" : "acceptor") + " credential for " + mech);
		}
		return element;
	}

	public synchronized void dispose() throws GSSException {
		// Every element is disposed before the map is cleared; disposed then blocks every checked
		// accessor.
		for (GSSCredentialSpi element : elements.values()) {
			element.dispose();
		}
		elements.clear();
		disposed = true;
	}

	public GSSName getName() throws GSSException {
		return getName(null);
	}

	public GSSName getName(Oid mech) throws GSSException {
		GSSNameSpi name = element(mech).getName();
		return name == null ? null : manager.createName(name);
	}

	public synchronized int getRemainingLifetime() throws GSSException {
		checkDisposed();
		// Starts at INDEFINITE_LIFETIME and takes the minimum, so the credential lasts as long as
		// its shortest element: elements of 3600 and 600 seconds give 600, and an empty map gives
		// INDEFINITE_LIFETIME.
		int least = INDEFINITE_LIFETIME;
		for (GSSCredentialSpi element : elements.values()) {
			least = Math.min(least, lifetime(element));
		}
		return least;
	}

	public int getRemainingInitLifetime(Oid mech) throws GSSException {
		return element(mech).getInitLifetime();
	}

	public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
		return element(mech).getAcceptLifetime();
	}

	public synchronized int getUsage() throws GSSException {
		checkDisposed();
		boolean init = false;
		boolean accept = false;
		for (GSSCredentialSpi element : elements.values()) {
			init |= element.isInitiatorCredential();
			accept |= element.isAcceptorCredential();
		}
		// Usage is the union over all elements: one initiate-only element and one accept-only
		// element give INITIATE_AND_ACCEPT.
		return usage(init, accept);
	}

	public int getUsage(Oid mech) throws GSSException {
		GSSCredentialSpi element = element(mech);
		return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
	}

	public synchronized Oid[] getMechs() throws GSSException {
		checkDisposed();
		return new ArrayList<Oid>(elements.keySet()).toArray(new Oid[elements.size()]);
	}

	public synchronized void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
			throws GSSException {
		checkDisposed();
		GSSNameSpi nameElement = null;
		if (name != null) {
			// A name from another provider is rebuilt from its string and string type, so that an
			// element can be made for it.
			GSSNameImpl n = name instanceof GSSNameImpl ? (GSSNameImpl) name
					: new GSSNameImpl(manager, name.toString(), name.getStringNameType());
			nameElement = n.getElement(mech);
			if (mech == null) {
				// With no mechanism given, the mechanism of the name element decides it.
				mech = nameElement.getMechanism();
			}
		}
		// Checked before creation when the mechanism is known, so no element is built only to be
		// rejected.
		if (mech != null && elements.containsKey(mech)) {
			throw new GSSException(GSSException.DUPLICATE_ELEMENT, 0, "credential of " + mech + " already held");
		}
		GSSCredentialSpi element = manager.createMechCredential(nameElement, initLifetime, acceptLifetime,
				usage, mech);
		// Checked again after creation because, with a null mechanism, only the new element tells
		// which mechanism it belongs to.
		if (elements.containsKey(element.getMechanism())) {
			throw new GSSException(GSSException.DUPLICATE_ELEMENT);
		}
		elements.put(element.getMechanism(), element);
	}

	@Override
	public synchronized boolean equals(Object other) {
		// Two credentials are equal when they hold equal elements for the same mechanisms; map
		// equality ignores insertion order.
		return other instanceof GSSCredentialImpl
				&& elements.equals(((GSSCredentialImpl) other).elements);
	}

	@Override
	public synchronized int hashCode() {
		return elements.hashCode();
	}

	private GSSCredentialSpi element(Oid mech) throws GSSException {
		return element(mech, GSSException.BAD_MECH);
	}

	private synchronized GSSCredentialSpi element(Oid mech, int major) throws GSSException {
		checkDisposed();
		// A null mechanism picks the first element inserted.
		GSSCredentialSpi element = mech == null ? elements.values().iterator().next() : elements.get(mech);
		if (element == null) {
			throw new GSSException(major, 0, "no credential of " + mech);
		}
		return element;
	}

	private void checkDisposed() throws GSSException {
		if (disposed) {
			throw new GSSException(GSSException.NO_CRED, 0, "credential disposed");
		}
	}

	private static int lifetime(GSSCredentialSpi element) {
		// An element usable in both directions lasts only as long as its shorter lifetime: init
		// 600 and accept 3600 give 600.
		if (element.isInitiatorCredential() && element.isAcceptorCredential()) {
			return Math.min(element.getInitLifetime(), element.getAcceptLifetime());
		}
		return element.isInitiatorCredential() ? element.getInitLifetime() : element.getAcceptLifetime();
	}

	private static int usage(boolean init, boolean accept) {
		return init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
	}
}
