package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * The keyed checksums of the two encryption types (RFC 3961, 3962):
 * Kc = DK(key, usage | 0x99), then HMAC-SHA1 under Kc, truncated to 96 bits
 * for etype 17.
 */
public final class KeyedChecksum {

    /** The checksum type that goes with an encryption type. */
    public static int checksumType(int eType) throws KrbException {
        if (eType == 17) {
            return 15;
        } else if (eType == 16) {
            return 12;
        }
        throw new KrbException(15, "No checksum for encryption type " + eType, true);
    }

    public static byte[] calculate(int eType, byte[] key, int usage, byte[] data) throws KrbException {
        byte[] constant = new byte[5];
        Des3EType.intToBytesMSBF(usage, constant);
        constant[4] = (byte) 0x99;
        if (eType == 17) {
            return Aes128CtsHmacSha1.hmacSha1Truncated(data, Aes128CtsHmacSha1.deriveKey(key, constant));
        } else if (eType == 16) {
            return Des3EType.hmacSha1(data, Des3EType.deriveKey(key, constant));
        }
        throw new KrbException(15, "No checksum for encryption type " + eType, true);
    }
}
