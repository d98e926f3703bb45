/*
 * Holds Kerberos flag bits in a boolean array indexed from bit 0, decoded from or encoded to a DER
 * bit string.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;

/**
 * Kerberos flags: a BIT STRING of at least 32 bits, bit 0 first.
 */
public class KerberosFlags {
    private boolean[] bits;

    public KerberosFlags(boolean[] bits) {
        this.bits = bits == null ? new boolean[32] : bits.clone();
    }

    public KerberosFlags(Der der) throws IOException {
        this(der.asBits());
    }

    public boolean get(int bit) {
        // A bit past the array's end reads as false instead of throwing.
        return bit < bits.length && bits[bit];
    }

    public void set(int bit, boolean value) {
        if (bit >= bits.length) {
            // Grows the array to bit + 1 entries and keeps the old bits; setting bit 40 on 32 bits
            // gives 41 entries.
            boolean[] more = new boolean[bit + 1];
            System.arraycopy(bits, 0, more, 0, bits.length);
            bits = more;
        }
        bits[bit] = value;
    }

    public byte[] encode() {
        return Der.bits(bits);
    }
}
