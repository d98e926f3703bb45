package com.ibm.security.krb5.internal;

import java.io.IOException;

/** Ticket flags (RFC 4120 5.3); bit 7 marks an invalid ticket. */
public class TicketFlags extends KerberosFlags {
    public TicketFlags(boolean[] bits) {
        super(bits);
    }

    public TicketFlags(Der der) throws IOException {
        super(der);
    }
}
