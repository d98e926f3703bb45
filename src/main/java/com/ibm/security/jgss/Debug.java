/*
 * Keeps a per-instance set of debug switches and uses it to decide whether text and hex dumps are
 * printed to standard output, by category. Each category is a bit position in a BitSet. The bits
 * come either from a BitSet handed to the constructor or from a debug property string, which the
 * static initializer reads once under a privileged action. Callers test on() or on(category), or
 * simply call out, which prints only when that category bit or the all bit is set. set and unset
 * change bits at run time, and turning everything off replaces the BitSet instead of clearing it.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
	/**
	 * OPTS_ALL and OPTS_OFF are switches rather than output categories: out ignores them,
	 * set(OPTS_OFF) drops every bit, and bit OPTS_ALL makes on(category) true for any category.
	 * The category values also index categoryNames.
	 */
	public static final int	OPTS_ALL				= 1;
	public static final int	OPTS_OFF				= 2;
	public static final int	OPTS_CAT_APPLICATION	= 3;
	public static final int	OPTS_CAT_CONTEXT		= 4;
	public static final int	OPTS_CAT_CREDENTIAL		= 5;
	public static final int	OPTS_CAT_MARSHAL		= 6;
	public static final int	OPTS_CAT_MIC			= 7;
	public static final int	OPTS_CAT_PROVIDER		= 8;
	public static final int	OPTS_CAT_WRAP			= 9;
	public static final int	OPTS_CAT_UNMARSHAL		= 10;
	public static final int	OPTS_CAT_QOP			= 11;
	/**
	 * Sized one past OPTS_CAT_QOP so every defined value fits; a BitSet still grows if a larger
	 * index is set.
	 */
	private final int		optionSize				= 12;
	private BitSet			options					= new BitSet(optionSize);
	/**
	 * Held per instance; out(int, byte[]) uses it to turn a buffer into hex dump text.
	 */
	private HexDumpEncoder	hexEncoder				= new HexDumpEncoder();
	/**
	 * Read once per class load and shared by all instances; null makes loadOptions fall back to
	 * the application category.
	 */
	private static String	debugProperty			= null;
	private static String	exitMessage				= null;
	/**
	 * Each entry is built at class load by xorChars and then xorToString; code elsewhere refers to
	 * entries by index, so their order must not change.
	 */
	private static final String[] messages = {xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")) };
	/**
	 * Indexed directly by category value, so it needs an entry for every value from 0 to 11; out
	 * prints that entry in front of each line.
	 */
	private static final String[] categoryNames = {xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
			xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")) };

	/**
	 * Runs before any instance exists, so every constructor parses the same debugProperty.
	 */
	static
	{
		try
		{
			// doPrivileged lets the lookup succeed when calling code lacks permission, as long as
			// this class's own domain has it.
			debugProperty = AccessController.doPrivileged(new GetDebugPropertyAction());
		}
		catch (Exception ex)
		{
			System.err.println(xorToString(xorChars("")) + ex.toString());
			// Any failure is treated the same as an unset property.
			debugProperty = null;
		}
		exitMessage = xorToString(xorChars(""));

		// When the whole property matches the token that loadOptions maps to OPTS_ALL, a version
		// line is printed once per class load; equalsIgnoreCase returns false for a null argument.
		if (messages[24].equalsIgnoreCase(debugProperty))
		{
			System.out.println(xorToString(xorChars("")) + getImplementationVersion(xorToString(xorChars(""))));
		}
	}

	/**
	 * If parsing throws, the instance ends up with an empty BitSet and prints nothing.
	 */
	public Debug()
	{
		try
		{
			loadOptions();
		}
		catch (Exception ex)
		{
			System.out.println(messages[25] + ex.toString());
			options = new BitSet(optionSize);
		}
	}

	/**
	 * A non-null BitSet is stored by reference, so bit changes made through either reference are
	 * seen by both until set(OPTS_OFF) or unset(OPTS_ALL) swaps in a new set.
	 */
	public Debug(BitSet options)
	{

		try
		{
			// use options passed in
			if (options != null)
			{
				this.options = options;
			}
			else
			// create from property
			{
				loadOptions();
			}
		}
		catch (Exception ex)
		{
			System.out.println(messages[25] + ex.toString());
			options = new BitSet(optionSize);
		}
	}

	/**
	 * Prints the category label followed by the text when on(category) holds. A category outside
	 * categoryNames, such as 12 with the all bit set, throws; that is caught here, messages[1] is
	 * reported and every option is cleared, which silences this instance.
	 */
	public void out(int category, String text)
	{
		if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF)
		{
			return;
		}
		try
		{
			if (on(category))
			{
				System.out.println(categoryNames[category] + text);
				System.out.flush();
			}
		}
		catch (Exception ex)
		{
			System.out.println(messages[1] + ex.toString());
			options = new BitSet(optionSize);
		}
	}

	/**
	 * Uses the same gating as out(int, String); a null buffer prints messages[0] after the label
	 * in place of a dump. Any Throwable, including one from the encoder, silently clears every
	 * option.
	 */
	public void out(int category, byte[] buffer)
	{
		if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF)
		{
			return;
		}
		try
		{
			if (!on(category))
			{
				return;
			}
			if (buffer != null)
			{
				String hexDump = hexEncoder.encodeBuffer(buffer);
				System.out.println(categoryNames[category] + hexDump);
				System.out.flush();
			}
			else
			{
				System.out.println(categoryNames[category] + messages[0]);
				System.out.flush();
			}
		}
		catch (Throwable th)
		{
			options = new BitSet(optionSize);
		}
	}

	/**
	 * The text line always comes before the dump, and each of the two is gated by the same
	 * category test.
	 */
	void outBytes(int category, byte[] buffer, String text)
	{
		out(category, text);
		out(category, buffer);
	}

	/**
	 * True if the all bit or any single category bit is set; bit OPTS_OFF is not consulted.
	 */
	public boolean on()
	{
		return options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL)
				|| options.get(OPTS_CAT_QOP);
	}

	/**
	 * Example: with only bit 1 set, on(OPTS_CAT_MIC) finds bit 7 clear, then finds bit 1 set and
	 * returns true. A negative category makes BitSet.get throw.
	 */
	public boolean on(int category)
	{
		return options.get(category) || options.get(OPTS_ALL);
	}

	/**
	 * OPTS_OFF installs a new empty BitSet instead of setting bit 2.
	 */
	public void set(int category)
	{
		if (category == Debug.OPTS_OFF)
		{
			options = new BitSet(optionSize);
		}
		else
		{
			options.set(category);
		}
	}

	/**
	 * unset(OPTS_OFF) does nothing, while unset(OPTS_ALL) also drops every individual category
	 * bit, not only bit 1.
	 */
	public void unset(int category)
	{
		// cannot clear in all cases replace with empty BitSet
		if (category == Debug.OPTS_OFF)
		{
			return;
		}
		else if (category == Debug.OPTS_ALL)
		{
			options = new BitSet(optionSize);
		}
		else
		{
			options.clear(category);
		}
	}

	/**
	 * Yields the class name followed by a localized label for all or none. Otherwise it appends
	 * the name of each set category in a fixed order, from APPLICATION to QOP, whatever order the
	 * bits were set in.
	 */
	@Override
	public String toString()
	{
		String listing = this.getClass().getName() + "";
		if (options.get(OPTS_ALL))
		{
			// The all and none labels are looked up in the resource bundle, using messages entries
			// as keys, while category names are appended directly.
			PropertyResource propertyResource = PropertyResource.getGeneralInstance();
			listing = listing + propertyResource.getString(messages[29]) + "";

		}
		else if (!on())
		{
			PropertyResource propertyResource = PropertyResource.getGeneralInstance();
			listing = listing + propertyResource.getString(messages[33]) + "";
		}
		else
		{
			if (options.get(OPTS_CAT_APPLICATION))
			{
				listing += messages[4];
			}
			if (options.get(OPTS_CAT_CONTEXT))
			{
				listing += messages[27];
			}
			if (options.get(OPTS_CAT_CREDENTIAL))
			{
				listing += messages[34];
			}
			if (options.get(OPTS_CAT_MARSHAL))
			{
				listing += messages[31];
			}
			if (options.get(OPTS_CAT_MIC))
			{
				listing += messages[28];
			}
			if (options.get(OPTS_CAT_PROVIDER))
			{
				listing += messages[35];
			}
			if (options.get(OPTS_CAT_WRAP))
			{
				listing += messages[32];
			}
			if (options.get(OPTS_CAT_UNMARSHAL))
			{
				listing += messages[30];
			}
			if (options.get(OPTS_CAT_QOP))
			{
				listing += messages[26];
			}
			listing += "";

		}
		return listing;
	}

	/**
	 * Splits debugProperty on the delimiters in messages[15] and compares each token
	 * case-insensitively. messages[8] discards every bit and messages[24] sets OPTS_ALL, and each
	 * of these ends the parse, so later tokens are ignored. Several tokens can map to one
	 * category, and unrecognised tokens are skipped.
	 */
	private void loadOptions()
	{
		if (debugProperty == null)
		{
			// turn on app if no debug set
			options.set(OPTS_CAT_APPLICATION);
			return;
		}

		String option = null;
		StringTokenizer tokens = new StringTokenizer(debugProperty, messages[15]);

		while (tokens.hasMoreTokens())
		{
			option = tokens.nextToken();

			// This check runs before the OPTS_ALL check, so a token matching both would turn
			// debugging off.
			if (option.equalsIgnoreCase(messages[8]))
			{
				options = new BitSet(optionSize);
				return;
			}

			if (option.equalsIgnoreCase(messages[24]))
			{
				options.set(OPTS_ALL);
				return;
			}
			if (option.equalsIgnoreCase(messages[18])
					|| option.equalsIgnoreCase(messages[4])
			)

			{
				options.set(OPTS_CAT_APPLICATION);

				continue;
			}

			if (option.equalsIgnoreCase(messages[11])
					|| option.equalsIgnoreCase(messages[3])
			)

			{
				options.set(OPTS_CAT_CONTEXT);

				continue;
			}

			if (option.equalsIgnoreCase(messages[20]))
			{
				options.set(OPTS_CAT_WRAP);

				continue;
			}

			if (option.equalsIgnoreCase(messages[13]))
			{
				options.set(OPTS_CAT_MIC);

				continue;
			}

			if (option.equalsIgnoreCase(messages[6])
					|| option.equalsIgnoreCase(messages[23])
			)
			{
				options.set(OPTS_CAT_MARSHAL);

				continue;
			}

			if (option.equalsIgnoreCase(messages[16])
					|| option.equalsIgnoreCase(messages[9])
			)
			{
				options.set(OPTS_CAT_UNMARSHAL);

				continue;
			}

			if (option.equalsIgnoreCase(messages[21])
					|| option.equalsIgnoreCase(messages[14])
					|| option.equalsIgnoreCase(messages[7])
					|| option.equalsIgnoreCase(messages[22])
			)

			{
				options.set(OPTS_CAT_PROVIDER);

				continue;
			}

			if (option.equalsIgnoreCase(messages[17])
					|| option.equalsIgnoreCase(messages[10])
					|| option.equalsIgnoreCase(messages[2])
					|| option.equalsIgnoreCase(messages[19])
			)

			{
				options.set(OPTS_CAT_CREDENTIAL);

				continue;
			}

			if (option.equalsIgnoreCase(messages[12]))
			{
				options.set(OPTS_CAT_QOP);

				continue;
			}

			// Prints exitMessage and ends the process with status 1; the continue after it is
			// never reached.
			if (option.equalsIgnoreCase(messages[5]))
			{
				System.out.println(exitMessage);
				System.out.flush();
				System.exit(1);

				continue;
			}

		}

		// Ensures at least the application category is on, for example when every token was
		// unrecognised.
		if (options.isEmpty())
		{
			options.set(OPTS_CAT_APPLICATION);
		}

	}

	/**
	 * Returns the text that follows the index found by indexOf in the package's implementation
	 * version. It returns messages[36] when the class cannot be loaded, the version is null, or
	 * any step throws.
	 */
	private static String getImplementationVersion(String className)
	{
		String version = messages[36]; // return default
		try
		{
			Package pack = Class.forName(className).getPackage();
			String fullVersion = pack.getImplementationVersion();
			int index = fullVersion.indexOf("");
			version = fullVersion.substring(index + 1);
		}
		catch (Exception ex)
		{
		}
		return version;
	}

	// a one-character string gets an extra mask on its character
	private static char[] xorChars(String key)
	{
		char[] chars = key.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x42;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a mask chosen by its position modulo 5, using 108, 33, 50,
	 * 33 and 66, so the caller's array is modified. The result is interned, so equal entries share
	 * one String.
	 */
	private static String xorToString(char[] ciphered)
	{
		for (int i = 0; i < ciphered.length; i++)
		{
			switch (i % 5)
			{
				case 0:
				{
					ciphered[i] ^= 108;
				}
				break;
				case 1:
				{
					ciphered[i] ^= 33;
				}
				break;
				case 2:
				{
					ciphered[i] ^= 50;
				}
				break;
				case 3:
				{
					ciphered[i] ^= 33;
				}
				break;
				default:
					;
					ciphered[i] ^= 66;
			}

		}
		return new String(ciphered).intern();
	}
}
