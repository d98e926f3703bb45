/*
 * Makes the Kerberos V5 mechanism's names, credentials and security contexts for the GSS layer,
 * and publishes one static provider whose single property maps the GSS provider prefix plus the
 * mechanism OID to this class's name. Names are KerberosName objects, credentials come from
 * Krb5Credential.getInstance, and contexts are Krb5Context objects built for an initiator, an
 * acceptor or an imported export token. SPI objects handed in are type-checked before they are
 * cast, so a name or credential of another mechanism fails with a GSSException rather than a
 * ClassCastException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** The Kerberos V5 mechanism (RFC 4121). */
public final class Krb5MechFactory implements MechanismFactory {
	/**
	 * Must stay above PROVIDER: static fields initialize in text order, and the Krb5Provider
	 * constructor reads KRB5_OID, which would still be null if PROVIDER came first.
	 */
	private static final Oid KRB5_OID = oid("1.2.840.113554.1.2.2");
	private static final Provider PROVIDER = new Krb5Provider();

	/** The provider whose property names this factory for the Kerberos mechanism. */
	private static final class Krb5Provider extends Provider {
		private static final long serialVersionUID = 1L;

		Krb5Provider() {
			super("GSSKerberosV5", 1.0, "Kerberos V5 GSS-API mechanism");
			// The key is the prefix followed by the dotted OID string; the value is the factory's
			// class name.
			put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + KRB5_OID, Krb5MechFactory.class.getName());
		}
	}

	public static Provider getKrb5Provider() {
		return PROVIDER;
	}

	public static Oid getKrb5MechOid() {
		return KRB5_OID;
	}

	public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
		return new KerberosName(name, nameType);
	}

	public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
		return new KerberosName(name, nameType);
	}

	public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
			int usage) throws GSSException {
		// A null name passes through to ask for the default credential; any other name that is not
		// a KerberosName is BAD_NAME.
		if (name != null && !(name instanceof KerberosName)) {
			throw new GSSException(GSSException.BAD_NAME, 0, "not a Kerberos name");
		}
		return Krb5Credential.getInstance((KerberosName) name, usage);
	}

	public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime)
			throws GSSException {
		// Unlike the credential path, a null peer fails here too, since instanceof is false for
		// null.
		if (!(peer instanceof KerberosName)) {
			throw new GSSException(GSSException.BAD_NAME, 0, "not a Kerberos name");
		}
		return new Krb5Context((KerberosName) peer, credential(cred), lifetime);
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException {
		return new Krb5Context(credential(cred));
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext user) throws GSSException {
		return getMechanismContext(cred);
	}

	public GSSContextSpi getMechanismContext(byte[] exportToken) throws GSSException {
		return new Krb5Context(exportToken);
	}

	public Oid getMechanismOid() {
		return KRB5_OID;
	}

	/** The name types of KerberosName that are known. */
	public Oid[] getNameTypes() {
		List<Oid> types = new ArrayList<Oid>();
		for (Oid type : KerberosName.getSupportedNameTypes()) {
			if (type != null) {
				types.add(type);
			}
		}
		return types.toArray(new Oid[types.size()]);
	}

	public Provider getProvider() {
		return PROVIDER;
	}

	// null: the context takes the default credential when it needs one
	private static Krb5Credential credential(GSSCredentialSpi cred) throws GSSException {
		if (cred != null && !(cred instanceof Krb5Credential)) {
			throw new GSSException(GSSException.NO_CRED, 0, "not a Kerberos credential");
		}
		return (Krb5Credential) cred;
	}

	private static Oid oid(String s) {
		try {
			return new Oid(s);
		} catch (GSSException e) {
			throw new IllegalStateException(e);
		}
	}
}
