package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** Makes a mechanism's names, credentials and contexts. */
public interface MechanismFactory {
	GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

	GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

	/** A null name asks for the default credentials. */
	GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
			int acceptLifetime, int usage) throws GSSException;

	/** Initiator; a null credential: the default one. */
	GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred,
			int lifetime) throws GSSException;

	/** Acceptor; a null credential: the default one. */
	GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException;

	GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext user)
			throws GSSException;

	/** Imports an exported context. */
	GSSContextSpi getMechanismContext(byte[] exportToken) throws GSSException;

	Oid getMechanismOid();

	Oid[] getNameTypes();

	Provider getProvider();
}
