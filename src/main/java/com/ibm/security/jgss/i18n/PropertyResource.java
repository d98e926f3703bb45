package com.ibm.security.jgss.i18n;

/**
 * Message texts by key. No bundle is shipped, so a key is its own text.
 */
public class PropertyResource
{
	private static final PropertyResource general = new PropertyResource();

	public static PropertyResource getGeneralInstance()
	{
		return general;
	}

	public String getString(String key)
	{
		return key;
	}
}
