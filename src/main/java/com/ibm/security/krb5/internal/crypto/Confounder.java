package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/** Random bytes for confounders, keys and sequence numbers. */
public final class Confounder {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int size) {
        byte[] b = new byte[size];
        random.nextBytes(b);
        return b;
    }
}
