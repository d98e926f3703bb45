package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The authenticators accepted within the clock skew, by server, client and
 * time (RFC 4120 3.2.3): one that comes again is a replay.
 */
public final class ReplayCache {
    // key -> the time after which the clock skew check refuses the authenticator
    private static final Map<String, Long> seen = new HashMap<String, Long>();

    /** Records the authenticator; true when it was recorded before. */
    public static synchronized boolean isReplay(String server, PrincipalName client, KerberosTime ctime) {
        long now = System.currentTimeMillis();
        for (Iterator<Long> i = seen.values().iterator(); i.hasNext();) {
            if (i.next().longValue() < now) {
                i.remove();
            }
        }
        String key = server + " " + client + " " + ctime.getTime() + " " + ctime.getMicroSeconds();
        return seen.put(key, Long.valueOf(ctime.getTime() + KerberosTime.CLOCK_SKEW_MILLIS)) != null;
    }
}
