/*
 * Declares what each Kerberos encryption type supplies: its type numbers, sizes and checksum, and
 * encrypt and decrypt overloads with or without an IV and a key usage. getInstance is the only
 * factory here, and it maps a type number to a new object of a concrete subclass.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961).
 */
public abstract class EType {

    public static EType getInstance(int eType) throws KrbException {
        // Each call makes a new object; 17 and 16 are the only types accepted, and any other
        // number throws KrbException.
        switch (eType) {
        case 17:
            return new Aes128CtsHmacSha1();
        case 16:
            return new Des3EType();
        default:
            throw new KrbException(14, "Encryption type " + eType + " is not supported", true);
        }
    }

    public abstract int eType();

    /**
     * Unlike the decrypt overloads, which return nothing, this method returns bytes.
     */
    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException;
}
