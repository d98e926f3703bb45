/*
 * Runs as a privileged action that searches the consumer's Subject for a usable ticket of the
 * given client principal. It returns null when the consumer has no Subject or is set not to use
 * Subject credentials. Otherwise it returns the first private KerberosTicket whose client name
 * matches exactly and is still current.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * The Kerberos ticket of a principal (as client) in the consumer's Subject,
 * or null.
 */
class KerberosTicketAction implements PrivilegedExceptionAction {
    private final KerberosTokenConsumer consumer;
    private final String principal;

    KerberosTicketAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    public Object run() {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null || !KerberosTokenConsumer.getUseSubjectCreds(consumer)) {
            return null;
        }
        // Tickets for the principal that are expired or not yet valid are skipped, so a later
        // current one can still match.
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (principal.equals(ticket.getClient().getName()) && ticket.isCurrent()) {
                return ticket;
            }
        }
        return null;
    }
}
