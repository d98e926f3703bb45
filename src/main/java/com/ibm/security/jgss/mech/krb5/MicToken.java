/*
 * Builds and checks RFC 4121 MIC tokens on top of Token: getMIC emits the 16-byte header followed
 * by a keyed checksum over the message and then that header, and verify recomputes the same
 * checksum from a received token's header and compares it with the token's trailing bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RFC 4121 MIC token: 04 04, flags, FF x5, SND_SEQ, then the checksum of
 * data | header.
 */
class MicToken extends Token {
	private static final int TOK_ID = 0x0404;

	MicToken(final int role, final byte[] sessionKey, final MessageProp prop, final boolean useSequenceNumbers,
			final EncryptionKey key) {
		super(role, sessionKey, prop, useSequenceNumbers, key);
	}

	byte[] getMIC(final byte[] in, final int offset, final int len, final long seq) throws GSSException {
		prop.setPrivacy(false);
		prop.setQOP(0);
		final byte[] header = header(TOK_ID, role, 0, 0, seq);
		return concat(header, 0, HEADER_SIZE, checksum(concat(in, offset, len, header), keyUsage(false)));
	}

	/** Checks a MIC token over the message; its sequence number is set. */
	void verify(final byte[] token, final byte[] msg, final int offset, final int len) throws GSSException {
		// A filler end of 8 requires bytes 3 to 7 all to be 0xFF; the call also stores the token's
		// sequence number.
		checkHeader(token, TOK_ID, 8);
		final byte[] header = Arrays.copyOf(token, HEADER_SIZE);
		final byte[] expected = checksum(concat(msg, offset, len, header), keyUsage(false));
		// MessageDigest.isEqual compares the whole arrays without stopping at the first
		// difference.
		if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(token, HEADER_SIZE, token.length))) {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "Bad MIC");
		}
		prop.setPrivacy(false);
		prop.setQOP(0);
	}
}
