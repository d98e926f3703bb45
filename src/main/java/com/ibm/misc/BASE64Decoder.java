package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes base64 text; line breaks and other characters outside the
 * alphabet are skipped.
 */
public class BASE64Decoder
{
	public byte[] decodeBuffer(String text) throws IOException
	{
		try
		{
			return Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
