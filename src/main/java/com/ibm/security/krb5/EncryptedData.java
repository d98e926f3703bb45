/*
 * Models the Kerberos EncryptedData structure: it is made by encrypting plain text with a key and
 * key usage, or parsed from DER, and it encodes back to DER and decrypts with a key and the same
 * usage. reset trims decrypted bytes to the extent of their first DER element, and the static
 * helpers sort encryption-type numbers into groups.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;

/**
 * EncryptedData ::= SEQUENCE { etype [0] Int32, kvno [1] UInt32 OPTIONAL,
 * cipher [2] OCTET STRING }
 */
public class EncryptedData {
    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    /** Encrypts plain text under a key for a key usage. */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        cipher = EType.getInstance(eType).encrypt(plain, key.getBytes(), usage);
    }

    public EncryptedData(Der der) throws IOException {
        eType = der.field(0).asInt();
        Der k = der.optional(1);
        // An absent optional field 1 leaves kvno null.
        kvno = k == null ? null : Integer.valueOf(k.asInt());
        cipher = der.field(2).asOctets();
    }

    public byte[] encode() {
        return Der.seq(Der.ctx(0, Der.integer(eType)),
            Der.ctx(1, kvno == null ? null : Der.integer(kvno.intValue())),
            Der.ctx(2, Der.octets(cipher)));
    }

    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        EType type = EType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    /** Cuts padding: the data up to the end of its first DER element. */
    public byte[] reset(byte[] data, boolean encoded) {
        if (!encoded || data.length < 2) {
            return data;
        }
        // Byte 1 is the DER length byte: values up to 0x80 are taken as the length itself, larger
        // ones give in their low seven bits the count of length bytes that follow. For 30 82 01 00
        // ..., two length bytes give 256 and a header of 4, so 260 bytes are kept; for 30 05 ...,
        // 7 bytes are kept.
        int first = data[1] & 0xff;
        int length = first;
        int header = 2;
        if (first > 0x80) {
            length = 0;
            for (int i = 0; i < (first & 0x7f) && header < data.length; i++) {
                length = (length << 8) | (data[header++] & 0xff);
            }
        }
        // The minimum keeps a length larger than the data from reading past its end.
        return Arrays.copyOf(data, Math.min(data.length, header + length));
    }

    public int getEType() {
        return eType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public boolean isDesEncType() {
        return isDesEncType(eType);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(eType);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(eType);
    }

    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3 || eType == 16;
    }

    public static boolean isAES128EncType(int eType) {
        return eType == 17;
    }

    public static boolean isAES256EncType(int eType) {
        return eType == 18;
    }
}
