package com.ibm.security.krb5.internal;

import java.io.IOException;

/** AP options: bit 1 use-session-key, bit 2 mutual-required. */
public class APOptions extends KerberosFlags {
    public APOptions(boolean[] bits) {
        super(bits);
    }

    public APOptions(Der der) throws IOException {
        super(der);
    }
}
