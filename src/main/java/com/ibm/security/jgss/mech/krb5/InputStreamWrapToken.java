package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamWrapToken extends WrapToken {

	private InputStream is;

	/** Creates a new instance of InputStreamWrapToken */
	protected InputStreamWrapToken(final int role, final byte[] sessionKey, final InputStream is, final MessageProp prop,
			final int wrapMode, final boolean useSequenceNumbers, final EncryptionKey key)
			throws GSSException {
		super(role, sessionKey, prop, wrapMode, useSequenceNumbers, key);
		if (is != null) {
			this.is = is;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
		}
	}

	/**
	 * Preconditions: Fields are set to their initial values.
	 *
	 * Postconditions: if no exception is thrown, a token has been read from
	 * the input stream.
	 */
	@Override
	Token readStreamToken() throws GSSException {

		// First check the token mode
		if (wrapMode != STREAM_MODE) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
					new Integer[] { new Integer(wrapMode) });
		}

		byte[] in = null;

		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			for (int n; (n = this.is.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in = out.toByteArray();
		}

		catch (final IOException ex) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
		}

		return parseToken(in); // Extract Wrap Token from Byte Array reads the I/P Stream
	}

	private static final String[] messages =
			{ decryptString("".toCharArray()),
					decryptString("".toCharArray()),
					decryptString("".toCharArray()) };

	private static String decryptString(final char[] ca) {
		for (int i = 0, length = ca.length; i < length; i++) {
			switch (i % 5) {
				case 0:
					ca[i] ^= 123;
					break;
				case 1:
					ca[i] ^= 124;
					break;
				case 2:
					ca[i] ^= 70;
					break;
				case 3:
					ca[i] ^= 126;
					break;
				default:
					ca[i] ^= 116;
			}
		}
		return new String(ca).intern();
	}
}
