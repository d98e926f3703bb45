/*
 * Builds exception messages by looking up a key through PropertyResource and, when arguments are
 * given, filling the text with MessageFormat. Each throw method then throws its own exception
 * type, and the GSSException variants carry the caller's major and minor codes.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages are looked up by key and formatted with
 * their arguments.
 */
public class I18NException
{
	private static String format(String key, Object[] args)
	{
		String text = PropertyResource.getGeneralInstance().getString(key);
		// Without arguments the text is used as it is, so a key containing braces or quotes never
		// goes through MessageFormat.
		return args == null ? text : MessageFormat.format(text, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException
	{
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException
	{
		throw new GSSException(major, minor, format(key, args));
	}

	public static void throwIOException(String key) throws IOException
	{
		throw new IOException(format(key, null));
	}

	public static void throwUnsupportedOperationException(String key)
	{
		throw new UnsupportedOperationException(format(key, null));
	}

	public static void throwIllegalArgumentException(String key)
	{
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args)
	{
		throw new IllegalArgumentException(format(key, args));
	}
}
