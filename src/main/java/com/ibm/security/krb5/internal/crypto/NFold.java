package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 5.1: copies of the input, each rotated
 * 13 bits further right, added up in ones' complement to the output size.
 */
public class NFold {
    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] fold(int size) {
        int n = input.length;
        int lcm = size / gcd(size, n) * n;
        int[] sum = new int[size];
        for (int k = 0; k < lcm / n; k++) {
            byte[] copy = rotateRight(input, 13 * k);
            for (int i = 0; i < n; i++) {
                addAt(sum, (k * n + i) % size, copy[i] & 0xff);
            }
        }
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    // Adds a byte at position i of a big-endian ones' complement number.
    private static void addAt(int[] sum, int i, int b) {
        int carry = b;
        while (carry != 0) {
            int v = sum[i] + carry;
            sum[i] = v & 0xff;
            carry = v >> 8;
            i = (i == 0) ? sum.length - 1 : i - 1;
        }
    }

    private static byte[] rotateRight(byte[] in, int bits) {
        int total = in.length * 8;
        byte[] out = new byte[in.length];
        for (int i = 0; i < total; i++) {
            int from = ((i - bits) % total + total) % total;
            if ((in[from / 8] & (0x80 >> (from % 8))) != 0) {
                out[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
