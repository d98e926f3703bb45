/*
 * Carries a Kerberos error code beside a message. The message is either used verbatim or looked up
 * as a key in the general property resource and then filled with arguments. Constructors that take
 * a class name put it directly before the message text and set the code to 0.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.text.MessageFormat;

/**
 * A Kerberos failure with its RFC 4120 error code.
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int returnCode;

    public KrbException(int code) {
        super("Kerberos error " + code);
        returnCode = code;
    }

    /**
     * With literal true the key string is the message itself; otherwise it is looked up and used
     * without arguments.
     */
    public KrbException(int code, String key, boolean literal) {
        super(literal ? key : text(key, null));
        returnCode = code;
    }

    public KrbException(int code, String key, Object[] args) {
        super(text(key, args));
        returnCode = code;
    }

    public KrbException(String className, String key, Object[] args) {
        super(className + text(key, args));
        returnCode = 0;
    }

    public KrbException(String className, String message, boolean literal) {
        super(className + (literal ? message : text(message, null)));
        returnCode = 0;
    }

    public int returnCode() {
        return returnCode;
    }

    /**
     * With null args the resource text is returned unformatted, so MessageFormat braces and quotes
     * in it stay as written.
     */
    private static String text(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        return args == null ? text : MessageFormat.format(text, args);
    }
}
