package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosName
		implements GSSNameSpi {
	private PrincipalName principal = null;
	private Debug debug = new Debug();
	// The oid for the name type we were originally instantiated with
	private Oid stringNameType = null;

	private static Oid krb5PrincipalOid;
	private static Charset charset;

	private static final String[] strings =
			{ decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")),
					decryptString(xorChars("")), decryptString(xorChars("")) };

	static {
		try {
			krb5PrincipalOid = new Oid(strings[36]);
		} catch (Exception e) {
			new Debug()
					.out(
							Debug.OPTS_CAT_CREDENTIAL,
							decryptString(xorChars("")) + e);
		}
	}

	private static final Oid[] supportedNameTypes =
			{ GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME,
					GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS,
					GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5PrincipalOid };

	/**
	 * Returns the Provider that created this mechanism name.
	 */
	@Override
	public Provider getProvider() {
		return Krb5MechFactory.getKrb5Provider();
	}

	/**
	 * Compares the specified name with this name for equality.
	 * @param name to be compared with.
	 * @return true if they both refer to the same entity, else false.
	 */
	@Override
	public boolean equals(final GSSNameSpi name) throws GSSException {
		if (name == null || !(name instanceof KerberosName) || isAnonymousName() || name.isAnonymousName()) {
			return false;
		}
		final KerberosName kname = (KerberosName) name;
		if (principal == null || kname.principal == null) {
			return false;
		}
		return principal.equals(kname.principal);
	}

	/**
	 * Returns a flat name representation for this object: a four-byte
	 * big-endian length followed by the encoded principal name.
	 * @return the flat name representation for this object
	 */
	@Override
	public byte[] export() throws GSSException {
		if (this.principal == null) {
			return new byte[0];
		}
		try {
			final String pString = principal.toString();

			if (CharsetSelector.useAlternateCharset()) {
				charset = Charset.forName(strings[14]);
			} else {
				charset = Charset.forName(strings[15]);
			}
			final byte[] pBytes = pString.getBytes(charset);

			final int pBytesLen = pBytes.length;
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Principal name length
			baos.write((pBytesLen >>> 24) & 0xFF);
			baos.write((pBytesLen >>> 16) & 0xFF);
			baos.write((pBytesLen >>> 8) & 0xFF);
			baos.write((pBytesLen >>> 0) & 0xFF);

			// Principal name
			baos.write(pBytes, 0, pBytesLen);

			return baos.toByteArray();

		} catch (final Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[16],
					new String[] { e.toString() });
		}
		return null; // Will never reach here
	}

	/**
	 * Returns the mechanism oid for this object.
	 * @return the mechanism oid for this object.
	 */
	@Override
	public Oid getMechanism() {
		return Krb5MechFactory.getKrb5MechOid();
	}

	/**
	 * Returns the string representation for this object.
	 * @return the string representation for this object.
	 */
	@Override
	public String toString() {
		if (principal != null) {
			return principal.toString();
		} else {
			return null;
		}
	}

	/**
	 * Tests if this name object represents an Anonymous name. Name
	 * objects representing a particular principal will return false.
	 * @return true if this name represents an Anonymous entity, else false.
	 */
	@Override
	public boolean isAnonymousName() {
		if (stringNameType != null && stringNameType.equals(GSSName.NT_ANONYMOUS)) {
			return true;
		} else {
			return false;
		}
	}

	// Name types supported by this implementation
	static Oid[] getSupportedNameTypes() {
		return supportedNameTypes;
	}

	/**
	 * Imports a name from the flat name representation written by export().
	 * @param externalName the name in flat name format.
	 * @exception GSSException with major code BAD_NAME.
	 */
	private PrincipalName parseExportName(final byte[] externalName)
			throws GSSException {

		int position = 0;
		if (externalName.length < position + 4) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[28],
					new Integer[] { new Integer(externalName.length) });
		}
		// Name length
		final int pLen = ((externalName[position] & 0xff) << 24) + ((externalName[position + 1] & 0xff) << 16) + ((externalName[position + 2] & 0xff) << 8) + ((externalName[position + 3] & 0xff) << 0);
		position += 4;
		if (externalName.length < position + pLen) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[28],
					new Integer[] { new Integer(externalName.length) });
		}
		// Extract the principal name
		final byte[] pBytes = new byte[pLen];
		System.arraycopy(externalName, position, pBytes, 0, pLen);

		String pString = null;
		try {

			if (CharsetSelector.useAlternateCharset()) {
				pString = new String(pBytes, strings[14]);
			} else {
				pString = new String(pBytes, strings[25]);

			}
		} catch (final Exception e) {
			pString = new String(pBytes);
		}
		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[27] + pString);
		try {
			return new PrincipalName(pString);
		} catch (final KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(),
					strings[12], new String[] { e.toString() });
		} catch (final Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7],
					new String[] { e.toString() });
		}

		return null;
	}

	private void initName(final String name, Oid nameOid)
			throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22]);
		}

		// Set it to user name if nameOid is null
		if (nameOid == null) {
			nameOid = GSSName.NT_USER_NAME;
		}

		else if (!nameOid.containedIn(getSupportedNameTypes())) {
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[23],
					new String[] { nameOid.toString() });
		}

		// Keep track of the name type that was passed to us
		stringNameType = nameOid;

		resolveName(name, nameOid);
	}

	/**
	 * Imports a name in string form and interprets it based on the
	 * specified name type.
	 * @param name the string representation of the name
	 * @param nameOid the name type for interpreting the name
	 * @exception GSSException with major codes BAD_NAME, BAD_NAMETYPE.
	 */
	KerberosName(final String name, final Oid nameOid)
			throws GSSException {
		initName(name, nameOid);
	}

	/**
	 * Imports a name that is contained in a byte array.
	 * @param name the string representation of the name as a byte array
	 * @param nameOid specifies the type of the name in the byte array
	 * @exception GSSException with major codes BAD_NAME, BAD_NAMETYPE.
	 */
	KerberosName(final byte[] name, final Oid nameOid)
			throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22]);
		}

		// Check for a flat name
		if (nameOid != null && nameOid.equals(GSSName.NT_EXPORT_NAME)) {
			principal = parseExportName(name);
			return;
		}

		String strName = null;
		try {

			if (CharsetSelector.useAlternateCharset()) {
				strName = new String(name, strings[14]);
			} else {
				strName = new String(name, strings[25]);
			}
		} catch (final UnsupportedEncodingException e) {
			strName = new String(name);
		}

		initName(strName, nameOid);
	}

	KerberosName(final PrincipalName princ) throws GSSException {
		if (princ == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22]);
		}
		principal = princ;
		if (principal != null) {
			try {
				final int krbNameType = principal.getNameType();
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[35] + krbNameType);
				stringNameType = oidForNameType(krbNameType);
			} catch (final Exception e) {
				stringNameType = null;
			}

		}

	}

	private void resolveName(String name, final Oid nameOid)
			throws GSSException {

		// Name used for the realm permission check
		String principalName = name;

		if (nameOid.equals(GSSName.NT_HOSTBASED_SERVICE) || nameOid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
			// Check if a host is specified

			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[4] + name);

			if (isServicePrincipal(name)) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, name + strings[0]);
			} else {

				final String qualName = qualifyHostName(name);

				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[10] + qualName);

				final int pos = qualName.indexOf('@');
				if (pos == -1) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2],
							new String[] { strings[6], qualName });
				}

				// Now we also have to deal with updating the service side
				// principal for something.machine.dom@machine.dom
				// Right now, it is something/machine.dom
				final String servicePrincipal = qualName.replace('@', '/');
				final String host = servicePrincipal.substring(pos + 1);
				// Check for unexpected port specified with host
				final int colonPort = host.lastIndexOf(':');
				final String hostWithoutPort = (colonPort > 0) ? host.substring(0, colonPort) : host;

				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[13] + hostWithoutPort);
				final String realm = lookupRealm(hostWithoutPort);

				if (realm == null) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[8],
							new String[] { servicePrincipal });
				}
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[3] + realm);

				// Construct the service principal
				principalName = servicePrincipal;
				name = servicePrincipal + "@" + realm;
			}

		}

		else if (nameOid.equals(GSSName.NT_USER_NAME)) {
			Config config = null;
			try {
				config = Config.getInstance();
			} catch (final Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[9], new String[] { e.toString() });
			}
			if (name.indexOf('@') == -1) {
				// Add a default realm name
				final String defRealm = config.getDefault(strings[5], strings[1]);
				name = name + "@" + defRealm;
			}
		}

		final int nameType = nameTypeCode(nameOid);

		// Now check the permission :
		// If default realm is not used then check for the permission.
		try {
			checkRealmPermission(new PrincipalName(principalName, nameType));
		} catch (final Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7],
					new String[] { e.toString() });
		}

		try {
			principal = new PrincipalName(name, nameType);
		} catch (final KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(),
					strings[12], new String[] { e.toString() });
		} catch (final Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7],
					new String[] { e.toString() });
		}

		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[11] + principal.toString());
	}

	private void checkRealmPermission(final PrincipalName name)
			throws GSSException {
		if (name.isRealmDeduced() && !Realm.AUTODEDUCEREALM) {
			final SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				try {
					sm.checkPermission(new ServicePermission("" + name.getRealmAsString(), ""));
				} catch (final SecurityException e) {
					throw new GSSException(GSSException.FAILURE);
				}
			}
		}
	}

	public Oid getStringNameType() {
		return stringNameType;
	}

	private static Oid oidForNameType(final int nameType)
			throws GSSException {
		Oid oid = null;
		switch (nameType) {
			case PrincipalName.KRB_NT_PRINCIPAL:
				oid = GSSName.NT_USER_NAME;
				break;
			case 3:
				oid = GSSName.NT_HOSTBASED_SERVICE;
				break;
			case 0:
				oid = GSSName.NT_USER_NAME;
				break;
			default:
				I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[26],
						new Integer[] { new Integer(nameType) });
		}
		return oid;
	}

	private static int nameTypeCode(final Oid nameOid)
			throws GSSException {
		if (nameOid.equals(GSSName.NT_USER_NAME) || nameOid.equals(krb5PrincipalOid)) {
			return PrincipalName.KRB_NT_PRINCIPAL;
		} else if (nameOid.equals(GSSName.NT_HOSTBASED_SERVICE) || nameOid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
			return 3; // Kerberos service with host name type
		} else {
			return 0; // Kerberos unknown name type
		}
	}

	private boolean isServicePrincipal(final String name) {
		final int pos = name.indexOf('/');
		if (pos <= 0) {
			return false;
		}

		final int amPos = name.indexOf('@', pos);
		if (amPos > pos) {
			return true;
		} else {
			return false;
		}
	}

	private String lookupRealm(final String host)
			throws GSSException {

		String realm = null;

		String domain = null;

		Config config = null;
		try {
			config = Config.getInstance();
		} catch (final KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9],
					new String[] { e.toString() });
		}

		realm = config.getDefault(host, strings[17]);

		if (realm == null) {

			// a host in a domain: the domain's realm comes before the default realm
			if (host.indexOf('.') != -1 || (realm = getDefaultRealm()) == null) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19]);
				final int firstDot = host.indexOf('.');
				if (firstDot != -1) {
					domain = host.substring(firstDot);
				}
				if (domain != null) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + domain);
					realm = config.getDefault(domain, strings[17]);
					// else the default realm; else the domain name is realm
					if (realm == null && (realm = getDefaultRealm()) == null) {
						debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18]);
						realm = domain.substring(1).toUpperCase();
					}
				} else {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[20]);
					realm = config.getDefault(strings[5], strings[1]);

				}
			}
		}
		return realm;
	}

	/*
	 * Qualifies a service name with a host name: the local host if none is
	 * given, and the canonical host name when DNS realm lookup is enabled.
	 */
	private String qualifyHostName(final String name)
			throws GSSException {

		try {
			final String atSign = "@";
			final int atPosition = name.indexOf('@');

			String hostName;
			String serviceName;
			if (atPosition == -1) {
				hostName = InetAddress.getLocalHost().getHostName();
				serviceName = name;
			} else {
				// Reject malformed names
				if (name.startsWith(atSign) || name.endsWith(atSign)) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[30],
							new String[] { name, atSign });
				}
				if (name.charAt(atPosition - 1) == '\\') {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[32],
							new String[] { name, atSign });
				}
				if (name.indexOf('@', atPosition + 1) != -1) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[34],
							new String[] { name, atSign });
				}

				hostName = name.substring(atPosition + 1);
				serviceName = name.substring(0, atPosition);
			}

			String cName = null;

			final Config config = Config.getInstance();
			if (config.useDNS_Realm()) {
				try {
					cName = InetAddress.getByName(InetAddress.getByName(hostName)
							.getHostAddress())
							.getHostName();
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[31] + cName);
				} catch (final Exception ue) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[33]);
					cName = null;
				}
			}

			if (cName != null) {
				hostName = cName;
			}

			return serviceName + atSign + hostName.toLowerCase();

		} catch (final GSSException ge) {
			throw ge;
		} catch (final Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[29],
					new String[] { e.toString() });
			return null; // Will never reach here
		}
	}

	// Methods specific for the Kerberos implementation

	String getRealm() {
		String realm = null;
		if (principal != null) {
			realm = principal.getRealmString();
		}

		if (realm == null) {
			realm = getDefaultRealm();
		}

		return realm;
	}

	PrincipalName getPrincipal() {
		return principal;
	}

	static String toPrincipalString(final String name)
			throws GSSException {
		return toPrincipal(name).toString();
	}

	static PrincipalName toPrincipal(final String name)
			throws GSSException {
		String tmpName = name;
		if (tmpName == null) {
			tmpName = strings[24];
		}

		return new KerberosName(tmpName,
				GSSName.NT_HOSTBASED_SERVICE).getPrincipal();
	}

	static String getDefaultRealm() {
		String defaultRealm = null;
		Config config = null;
		try {
			config = Config.getInstance();
			defaultRealm = config.getDefaultRealm();
		} catch (final KrbException ex) {
			return null; // we don't really care about the exception here
		}

		return defaultRealm;
	}

	private static char[] xorChars(final String s) {
		final char[] ca = s.toCharArray();
		if (ca.length == 1) {
			ca[0] ^= 30;
		}
		return ca;
	}

	private static String decryptString(final char[] ca) {
		for (int i = 0, length = ca.length; i < length; i++) {
			switch (i % 5) {
				case 0:
					ca[i] ^= 120;
					break;
				case 1:
					ca[i] ^= 104;
					break;
				case 2:
					ca[i] ^= 64;
					break;
				case 3:
					ca[i] ^= 96;
					break;
				default:
					ca[i] ^= 30;
			}
		}
		return new String(ca).intern();
	}
}
