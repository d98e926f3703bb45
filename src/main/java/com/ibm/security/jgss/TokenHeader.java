/*
 * Parses and builds the RFC 2743 initial-token framing. The constructor reads the 0x60 tag, the
 * DER length and the mechanism OID from a stream and records how many bytes of mechanism token
 * follow. frame wraps a mechanism token in the same header. Every read problem becomes a
 * DEFECTIVE_TOKEN GSSException.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Der;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The RFC 2743 3.1 token framing: 0x60 length, then the mechanism OID, then
 * the mechanism's own token.
 */
public class TokenHeader
{
	private Oid mechanism;
	private int mechTokenLen;

	public TokenHeader(InputStream is) throws GSSException
	{
		try
		{
			int tag = is.read();
			if (tag != 0x60)
			{
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token does not start with 0x60: {0}",
						new Object[] { Integer.valueOf(tag) });
			}
			// The length covers the OID and the mechanism token together, so it is read before the
			// OID and split up after it.
			int length = readLength(is);
			Der oid = Der.read(is);
			if (oid.tag != 0x06)
			{
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token header holds no mechanism OID");
			}
			mechanism = new Oid(oid.encoding());
			// Example: a length of 0x2a (42) with an 11-byte OID encoding leaves 31 bytes for the
			// mechanism token.
			mechTokenLen = length - oid.encoding().length;
		}
		catch (IOException e)
		{
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token header: {0}",
					new Object[] { e.toString() });
		}
	}

	private static int readLength(InputStream is) throws IOException
	{
		int first = is.read();
		// Short form: a first byte below 0x80 is the length itself, and -1 from read means the
		// stream ended.
		if (first < 0x80)
		{
			if (first < 0)
			{
				throw new IOException("truncated token");
			}
			return first;
		}
		int length = 0;
		// Long form: the low seven bits say how many big-endian length bytes follow, so 0x82 0x01
		// 0x2c gives 300. Reading a fourth length byte throws, so at most three are accepted.
		for (int i = 0; i < (first & 0x7f); i++)
		{
			int b = is.read();
			if (b < 0 || i == 3)
			{
				throw new IOException("bad token length");
			}
			length = (length << 8) | b;
		}
		return length;
	}

	public Oid getMechanism()
	{
		return mechanism;
	}

	public int getMechTokenLen()
	{
		return mechTokenLen;
	}

	/** Frames a mechanism token with the header for mech. */
	public static byte[] frame(Oid mech, byte[] innerToken) throws GSSException
	{
		return Der.tlv(0x60, mech.getDER(), innerToken);
	}
}
