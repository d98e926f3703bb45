/*
 * Drives Krb5Context through GSSManagerImpl as far as each path goes: an acceptor with keytab
 * keys, an initiator using a service ticket from a logged-in Subject, AP-REQ encoding checked with
 * Kerby's decoder, context export and import, and per-message header checks. Each test expects a
 * given GSSException major code, caught by gssFailure. Several tests expect failure at a named
 * later stage, which shows that the earlier steps succeeded.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Der;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.apache.kerby.kerberos.kerb.type.ap.ApOption;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class Krb5ContextTest {
	private static final Oid KRB5 = Krb5MechFactory.getKrb5MechOid();

	/**
	 * Lets anonymous classes throw checked exceptions, which Runnable does not allow.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the GSSException that the call throws; any other exception propagates, and a call
	 * that throws nothing fails the test, so the final null is never returned.
	 */
	private static GSSException gssFailure(Call call) throws Exception {
		try {
			call.run();
		} catch (GSSException e) {
			return e;
		}
		fail("no GSSException");
		return null;
	}

	// an acceptor context whose credential is made inside the Subject
	private static GSSContext acceptor(Subject subject) throws Exception {
		final GSSManagerImpl m = new GSSManagerImpl();
		// The name and credential are made inside doAs so the credential can take keys from the
		// Subject; the context is then used outside it.
		return Subject.doAs(subject, new PrivilegedExceptionAction<GSSContext>() {
			public GSSContext run() throws Exception {
				GSSName name = m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
				return m.createContext(m.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, KRB5,
						GSSCredential.ACCEPT_ONLY));
			}
		});
	}

	@Test
	public void acceptorReachesTicketDecryptionWithKeyOfTicketEtypeAndVersion() throws Exception {
		final byte[] token = KdcFixture.apReqToken();
		final GSSContext ctx = acceptor(KdcFixture.login(KdcFixture.HTTP, KdcFixture.httpKeytab(), false));
		GSSException e = gssFailure(new Call() {
			public void run() throws Exception {
				ctx.acceptSecContext(token, 0, token.length);
			}
		});
		assertEquals(e.toString(), GSSException.FAILURE, e.getMajor());
		// A failure at ticket decryption means a key of the ticket's etype and version was found
		// first.
		assertTrue(e.getMinorString(), e.getMinorString().startsWith("Cannot decrypt the ticket"));
	}

	@Test
	public void acceptorWithoutKeyOfTicketVersionHasNoCredential() throws Exception {
		final byte[] token = KdcFixture.apReqToken();
		Subject subject = new Subject();
		KerberosPrincipal http = new KerberosPrincipal(KdcFixture.HTTP);
		subject.getPrincipals().add(http);
		// Sixteen zero bytes with etype 17 and key version 99; with no key of the ticket's
		// version, acceptance fails as NO_CRED.
		subject.getPrivateCredentials().add(new KerberosKey(http, new byte[16], 17, 99));
		final GSSContext ctx = acceptor(subject);
		GSSException e = gssFailure(new Call() {
			public void run() throws Exception {
				ctx.acceptSecContext(token, 0, token.length);
			}
		});
		assertEquals(e.toString(), GSSException.NO_CRED, e.getMajor());
	}

	@Test
	public void initiatorTakesServiceTicketFromSubjectUpToAuthenticatorEncryption() throws Exception {
		Subject alice = KdcFixture.login(KdcFixture.ALICE, KdcFixture.aliceKeytab(), true);
		GSSException e = Subject.doAs(alice, new PrivilegedExceptionAction<GSSException>() {
			public GSSException run() throws Exception {
				// the JDK's GSS leaves a service ticket in the Subject
				GSSManager jdk = GSSManager.getInstance();
				jdk.createContext(jdk.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE), KRB5, null, 0)
						.initSecContext(new byte[0], 0, 0);
				final GSSManagerImpl m = new GSSManagerImpl();
				final GSSName name = m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
				return gssFailure(new Call() {
					public void run() throws Exception {
						// A null mechanism and credential select the defaults; a failure at
						// authenticator encryption shows that the service ticket was taken from
						// the Subject.
						m.createContext(name, null, null, 0).initSecContext(new byte[0], 0, 0);
					}
				});
			}
		});
		assertEquals(e.toString(), GSSException.FAILURE, e.getMajor());
		assertTrue(e.getMinorString(), e.getMinorString().startsWith("Cannot encrypt the authenticator"));
	}

	@Test
	public void truncatedApReqIsDefective() throws Exception {
		final GSSContext ctx = acceptor(KdcFixture.login(KdcFixture.HTTP, KdcFixture.httpKeytab(), false));
		// The inner token is ID 01 00, then a DER [APPLICATION 14] of length 3 holding a one-byte
		// sequence, too short to be an AP-REQ.
		final byte[] token = TokenHeader.frame(KRB5, new byte[] { 1, 0, 0x6e, 3, 0x30, 1, 0 });
		GSSException e = gssFailure(new Call() {
			public void run() throws Exception {
				ctx.acceptSecContext(token, 0, token.length);
			}
		});
		assertEquals(e.toString(), GSSException.DEFECTIVE_TOKEN, e.getMajor());
	}

	@Test
	public void apReqTokenDecodesWithKerby() throws Exception {
		byte[] jdk = KdcFixture.apReqToken();
		ByteArrayInputStream in = new ByteArrayInputStream(jdk);
		new TokenHeader(in);
		// TokenHeader consumes the GSS framing, and the two skipped bytes are the token ID, which
		// leaves the AP-REQ DER.
		in.skip(2);
		byte[] rest = new byte[in.available()];
		in.read(rest);
		// Etype [0] is 17 and cipher [2] is 40 zero bytes; the optional key version [1] is left
		// out.
		EncryptedData auth = new EncryptedData(new Der(Der.seq(Der.ctx(0, Der.integer(17)),
				Der.ctx(2, Der.octets(new byte[40])))));

		byte[] token = Krb5Context.apReqToken(new APReq(rest).getTicket(), true, auth);
		// The token starts with the ID 01 00; the rest must decode as a Kerby ApReq that has the
		// mutual flag set by the true argument.
		assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(token, 2));
		ApReq decoded = new ApReq();
		decoded.decode(Arrays.copyOfRange(token, 2, token.length));
		assertTrue(decoded.getApOptions().isFlagSet(ApOption.MUTUAL_REQUIRED));
		assertEquals("HTTP/localhost", decoded.getTicket().getSname().getName());
		assertEquals(17, decoded.getEncryptedAuthenticator().getEType().getValue());
		assertEquals(40, decoded.getEncryptedAuthenticator().getCipher().length);
	}

	// the state of an established initiator context, as export() writes it
	private static byte[] initiatorState() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBoolean(true);
		// The flags add up to 62, and the test later expects confidentiality and mutual
		// authentication to be reported.
		out.writeInt(2 | 4 | 8 | 16 | 32);
		// The expiry is one hour ahead, so the imported lifetime is just under 3600 seconds.
		out.writeLong(System.currentTimeMillis() + 3600 * 1000L);
		out.writeUTF("alice@EXAMPLE.COM");
		out.writeInt(1);
		out.writeUTF("HTTP/localhost@EXAMPLE.COM");
		out.writeInt(3);
		// Two keys, each with etype 17, a 16-bit length of 16 and sixteen zero bytes.
		for (int key = 0; key < 2; key++) {
			out.writeInt(17);
			out.writeShort(16);
			out.write(new byte[16]);
		}
		out.writeInt(-1);
		out.writeLong(100);
		out.writeLong(200);
		out.writeLong(0);
		return b.toByteArray();
	}

	private static GSSContext imported(byte[] state) throws Exception {
		// Framing the state with the Kerberos token header makes it an interprocess token for
		// createContext(byte[]).
		return new GSSManagerImpl().createContext(TokenHeader.frame(KRB5, state));
	}

	@Test
	public void exportedStateImportsAndExportsAgain() throws Exception {
		byte[] state = initiatorState();
		final GSSContext ctx = imported(state);
		assertTrue(ctx.isEstablished());
		assertTrue(ctx.isInitiator());
		assertTrue(ctx.getConfState() && ctx.getMutualAuthState());
		assertEquals("alice@EXAMPLE.COM", ctx.getSrcName().toString());
		assertEquals("HTTP/localhost@EXAMPLE.COM", ctx.getTargName().toString());
		// The bound of 3500 leaves room for seconds that pass after the expiry was written.
		assertTrue(ctx.getLifetime() > 3500);

		// Export must reproduce the imported bytes exactly and leave the context unusable, so
		// getMIC then gives NO_CONTEXT.
		assertArrayEquals(TokenHeader.frame(KRB5, state), ctx.export());
		assertFalse(ctx.isEstablished());
		assertEquals(GSSException.NO_CONTEXT, gssFailure(new Call() {
			public void run() throws Exception {
				ctx.getMIC(new byte[1], 0, 1, null);
			}
		}).getMajor());
	}

	// a token from the acceptor: flags 01 (sent by acceptor), sequence number 200
	private static byte[] header(int id0, int id1, int flags, int fillerEnd) {
		// 28 bytes: a 16-byte header, then 12 zero bytes; 0xff fills from byte 3 up to but not
		// including fillerEnd, and byte 15 ends the eight-byte sequence number.
		byte[] t = new byte[28];
		t[0] = (byte) id0;
		t[1] = (byte) id1;
		t[2] = (byte) flags;
		Arrays.fill(t, 3, fillerEnd, (byte) 0xff);
		t[15] = (byte) 200;
		return t;
	}

	private static int unwrapFailure(final GSSContext ctx, final byte[] token) throws Exception {
		return gssFailure(new Call() {
			public void run() throws Exception {
				ctx.unwrap(token, 0, token.length, new MessageProp(0, false));
			}
		}).getMajor();
	}

	@Test
	public void perMessageHeadersAreChecked() throws Exception {
		final GSSContext ctx = imported(initiatorState());
		// wrong token ID, wrong direction, wrong filler, too short
		assertEquals(GSSException.DEFECTIVE_TOKEN, unwrapFailure(ctx, header(4, 4, 1, 4)));
		// Flags 0 lack the sent-by-acceptor bit that the initiator context expects.
		assertEquals(GSSException.DEFECTIVE_TOKEN, unwrapFailure(ctx, header(5, 4, 0, 4)));
		// The filler ends at 3, so byte 3 stays 0 instead of 0xff.
		assertEquals(GSSException.DEFECTIVE_TOKEN, unwrapFailure(ctx, header(5, 4, 1, 3)));
		// 15 bytes is shorter than the 16-byte header.
		assertEquals(GSSException.DEFECTIVE_TOKEN, unwrapFailure(ctx, Arrays.copyOf(header(5, 4, 1, 4), 15)));
		// a good sealed header passes on to the decryption, which the hidden cipher names stop
		assertEquals(GSSException.FAILURE, unwrapFailure(ctx, header(5, 4, 1 | 2, 4)));

		// Bytes 3 to 6 get 0xff and byte 7 stays 0, while an RFC 4121 MIC header has 0xff through
		// byte 7.
		final byte[] mic = header(4, 4, 1, 7);
		assertEquals(GSSException.DEFECTIVE_TOKEN, gssFailure(new Call() {
			public void run() throws Exception {
				ctx.verifyMIC(mic, 0, mic.length, new byte[1], 0, 1, new MessageProp(0, false));
			}
		}).getMajor());

		assertEquals(GSSException.DEFECTIVE_TOKEN, gssFailure(new Call() {
			public void run() throws Exception {
				// The stream form of unwrap checks the header too, so a MIC ID is defective.
				ctx.unwrap(new ByteArrayInputStream(header(4, 4, 1, 4)), new ByteArrayOutputStream(),
						new MessageProp(0, false));
			}
		}).getMajor());
		// a sealed token that a stream gives in two reads passes on to the decryption too
		final byte[] sealed = header(5, 4, 1 | 2, 4);
		assertEquals(GSSException.FAILURE, gssFailure(new Call() {
			public void run() throws Exception {
				// SequenceInputStream gives at most the first 10 bytes in one read, so the 16-byte
				// header must be gathered over more than one read.
				ctx.unwrap(new SequenceInputStream(new ByteArrayInputStream(sealed, 0, 10),
						new ByteArrayInputStream(sealed, 10, sealed.length - 10)), new ByteArrayOutputStream(),
						new MessageProp(0, false));
			}
		}).getMajor());
		// a stream token outside stream mode is refused before its header is read
		assertEquals(GSSException.FAILURE, gssFailure(new Call() {
			public void run() throws Exception {
				// The input holds a defective MIC header, yet the expected code is FAILURE, not
				// DEFECTIVE_TOKEN, because the mode is checked first.
				new InputStreamWrapToken(Token.SENT_BY_ACCEPTOR, new byte[16],
						new ByteArrayInputStream(header(4, 4, 1, 4)), new MessageProp(0, false),
						WrapToken.BYTE_MODE, true, new EncryptionKey(new byte[16], 17, null))
						.readStreamToken();
			}
		}).getMajor());
	}
}
