/*
 * Reads a single system property from inside a PrivilegedAction; its name is XOR-decoded with its
 * own five-key cycle when the class initializes, and every run() call reuses that interned name.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

final class PropertyGetterTwo implements PrivilegedAction
{
  private static final String propertyName;

  static {
    // XOR-decode the property name
    char[] chars = "".toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      // Position modulo 5 chooses the key, so index 7 uses the case-2 key.
      switch (i % 5) {
      case 0:
        key = 125;
        break;
      case 1:
        key = 107;
        break;
      case 2:
        key = 72;
        break;
      case 3:
        key = 119;
        break;
      default:
        key = 48;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    propertyName = new String(chars).intern();
  }

  public Object run()
  {
    // Null when no such property exists.
    return System.getProperty(propertyName);
  }
}
