/*
 * Reads one system property as a PrivilegedAction, so a caller can run it through
 * AccessController.doPrivileged; the property name is XOR-decoded once in the static initializer
 * and run() only looks it up.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

final class PropertyGetterOne implements PrivilegedAction {
  private static final String propertyName;

  static {
    // XOR-decode the property name
    char[] chars = "".toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      // The key is picked by position modulo 5, so characters 0, 5 and 10 share one key.
      switch (i % 5) {
      case 0:
        key = 123;
        break;
      case 1:
        key = 120;
        break;
      case 2:
        key = 95;
        break;
      case 3:
        key = 13;
        break;
      default:
        key = 41;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    propertyName = new String(chars).intern();
  }

  public Object run()
  {
    // Returns null when the property is not set.
    return System.getProperty(propertyName);
  }
}
