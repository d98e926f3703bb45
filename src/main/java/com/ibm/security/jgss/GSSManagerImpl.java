/*
 * Implements GSSManager by sending every creation request to mechanism-specific factories looked
 * up in a MechanismRegistry that each instance builds for itself. The public factory methods wrap
 * names, credentials and contexts in GSSNameImpl, GSSCredentialImpl and GSSContextImpl, passing
 * this manager to them. Those wrappers can then call back into createNameElement,
 * createMechCredential and createMechContext, which find the factory for a mechanism Oid and
 * report BAD_MECH when none is registered. The mechanism Oids are built once at class load, and
 * two static helpers read system switches under privileged actions.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {
	/**
	 * Public, mutable and null until the static block succeeds; getDefaultMech returns
	 * MECH_TYPE_KRB5, so it returns null if that Oid failed.
	 */
	public static Oid MECH_TYPE_KRB5 = null;
	public static Oid MECH_TYPE_KRB5_RFC1510 = null;
	public static Oid MECH_TYPE_SPKM1 = null;
	public static Oid MECH_TYPE_SPKM2 = null;
	public static Oid MECH_TYPE_SPNEGO = null;

	/**
	 * Holds the mechanism-to-factory mapping that the provider ordering methods change; it is
	 * replaced only by a constructor.
	 */
	private MechanismRegistry registry = null;
	
	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
	/**
	 * Computed from the prefix at class load, so the prefix and its length cannot disagree.
	 */
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = 
		GSS_PROVIDER_PROPERTY_PREFIX.length();
	
	/**
	 * Built at class load by the xor helpers below; the index comments fix which entry each use
	 * refers to.
	 */
	private static final String[] messages = {
		/* 0 */		xorToString(xorChars("")),
		/* 1 */		xorToString(xorChars("")),
		/* 2 */		xorToString(xorChars("")),
		/* 3 */		xorToString(xorChars("")),
		/* 4 */		xorToString(xorChars("")),
		/* 5 */		xorToString(xorChars("")),
		/* 6 */		xorToString(xorChars("")),
		/* 7 */		xorToString(xorChars("")),
		/* 8 */		xorToString(xorChars(""))	
	};
	
	static {
		// Construction stops at the first bad Oid, so that Oid and every later one stay null while
		// earlier ones keep their values.
		try {
			MECH_TYPE_KRB5 = new Oid(messages[5]);
			MECH_TYPE_KRB5_RFC1510 = new Oid(messages[7]);
			MECH_TYPE_SPKM1 = new Oid(messages[4]);
			MECH_TYPE_SPKM2 = new Oid(messages[6]);
			MECH_TYPE_SPNEGO = new Oid(messages[8]);
		} catch (Exception e) {
			// Reported through a new Debug under the credential category, so it is printed only if
			// that category or the all bit is enabled.
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorToString(xorChars("")) + e);
		}
	}
	
	/**
	 * The debug options go straight to the registry; the no-argument constructor passes -1
	 * instead.
	 */
	public GSSManagerImpl(int debugOptions) throws GSSException
	{
		registry = new MechanismRegistry(debugOptions);
	}

	public GSSManagerImpl() throws GSSException {
		registry = new MechanismRegistry(-1);
	}

	@Override
	public Oid[] getMechs() {
		return registry.getAllMechs();
	}

	@Override
	public Oid[] getMechsForName(Oid nameType) {
		return registry.getMechsForName(nameType);
	}

	@Override
	public Oid[] getNamesForMech(Oid mech) throws GSSException {
		return registry.getNamesForMech(mech);
	}

	@Override
	public GSSName createName(String nameStr, Oid nameType) throws GSSException {
		// Every name carries this manager, so its mechanism elements later come from the same
		// registry.
		return new GSSNameImpl(this, nameStr, nameType);
	}

	@Override
	public GSSName createName(byte[] name, Oid nameType) throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	@Override
	public GSSName createName(String nameStr, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType, mech);
	}

	@Override
	public GSSName createName(byte[] name, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, nameType, mech);
	}

	@Override
	public GSSCredential createCredential(int usage) throws GSSException {
		return new GSSCredentialImpl(this, usage);
	}

	@Override
	public GSSCredential createCredential(GSSName name, int lifetime, Oid mech,
			int usage) throws GSSException {
		return new GSSCredentialImpl(this, name, lifetime, mech, usage);
	}

	@Override
	public GSSCredential createCredential(GSSName name, int lifetime,
			Oid[] mechs, int usage) throws GSSException {
		return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
	}

	@Override
	public GSSContext createContext(GSSName peer, Oid mech,
			GSSCredential myCred, int lifetime) throws GSSException {
		// In the org.ietf.jgss contract, this overload is for the initiator side, the
		// credential-only one for the acceptor side, and the byte array one imports an exported
		// context.
		return new GSSContextImpl(this, peer, mech, myCred, lifetime);
	}

	@Override
	public GSSContext createContext(GSSCredential myCred) throws GSSException {
		return new GSSContextImpl(this, myCred);
	}

	@Override
	public GSSContext createContext(byte[] interProcessToken)
			throws GSSException {
		return new GSSContextImpl(this, interProcessToken);
	}

	@Override
	public void addProviderAtFront(Provider p, Oid mech) throws GSSException {
		// The registry alone handles ordering; front or end decides which provider the registry
		// tries first for mech.
		registry.addProviderAtFront(p, mech);
	}

	@Override
	public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		registry.addProviderAtEnd(p, mech);
	}

	/**
	 * Returns true when the property is absent; otherwise Boolean parsing yields true only for
	 * "true" in any letter case, so a value such as "yes" gives false.
	 */
	public static boolean useSubjectCredsOnly()
	{
		String value = AccessController.doPrivileged(new GetUseSubjectCredsAction());
		if (value == null) return true; // default
		return new Boolean(value).booleanValue();
	}
	
	static final Oid getDefaultMech() {
		return MECH_TYPE_KRB5;
	}
	
	/**
	 * Returns whatever the registry maps whichMech to; every caller below checks for null before
	 * using it.
	 */
	MechanismFactory getMechFactory(Oid whichMech) {
		return registry.getFactory(whichMech);
	}
	
	GSSNameSpi createNameElement(String name, Oid nameType, Oid mechType)
		throws GSSException {
		MechanismFactory factory = getMechFactory(mechType);
		// A missing factory is passed to I18NException.throwGSSException as BAD_MECH, with the Oid
		// text as the message argument.
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[1],
					    new String[] {mechType.toString()});	
		return factory.getNameElement(name, nameType);
	}

	GSSNameSpi createNameElement(byte[] name, Oid nameType, Oid mechType)
		throws GSSException { 
		MechanismFactory factory = getMechFactory(mechType);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[1],
					    new String[] {mechType.toString()});	
		return factory.getNameElement(name, nameType);
	}


	/**
	 * Passes both lifetimes and the usage straight to the factory; the missing-mechanism case uses
	 * messages[3], while name elements use messages[1] and contexts use messages[0].
	 */
	public GSSCredentialSpi createMechCredential(GSSNameSpi name,
			int initLifetime, int acceptLifetime, int credUsage, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[3],
					    new String[] {mech.toString()});	
		return factory.getCredentialElement(name, initLifetime, acceptLifetime, credUsage);
	}
	
	/**
	 * The four overloads differ only in what the factory receives: a peer name with credential and
	 * lifetime, a credential alone, a credential plus the caller-level context, or an exported
	 * token.
	 */
	public GSSContextSpi createMechContext(GSSNameSpi name,
			GSSCredentialSpi cred, int lifetime, Oid mech) throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[0],
					    new String[] {mech.toString()});	
		return factory.getMechanismContext(name, cred, lifetime);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[0],
					    new String[] {mech.toString()});	
		return factory.getMechanismContext(cred);
	}
	 
	public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech,
					       GSSContext user)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[0],
					    new String[] {mech.toString()});	
		return factory.getMechanismContext(cred, user);
	}

	public GSSContextSpi createMechContext(byte[] exportToken, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					    messages[0],
					    new String[] {mech.toString()});	
		return factory.getMechanismContext(exportToken);
	}

	/**
	 * Wraps an existing mechanism name element back into a GSSNameImpl bound to this manager.
	 */
	public GSSNameImpl	createName(GSSNameSpi name)
		throws GSSException
	{	
		return new GSSNameImpl(this, name);	
	}
	
	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi dstCred)
		throws GSSException
	{
		return new GSSCredentialImpl(this, dstCred);
	}
	
	/**
	 * True only when the property is present and equals messages[2] ignoring case; null or any
	 * other value gives false.
	 */
	public static boolean useAllCreds() {
		String value = AccessController.doPrivileged(new GetUseAllCredsAction());
		if (value != null && messages[2].equalsIgnoreCase(value))	
		{
			return true;
		}
		return false;
	}
	
	// a one-character string gets an extra mask on its character
	private static char[] xorChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 7;
		}
		return chars;
	}
	
	/**
	 * XORs each character in place with 73, 65, 11, 118 or 7 according to its position modulo 5,
	 * then interns the result.
	 */
	private static String xorToString(char[] xored)
	{
		for (int i = 0; i < xored.length; i++)
		{
			switch (i % 5)
			{
			case 0:
				xored[i] ^= 73;
			break;
			case 1:
				xored[i] ^= 65;
			break;
			case 2:
				xored[i] ^= 11;
			break;
			case 3:
				xored[i] ^= 118;
			break;
			default:;
				xored[i] ^= 7;
			}

		}
		return new String(xored).intern();
	}
}
