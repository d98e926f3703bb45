package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context. Context tokens pass without their RFC 2743
 * header, which GSSContextImpl adds and strips.
 */
public interface GSSContextSpi {
	/** Context flags (RFC 2744 values). */
	int DELEG = 1;
	int MUTUAL = 2;
	int REPLAY = 4;
	int SEQUENCE = 8;
	int CONF = 16;
	int INTEG = 32;
	int ANON = 64;

	Oid getMech();

	boolean isInitiator();

	/** The next initiator token, or null; inToken is null on the first call. */
	byte[] initSecContext(byte[] inToken, int reqFlags, ChannelBinding cb) throws GSSException;

	/** The acceptor's answer, or null when there is none. */
	byte[] acceptSecContext(byte[] inToken, ChannelBinding cb) throws GSSException;

	boolean isEstablished();

	/** The flags in force: requested until established, then negotiated. */
	int getFlags();

	/** Seconds left. */
	int getLifetime();

	GSSNameSpi getSrcName() throws GSSException;

	GSSNameSpi getTargName() throws GSSException;

	int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

	byte[] wrap(byte[] in, int offset, int len, MessageProp prop) throws GSSException;

	byte[] unwrap(byte[] in, int offset, int len, MessageProp prop) throws GSSException;

	void unwrap(InputStream is, OutputStream os, MessageProp prop) throws GSSException;

	byte[] getMIC(byte[] in, int offset, int len, MessageProp prop) throws GSSException;

	void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg, int msgOffset, int msgLen,
			MessageProp prop) throws GSSException;

	/** The mechanism's export bytes; the context can no longer be used. */
	byte[] export() throws GSSException;

	void dispose();
}
