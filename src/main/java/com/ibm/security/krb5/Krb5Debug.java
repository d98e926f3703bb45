/*
 * Keeps one process-wide set of enabled debug categories and prints tagged trace output for those
 * categories to standard output. Class loading builds the label tables from masked character data
 * and reads a configuration string through DebugConfigAction. That string is parsed into the bit
 * set, and a readable summary of the set is built. Instances carry only an extra prefix and a hex
 * encoder, while every instance reads and changes the same static bit set and description. If
 * writing any trace fails, all categories are cleared, so later calls print nothing.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    /**
     * Level numbers double as bit indices in enabledLevels and as indices into prefixes. Index 0
     * is never used as a level.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    /**
     * Sized so that indices up to LAST (13) fit, which matches the fourteen entries of prefixes.
     */
    private static final int levelCount = 14;
    private static BitSet enabledLevels;
    private static String configValue;
    /**
     * Printed just before the process exits when parseConfig meets one of the tokens it treats as
     * a help request.
     */
    private static String exitMessage;
    private static String description;
    private static final String[] messages;
    private static final String[] prefixes;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String prefix;
    
    public Krb5Debug() {
        this(null);
    }
    
    /**
     * A null prefix becomes an empty string, so the concatenations in the output methods add
     * nothing for it.
     */
    public Krb5Debug(final String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        }
        else {
            this.prefix = "";
        }
    }
    
    /**
     * ALL and OFF are switches, not output categories, so text sent to them is dropped. A level
     * above 13 passes on() only when ALL is set, and then prefixes[level] throws. The catch clears
     * every category, so one bad level silences all later output.
     */
    public void out(final int level, final String text) {
        switch (level) {
            case ALL:
            case OFF: {
                return;
            }
        }
        try {
            if (on(level)) {
                System.out.println((this.prefix != null) ? (Krb5Debug.prefixes[level] + this.prefix + text) : (Krb5Debug.prefixes[level] + text));
                System.out.flush();
            }
        }
        catch (Exception ex) {
            System.out.println(Krb5Debug.messages[0] + ex.toString());
            Krb5Debug.enabledLevels = new BitSet(levelCount);
            updateDescription();
        }
    }
    
    /**
     * A null buffer prints the messages[21] entry in place of a dump. Unlike the text overload,
     * this one catches any Throwable and clears the categories without printing a notice.
     */
    public void out(final int level, final byte[] buffer) {
        switch (level) {
            case ALL:
            case OFF: {
                return;
            }
        }
        try {
            if (on(level)) {
                String text;
                if (buffer == null) {
                    text = ((this.prefix != null) ? (Krb5Debug.prefixes[level] + this.prefix + Krb5Debug.messages[21]) : (Krb5Debug.prefixes[level] + Krb5Debug.messages[21]));
                }
                else {
                    final String hexDump = this.hexEncoder.encodeBuffer(buffer);
                    text = ((this.prefix != null) ? (Krb5Debug.prefixes[level] + this.prefix + hexDump) : (Krb5Debug.prefixes[level] + hexDump));
                }
                System.out.println(text);
                System.out.flush();
            }
        }
        catch (Throwable t) {
            Krb5Debug.enabledLevels = new BitSet(levelCount);
            updateDescription();
        }
    }
    
    /**
     * Each of the two calls checks the level on its own, so the label line and the dump are
     * printed or skipped together only while the enabled set stays unchanged between them.
     */
    void outBytes(final int level, final byte[] buffer, final String text) {
        this.out(level, text);
        this.out(level, buffer);
    }
    
    /**
     * Tests every category bit and ALL, but not OFF. A set holding only the OFF bit, as
     * parseConfig leaves it for a null config, counts as off.
     */
    public static boolean on() {
        return Krb5Debug.enabledLevels.get(ALL) || Krb5Debug.enabledLevels.get(KDC) || Krb5Debug.enabledLevels.get(CCACHE) || Krb5Debug.enabledLevels.get(CONFIG) || Krb5Debug.enabledLevels.get(EXCEPTION) || Krb5Debug.enabledLevels.get(CRYPTO) || Krb5Debug.enabledLevels.get(AS) || Krb5Debug.enabledLevels.get(TGS) || Krb5Debug.enabledLevels.get(KTAB) || Krb5Debug.enabledLevels.get(RCACHE) || Krb5Debug.enabledLevels.get(UTIL) || Krb5Debug.enabledLevels.get(TOOL);
    }
    
    /**
     * ALL acts as a wildcard. For example, with only bit 1 set, on(AS) returns true.
     */
    public static boolean on(final int level) {
        return Krb5Debug.enabledLevels.get(level) || Krb5Debug.enabledLevels.get(ALL);
    }
    
    /**
     * OFF replaces the set with an empty one instead of setting bit 2. Levels outside 1 to 13 are
     * ignored, but the description is still rebuilt.
     */
    public synchronized void set(final int level) {
        if (level == OFF) {
            Krb5Debug.enabledLevels = new BitSet(levelCount);
        }
        else if (this.isLevelValid(level)) {
            Krb5Debug.enabledLevels.set(level);
        }
        updateDescription();
    }
    
    /**
     * ALL and OFF both pass this check, so set(ALL) sets bit 1 and turns every category on through
     * on(int).
     */
    private boolean isLevelValid(final int level) {
        return level >= ALL && level <= LAST;
    }
    
    /**
     * Clearing ALL empties the whole set rather than only bit 1. Clearing OFF changes nothing and
     * skips the description rebuild.
     */
    public void unset(final int level) {
        if (level == OFF) {
            return;
        }
        if (level == ALL) {
            Krb5Debug.enabledLevels = new BitSet(levelCount);
        }
        else if (this.isLevelValid(level)) {
            Krb5Debug.enabledLevels.clear(level);
        }
        updateDescription();
    }
    
    @Override
    public String toString() {
        return Krb5Debug.description;
    }
    
    /**
     * Starts with the messages[24] header. ALL and the all-off case each get a single fixed label.
     * Otherwise the label of each enabled category is appended in a fixed order that differs from
     * the level numbers: KDC first, TOOL last. If the built text ends in a space, that space
     * becomes a closing bracket.
     */
    private static synchronized void updateDescription() {
        final String s = Krb5Debug.messages[24];
        if (Krb5Debug.enabledLevels.get(ALL)) {
            Krb5Debug.description = s + Krb5Debug.messages[34];
        }
        else if (!on()) {
            Krb5Debug.description = s + Krb5Debug.messages[30];
        }
        else {
            final StringBuffer sb = new StringBuffer(s);
            if (Krb5Debug.enabledLevels.get(KDC)) {
                sb.append(Krb5Debug.messages[26]);
            }
            if (Krb5Debug.enabledLevels.get(CONFIG)) {
                sb.append(Krb5Debug.messages[36]);
            }
            if (Krb5Debug.enabledLevels.get(EXCEPTION)) {
                sb.append(Krb5Debug.messages[32]);
            }
            if (Krb5Debug.enabledLevels.get(CCACHE)) {
                sb.append(Krb5Debug.messages[28]);
            }
            if (Krb5Debug.enabledLevels.get(AS)) {
                sb.append(Krb5Debug.messages[23]);
            }
            if (Krb5Debug.enabledLevels.get(TGS)) {
                sb.append(Krb5Debug.messages[33]);
            }
            if (Krb5Debug.enabledLevels.get(CRYPTO)) {
                sb.append(Krb5Debug.messages[29]);
            }
            if (Krb5Debug.enabledLevels.get(KTAB)) {
                sb.append(Krb5Debug.messages[25]);
            }
            if (Krb5Debug.enabledLevels.get(RCACHE)) {
                sb.append(Krb5Debug.messages[35]);
            }
            if (Krb5Debug.enabledLevels.get(UTIL)) {
                sb.append(Krb5Debug.messages[31]);
            }
            if (Krb5Debug.enabledLevels.get(TOOL)) {
                sb.append(Krb5Debug.messages[27]);
            }
            final int n = sb.length() - 1;
            if (n >= 0 && sb.charAt(n) == ' ') {
                sb.setCharAt(n, ']');
            }
            else {
                sb.append("");
            }
            Krb5Debug.description = sb.toString();
        }
    }
    
    /**
     * EXCEPTION-level calls print even when no category is enabled. Only the exception's toString
     * is printed, with no prefix.
     */
    public void out(final int level, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (level != EXCEPTION && !on(level)) {
                return;
            }
            System.out.println(ex.toString());
            System.out.flush();
        }
        catch (Exception ex2) {
            System.out.println(Krb5Debug.messages[37] + ex2.toString());
            Krb5Debug.enabledLevels = new BitSet(levelCount);
            updateDescription();
        }
    }
    
    /**
     * The prefix line goes to standard output, while printStackTrace writes to standard error. The
     * two streams may therefore interleave differently from the call order.
     */
    public void exception(final int level, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (level != EXCEPTION && !on(level)) {
                return;
            }
            System.out.println((this.prefix != null) ? (Krb5Debug.prefixes[level] + this.prefix) : Krb5Debug.prefixes[level]);
            ex.printStackTrace();
            System.out.flush();
        }
        catch (Exception ex2) {
            System.out.println(Krb5Debug.messages[22] + ex2.toString());
            Krb5Debug.enabledLevels = new BitSet(levelCount);
            updateDescription();
        }
    }
    
    /**
     * Tokens are split on the characters in messages[3] and compared without regard to case. The
     * off token discards everything set so far and the all token sets ALL; both stop the scan.
     * Unknown tokens are skipped. Some token pairs map to the same category.
     */
    private static void parseConfig() {
        if (Krb5Debug.configValue == null) {
            Krb5Debug.enabledLevels.set(OFF);
            return;
        }
        final StringTokenizer stringTokenizer = new StringTokenizer(Krb5Debug.configValue, Krb5Debug.messages[3]);
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            if (nextToken.equalsIgnoreCase(Krb5Debug.messages[17])) {
                Krb5Debug.enabledLevels = new BitSet(levelCount);
                break;
            }
            if (nextToken.equalsIgnoreCase(Krb5Debug.messages[11])) {
                Krb5Debug.enabledLevels.set(ALL);
                break;
            }
            if (nextToken.equalsIgnoreCase(Krb5Debug.messages[6])) {
                Krb5Debug.enabledLevels.set(KDC);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[19])) {
                Krb5Debug.enabledLevels.set(CCACHE);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[13])) {
                Krb5Debug.enabledLevels.set(AS);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[8])) {
                Krb5Debug.enabledLevels.set(TGS);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[1])) {
                Krb5Debug.enabledLevels.set(CRYPTO);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[15]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[10])) {
                Krb5Debug.enabledLevels.set(CONFIG);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[4])) {
                Krb5Debug.enabledLevels.set(KTAB);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[18]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[12])) {
                Krb5Debug.enabledLevels.set(EXCEPTION);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[7])) {
                Krb5Debug.enabledLevels.set(RCACHE);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[20])) {
                Krb5Debug.enabledLevels.set(UTIL);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[14]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[9])) {
                Krb5Debug.enabledLevels.set(TOOL);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[2]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[16]) || nextToken.equalsIgnoreCase("") || nextToken.equalsIgnoreCase(Krb5Debug.messages[5])) {
                System.out.println(Krb5Debug.exitMessage);
                System.out.flush();
                // Ends the whole JVM during class initialization, so no code that touched this
                // class runs further.
                System.exit(0);
            }
        }
        // When the scan leaves no bit set, KDC is enabled as the default category.
        if (Krb5Debug.enabledLevels.isEmpty()) {
            Krb5Debug.enabledLevels.set(KDC);
        }
    }
    
    // A one-character string gets its character masked
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x45;
        return chars;
    }
    
    // Masks every character with a five-value rolling key
    private static String fromXorChars(final char[] chars) {
        // The key depends only on the position. For example, index 7 uses 7 % 5 = 2, which gives
        // key 97. The input array is changed in place.
        int i = 0;
        while (i < chars.length) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    static {
        messages = new String[] { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
        // Must be allocated before parseConfig, which sets bits on it. The messages table has to
        // exist first, because parseConfig and updateDescription both read from it.
        Krb5Debug.enabledLevels = new BitSet(levelCount);
        prefixes = new String[] { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
        final String message = fromXorChars(toXorChars(""));
        try {
            Krb5Debug.exitMessage = message;
            // The configuration string comes from DebugConfigAction, run under
            // AccessController.doPrivileged. A null result is handled by parseConfig.
            Krb5Debug.configValue = AccessController.doPrivileged(new DebugConfigAction());
            parseConfig();
            updateDescription();
        }
        catch (Exception ex) {
            System.err.println(fromXorChars(toXorChars("")) + ex.toString());
            Krb5Debug.enabledLevels.set(KDC);
            Krb5Debug.configValue = null;
        }
    }
}
