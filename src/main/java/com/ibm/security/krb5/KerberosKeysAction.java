/*
 * Collects, as a privileged action, the KerberosKey entries in the consumer's Subject whose
 * principal name equals the given string exactly. It yields null when there is no Subject, when
 * the consumer is not set to use Subject credentials, or when nothing matches; otherwise an array
 * sized to the matches.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * The Kerberos keys of a principal in the consumer's Subject, or null.
 */
class KerberosKeysAction implements PrivilegedExceptionAction {
    private final KerberosTokenConsumer consumer;
    private final String principal;

    KerberosKeysAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    public Object run() {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null || !KerberosTokenConsumer.getUseSubjectCreds(consumer)) {
            return null;
        }
        Set<KerberosKey> all = subject.getPrivateCredentials(KerberosKey.class);
        int count = 0;
        // Sized to all the Subject's keys as an upper bound, then trimmed to count below.
        KerberosKey[] keys = new KerberosKey[all.size()];
        for (KerberosKey key : all) {
            if (principal.equals(key.getPrincipal().getName())) {
                keys[count++] = key;
            }
        }
        KerberosTokenConsumer.getDebug(consumer).out(Debug.OPTS_CAT_CREDENTIAL, count + " keys for " + principal + " in the Subject");
        if (count == 0) {
            return null;
        }
        KerberosKey[] found = new KerberosKey[count];
        System.arraycopy(keys, 0, found, 0, count);
        return found;
    }
}
