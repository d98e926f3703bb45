package com.ibm.security.krb5.internal.util;

/**
 * Tells whether the platform's native charset is not ASCII based, so that
 * the alternate charset is used for names and keys.
 */
public class CharsetSelector {
    public static boolean useAlternateCharset() {
        return "A".getBytes()[0] != 0x41;
    }
}
