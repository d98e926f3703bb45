/*
 * Keeps a name as given (a string or bytes, plus a name type) and creates mechanism-specific
 * elements from it on demand through the manager, caching one per mechanism. A name becomes bound
 * to one mechanism through the constructors that take a mechanism, through importing an exported
 * name, or through wrapping an existing element. From then on it yields only that mechanism's
 * element. Comparison, hashing, export and canonicalize all go through getElement, so they may
 * create elements and can fail when the name type does not suit the mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS name: a string or bytes of a name type, with an element per mechanism
 * made when needed. A mechanism name (MN) is bound to one mechanism.
 */
public class GSSNameImpl implements GSSName {
	/**
	 * oid() turns a malformed string into IllegalStateException when the class loads.
	 */
	public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

	private final GSSManagerImpl manager;
	private final String nameStr;
	private final byte[] nameBytes;
	private final Oid nameType;
	private Oid mech; // non-null for an MN
	/**
	 * A cache of the created elements; a bound name holds only its own mechanism's element.
	 */
	private final Map<Oid, GSSNameSpi> elements = new HashMap<Oid, GSSNameSpi>();

	GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType) throws GSSException {
		this(manager, name, null, nameType, null);
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
		this(manager, null, name, nameType, null);
	}

	GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech) throws GSSException {
		this(manager, name, null, nameType, mech);
		// The private constructor uses mech only to skip the name-type check; canonicalizeTo then
		// creates the element for mech and binds the name to it.
		canonicalizeTo(mech);
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
		this(manager, null, name, nameType, mech);
		canonicalizeTo(mech);
	}

	GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) throws GSSException {
		this.manager = manager;
		this.nameStr = null;
		this.nameBytes = null;
		// nameStr and nameBytes stay null, so toString and comparisons go through the element.
		this.nameType = element.getStringNameType();
		this.mech = element.getMechanism();
		elements.put(mech, element);
	}

	private GSSNameImpl(GSSManagerImpl manager, String str, byte[] bytes, Oid nameType, Oid mech)
			throws GSSException {
		if (str == null && bytes == null) {
			throw new GSSException(GSSException.BAD_NAME, 0, "no name");
		}
		this.manager = manager;
		this.nameStr = str;
		// The bytes are cloned, so later changes to the caller's array do not alter this name.
		this.nameBytes = bytes == null ? null : bytes.clone();
		this.nameType = nameType;
		// An exported name is bound at once to the mechanism recorded inside it.
		if (NT_EXPORT_NAME.equals(nameType)) {
			if (bytes == null) {
				throw new GSSException(GSSException.BAD_NAME, 0, "an exported name is bytes");
			}
			importName(bytes);
		} else if (mech == null && nameType != null && manager.getMechsForName(nameType).length == 0) {
			throw new GSSException(GSSException.BAD_NAMETYPE, 0, "unsupported name type " + nameType);
		}
	}

	/** Reads an RFC 2743 exported name: 04 01, oid length (2), DER oid, the mechanism's name. */
	private void importName(byte[] token) throws GSSException {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(token));
			if (in.readUnsignedShort() != 0x0401) {
				throw new GSSException(GSSException.BAD_NAME, 0, "not an exported name");
			}
			byte[] der = new byte[in.readUnsignedShort()];
			in.readFully(der);
			Oid m = new Oid(der);
			// The mechanism's part starts after the two tag bytes, the two length bytes and the
			// DER OID, so an 11-byte OID puts it at offset 15.
			byte[] rest = Arrays.copyOfRange(token, 4 + der.length, token.length);
			GSSNameSpi element = manager.createNameElement(rest, NT_EXPORT_NAME, m);
			mech = element.getMechanism();
			elements.put(mech, element);
		} catch (IOException e) {
			throw new GSSException(GSSException.BAD_NAME, 0, "exported name too short");
		}
	}

	private void canonicalizeTo(Oid m) throws GSSException {
		// An unbound name becomes bound to whatever mechanism its element reports; a name already
		// bound accepts only its own mechanism or none.
		if (mech == null) {
			mech = getElement(m).getMechanism();
		} else if (m != null && !m.equals(mech)) {
			throw new GSSException(GSSException.BAD_MECH, 0, "name of another mechanism");
		}
	}

	/** This name's element of mechanism m (null: this name's or the default mechanism). */
	synchronized GSSNameSpi getElement(Oid m) throws GSSException {
		if (m == null) {
			m = mech != null ? mech : defaultMech();
		}
		// A cached element is returned as is, so repeated calls share one element.
		GSSNameSpi element = elements.get(m);
		if (element != null) {
			return element;
		}
		// A bound name never produces elements for other mechanisms.
		if (mech != null) {
			throw new GSSException(GSSException.BAD_MECH, 0, "name of another mechanism");
		}
		// A null name type skips this check and leaves the decision to the mechanism.
		if (nameType != null && !contains(manager.getNamesForMech(m), nameType)) {
			throw new GSSException(GSSException.BAD_NAMETYPE, 0, "unsupported name type " + nameType);
		}
		element = nameStr != null ? manager.createNameElement(nameStr, nameType, m)
				: manager.createNameElement(nameBytes, nameType, m);
		elements.put(m, element);
		return element;
	}

	private Oid defaultMech() throws GSSException {
		// The default is the manager's first factory; with no factory registered, the call fails
		// with BAD_MECH.
		if (manager.getMechFactory(null) == null) {
			throw new GSSException(GSSException.BAD_MECH, 0, "no mechanism");
		}
		return manager.getMechFactory(null).getMechanismOid();
	}

	public boolean equals(GSSName other) throws GSSException {
		if (other == this) {
			return true;
		}
		// An anonymous name equals only itself, through the identity test above.
		if (!(other instanceof GSSNameImpl) || isAnonymous() || other.isAnonymous()) {
			return false;
		}
		GSSNameImpl that = (GSSNameImpl) other;
		if (mech != null && that.mech != null && !mech.equals(that.mech)) {
			return false;
		}
		// Both sides are compared in one mechanism: the bound one if either side is bound, else
		// the default. For example, a host-based service name and a user name are compared through
		// their Kerberos elements.
		Oid m = mech != null ? mech : that.mech;
		return getElement(m).equals(that.getElement(m));
	}

	@Override
	public boolean equals(Object other) {
		try {
			// A failure to build an element counts as unequal, because Object.equals cannot throw.
			return other instanceof GSSName && equals((GSSName) other);
		} catch (GSSException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		try {
			// Hashes the string form of the element in this name's own mechanism or in the default
			// one, and gives 0 when no element can be made.
			return String.valueOf(getElement(null)).hashCode();
		} catch (GSSException e) {
			return 0;
		}
	}

	public GSSName canonicalize(Oid m) throws GSSException {
		// The result is a new bound name that wraps the element for m; a name bound to another
		// mechanism fails with BAD_MECH.
		return new GSSNameImpl(manager, getElement(m));
	}

	public byte[] export() throws GSSException {
		if (mech == null) {
			throw new GSSException(GSSException.NAME_NOT_MN);
		}
		byte[] der = mech.getDER();
		byte[] name = getElement(mech).export();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x04);
		out.write(0x01);
		// The OID length goes out as two big-endian bytes, matching readUnsignedShort in
		// importName: a length of 11 is written as 00 0B.
		out.write(der.length >>> 8);
		out.write(der.length);
		out.write(der, 0, der.length);
		out.write(name, 0, name.length);
		return out.toByteArray();
	}

	@Override
	public String toString() {
		if (nameStr != null) {
			return nameStr;
		}
		try {
			return String.valueOf(getElement(null));
		} catch (GSSException e) {
			// When no element can be made, falls back to decoding the raw bytes with the platform
			// charset.
			return new String(nameBytes);
		}
	}

	public Oid getStringNameType() throws GSSException {
		// An exported name reports its element's own string type.
		if (nameType != null && !NT_EXPORT_NAME.equals(nameType)) {
			return nameType;
		}
		return getElement(null).getStringNameType();
	}

	public boolean isAnonymous() {
		if (NT_ANONYMOUS.equals(nameType)) {
			return true;
		}
		// Only an element that a bound name already holds is consulted; none is created here.
		GSSNameSpi element = mech != null ? elements.get(mech) : null;
		return element != null && element.isAnonymousName();
	}

	public boolean isMN() {
		return mech != null;
	}

	private static boolean contains(Oid[] oids, Oid oid) {
		for (Oid o : oids) {
			if (oid.equals(o)) {
				return true;
			}
		}
		return false;
	}

	private static Oid oid(String s) {
		try {
			return new Oid(s);
		} catch (GSSException e) {
			throw new IllegalStateException(e);
		}
	}
}
