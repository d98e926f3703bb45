package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;

import java.io.IOException;

/**
 * A checksum with its type; the GSS authenticator checksum is type 0x8003.
 */
public class Checksum {
    private final int type;
    private final byte[] bytes;

    public Checksum(int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes.clone();
    }

    /** Checksum ::= SEQUENCE { cksumtype [0] Int32, checksum [1] OCTET STRING } */
    public Checksum(Der der) throws IOException {
        this(der.field(0).asInt(), der.field(1).asOctets());
    }

    public byte[] encode() {
        return Der.seq(Der.ctx(0, Der.integer(type)), Der.ctx(1, Der.octets(bytes)));
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
