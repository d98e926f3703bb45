/*
 * Runs one Apache Kerby KDC per JVM on a free loopback port for the tests, with two principals,
 * alice and HTTP/localhost, each exported to its own keytab. start() sets everything up once and
 * points java.security.krb5.conf at the KDC's krb5.conf; the accessors call start() first, so any
 * of them can be called first. login() signs a principal in through the JDK's Krb5LoginModule, and
 * apReqToken() uses that login with the JDK's GSS to make a real initial token for the other tests
 * to parse.
 */
package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** Test-only Kerberos KDC (Apache Kerby) on a free loopback port, started once per JVM. */
public final class KdcFixture {
    public static final String REALM = "EXAMPLE.COM";
    public static final String ALICE = "alice@" + REALM;
    public static final String HTTP = "HTTP/localhost@" + REALM;

    /**
     * The three fields are set only at the end of a successful start(), so kdc stays null after a
     * failed start and the next call tries again.
     */
    private static SimpleKdcServer kdc;
    private static File dir;
    private static int port;

    private KdcFixture() {
    }

    /** Starts the KDC and points java.security.krb5.conf at it; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (kdc != null) {
            return;
        }
        // Each JVM gets its own temporary work directory for the config and keytabs, removed by
        // the shutdown hook.
        File work = Files.createTempDirectory("kdcfixture").toFile();
        int p = freePort();
        SimpleKdcServer k = new SimpleKdcServer();
        k.setWorkDir(work);
        k.setKdcHost("localhost");
        k.setKdcRealm(REALM);
        k.setAllowTcp(true);
        k.setAllowUdp(true);
        // TCP and UDP share one port number, so a single "kdc = host:port" entry reaches the KDC
        // over either transport.
        k.setKdcTcpPort(p);
        k.setKdcUdpPort(p);
        // Only these two enctypes are issued, which is why keytab tests expect exactly two keys
        // per principal.
        k.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "aes128-cts-hmac-sha1-96 des3-cbc-sha1");
        k.init();
        k.createPrincipal(ALICE, "alicepw");
        k.createPrincipal(HTTP, "httppw");
        // Keytabs are written after the principals exist and before the server starts, so they
        // hold version-1 keys matching the KDC database.
        k.exportPrincipal(HTTP, new File(work, "http.keytab"));
        k.exportPrincipal(ALICE, new File(work, "alice.keytab"));
        k.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopQuietly(k, work)));
        // The JDK's login module and the library code under test both read this property to find
        // the realm and KDC.
        System.setProperty("java.security.krb5.conf", new File(work, "krb5.conf").getAbsolutePath());
        dir = work;
        port = p;
        kdc = k;
    }

    public static File dir() throws Exception {
        start();
        return dir;
    }

    public static File krb5Conf() throws Exception {
        return new File(dir(), "krb5.conf");
    }

    public static File httpKeytab() throws Exception {
        return new File(dir(), "http.keytab");
    }

    public static File aliceKeytab() throws Exception {
        return new File(dir(), "alice.keytab");
    }

    /** Apache Kerby's own client, set up for this KDC. */
    public static KrbClient kerbyClient() throws Exception {
        start();
        return kdc.getKrbClient();
    }

    public static int port() throws Exception {
        start();
        return port;
    }

    /** Keytab login through the JDK's Krb5LoginModule; an initiator's Subject holds a TGT. */
    public static Subject login(String principal, File keytab, boolean initiator) throws Exception {
        start();
        Map<String, String> opts = new HashMap<>();
        opts.put("useKeyTab", "true");
        opts.put("keyTab", keytab.getAbsolutePath());
        opts.put("principal", principal);
        opts.put("storeKey", "true");
        opts.put("doNotPrompt", "true");
        // With isInitiator false the login module fetches no TGT and the Subject holds only the
        // keytab, as the acceptor tests need.
        opts.put("isInitiator", String.valueOf(initiator));
        AppConfigurationEntry[] entries = {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts)};
        // The inline Configuration gives the same single entry for any application name, so no
        // JAAS file is needed.
        LoginContext lc = new LoginContext("KdcFixture", new Subject(), null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries;
            }
        });
        lc.login();
        return lc.getSubject();
    }

    /** A real AP-REQ initial token (0x60-framed) from alice to HTTP@localhost, made by the JDK's GSS. */
    public static byte[] apReqToken() throws Exception {
        Subject alice = login(ALICE, aliceKeytab(), true);
        return Subject.doAs(alice, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager m = GSSManager.getInstance();
            GSSName name = m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
            GSSContext ctx = m.createContext(name, new Oid("1.2.840.113554.1.2.2"), null, 0);
            try {
                // Without mutual authentication the first token is the whole exchange, so no reply
                // from the acceptor is needed.
                ctx.requestMutualAuth(false);
                // An empty input buffer asks for the initial context token, the framed AP-REQ.
                return ctx.initSecContext(new byte[0], 0, 0);
            } finally {
                // The context is disposed even if making the token fails, so it keeps no hold on
                // the credential.
                ctx.dispose();
            }
        });
    }

    private static void stopQuietly(SimpleKdcServer k, File work) {
        try {
            k.stop();
        } catch (Exception ignored) {
            // the JVM is exiting
        }
        // Only files directly in the work directory are removed, then the directory itself, which
        // is flat since start() creates no subdirectories.
        for (File f : work.listFiles()) {
            f.delete();
        }
        work.delete();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free loopback port; the socket is closed before returning
        // so the KDC can bind that number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
