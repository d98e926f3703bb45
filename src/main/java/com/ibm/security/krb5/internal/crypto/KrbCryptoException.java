/*
 * Exception for failures in the Kerberos crypto code, passing a class name to KrbException with
 * each message. The Object[] constructor takes a message key with arguments, such as expected and
 * actual sizes; the boolean constructor takes finished text, such as an exception's toString with
 * true.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException
{
  private static final long serialVersionUID = 2197903121180605165L;
  private static final String className;

  public KrbCryptoException(String message, Object[] args)
  {
    super(className, message, args);
  }

  public KrbCryptoException(String message, boolean literal) {
    super(className, message, literal);
  }

  static {
    // XOR-decode the class name
    char[] chars = "".toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 10;
        break;
      case 1:
        key = 11;
        break;
      case 2:
        key = 119;
        break;
      case 3:
        key = 76;
        break;
      default:
        key = 5;
      }

      chars[i] = ((char)(chars[i] ^ key));
      i++;
    }

    // Assigned during class initialization, before any constructor can use it.
    className = new String(chars).intern();
  }
}
