package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;

import java.io.IOException;

/**
 * A Kerberos key: its bytes, its encryption type and its version number.
 */
public class EncryptionKey {
    private final byte[] keyValue;
    private final int keyType;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /** EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING } */
    public EncryptionKey(Der der) throws IOException {
        this(der.field(1).asOctets(), der.field(0).asInt(), null);
    }

    public byte[] encode() {
        return Der.seq(Der.ctx(0, Der.integer(keyType)), Der.ctx(1, Der.octets(keyValue)));
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
