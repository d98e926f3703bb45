/*
 * A KrbException for a failed AP exchange that only passes an error code, or a code, message key
 * and arguments, to its superclass.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KRB_AP_ERR_* failure of an AP exchange.
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
