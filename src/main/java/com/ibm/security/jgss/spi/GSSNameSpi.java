package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** A mechanism's element of a GSS name. */
public interface GSSNameSpi {
	Provider getProvider();

	boolean equals(GSSNameSpi name) throws GSSException;

	/** The mechanism's part of an RFC 2743 exported name. */
	byte[] export() throws GSSException;

	Oid getMechanism();

	boolean isAnonymousName();

	Oid getStringNameType();
}
