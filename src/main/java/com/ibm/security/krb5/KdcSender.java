/*
 * Base for Kerberos requests that sends the encoded request bytes held in request to a realm's
 * KDCs and stores the reply in response. The one-argument send picks TCP when the request exceeds
 * a configured UDP size. The realm-level send resolves the realm and its KDC list from Config and
 * tries each listed entry in turn until one succeeds. The per-host send parses an optional port,
 * chooses a timeout and runs a KdcSendAction under doPrivileged. Class initialization reads the
 * default timeout and UDP size limit once, so later configuration changes do not affect them.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KdcSender {
    /**
     * Appears only in the debug trace; KdcSendAction uses its own fixed attempt count.
     */
    private static final int maxTries = 3;

    /**
     * Defaults to 30 * 1000 when the setting is missing, malformed, zero or negative.
     */
    public static int timeout;
    /**
     * -1 means no limit was configured, and only a positive value can force TCP.
     */
    static private int maxUdpSize;

    /**
     * Subclasses fill request; a null request makes every send return without contacting a KDC.
     */
    protected byte[] request;
    protected byte[] response;

    private static final String[] strings = {
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
        decode(scramble("")),
    };

    static {
        // These values are set before the try so that a Config failure leaves both at -1.
        maxUdpSize = -1;
        int defTimeout = -1;
        try {
            Config cfg = Config.getInstance();

            // Default timeout setting
            String timeoutValue = cfg.getDefault(strings[0], decode(scramble("")));
            defTimeout = parseNonNegative(timeoutValue);

            // Request size above which TCP is used
            maxUdpSize = parseNonNegative(cfg.getDefault(decode(scramble("")), decode(scramble(""))));
        } catch (Exception e) {
            // ignore all exceptions here
        }
        // For example, a configured "0" parses to 0, which is not above zero, so the timeout
        // becomes 30000.
        timeout = (defTimeout > 0) ? defTimeout : 30 * 1000;
    }

    public String send(String reqRealm)
        throws IOException, KrbException {

        // For example, with a limit of 1000, a 1200-byte request is forced onto TCP; with no
        // positive limit, UDP is chosen and KdcSendAction may still fall back.
        return send(reqRealm, maxUdpSize > 0 && request != null && request.length > maxUdpSize);
    }

    /**
     * Sends the request. It might update the response field indicating
     * the result of the send request.
     * @param reqRealm the requested realm, it can be null in which case
     *    the default realm is used.
     * @param useTcp a forced TCP setting.
     * @return the KDC entry that was tried last, null if there is
     *     no request.
     * @exception IOException if there is an error sending the request.
     */

    public String send(String reqRealm, boolean useTcp)
        throws IOException, KrbException {
        String retval = null;

        if (request == null) return null;

        Exception exc = null;
        Config cfg = Config.getInstance();

        String realm = reqRealm;
        if (realm == null) {
            realm = cfg.getDefaultRealm();
            if (realm == null) {
                // With no requested realm and no default realm, nothing can be looked up, so this
                // throws KrbException code 60.
                throw new KrbException(60,
                    strings[11], false);
            }
        }

        String kdcHost = cfg.getKDCList(realm);
        if (kdcHost == null) {
            throw new KrbException(60,
                                   strings[12],
                                   new String[]{realm});
        }

        // Entries are split on whitespace, and each one may carry a ":port" suffix that the
        // per-host send parses.
        StringTokenizer st = new StringTokenizer(kdcHost);
        while (st.hasMoreTokens()) {

            retval = st.nextToken();

            try {
                // A failure on one KDC is recorded and the next entry is tried, and the first
                // entry that completes without throwing ends the loop.
                send(realm, retval, useTcp);
            } catch (Exception e) {
                exc = e;
                continue;
            }
            break;
        }
        if (response == null) {
            // Only the most recent failure is rethrown; earlier ones are discarded.
            if (exc != null) {
               if (exc instanceof IOException)
                  throw (IOException) exc;
               throw (KrbException) exc;
            } else {
               // An empty KDC list leaves both response and exc null, which is reported as an
               // IOException.
               I18NException.throwIOException(strings[13]);
            }
        }
        return retval;
    }

    public void send(String defaultRealm, String kdcHost, boolean useTcp)
        throws IOException, KrbException {

        if (request == null) return;
        // 88 is the standard Kerberos KDC port.
        int defPort = 88;
        final int defTimeout = getTimeout(defaultRealm);
        // For example, "kdc:750" yields host "kdc" and port 750, while "kdc:0" or "kdc:x" keeps
        // port 88.
        StringTokenizer st = new StringTokenizer(kdcHost, ":");
        kdcHost = st.nextToken();
        if (st.hasMoreTokens()) {
            int value = parseNonNegative(st.nextToken());
            defPort = (value > 0) ? value : 88;
        }

        new Krb5Debug(strings[1]+Thread.currentThread().getName()+strings[8]).out(
            Krb5Debug.KDC, strings[5] + kdcHost + ((useTcp) ? strings[10] : strings[7]) + defPort
                                    + strings[3] + defTimeout + strings[4] + maxTries + strings[2]
                                    + request.length);

        KdcSendAction act = new KdcSendAction(kdcHost, defPort, useTcp, defTimeout, request);
        try {
            // run executes with this code's own permissions, and its checked exceptions arrive
            // wrapped in PrivilegedActionException.
            response = (byte[]) AccessController.doPrivileged(act);
            new Krb5Debug(strings[1]+Thread.currentThread().getName()+strings[8]).out(
                Krb5Debug.KDC, strings[9] + ((response != null) ? response.length : 0));
        } catch (PrivilegedActionException pe) {
            // Unwrapping restores the IOException or KrbException that run threw.
            Exception e = pe.getException();
            if (e instanceof IOException)
               throw (IOException) e;
            throw (KrbException) e;
        }
        Krb5Debug debug = new Krb5Debug(strings[1]+Thread.currentThread().getName()+strings[8]);
        debug.out(Krb5Debug.KDC, strings[9] + ((response != null) ? response.length : 0));
        // The reply is also hex-dumped into the KDC debug log.
        debug.out(Krb5Debug.KDC, strings[6] + new HexDumpEncoder().encodeBuffer(response));
    }

    /**
     * Returns the class-wide timeout unless the timeout key, queried with the realm as its second
     * argument, gives a positive value.
     */
    private int getTimeout(String defaultRealm) {

        int tmout = KdcSender.timeout; // default timeout
        if (defaultRealm == null) return tmout;

        int value = -1;
        try {
            value = parseNonNegative(Config.getInstance().getDefault(strings[0], defaultRealm));
        } catch (Exception e) {
            // ignore all exception, use default value
        }
        if (value > 0) tmout = value;
        return tmout;
    }

    /**
     * Returns -1 for null, non-integer or negative input, so callers treat any value of zero or
     * below as unset; "0" returns 0 and "-5" returns -1.
     */
    private static int parseNonNegative(String value) {
        if (value == null) return -1;
        int retval = -1;  // the default value

        try {
           retval = Integer.parseInt(value);
        } catch (Exception e1) {
           return -1; // bad string format
        }
        if (retval < 0) return  -1;

        return retval;
    }

    /**
     * Turns the string into characters; a single character is also
     * xored with a fixed key.
     */
    private final static char[] scramble(String s)
    {
        char[] result = s.toCharArray();
        // Only a one-character input is changed; longer inputs pass through as plain characters.
        if (result.length == 1) {
            result[0] ^= 0xc;
        }
        return result;
    }

    /**
     * Recovers a string by xoring its characters with a rotating key.
     */
    private final static String decode(char[] s)
    {
        char[] result = new char[s.length];
        for (int i = 0; i < result.length; i++) {
            // Each character's key comes from i % 5 in the order 36, 68, 74, 61, 12; for example,
            // index 6 uses 68.
            if ((i % 5) == 0) {
                result[i] = (char) (s[i] ^ 36);
            } else if ((i % 5) == 1) {
                result[i] = (char) (s[i] ^ 68);
            } else if ((i % 5) == 2) {
                result[i] = (char) (s[i] ^ 74);
            } else if ((i % 5) == 3) {
                result[i] = (char) (s[i] ^ 61);
            } else {
                result[i] = (char) (s[i] ^ 12);
            }
        }
        return new String(result).intern();
    }
}
