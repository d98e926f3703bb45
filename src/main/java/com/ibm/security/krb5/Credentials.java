/*
 * Holds either an initiator's ticket with its session key, names, flags and end time, or a service
 * principal's long-term keys, where that principal stands as both client and server.
 * getServiceCreds fills the second form from a keytab, getServiceKey later picks one of those keys
 * by encryption type and optional version, and getServiceTicket hands this object to KrbTgsReq to
 * obtain a service ticket.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KeyTab;
import com.ibm.security.krb5.internal.Ticket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * Kerberos credentials: a ticket with its session key, and/or the long-term
 * keys of a service.
 */
public class Credentials {
    private PrincipalName client;
    private PrincipalName server;
    private Ticket ticket;
    private EncryptionKey sessionKey;
    private boolean[] flags;
    private Date endTime;
    private EncryptionKey[] serviceKeys;

    public Credentials(byte[] encodedTicket, String client, String server, byte[] sessionKey,
                       int sessionKeyType, boolean[] flags, Date authTime, Date startTime,
                       Date endTime, Date renewTill, InetAddress[] clientAddresses) throws KrbException {
        try {
            this.ticket = new Ticket(encodedTicket);
        } catch (IOException e) {
            // A ticket that fails to parse becomes a KrbException with code 60.
            throw new KrbException(60, "Bad ticket: " + e.getMessage(), true);
        }
        this.client = new PrincipalName(client);
        this.server = new PrincipalName(server);
        // The session key carries no version number.
        this.sessionKey = new EncryptionKey(sessionKey, sessionKeyType, null);
        this.flags = flags;
        this.endTime = endTime;
    }

    public Credentials(PrincipalName client, PrincipalName server, Ticket ticket, EncryptionKey sessionKey,
                       boolean[] flags, Date endTime) {
        this.client = client;
        this.server = server;
        this.ticket = ticket;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.endTime = endTime;
    }

    /**
     * Ticket, session key, flags and end time stay null in this form.
     */
    public Credentials(String principal, EncryptionKey[] keys) throws KrbException {
        this.client = new PrincipalName(principal);
        this.server = client;
        this.serviceKeys = keys;
    }

    /** The keys of principal in a keytab: keytab, else the configured default, else /etc/krb5.keytab. */
    public static Credentials getServiceCreds(String principal, File keytab) throws KrbException {
        if (keytab == null) {
            String name = null;
            try {
                // Any configuration failure counts as no setting, which falls back to the fixed
                // path.
                name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
            } catch (KrbException e) {
                name = null;
            }
            if (name != null && name.startsWith("FILE:")) {
                // Drops the "FILE:" scheme, so "FILE:/etc/app.keytab" opens /etc/app.keytab; a
                // name with any other prefix is used as written.
                name = name.substring(5);
            }
            keytab = new File(name != null ? name : "/etc/krb5.keytab");
        }
        EncryptionKey[] keys = KeyTab.readKeys(keytab, new PrincipalName(principal));
        // When the keytab yields no keys for the principal, this is reported as code 60 instead of
        // returning empty credentials.
        if (keys.length == 0) {
            throw new KrbException(60, "No key for " + principal + " in " + keytab, true);
        }
        return new Credentials(principal, keys);
    }

    /** Gets a service ticket with this ticket-granting ticket. */
    public Credentials getServiceTicket(PrincipalName service) throws KrbException, IOException {
        return new KrbTgsReq(this, service).getCreds();
    }

    public void setServiceKeys(EncryptionKey[] keys) {
        serviceKeys = keys;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public EncryptionKey getServiceKey(int eType) throws KrbException {
        return getServiceKey(eType, null);
    }

    /** The key of that type and version; with no version, the newest of that type. */
    public EncryptionKey getServiceKey(int eType, Integer kvno) throws KrbException {
        EncryptionKey found = null;
        // With no service keys the loop does nothing and the lookup ends in the code 44 exception.
        for (int i = 0; serviceKeys != null && i < serviceKeys.length; i++) {
            EncryptionKey k = serviceKeys[i];
            Integer v = k.getKeyVersionNumber();
            if (k.getEType() != eType || (kvno != null && !kvno.equals(v))) {
                continue;
            }
            // The first matching key is kept unless a later one has a higher version and both
            // versions are known; with versions 2, 5, 3 of one type and no kvno asked, 5 wins, but
            // a first match with no version is never replaced.
            if (found == null || (v != null && found.getKeyVersionNumber() != null
                    && v.intValue() > found.getKeyVersionNumber().intValue())) {
                found = k;
            }
        }
        if (found == null) {
            throw new KrbException(44, "No service key of type " + eType
                + (kvno == null ? "" : " and version " + kvno) + " for " + server, true);
        }
        return found;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public Date getEndTime() {
        return endTime;
    }
}
