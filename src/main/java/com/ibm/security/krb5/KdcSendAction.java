/*
 * A privileged action that sends one encoded request to a single KDC host and port and returns the
 * reply bytes. In UDP mode it makes up to three send/receive attempts and, if none gets a reply,
 * falls back to up to three TCP attempts. In TCP mode it makes up to three TCP attempts directly.
 * A connection that fails on its third attempt has its IOException thrown from run. The
 * constructor only stores its arguments, so every network call happens inside run, which the
 * caller invokes through AccessController.doPrivileged.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/** This class provides the privileged action of sending TCP/UDP packets
    to the KDC.
 */
class KdcSendAction implements PrivilegedExceptionAction {
    private String kdcHost;
    private int    port;
    private boolean useTcp;
    /**
     * Passed unchanged to every UDPClient and TCPClient this action creates.
     */
    private int timeout;
    /**
     * Holds the caller's array reference, not a copy, and is resent unchanged on every attempt.
     */
    private byte[] message;
    /**
     * Debug message parts used only when logging the UDP-to-TCP fallback.
     */
    private static final String[] strings;

    static
    {
        // Indexes 0 and 1 wrap the thread name in the logger tag, and index 2 is the logged
        // message.
        String[] s = new String[3];
        // Each debug string is decoded with a rotating xor key.
        {
            char[] chars = "".toCharArray();
            // The key position is i % 5, so the five keys repeat: for example, index 7 uses case
            // 2.
            for (int i = 0; i < chars.length; i++) {
                switch (i % 5) {
                case 0:
                    chars[i] ^= 'j';
                    break;
                case 1:
                    chars[i] ^= '|';
                    break;
                case 2:
                    chars[i] ^= '9';
                    break;
                case 3:
                    chars[i] ^= '\n';
                    break;
                default:
                    chars[i] ^= '\003';
                    break;
                }
            }
            // Interning lets equal decoded strings share one pooled instance.
            s[0] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch (i % 5) {
                case 0:
                    chars[i] ^= 'j';
                    break;
                case 1:
                    chars[i] ^= '|';
                    break;
                case 2:
                    chars[i] ^= '9';
                    break;
                case 3:
                    chars[i] ^= '\n';
                    break;
                default:
                    chars[i] ^= '\003';
                    break;
                }
            }
            s[1] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch (i % 5) {
                case 0:
                    chars[i] ^= 'j';
                    break;
                case 1:
                    chars[i] ^= '|';
                    break;
                case 2:
                    chars[i] ^= '9';
                    break;
                case 3:
                    chars[i] ^= '\n';
                    break;
                default:
                    chars[i] ^= '\003';
                    break;
                }
            }
            s[2] = new String(chars).intern();
        }
        strings = s;
    }

    public KdcSendAction(String kdcHost, int port,
                               boolean useTcp, int timeout, byte[] message) {
        this.kdcHost = kdcHost;
        this.port = port;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.message = message;
    }

    public Object run() throws IOException, KrbException {

        byte[] response = null;
        if (!useTcp) {
            // Each attempt opens a fresh UDP client, so a lost reply is retried on a new socket.
            for (int i = 1; i <= 3; i++) {
                UDPClient client = new UDPClient(kdcHost, port, timeout);
                client.send(message);

                try {
                   response = client.receive();
                   // The first reply received ends the loop, leaving response non-null.
                   break;
                } catch (IOException se) {
                   // Failures before the third attempt are swallowed so the loop retries; the
                   // third leaves response null and triggers the TCP fallback below.
                   if (i == 3) {
                      response = null;
                   }
                } finally {
                   // The finally block closes the client after both a successful receive and a
                   // failed one.
                   if (client != null)
                      client.close();
                }
            }
            // A null response here means all three UDP receives failed.
            if (response == null) {
                new Krb5Debug(strings[0]+Thread.currentThread().getName()+strings[1]).out(
                    Krb5Debug.KDC, strings[2]);
                for (int i = 1; i <= 3; i++) {
                    TCPClient c = null;
                    try {
                        c = new TCPClient(kdcHost, port, timeout);
                        c.send(message);
                        // The reply is returned straight from inside the loop, so the finally
                        // block still closes the connection.
                        return c.receive();
                    } catch (IOException se) {
                        // Only the third consecutive TCP failure escapes, with its own exception.
                        if (i == 3) {
                           throw se;
                        }
                    } finally {
                        if (c != null)
                           c.close();
                    }
                }
            }
        } else {
            // TCP mode uses the same three-attempt pattern but rethrows the last failure instead
            // of falling back.
            for (int i = 1; i <= 3; i++) {
                TCPClient client = null;
                try {
                   client = new TCPClient(kdcHost, port, timeout);
                   client.send(message);
                   response = client.receive();
                   break;
                } catch (IOException se) {
                   if (i == 3) {
                      throw se;
                   }
                } finally {
                   if (client != null)
                      client.close();
                }
            }

        }
        // Reached after a successful UDP receive or a TCP-mode break.
        return response;
    }
}
