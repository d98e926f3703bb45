package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** A mechanism's element of a GSS credential. */
public interface GSSCredentialSpi {
	GSSNameSpi getName() throws GSSException;

	/** Seconds left for initiating, 0 when it cannot initiate. */
	int getInitLifetime();

	/** Seconds left for accepting, 0 when it cannot accept. */
	int getAcceptLifetime();

	boolean isInitiatorCredential();

	boolean isAcceptorCredential();

	Oid getMechanism();

	void dispose() throws GSSException;
}
