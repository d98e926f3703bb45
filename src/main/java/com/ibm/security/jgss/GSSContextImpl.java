/*
 * Wraps a mechanism context behind the GSSContext interface. An initiator fixes its mechanism up
 * front or takes the default, while an acceptor or an imported context learns it from the header
 * of the first token read. Each incoming context token passes through readToken, which strips the
 * header and checks the mechanism, and each outgoing token passes through frame. The mechanism
 * context spi is created on the first init or accept call, and until then the request setters and
 * flag getters work on reqFlags and reqLifetime. Once the context is disposed or exported, calls
 * that check openness fail with NO_CONTEXT.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSS security context. It frames and unframes the context tokens (RFC 2743
 * 3.1) and hands the rest to its mechanism's context, which an acceptor makes
 * when the first token names the mechanism.
 */
public class GSSContextImpl implements GSSContext {
	private final GSSManagerImpl manager;
	private final boolean initiator;
	/**
	 * The initiator's peer; it stays null for an acceptor, whose target name comes from spi
	 * instead.
	 */
	private GSSName targName;
	/**
	 * Null until chosen: by the initiator's constructor, by init through defaultMech, or by the
	 * first token readToken sees; after that, each token must carry this mechanism.
	 */
	private Oid mech;
	private GSSCredential myCred;
	private int reqLifetime = DEFAULT_LIFETIME;
	/**
	 * Services requested on every initSecContext call. They start as mutual authentication, replay
	 * and sequence detection, confidentiality and integrity, and only an initiator can change
	 * them, and only before spi exists.
	 */
	private int reqFlags = GSSContextSpi.MUTUAL | GSSContextSpi.REPLAY | GSSContextSpi.SEQUENCE
			| GSSContextSpi.CONF | GSSContextSpi.INTEG;
	private ChannelBinding channelBinding;
	/**
	 * Null until the first token is made or read; whether it is null tells the request setters and
	 * getters if the exchange has started.
	 */
	private GSSContextSpi spi;
	private boolean disposed;

	/** Initiator. */
	GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
			throws GSSException {
		if (peer == null) {
			throw new GSSException(GSSException.BAD_NAME, 0, "no target name");
		}
		this.manager = manager;
		this.initiator = true;
		this.targName = peer;
		this.mech = mech;
		this.myCred = myCred;
		this.reqLifetime = lifetime;
	}

	/** Acceptor. */
	GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) {
		this.manager = manager;
		this.initiator = false;
		this.myCred = myCred;
	}

	/** Imports a context written by export(). */
	GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
		this.manager = manager;
		// mech is still null here, so readToken takes it from the token header; this must happen
		// before createMechContext, which receives that mechanism.
		byte[] inner = readToken(new ByteArrayInputStream(interProcessToken));
		spi = manager.createMechContext(inner, mech);
		// Whether an imported context initiates is known only from the mechanism's state.
		initiator = spi.isInitiator();
	}

	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
		// Before the first token there is nothing to read, so inputBuf is ignored and init starts
		// the exchange; after that, the peer's framed token is unframed first.
		return init(spi == null ? null : readToken(new ByteArrayInputStream(inputBuf, offset, len)));
	}

	public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		// Returns the number of bytes written, or 0 when the mechanism produced no token; on the
		// first call the input stream is left unread.
		return write(init(spi == null ? null : readToken(inStream)), outStream);
	}

	private synchronized byte[] init(byte[] inner) throws GSSException {
		checkOpen();
		if (!initiator) {
			throw new GSSException(GSSException.FAILURE, 0, "an acceptor cannot initiate");
		}
		if (spi == null) {
			if (mech == null) {
				// A context created with a null mechanism uses GSSManagerImpl's default, or
				// Kerberos 5 when no default is set.
				mech = defaultMech();
			}
			if (!(targName instanceof GSSNameImpl)) {
				throw new GSSException(GSSException.BAD_NAME, 0, "not a name of this provider");
			}
			// Resolves the target to this mechanism's element, creating it on first use; a name
			// bound to another mechanism fails with BAD_MECH.
			GSSNameSpi name = ((GSSNameImpl) targName).getElement(mech);
			GSSContextSpi first = manager.createMechContext(name, credential(true), reqLifetime, mech);
			byte[] token = frame(first.initSecContext(null, reqFlags, channelBinding));
			spi = first; // only once the first token is made: a failed start can be tried again
			return token;
		}
		// In later rounds, a null result from the mechanism stays null, meaning there is no token
		// to send.
		return frame(spi.initSecContext(inner, reqFlags, channelBinding));
	}

	public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
		// readToken runs before accept, so an acceptor's mech is already set from the header when
		// accept creates spi.
		return accept(readToken(new ByteArrayInputStream(inToken, offset, len)));
	}

	public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		write(accept(readToken(inStream)), outStream);
	}

	private synchronized byte[] accept(byte[] inner) throws GSSException {
		checkOpen();
		if (initiator) {
			throw new GSSException(GSSException.FAILURE, 0, "an initiator cannot accept");
		}
		if (spi == null) {
			// The acceptor's mechanism context is made on the first token, with myCred's acceptor
			// element for the mechanism that token named.
			spi = manager.createMechContext(credential(false), mech);
		}
		return frame(spi.acceptSecContext(inner, channelBinding));
	}

	// the element of myCred for mech, or null for the default credential
	private GSSCredentialSpi credential(boolean initiate) throws GSSException {
		// A null credential asks the mechanism for its default credential.
		if (myCred == null) {
			return null;
		}
		if (!(myCred instanceof GSSCredentialImpl)) {
			throw new GSSException(GSSException.NO_CRED, 0, "not a credential of this provider");
		}
		// Fails with NO_CRED when there is no element for mech or the element cannot be used in
		// this direction.
		return ((GSSCredentialImpl) myCred).getElement(mech, initiate);
	}

	/** Reads a framed token; the first one sets the mechanism, later ones must name it. */
	private byte[] readToken(InputStream in) throws GSSException {
		TokenHeader header = new TokenHeader(in);
		// For an acceptor's first token this chooses the mechanism; for an initiator mech is
		// already set, so the peer must answer in that mechanism.
		if (mech == null) {
			mech = header.getMechanism();
		} else if (!mech.equals(header.getMechanism())) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "token of mechanism " + header.getMechanism());
		}
		int len = header.getMechTokenLen();
		// A negative length would make the array allocation fail, so it is rejected as a defective
		// token first.
		if (len < 0) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "bad token length " + len);
		}
		byte[] inner = new byte[len];
		try {
			// readFully either fills all len bytes or throws, so a truncated stream becomes
			// DEFECTIVE_TOKEN instead of a short array.
			new DataInputStream(in).readFully(inner);
		} catch (IOException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "token shorter than its header says");
		}
		return inner;
	}

	private byte[] frame(byte[] inner) throws GSSException {
		// A null token passes through unframed, so callers can tell that there is nothing to send.
		return inner == null ? null : TokenHeader.frame(mech, inner);
	}

	private static int write(byte[] token, OutputStream out) throws GSSException {
		if (token == null) {
			return 0;
		}
		try {
			out.write(token);
			out.flush();
		} catch (IOException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
		return token.length;
	}

	/**
	 * Reads in 4096-byte chunks up to end of stream; the stream forms of wrap, getMIC and
	 * verifyMIC therefore buffer the whole message first.
	 */
	private static byte[] readAll(InputStream in) throws GSSException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
		return out.toByteArray();
	}

	private static Oid defaultMech() {
		Oid m = GSSManagerImpl.getDefaultMech();
		return m != null ? m : Krb5MechFactory.getKrb5MechOid();
	}

	private void checkOpen() throws GSSException {
		if (disposed) {
			throw new GSSException(GSSException.NO_CONTEXT, 0, "context disposed");
		}
	}

	/**
	 * Every per-message call goes through here, so each one fails with NO_CONTEXT both before
	 * establishment and after dispose or export.
	 */
	private GSSContextSpi established() throws GSSException {
		checkOpen();
		if (!isEstablished()) {
			throw new GSSException(GSSException.NO_CONTEXT, 0, "context not established");
		}
		return spi;
	}

	public boolean isEstablished() {
		// disposed is tested first, so a disposed or exported context never reports itself
		// established even though spi still exists.
		return !disposed && spi != null && spi.isEstablished();
	}

	public synchronized void dispose() throws GSSException {
		if (spi != null) {
			// There is no checkOpen here, so disposing an already exported context still disposes
			// its mechanism context.
			spi.dispose();
		}
		disposed = true;
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
		return established().getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		// A null msgProp requests QOP 0 with confidentiality; the unwrap, getMIC and verifyMIC
		// defaults pass false instead.
		return established().wrap(inBuf, offset, len, msgProp != null ? msgProp : new MessageProp(0, true));
	}

	public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		byte[] data = readAll(inStream);
		write(wrap(data, 0, data.length, msgProp), outStream);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return established().unwrap(inBuf, offset, len, msgProp != null ? msgProp : new MessageProp(0, false));
	}

	public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		// Unlike the stream form of wrap, the streams are handed straight to the mechanism instead
		// of being buffered with readAll.
		established().unwrap(inStream, outStream, msgProp != null ? msgProp : new MessageProp(0, false));
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
		return established().getMIC(inMsg, offset, len, msgProp != null ? msgProp : new MessageProp(0, false));
	}

	public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		byte[] data = readAll(inStream);
		write(getMIC(data, 0, data.length, msgProp), outStream);
	}

	public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
			MessageProp msgProp) throws GSSException {
		established().verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen,
				msgProp != null ? msgProp : new MessageProp(0, false));
	}

	public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
		byte[] token = readAll(tokStream);
		byte[] msg = readAll(msgStream);
		verifyMIC(token, 0, token.length, msg, 0, msg.length, msgProp);
	}

	/** The mechanism's token of the context's state; the context can no longer be used. */
	public synchronized byte[] export() throws GSSException {
		// established() throws before disposed is set, so an export attempt on a context that is
		// not ready leaves it usable.
		byte[] token = frame(established().export());
		disposed = true;
		return token;
	}

	private void request(int flag, boolean state) {
		// Changes count only for an initiator before spi exists; later calls, and all calls on an
		// acceptor, are ignored without error. For example, requestCredDeleg(true) on a fresh
		// initiator adds DELEG to the default flags.
		if (initiator && spi == null) {
			reqFlags = state ? reqFlags | flag : reqFlags & ~flag;
		}
	}

	public void requestMutualAuth(boolean state) {
		request(GSSContextSpi.MUTUAL, state);
	}

	public void requestReplayDet(boolean state) {
		request(GSSContextSpi.REPLAY, state);
	}

	public void requestSequenceDet(boolean state) {
		request(GSSContextSpi.SEQUENCE, state);
	}

	public void requestCredDeleg(boolean state) {
		request(GSSContextSpi.DELEG, state);
	}

	public void requestAnonymity(boolean state) {
		request(GSSContextSpi.ANON, state);
	}

	public void requestConf(boolean state) {
		request(GSSContextSpi.CONF, state);
	}

	public void requestInteg(boolean state) {
		request(GSSContextSpi.INTEG, state);
	}

	public void requestLifetime(int lifetime) {
		// The same rule as request: ignored on an acceptor or once the exchange has started.
		if (initiator && spi == null) {
			reqLifetime = lifetime;
		}
	}

	public void setChannelBinding(ChannelBinding cb) {
		channelBinding = cb;
	}

	// requested flags until the mechanism context has its own
	private boolean flag(int flag) {
		// An acceptor reports every service as off until its first token creates spi.
		return ((spi != null ? spi.getFlags() : initiator ? reqFlags : 0) & flag) != 0;
	}

	public boolean getCredDelegState() {
		return flag(GSSContextSpi.DELEG);
	}

	public boolean getMutualAuthState() {
		return flag(GSSContextSpi.MUTUAL);
	}

	public boolean getReplayDetState() {
		return flag(GSSContextSpi.REPLAY);
	}

	public boolean getSequenceDetState() {
		return flag(GSSContextSpi.SEQUENCE);
	}

	public boolean getAnonymityState() {
		return flag(GSSContextSpi.ANON);
	}

	public boolean isTransferable() {
		// Both transferability and protection readiness are equated with establishment.
		return isEstablished();
	}

	public boolean isProtReady() {
		return isEstablished();
	}

	public boolean getConfState() {
		return flag(GSSContextSpi.CONF);
	}

	public boolean getIntegState() {
		return flag(GSSContextSpi.INTEG);
	}

	public int getLifetime() {
		// An acceptor reports 0 until its mechanism context exists.
		return spi != null ? spi.getLifetime() : initiator ? reqLifetime : 0;
	}

	public GSSName getSrcName() throws GSSException {
		GSSNameSpi name = spi == null ? null : spi.getSrcName();
		// Null until a mechanism context exists and can name the source.
		return name == null ? null : manager.createName(name);
	}

	public GSSName getTargName() throws GSSException {
		// An initiator returns the name it was given, not the mechanism's canonical form.
		if (targName != null) {
			return targName;
		}
		GSSNameSpi name = spi == null ? null : spi.getTargName();
		return name == null ? null : manager.createName(name);
	}

	public Oid getMech() throws GSSException {
		// An initiator with no mechanism reports the one init would choose; an acceptor reports
		// null until its first token arrives.
		return mech != null || !initiator ? mech : defaultMech();
	}

	/** No mechanism here delegates credentials. */
	public GSSCredential getDelegCred() throws GSSException {
		return null;
	}

	public boolean isInitiator() throws GSSException {
		return initiator;
	}
}
