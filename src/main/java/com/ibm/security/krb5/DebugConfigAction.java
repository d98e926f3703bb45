package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** Reads the Kerberos debug setting. */
class DebugConfigAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
