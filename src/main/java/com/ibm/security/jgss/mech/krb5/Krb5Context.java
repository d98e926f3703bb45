/*
 * Runs one Kerberos V5 GSS context for either side. An initiator's initSecContext gets a service
 * ticket and sends an AP-REQ carrying a fresh subkey, a sequence number and the GSS checksum of
 * flags and channel bindings. When mutual authentication is asked, a second call reads the AP-REP.
 * An acceptor's single acceptSecContext decrypts and checks the AP-REQ and answers with an AP-REP
 * when mutual is set. Once READY, the synchronized token methods share the key picked by key(),
 * the outgoing counter mySeq and the receive window peerNext/peerSeen; export writes that state
 * for the import constructor and disposes this context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ReplayCache;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.DesKeyParity;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The Kerberos V5 security context (RFC 4121): AP-REQ and AP-REP exchange,
 * then Wrap and MIC tokens.
 */
final class Krb5Context implements GSSContextSpi {
	/**
	 * Checksum type of the GSS authenticator checksum that gssChecksum builds and checksumFlags
	 * requires.
	 */
	private static final int GSS_CHECKSUM = 0x8003;
	/**
	 * Only these flags are negotiated: initSecContext masks the request with them and
	 * checksumFlags masks what the initiator sent, so other bits never reach flags.
	 */
	private static final int NEGOTIABLE = MUTUAL | REPLAY | SEQUENCE | CONF | INTEG;
	/**
	 * Life cycle: NEW, then IN_PROGRESS only while an initiator waits for the AP-REP, then READY;
	 * dispose and export move to DELETED, after which ready() refuses every token call.
	 */
	private static final int NEW = 0;
	private static final int IN_PROGRESS = 1;
	private static final int READY = 2;
	private static final int DELETED = 3;
	private static final SecureRandom random = new SecureRandom();

	private final boolean initiator;
	private int state = NEW;
	private Krb5Credential cred;
	private KerberosName srcName;
	private KerberosName targName;
	/**
	 * Requested lifetime in seconds; getLifetime reports it while endTime is still 0.
	 */
	private int lifetime;
	/**
	 * Context end in milliseconds: the ticket's end time, capped by the requested lifetime for an
	 * initiator; ready() refuses tokens after it.
	 */
	private long endTime;
	private int flags;
	private EncryptionKey sessionKey;
	/**
	 * The initiator's subkey from the authenticator; an acceptorSubKey, when present, takes
	 * precedence in key().
	 */
	private EncryptionKey subKey;
	private EncryptionKey acceptorSubKey;
	/**
	 * Kept until the AP-REP arrives, whose time and microseconds must echo it.
	 */
	private KerberosTime apReqTime;
	/**
	 * Number for the next outgoing Wrap or MIC token, incremented after each one.
	 */
	private long mySeq;
	// receive window: the next expected number and a bit per number below it
	private long peerNext;
	/**
	 * Bit k set means number peerNext - 1 - k has been received; bit 0 is the newest.
	 */
	private long peerSeen;

	/** Initiator; a null credential means the default one. */
	Krb5Context(final KerberosName peer, final Krb5Credential cred, final int lifetime) throws GSSException {
		initiator = true;
		// With no credential given, the default principal's initiator credential is loaded, which
		// fails with NO_CRED when no ticket-granting ticket is found.
		this.cred = cred != null ? cred : Krb5Credential.getInstance(null, GSSCredential.INITIATE_ONLY);
		this.srcName = this.cred.getKerberosName();
		this.targName = peer;
		this.lifetime = lifetime;
	}

	/** Acceptor; with a null credential, the keys of the ticket's service are looked up. */
	Krb5Context(final Krb5Credential cred) throws GSSException {
		initiator = false;
		this.cred = cred;
	}

	/** Imports the state written by export(). */
	Krb5Context(final byte[] exportToken) throws GSSException {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(exportToken));
			initiator = in.readBoolean();
			flags = in.readInt();
			endTime = in.readLong();
			srcName = readName(in);
			targName = readName(in);
			sessionKey = readKey(in);
			subKey = readKey(in);
			acceptorSubKey = readKey(in);
			mySeq = in.readLong();
			peerNext = in.readLong();
			peerSeen = in.readLong();
			// A missing session key or any trailing byte means the bytes do not follow the layout
			// export writes, so the token is refused instead of being half read.
			if (sessionKey == null || in.read() != -1) {
				throw new IOException("bad context token");
			}
		} catch (final IOException e) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "Bad context token: " + e.getMessage(), e);
		} catch (final KrbException e) {
			throw error(GSSException.DEFECTIVE_TOKEN, e.returnCode(), "Bad context token: " + e.getMessage(), e);
		}
		// An imported context has no credential and no requested lifetime, so getLifetime and
		// ready() rely on the imported endTime.
		state = READY;
	}

	public Oid getMech() {
		return Krb5MechFactory.getKrb5MechOid();
	}

	public boolean isInitiator() {
		return initiator;
	}

	public synchronized byte[] initSecContext(final byte[] inToken, final int reqFlags, final ChannelBinding cb)
			throws GSSException {
		// A second call is accepted only while IN_PROGRESS, that is after an AP-REQ that asked for
		// mutual authentication; the input is then the AP-REP and no token is returned.
		if (!initiator || state > IN_PROGRESS) {
			throw error(GSSException.FAILURE, 0, "Not an initiator context in progress", null);
		}
		if (state == IN_PROGRESS) {
			readApRep(inToken);
			state = READY;
			return null;
		}
		flags = reqFlags & NEGOTIABLE;
		final Credentials service = serviceTicket();
		sessionKey = service.getSessionKey();
		endTime = service.getEndTime().getTime();
		// lifetime is in seconds: 3600 against a ticket ending in ten hours caps endTime at one
		// hour from now, while 0 or INDEFINITE_LIFETIME keep the ticket's end.
		if (lifetime > 0 && lifetime != GSSCredential.INDEFINITE_LIFETIME) {
			endTime = Math.min(endTime, System.currentTimeMillis() + lifetime * 1000L);
		}
		// A fresh subkey of the session key's encryption type travels in the authenticator.
		subKey = randomKey(sessionKey.getEType());
		// Random start in 0..0x3fffffff keeps the counter positive and far below 32 bits. peerNext
		// starts equal to it because an acceptor not asked for mutual authentication reuses the
		// initiator's number; readApRep replaces it otherwise.
		mySeq = random.nextInt() & 0x3fffffff;
		peerNext = mySeq;
		apReqTime = new KerberosTime(true);
		final Authenticator auth = new Authenticator(service.getClient(),
				new Checksum(GSS_CHECKSUM, gssChecksum(flags, cb)), apReqTime, subKey, Integer.valueOf((int) mySeq));
		EncryptedData encAuth = null;
		try {
			// Key usage 11 is the RFC 4120 usage for the AP-REQ authenticator, and
			// acceptSecContext decrypts with the same usage.
			encAuth = new EncryptedData(sessionKey, auth.encode(), 11);
		} catch (final KrbException e) {
			throw error(GSSException.FAILURE, e.returnCode(), "Cannot encrypt the authenticator: " + e.getMessage(), e);
		}
		final byte[] token = apReqToken(service.getTicket(), (flags & MUTUAL) != 0, encAuth);
		// Without mutual authentication the single AP-REQ completes the context.
		state = (flags & MUTUAL) != 0 ? IN_PROGRESS : READY;
		return token;
	}

	/** 01 00 | AP-REQ. */
	static byte[] apReqToken(final Ticket ticket, final boolean mutual, final EncryptedData authenticator) {
		// APOptions bit 2 is mutual-required; every other option stays clear.
		final APOptions options = new APOptions(new boolean[32]);
		options.set(2, mutual);
		final byte[] apReq = new APReq(options, ticket, authenticator).encode();
		// Byte 1 stays 0 from the array's zero fill, giving the token ID 01 00.
		final byte[] token = new byte[apReq.length + 2];
		token[0] = 1;
		System.arraycopy(apReq, 0, token, 2, apReq.length);
		return token;
	}

	// the service ticket: from the Subject when it holds one, else from the KDC
	private Credentials serviceTicket() throws GSSException {
		final Credentials tgt = cred.getKrbCredentials();
		if (tgt == null) {
			throw error(GSSException.NO_CRED, 0, "No ticket-granting ticket", null);
		}
		final PrincipalName service = targName.getPrincipal();
		final Subject subject = Subject.getSubject(AccessController.getContext());
		try {
			if (subject != null) {
				// A Subject ticket is reused only if it is live, for exactly this service and
				// issued to the TGT's client; otherwise the TGT fetches a new one.
				for (final KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
					if (!t.isDestroyed() && t.isCurrent() && t.getServer().getName().equals(service.toString())
							&& t.getClient().getName().equals(tgt.getClient().toString())) {
						return new Credentials(t.getEncoded(), t.getClient().getName(), t.getServer().getName(),
								t.getSessionKey().getEncoded(), t.getSessionKeyType(), t.getFlags(),
								t.getAuthTime(), t.getStartTime(), t.getEndTime(), t.getRenewTill(),
								t.getClientAddresses());
					}
				}
			}
			return tgt.getServiceTicket(service);
		} catch (final KrbCryptoException e) {
			// Crypto failures report FAILURE; other Kerberos errors report NO_CRED with the
			// Kerberos code as minor status.
			throw error(GSSException.FAILURE, 0, "No service ticket for " + service + ": " + e.getMessage(), e);
		} catch (final KrbException e) {
			throw error(GSSException.NO_CRED, e.returnCode(), "No service ticket for " + service + ": "
					+ e.getMessage(), e);
		} catch (final IOException e) {
			throw error(GSSException.FAILURE, 0, "No service ticket for " + service + ": " + e, e);
		}
	}

	// AP-REP ::= [APPLICATION 15] { pvno, msg-type, enc-part: EncAPRepPart [APPLICATION 27] }
	private void readApRep(final byte[] in) throws GSSException {
		// Token ID 02 00 carries an AP-REP, and 03 00 carries a KRB-ERROR.
		if (in == null || in.length < 2 || in[1] != 0 || (in[0] != 2 && in[0] != 3)) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "Not an AP-REP token", null);
		}
		try {
			final Der der = new Der(Arrays.copyOfRange(in, 2, in.length));
			// Tag 0x7e is [APPLICATION 30], KRB-ERROR; its field 6 is the error-code, passed on as
			// the minor status.
			if (in[0] == 3 && der.tag == 0x7e) {
				final int code = der.inner().field(6).asInt();
				throw error(GSSException.FAILURE, code, "The acceptor answered with Kerberos error " + code, null);
			}
			// Field 1 is msg-type, which must be 15.
			if (der.tag != 0x6f || der.inner().field(1).asInt() != 15) {
				throw error(GSSException.DEFECTIVE_TOKEN, 0, "Not an AP-REP", null);
			}
			final EncryptedData enc = new EncryptedData(der.inner().field(2));
			// Key usage 12 is the AP-REP encrypted part, matching what acceptSecContext encrypts.
			final Der part = new Der(decrypt(enc, sessionKey, 12, "AP-REP"));
			if (part.tag != 0x7b) {
				throw error(GSSException.DEFECTIVE_TOKEN, 0, "Not an EncAPRepPart", null);
			}
			final Der seq = part.inner();
			// Both times are truncated to whole seconds because ctime is encoded in seconds, with
			// the microseconds in field 1. A mismatch reports code 46, mutual authentication
			// failed.
			if (new KerberosTime(seq.field(0)).getTime() / 1000 != apReqTime.getTime() / 1000
					|| seq.field(1).asInt() != apReqTime.getMicroSeconds()) {
				throw error(GSSException.FAILURE, 46, "The AP-REP does not answer this AP-REQ", null);
			}
			final Der key = seq.optional(2);
			// If the subkey is absent, key() keeps using the initiator's subkey.
			acceptorSubKey = key == null ? null : new EncryptionKey(key);
			final Der number = seq.optional(3);
			if (number != null) {
				// The acceptor's number is read as unsigned 32 bits, so -1 becomes 4294967295;
				// when it is absent, peerNext keeps the initiator's own start.
				peerNext = number.asLong() & 0xffffffffL;
			}
		} catch (final IOException e) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "Bad AP-REP: " + e.getMessage(), e);
		}
	}

	public synchronized byte[] acceptSecContext(final byte[] inToken, final ChannelBinding cb) throws GSSException {
		if (initiator || state != NEW) {
			throw error(GSSException.FAILURE, 0, "Not an acceptor context to start", null);
		}
		// Token ID 01 00 marks an AP-REQ.
		if (inToken == null || inToken.length < 2 || inToken[0] != 1 || inToken[1] != 0) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "Not an AP-REQ token", null);
		}
		APReq apReq = null;
		try {
			apReq = new APReq(Arrays.copyOfRange(inToken, 2, inToken.length));
		} catch (final IOException e) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "Bad AP-REQ: " + e.getMessage(), e);
		} catch (final KrbException e) {
			throw error(GSSException.DEFECTIVE_TOKEN, e.returnCode(), "Bad AP-REQ: " + e.getMessage(), e);
		}
		final APOptions options = apReq.getOptions();
		// Bit 1 is use-session-key, which only a user-to-user ticket uses.
		if (options.get(1)) {
			throw error(GSSException.FAILURE, 0, "User-to-user tickets are not supported", null);
		}
		final Ticket ticket = apReq.getTicket();
		final PrincipalName server = ticket.getServer();
		final EncryptedData encTicket = ticket.getEncryptedPart();
		final EncryptionKey key = serviceKey(server, encTicket);
		EncTicketPart part = null;
		Authenticator auth = null;
		try {
			// Key usage 2 decrypts the ticket with the service key; the session key inside it then
			// decrypts the authenticator with usage 11.
			part = new EncTicketPart(decrypt(encTicket, key, 2, "ticket"));
			sessionKey = part.getEncryptionKey();
			auth = new Authenticator(decrypt(apReq.getEncryptedAuthenticator(), sessionKey, 11, "authenticator"));
		} catch (final IOException e) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "Bad AP-REQ: " + e.getMessage(), e);
		}
		// Checks run in order: authenticator against ticket, then the replay cache (code 34), then
		// the GSS checksum and channel bindings.
		verifyAuthenticator(auth, part);
		if (ReplayCache.isReplay(server.toString(), auth.getClient(), auth.getTime())) {
			throw error(GSSException.DUPLICATE_TOKEN, 34, "Request is a replay", null);
		}
		// Flags come only from the initiator's checksum, plus MUTUAL when the AP-REQ options ask
		// for it.
		flags = checksumFlags(auth.getChecksum(), cb) | (options.get(2) ? MUTUAL : 0);
		subKey = auth.getSubKey();
		// The initiator's sequence number, read as unsigned; 0 when the authenticator carries
		// none.
		peerNext = auth.getSeqNumber() == null ? 0 : auth.getSeqNumber().intValue() & 0xffffffffL;
		srcName = new KerberosName(part.getClient());
		targName = new KerberosName(server);
		endTime = part.getEndTime().getTime();
		byte[] reply = null;
		if ((flags & MUTUAL) != 0) {
			// The reply carries a new acceptor subkey and sequence number, so afterwards key()
			// picks this subkey on both sides.
			acceptorSubKey = randomKey(sessionKey.getEType());
			mySeq = random.nextInt() & 0x3fffffff;
			// EncAPRepPart echoes the authenticator's ctime and cusec, which readApRep compares
			// with what it sent.
			final byte[] encPart = Der.app(27, Der.seq(Der.ctx(0, auth.getTime().encode()),
					Der.ctx(1, Der.integer(auth.getMicroSeconds())), Der.ctx(2, acceptorSubKey.encode()),
					Der.ctx(3, Der.integer(mySeq))));
			try {
				final byte[] apRep = Der.app(15, Der.seq(Der.ctx(0, Der.integer(5)), Der.ctx(1, Der.integer(15)),
						Der.ctx(2, new EncryptedData(sessionKey, encPart, 12).encode())));
				reply = new byte[apRep.length + 2];
				// Token ID 02 00, with byte 1 left at 0 by the zero fill.
				reply[0] = 2;
				System.arraycopy(apRep, 0, reply, 2, apRep.length);
			} catch (final KrbException e) {
				throw error(GSSException.FAILURE, e.returnCode(), "Cannot encrypt the AP-REP: " + e.getMessage(), e);
			}
		} else {
			// Without an AP-REP, both directions start from the initiator's number, matching the
			// initiator's peerNext.
			mySeq = peerNext;
		}
		state = READY;
		return reply;
	}

	// the credential's key for the ticket, by encryption type and key version
	private EncryptionKey serviceKey(final PrincipalName server, final EncryptedData encTicket)
			throws GSSException {
		// Without a configured credential, one is loaded for the ticket's own server name.
		final Krb5Credential c = cred != null ? cred
				: Krb5Credential.getInstance(new KerberosName(server), GSSCredential.ACCEPT_ONLY);
		final KerberosName name = c.getKerberosName();
		if (name != null && !server.equals(name.getPrincipal())) {
			throw error(GSSException.NO_CRED, 0, "The ticket is for " + server + ", not for " + name, null);
		}
		try {
			// The key is chosen by the ticket's encryption type and key version number.
			return new Credentials(server.toString(), c.getServiceKeys())
					.getServiceKey(encTicket.getEType(), encTicket.getKeyVersionNumber());
		} catch (final KrbException e) {
			throw error(GSSException.NO_CRED, e.returnCode(), e.getMessage(), e);
		}
	}

	private static byte[] decrypt(final EncryptedData enc, final EncryptionKey key, final int usage,
			final String what) throws GSSException {
		try {
			return enc.reset(enc.decrypt(key, usage), true);
		} catch (final KrbException e) {
			// Wrong keys and integrity failures surface here as FAILURE with the Kerberos code as
			// minor status.
			throw error(GSSException.FAILURE, e.returnCode(), "Cannot decrypt the " + what + ": " + e.getMessage(), e);
		}
	}

	// client names, clock skew, start and end time, invalid flag
	private static void verifyAuthenticator(final Authenticator auth, final EncTicketPart part) throws GSSException {
		final PrincipalName client = auth.getClient();
		final KerberosTime ctime = auth.getTime();
		try {
			ctime.setMicroSeconds(auth.getMicroSeconds());
			// A client name without a realm takes the authenticator's crealm before it is compared
			// with the ticket's client.
			if (client.getRealm() == null) {
				client.setRealm(auth.getRealm());
			}
		} catch (final KrbException e) {
			throw error(GSSException.FAILURE, e.returnCode(), e.getMessage(), e);
		}
		if (!client.equals(part.getClient())) {
			throw error(GSSException.DEFECTIVE_TOKEN, 36, "Authenticator client " + client + " is not the ticket's "
					+ part.getClient(), null);
		}
		// Error codes follow RFC 4120: 36 name mismatch, 37 clock skew, 33 not yet valid, 32
		// expired.
		if (!ctime.inClockSkew()) {
			throw error(GSSException.DEFECTIVE_TOKEN, 37, "Clock skew too great: " + ctime.toDate(), null);
		}
		final KerberosTime now = new KerberosTime(true);
		// A ticket without a start time is valid from its authentication time.
		final KerberosTime start = part.getStartTime() != null ? part.getStartTime() : part.getAuthTime();
		if (start.greaterThanWRTClockSkew(now)) {
			throw error(GSSException.DEFECTIVE_TOKEN, 33, "Ticket not yet valid: " + start.toDate(), null);
		}
		if (now.greaterThanWRTClockSkew(part.getEndTime())) {
			throw error(GSSException.DEFECTIVE_TOKEN, 32, "Ticket expired: " + part.getEndTime().toDate(), null);
		}
		final TicketFlags ticketFlags = part.getTicketFlags();
		// Ticket flag 7 is the invalid flag.
		if (ticketFlags != null && ticketFlags.get(7)) {
			throw error(GSSException.DEFECTIVE_TOKEN, 33, "Ticket is invalid", null);
		}
	}

	/** RFC 4121 4.1.1 checksum: Lgth (16, LE), Bnd (MD5 of the bindings), Flags (LE). */
	private static byte[] gssChecksum(final int flags, final ChannelBinding cb) throws GSSException {
		// Bytes 0-3 hold Lgth, 4-19 Bnd and 20-23 Flags. Only c[0] is set for Lgth because 16 fits
		// in the low byte, and Bnd stays zero without bindings.
		final byte[] c = new byte[24];
		c[0] = 16;
		if (cb != null) {
			System.arraycopy(bindingHash(cb), 0, c, 4, 16);
		}
		// Example: flags 0x12 give c[20] = 0x12 and c[21..23] = 0.
		for (int i = 0; i < 4; i++) {
			c[20 + i] = (byte) (flags >> (8 * i));
		}
		return c;
	}

	// the flags of the initiator's checksum, once its channel bindings are checked
	private static int checksumFlags(final Checksum cksum, final ChannelBinding cb) throws GSSException {
		final byte[] c = cksum == null ? null : cksum.getBytes();
		// The checksum must be type 0x8003, at least 24 bytes long, with Lgth 16; anything else is
		// DEFECTIVE_TOKEN.
		if (c == null || cksum.getType() != GSS_CHECKSUM || c.length < 24 || readIntLE(c, 0) != 16) {
			throw error(GSSException.DEFECTIVE_TOKEN, 0, "The authenticator has no GSS checksum", null);
		}
		// Bindings are compared only when this side passes some, over all 16 hash bytes.
		if (cb != null && !MessageDigest.isEqual(bindingHash(cb), Arrays.copyOfRange(c, 4, 20))) {
			throw error(GSSException.BAD_BINDINGS, 0, "Channel bindings do not match", null);
		}
		// Bits outside NEGOTIABLE and any bytes after the 24th are ignored.
		return readIntLE(c, 20) & NEGOTIABLE;
	}

	private static int readIntLE(final byte[] b, final int at) {
		// Example: bytes 10 00 00 00 read as 16.
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	private static byte[] bindingHash(final ChannelBinding cb) throws GSSException {
		// The hash input is the initiator address, the acceptor address, then the application
		// data, each length-prefixed in little-endian; null application data counts as
		// zero-length.
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeAddress(b, cb.getInitiatorAddress());
		writeAddress(b, cb.getAcceptorAddress());
		final byte[] app = cb.getApplicationData();
		writeBlock(b, app == null ? new byte[0] : app);
		try {
			return MessageDigest.getInstance("MD5").digest(b.toByteArray());
		} catch (final NoSuchAlgorithmException e) {
			throw error(GSSException.FAILURE, 0, e.toString(), e);
		}
	}

	// address type (RFC 2744: 2 INET, 24 INET6, 0 none), then the address
	private static void writeAddress(final ByteArrayOutputStream b, final InetAddress address) {
		writeIntLE(b, address == null ? 0 : address instanceof Inet6Address ? 24 : 2);
		writeBlock(b, address == null ? new byte[0] : address.getAddress());
	}

	// length (LE) and bytes
	private static void writeBlock(final ByteArrayOutputStream b, final byte[] data) {
		writeIntLE(b, data.length);
		b.write(data, 0, data.length);
	}

	private static void writeIntLE(final ByteArrayOutputStream b, final int n) {
		for (int i = 0; i < 4; i++) {
			// ByteArrayOutputStream.write keeps only the low 8 bits, so the shifts emit
			// little-endian bytes: 16 gives 10 00 00 00.
			b.write(n >> (8 * i));
		}
	}

	private static EncryptionKey randomKey(final int etype) throws GSSException {
		try {
			// Random bytes of the etype's key size; for etype 16, each 8-byte block then gets its
			// DES parity bits set.
			final byte[] k = Confounder.generate(EType.getInstance(etype).keySize());
			if (etype == 16) {
				for (int i = 0; i < k.length; i += 8) {
					DesKeyParity.setParity(k, i);
				}
			}
			return new EncryptionKey(k, etype, null);
		} catch (final KrbException e) {
			throw error(GSSException.FAILURE, e.returnCode(), e.getMessage(), e);
		}
	}

	public boolean isEstablished() {
		return state == READY;
	}

	public int getFlags() {
		return flags;
	}

	public int getLifetime() {
		final long left = (endTime - System.currentTimeMillis()) / 1000;
		// endTime is 0 before establishment, so the requested lifetime is reported. Otherwise it
		// reports the seconds left, clamped to 0..Integer.MAX_VALUE, so 90.5 s remaining gives 90.
		return endTime == 0 ? lifetime : (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
	}

	public GSSNameSpi getSrcName() {
		return srcName;
	}

	public GSSNameSpi getTargName() {
		return targName;
	}

	public int getWrapSizeLimit(final int qop, final boolean confReq, final int maxTokenSize) throws GSSException {
		ready();
		final int etype = key().getEType();
		// Integrity overhead is the header plus a 20-byte MAC for etype 16, or 12 bytes otherwise.
		final int mac = etype == 16 ? 20 : 12;
		int overhead = Token.HEADER_SIZE + mac;
		// Confidentiality adds a second header, the confounder and, for etype 16, 7 more bytes.
		if (confReq && (flags & CONF) != 0) {
			try {
				overhead += Token.HEADER_SIZE + EType.getInstance(etype).confounderSize() + (etype == 16 ? 7 : 0);
			} catch (final KrbException e) {
				throw error(GSSException.FAILURE, e.returnCode(), e.getMessage(), e);
			}
		}
		// A limit below the overhead yields 0, never a negative size.
		return Math.max(0, maxTokenSize - overhead);
	}

	public synchronized byte[] wrap(final byte[] in, final int offset, final int len, final MessageProp prop)
			throws GSSException {
		ready();
		// prop is updated so the caller sees that the token is not encrypted when CONF was not
		// negotiated.
		if ((flags & CONF) == 0) {
			prop.setPrivacy(false);
		}
		final EncryptionKey k = key();
		final byte[] token = new WrapToken(role(true), k.getBytes(), prop, WrapToken.BYTE_MODE, useSeq(), k)
				.wrap(in, offset, len, mySeq);
		// wrap and getMIC share this counter, so each token of either kind takes the next number.
		mySeq++;
		return token;
	}

	public synchronized byte[] unwrap(final byte[] in, final int offset, final int len, final MessageProp prop)
			throws GSSException {
		ready();
		final EncryptionKey k = key();
		final Token t = new WrapToken(role(false), k.getBytes(), prop, WrapToken.BYTE_MODE, useSeq(), k)
				.parseToken(Arrays.copyOfRange(in, offset, offset + len));
		// Sequence problems do not throw: they are reported as supplementary states in prop, and
		// the data is still returned.
		checkSequence(t.seqNumber, prop);
		return t.data;
	}

	public synchronized void unwrap(final InputStream is, final OutputStream os, final MessageProp prop)
			throws GSSException {
		ready();
		final EncryptionKey k = key();
		final Token t = new InputStreamWrapToken(role(false), k.getBytes(), is, prop, WrapToken.STREAM_MODE, useSeq(),
				k).readStreamToken();
		// The data reaches os only after the sequence states have been set in prop.
		checkSequence(t.seqNumber, prop);
		try {
			os.write(t.data);
		} catch (final IOException e) {
			throw error(GSSException.FAILURE, 0, e.toString(), e);
		}
	}

	public synchronized byte[] getMIC(final byte[] in, final int offset, final int len, final MessageProp prop)
			throws GSSException {
		ready();
		final EncryptionKey k = key();
		final byte[] token = new MicToken(role(true), k.getBytes(), prop, useSeq(), k).getMIC(in, offset, len, mySeq);
		mySeq++;
		return token;
	}

	public synchronized void verifyMIC(final byte[] token, final int tokOffset, final int tokLen, final byte[] msg,
			final int msgOffset, final int msgLen, final MessageProp prop) throws GSSException {
		ready();
		final EncryptionKey k = key();
		final MicToken t = new MicToken(role(false), k.getBytes(), prop, useSeq(), k);
		t.verify(Arrays.copyOfRange(token, tokOffset, tokOffset + tokLen), msg, msgOffset, msgLen);
		// The window is updated only after verify returns, so the sequence check follows the MIC
		// check.
		checkSequence(t.seqNumber, prop);
	}

	private void ready() throws GSSException {
		if (state != READY) {
			throw error(GSSException.NO_CONTEXT, 0, "The context is not established", null);
		}
		// This also bounds imported contexts, whose endTime comes from the export token.
		if (System.currentTimeMillis() > endTime) {
			throw error(GSSException.CONTEXT_EXPIRED, 0, "The context has expired", null);
		}
	}

	// RFC 4121 2: the acceptor's subkey, else the initiator's, else the session key
	private EncryptionKey key() {
		return acceptorSubKey != null ? acceptorSubKey : subKey != null ? subKey : sessionKey;
	}

	// the flags that name the sender of a token: this side (mine) or the peer
	private int role(final boolean mine) {
		// For its own tokens (mine true), an initiator gets INITIATOR and an acceptor
		// SENT_BY_ACCEPTOR; for the peer's tokens this flips. ACCEPTOR_SUBKEY is added whenever
		// the AP-REP supplied a subkey.
		return (mine == initiator ? Token.INITIATOR : Token.SENT_BY_ACCEPTOR)
				| (acceptorSubKey != null ? Token.ACCEPTOR_SUBKEY : 0);
	}

	private boolean useSeq() {
		return (flags & (REPLAY | SEQUENCE)) != 0;
	}

	// duplicate and old tokens (replay detection), unsequenced and gaps (sequence detection)
	private void checkSequence(final long n, final MessageProp prop) {
		boolean duplicate = false;
		boolean old = false;
		boolean unseq = false;
		boolean gap = false;
		if (useSeq()) {
			// Example: with peerNext 5 and n 8, gap is set, shift 4 moves the window and marks 8
			// in bit 0, and peerNext becomes 9.
			if (n >= peerNext) {
				gap = n > peerNext;
				final long shift = n - peerNext + 1;
				// A shift of 64 or more clears the window explicitly, because Java uses only the
				// low six bits of a long shift count and peerSeen << 64 would leave it unchanged.
				peerSeen = (shift >= 64 ? 0 : peerSeen << shift) | 1;
				peerNext = n + 1;
			} else {
				// Example: peerNext 9 and n 6 give back 2, which is bit 2. If it is set, the token
				// is a duplicate; if clear, it arrived out of order and is now marked.
				final long back = peerNext - 1 - n;
				// Numbers 64 or more behind peerNext - 1 fall outside the window and are reported
				// as old.
				if (back >= 64) {
					old = true;
				} else if ((peerSeen >>> back & 1) != 0) {
					duplicate = true;
				} else {
					unseq = true;
					peerSeen |= 1L << back;
				}
			}
		}
		final boolean replay = (flags & REPLAY) != 0;
		final boolean sequence = (flags & SEQUENCE) != 0;
		// A duplicate is reported only with REPLAY, and unsequenced or gap only with SEQUENCE; old
		// is reported whenever numbers are tracked.
		prop.setSupplementaryStates(duplicate && replay, old, unseq && sequence, gap && sequence, 0, null);
	}

	/** Layout: initiator, flags, end time, names, keys (etype -1: none), sequence state. */
	public synchronized byte[] export() throws GSSException {
		ready();
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(b);
		try {
			out.writeBoolean(initiator);
			out.writeInt(flags);
			out.writeLong(endTime);
			// Each name is written as its string form, then its name type; readName reads them
			// back in that order.
			for (final KerberosName name : new KerberosName[] { srcName, targName }) {
				out.writeUTF(name.getPrincipal().toString());
				out.writeInt(name.getPrincipal().getNameType());
			}
			for (final EncryptionKey key : new EncryptionKey[] { sessionKey, subKey, acceptorSubKey }) {
				// -1 marks an absent key; otherwise a 16-bit length and the key bytes follow, read
				// back by readKey.
				out.writeInt(key == null ? -1 : key.getEType());
				if (key != null) {
					out.writeShort(key.getBytes().length);
					out.write(key.getBytes());
				}
			}
			out.writeLong(mySeq);
			out.writeLong(peerNext);
			out.writeLong(peerSeen);
		} catch (final IOException e) {
			throw error(GSSException.FAILURE, 0, e.toString(), e);
		}
		// The exported context is disposed, so only the imported copy goes on producing tokens.
		dispose();
		return b.toByteArray();
	}

	private static KerberosName readName(final DataInputStream in) throws IOException, KrbException, GSSException {
		return new KerberosName(new PrincipalName(in.readUTF(), in.readInt()));
	}

	private static EncryptionKey readKey(final DataInputStream in) throws IOException {
		final int etype = in.readInt();
		if (etype == -1) {
			return null;
		}
		// The length is read unsigned, matching writeShort for keys up to 65535 bytes.
		final byte[] value = new byte[in.readUnsignedShort()];
		in.readFully(value);
		return new EncryptionKey(value, etype, null);
	}

	public synchronized void dispose() {
		// Later token calls, and export, fail in ready() with NO_CONTEXT.
		state = DELETED;
		sessionKey = null;
		subKey = null;
		acceptorSubKey = null;
		cred = null;
	}

	/**
	 * Returned rather than thrown, so callers write throw error(...) and the compiler sees the
	 * path end; the cause is chained when one is given.
	 */
	private static GSSException error(final int major, final int minor, final String message, final Exception cause) {
		final GSSException e = new GSSException(major, minor, message);
		if (cause != null) {
			e.initCause(cause);
		}
		return e;
	}
}
