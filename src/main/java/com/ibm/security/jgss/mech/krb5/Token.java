package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.KeyedChecksum;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4121 per-message token: a 16-byte header (token ID, flags, filler,
 * 64-bit sequence number), then the protected data.
 */
abstract class Token {
	/** Flags: the sender's role and key make up the "role" of a token. */
	static final int INITIATOR = 0;
	static final int SENT_BY_ACCEPTOR = 1;
	static final int SEALED = 2;
	static final int ACCEPTOR_SUBKEY = 4;

	static final int HEADER_SIZE = 16;

	/** SENT_BY_ACCEPTOR and ACCEPTOR_SUBKEY bits of the side that sends the token. */
	final int role;
	final byte[] keyBytes;
	final int etype;
	final MessageProp prop;
	final boolean useSequenceNumbers;

	/** Set by a parsed token: its sequence number and its data. */
	long seqNumber;
	byte[] data;

	Token(final int role, final byte[] sessionKey, final MessageProp prop, final boolean useSequenceNumbers,
			final EncryptionKey key) {
		this.role = role;
		this.keyBytes = sessionKey;
		this.etype = key.getEType();
		this.prop = prop != null ? prop : new MessageProp(0, false);
		this.useSequenceNumbers = useSequenceNumbers;
	}

	/** Key usage for sealing (Wrap) or signing (MIC) by the sender. */
	int keyUsage(final boolean seal) {
		if ((role & SENT_BY_ACCEPTOR) != 0) {
			return seal ? 22 : 23;
		}
		return seal ? 24 : 25;
	}

	/** A header; the filler fills bytes 3 to 7, EC and RRC go in 4 to 7 of a Wrap token. */
	byte[] header(final int tokId, final int flags, final int ec, final int rrc, final long seq) {
		final byte[] h = new byte[HEADER_SIZE];
		h[0] = (byte) (tokId >> 8);
		h[1] = (byte) tokId;
		h[2] = (byte) flags;
		for (int i = 3; i < 8; i++) {
			h[i] = (byte) 0xff;
		}
		if (tokId == 0x0504) {
			h[4] = (byte) (ec >> 8);
			h[5] = (byte) ec;
			h[6] = (byte) (rrc >> 8);
			h[7] = (byte) rrc;
		}
		final long n = useSequenceNumbers ? seq : 0;
		for (int i = 0; i < 8; i++) {
			h[8 + i] = (byte) (n >>> (56 - 8 * i));
		}
		return h;
	}

	/**
	 * Checks a received header: length, token ID, the sender's flags and the
	 * filler (fillerEnd: the end of the 0xFF bytes). Reads the sequence number
	 * and returns the flags.
	 */
	int checkHeader(final byte[] token, final int tokId, final int fillerEnd) throws GSSException {
		if (token == null || token.length < HEADER_SIZE) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token too short: {0} bytes",
					new Object[] { Integer.valueOf(token == null ? 0 : token.length) });
		}
		final int id = ((token[0] & 0xff) << 8) | (token[1] & 0xff);
		if (id != tokId) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong token ID {0}",
					new Object[] { Integer.toHexString(id) });
		}
		final int flags = token[2] & 0xff;
		if ((flags & ~(SENT_BY_ACCEPTOR | SEALED | ACCEPTOR_SUBKEY)) != 0
				|| (flags & (SENT_BY_ACCEPTOR | ACCEPTOR_SUBKEY)) != role) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong token flags {0}",
					new Object[] { Integer.valueOf(flags) });
		}
		for (int i = 3; i < fillerEnd; i++) {
			if (token[i] != (byte) 0xff) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong token filler");
			}
		}
		seqNumber = 0;
		for (int i = 8; i < HEADER_SIZE; i++) {
			seqNumber = (seqNumber << 8) | (token[i] & 0xff);
		}
		return flags;
	}

	byte[] checksum(final byte[] data, final int usage) throws GSSException {
		try {
			return KeyedChecksum.calculate(etype, keyBytes, usage, data);
		} catch (final KrbException e) {
			throw failure(GSSException.FAILURE, e);
		}
	}

	static byte[] concat(final byte[] a, final int off, final int len, final byte[] b) {
		final byte[] out = new byte[len + b.length];
		System.arraycopy(a, off, out, 0, len);
		System.arraycopy(b, 0, out, len, b.length);
		return out;
	}

	static GSSException failure(final int major, final Exception e) {
		final GSSException g = new GSSException(major, 0, e.toString());
		g.initCause(e);
		return g;
	}
}
