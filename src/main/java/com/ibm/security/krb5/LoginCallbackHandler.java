/*
 * Supplies a fixed name and password to the callbacks a JAAS login module raises. Callbacks are
 * answered in array order. The first one that is neither a name nor a password callback is logged
 * under the credential debug category and aborts with UnsupportedCallbackException. By then,
 * earlier callbacks in the same array have already been filled.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's name and password callbacks for the consumer.
 */
class LoginCallbackHandler implements CallbackHandler {
    private final KerberosTokenConsumer consumer;
    private final String name;
    /**
     * Handed as given to each PasswordCallback in the array.
     */
    private final char[] password;

    LoginCallbackHandler(KerberosTokenConsumer consumer, String name, char[] password) {
        this.consumer = consumer;
        this.name = name;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                KerberosTokenConsumer.getDebug(consumer).out(Debug.OPTS_CAT_CREDENTIAL, "Unsupported callback " + callback);
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
