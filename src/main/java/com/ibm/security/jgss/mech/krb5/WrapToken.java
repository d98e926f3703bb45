package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EType;

import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RFC 4121 Wrap token: 05 04, flags, FF, EC, RRC, SND_SEQ, then either
 * encrypt(data | filler | header) or data | checksum(data | header).
 */
class WrapToken extends Token {
	/** Wrap modes: the token comes as a byte array or from a stream. */
	static final int BYTE_MODE = 1;
	static final int STREAM_MODE = 2;

	private static final int TOK_ID = 0x0504;

	final int wrapMode;

	WrapToken(final int role, final byte[] sessionKey, final MessageProp prop, final int wrapMode,
			final boolean useSequenceNumbers, final EncryptionKey key) throws GSSException {
		super(role, sessionKey, prop, useSequenceNumbers, key);
		if (wrapMode != BYTE_MODE && wrapMode != STREAM_MODE) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Unknown wrap mode {0}",
					new Object[] { Integer.valueOf(wrapMode) });
		}
		this.wrapMode = wrapMode;
	}

	/** Wraps data with sequence number seq; privacy as prop asks. */
	byte[] wrap(final byte[] in, final int offset, final int len, final long seq) throws GSSException {
		final boolean seal = prop.getPrivacy();
		prop.setQOP(0);
		final int flags = role | (seal ? SEALED : 0);
		try {
			if (seal) {
				// filler so that no padding follows the trailing header (DES3)
				final int block = etype == 16 ? EType.getInstance(etype).blockSize() : 1;
				final int ec = (block - (len + HEADER_SIZE) % block) % block;
				final byte[] header = header(TOK_ID, flags, ec, 0, seq);
				final byte[] plain = new byte[len + ec + HEADER_SIZE];
				System.arraycopy(in, offset, plain, 0, len);
				System.arraycopy(header, 0, plain, len + ec, HEADER_SIZE);
				final byte[] cipher = EType.getInstance(etype).encrypt(plain, keyBytes, keyUsage(true));
				return concat(header, 0, HEADER_SIZE, cipher);
			}
			final byte[] cksum = checksum(concat(in, offset, len, header(TOK_ID, flags, 0, 0, seq)), keyUsage(true));
			return concat(header(TOK_ID, flags, cksum.length, 0, seq), 0, HEADER_SIZE, concat(in, offset, len, cksum));
		} catch (final KrbException e) {
			throw failure(GSSException.FAILURE, e);
		}
	}

	/** Reads the token from its stream: only a stream token has one. */
	Token readStreamToken() throws GSSException {
		I18NException.throwGSSException(GSSException.FAILURE, 0, "This wrap token has no stream");
		return null;
	}

	/** Checks and opens a token; its data and sequence number are set, and prop's privacy. */
	Token parseToken(final byte[] token) throws GSSException {
		final int flags = checkHeader(token, TOK_ID, 4);
		final int ec = ((token[4] & 0xff) << 8) | (token[5] & 0xff);
		final int rrc = ((token[6] & 0xff) << 8) | (token[7] & 0xff);
		final byte[] body = new byte[token.length - HEADER_SIZE];
		// undo the right rotation by RRC
		for (int i = 0; i < body.length; i++) {
			body[i] = token[HEADER_SIZE + (i + rrc) % body.length];
		}
		final boolean sealed = (flags & SEALED) != 0;
		if (sealed) {
			byte[] plain = null;
			try {
				final EType type = EType.getInstance(etype);
				type.decrypt(body, keyBytes, keyUsage(true));
				plain = type.decryptedData(body);
			} catch (final KrbApErrException e) {
				throw failure(GSSException.BAD_MIC, e);
			} catch (final KrbException e) {
				throw failure(GSSException.FAILURE, e);
			}
			final int dataLen = plain.length - ec - HEADER_SIZE;
			if (dataLen < 0 || !sameHeader(token, plain, dataLen + ec)) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, "The sealed header does not match");
			}
			data = Arrays.copyOf(plain, dataLen);
		} else {
			final int dataLen = body.length - ec;
			if (dataLen < 0) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token too short: {0} bytes",
						new Object[] { Integer.valueOf(token.length) });
			}
			final byte[] header = Arrays.copyOf(token, HEADER_SIZE);
			Arrays.fill(header, 4, 8, (byte) 0);
			final byte[] expected = checksum(concat(body, 0, dataLen, header), keyUsage(true));
			if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(body, dataLen, body.length))) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, "Bad wrap token checksum");
			}
			data = Arrays.copyOf(body, dataLen);
		}
		prop.setPrivacy(sealed);
		prop.setQOP(0);
		return this;
	}

	// the sealed copy of the header: as sent, but with RRC 0
	private static boolean sameHeader(final byte[] token, final byte[] plain, final int at) {
		for (int i = 0; i < HEADER_SIZE; i++) {
			final byte expected = (i == 6 || i == 7) ? 0 : token[i];
			if (plain[at + i] != expected) {
				return false;
			}
		}
		return true;
	}
}
