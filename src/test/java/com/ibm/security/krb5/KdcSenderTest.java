/*
 * Tests KdcSender's transport against small loopback responders that answer each request with its
 * bytes reversed, so REQUEST {1,2,3,4,5} must come back as REPLY {5,4,3,2,1}. Each test writes a
 * temporary krb5.conf listing the KDC addresses and points java.security.krb5.conf at it;
 * saveSettings and restoreSettings save and restore that property and the static KdcSender.timeout
 * around every test. The cases cover a UDP answer, falling back to TCP, skipping a KDC that
 * refuses connections, a realm with no KDC and a null request.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** KdcSender's transport against loopback responders that answer with the request reversed. */
public class KdcSenderTest {
    private static final byte[] REQUEST = { 1, 2, 3, 4, 5 };
    private static final byte[] REPLY = { 5, 4, 3, 2, 1 };

    private String savedConf;
    private int savedTimeout;

    /**
     * The subclass only gives tests a way to set the inherited request field that send()
     * transmits.
     */
    static class Sender extends KdcSender {
        Sender(byte[] request) {
            this.request = request;
        }
    }

    @Before
    public void saveSettings() {
        savedConf = System.getProperty("java.security.krb5.conf");
        savedTimeout = KdcSender.timeout;
        // The timeout is static and shared, so it is lowered for quick failure on dead KDCs and
        // put back after every test.
        KdcSender.timeout = 500;
    }

    @After
    public void restoreSettings() {
        // If the property was unset before, it is cleared rather than set to null, which
        // System.setProperty would refuse.
        if (savedConf == null) {
            System.clearProperty("java.security.krb5.conf");
        } else {
            System.setProperty("java.security.krb5.conf", savedConf);
        }
        KdcSender.timeout = savedTimeout;
    }

    private static void useKdcs(String kdcs) throws Exception {
        File conf = Files.createTempFile("krb5", ".conf").toFile();
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        StringBuilder entries = new StringBuilder();
        // The argument is split on spaces, each part becoming one kdc line in TEST.REALM, in the
        // order the sender tries them.
        for (String kdc : kdcs.split(" ")) {
            entries.append("    kdc = ").append(kdc).append('\n');
        }
        // TEST.REALM is also the default realm, which is what send(null) falls back to.
        w.write("[libdefaults]\n default_realm = TEST.REALM\n[realms]\n TEST.REALM = {\n" + entries + " }\n");
        w.close();
        System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
    }

    /**
     * Only the first length bytes count, because a datagram buffer is larger than the data it
     * holds; for {1,2,3} and length 3 the result is {3,2,1}.
     */
    private static byte[] reversed(byte[] b, int length) {
        byte[] r = new byte[length];
        for (int i = 0; i < length; i++) {
            r[i] = b[length - 1 - i];
        }
        return r;
    }

    /**
     * Answers one datagram and then its thread ends; closing the socket from the test ends a
     * thread still waiting in receive, and the resulting exception is ignored.
     */
    private static DatagramSocket udpResponder() throws Exception {
        final DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread() {
            public void run() {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    s.receive(p);
                    byte[] r = reversed(p.getData(), p.getLength());
                    s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed by the test
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return s;
    }

    /**
     * Reads one request framed by a four-byte big-endian length, as DataInputStream.readInt
     * expects, and replies with the same framing around the reversed body.
     */
    private static ServerSocket tcpResponder() throws Exception {
        final ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket c = s.accept();
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    DataOutputStream out = new DataOutputStream(c.getOutputStream());
                    out.writeInt(b.length);
                    out.write(reversed(b, b.length));
                    c.close();
                } catch (Exception e) {
                    // closed by the test
                }
            }
        };
        // Daemon threads cannot keep the JVM alive if a test ends before a responder is used.
        t.setDaemon(true);
        t.start();
        return s;
    }

    /**
     * The port is bound and then released, so connecting to it right after is expected to be
     * refused.
     */
    private static int closedPort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void answerOverUdp() throws Exception {
        DatagramSocket udp = udpResponder();
        useKdcs("localhost:" + udp.getLocalPort());
        Sender sender = new Sender(REQUEST);
        // A null realm means the default realm, and send returns the KDC entry that gave the
        // answer.
        assertEquals("localhost:" + udp.getLocalPort(), sender.send(null));
        assertArrayEquals(REPLY, sender.response);
        udp.close();
    }

    @Test
    public void noUdpAnswerFallsBackToTcp() throws Exception {
        // Nothing answers UDP on that port, so the reply can only arrive over TCP.
        ServerSocket tcp = tcpResponder();
        useKdcs("localhost:" + tcp.getLocalPort());
        Sender sender = new Sender(REQUEST);
        sender.send("TEST.REALM");
        assertArrayEquals(REPLY, sender.response);
        tcp.close();
    }

    @Test
    public void failingKdcIsSkippedForTheNext() throws Exception {
        ServerSocket tcp = tcpResponder();
        String good = "localhost:" + tcp.getLocalPort();
        // The first KDC listed points at the released port, so the reply has to come from the
        // second one, whose entry send returns.
        useKdcs("localhost:" + closedPort() + " " + good);
        Sender sender = new Sender(REQUEST);
        assertEquals(good, sender.send("TEST.REALM", true));
        assertArrayEquals(REPLY, sender.response);
        tcp.close();
    }

    @Test(expected = KrbException.class)
    public void realmWithoutKdcIsRefused() throws Exception {
        // The file names KDCs only for TEST.REALM, so a request for OTHER.REALM finds none and
        // fails.
        useKdcs("localhost:1");
        new Sender(REQUEST).send("OTHER.REALM");
    }

    @Test
    public void noRequestSendsNothing() throws Exception {
        // With no request bytes nothing is sent and send returns null, without touching the
        // config.
        assertNull(new Sender(null).send("TEST.REALM"));
    }
}
