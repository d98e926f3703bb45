/*
 * Exercises the two tracing classes, Debug for the GSS layer and Krb5Debug for Kerberos, by
 * capturing System.out while they write. Each test switches categories or levels on and off and
 * checks that only enabled ones print text and byte dumps. Krb5Debug.on is static, so the enabled
 * levels are global and the test turns them fully off in a finally block.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.jgss.Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.Test;

/** Debug and Krb5Debug tracing through their own API. */
public class DebugTest {

    /**
     * System.out is swapped for a buffer only while the Runnable runs and is put back in finally,
     * so a failing assertion inside cannot leave the console redirected.
     */
    private static String captured(Runnable r) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(saved);
        }
        return buf.toString();
    }

    @Test
    public void gssDebugPrintsOnlyEnabledCategories() {
        // Starts from an empty BitSet, so every category is off until it is set.
        final Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_CAT_CONTEXT);
        assertTrue(debug.on(Debug.OPTS_CAT_CONTEXT));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        String out = captured(new Runnable() {
            public void run() {
                debug.out(Debug.OPTS_CAT_CONTEXT, "context text");
                debug.out(Debug.OPTS_CAT_WRAP, "wrap text");
                debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x41, 0x42 });
            }
        });
        assertTrue(out.contains("context text"));
        assertFalse(out.contains("wrap text"));
        // A byte array is dumped both as hex pairs and as characters, so 0x41 0x42 shows up as "41
        // 42" and as "AB".
        assertTrue(out.contains("41 42") && out.contains("AB"));

        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        // Unsetting OPTS_ALL clears every category at once, so the no-argument on() reports false.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        // Setting OPTS_OFF turns tracing off even for a category that was set just before.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
    }

    @Test
    public void krb5DebugPrintsOnlyEnabledLevels() {
        final Krb5Debug debug = new Krb5Debug("[prefix] ");
        debug.set(Krb5Debug.KDC);
        try {
            // Levels are checked through the static on(), showing the level set on this instance
            // is shared state.
            assertTrue(Krb5Debug.on(Krb5Debug.KDC));
            assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
            String out = captured(new Runnable() {
                public void run() {
                    debug.out(Krb5Debug.KDC, "kdc text");
                    debug.out(Krb5Debug.CRYPTO, "crypto text");
                    debug.out(Krb5Debug.KDC, new byte[] { 0x43 });
                }
            });
            assertTrue(out.contains("[prefix] kdc text"));
            assertFalse(out.contains("crypto text"));
            // Byte output gets the instance prefix and a four-digit offset before the hex.
            assertTrue(out.contains("[prefix] 0000: 43"));
            debug.unset(Krb5Debug.KDC);
            assertFalse(Krb5Debug.on());
            // With no level on, nothing at all is written, not even the prefix.
            assertEquals("", captured(new Runnable() {
                public void run() {
                    debug.out(Krb5Debug.KDC, "silent");
                }
            }));
        } finally {
            // Other tests share the static levels, so tracing is switched off whatever happens
            // here.
            debug.set(Krb5Debug.OFF);
        }
    }
}
