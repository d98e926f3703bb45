package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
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
    private static final int levelCount = 14;
    private static BitSet enabledLevels;
    private static String configValue;
    private static String exitMessage;
    private static String description;
    private static final String[] messages;
    private static final String[] prefixes;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String prefix;
    
    public Krb5Debug() {
        this(null);
    }
    
    public Krb5Debug(final String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        }
        else {
            this.prefix = "";
        }
    }
    
    public void out(final int n, final String s) {
        switch (n) {
            case 1:
            case 2: {
                return;
            }
        }
        try {
            if (on(n)) {
                final String s2 = (this.prefix != null) ? (Krb5Debug.prefixes[n] + this.prefix + s) : (Krb5Debug.prefixes[n] + s);
                System.out.println(s2);
                System.out.flush();
            }
        }
        catch (Exception ex) {
            System.out.println(Krb5Debug.messages[0] + ex.toString());
            Krb5Debug.enabledLevels = new BitSet(14);
            updateDescription();
        }
    }
    
    public void out(final int n, final byte[] array) {
        switch (n) {
            case 1:
            case 2: {
                return;
            }
        }
        try {
            if (on(n)) {
                String s;
                if (array == null) {
                    s = ((this.prefix != null) ? (Krb5Debug.prefixes[n] + this.prefix + Krb5Debug.messages[21]) : (Krb5Debug.prefixes[n] + Krb5Debug.messages[21]));
                }
                else {
                    final String encodeBuffer = this.hexEncoder.encodeBuffer(array);
                    s = ((this.prefix != null) ? (Krb5Debug.prefixes[n] + this.prefix + encodeBuffer) : (Krb5Debug.prefixes[n] + encodeBuffer));
                }
                System.out.println(s);
                System.out.flush();
            }
        }
        catch (Throwable t) {
            Krb5Debug.enabledLevels = new BitSet(14);
            updateDescription();
        }
    }
    
    void outBytes(final int n, final byte[] array, final String s) {
        this.out(n, s);
        this.out(n, array);
    }
    
    public static boolean on() {
        return Krb5Debug.enabledLevels.get(1) || Krb5Debug.enabledLevels.get(9) || Krb5Debug.enabledLevels.get(3) || Krb5Debug.enabledLevels.get(5) || Krb5Debug.enabledLevels.get(6) || Krb5Debug.enabledLevels.get(7) || Krb5Debug.enabledLevels.get(4) || Krb5Debug.enabledLevels.get(11) || Krb5Debug.enabledLevels.get(8) || Krb5Debug.enabledLevels.get(10) || Krb5Debug.enabledLevels.get(13) || Krb5Debug.enabledLevels.get(12);
    }
    
    public static boolean on(final int n) {
        return Krb5Debug.enabledLevels.get(n) || Krb5Debug.enabledLevels.get(1);
    }
    
    public synchronized void set(final int n) {
        if (n == 2) {
            Krb5Debug.enabledLevels = new BitSet(14);
        }
        else if (this.isLevelValid(n)) {
            Krb5Debug.enabledLevels.set(n);
        }
        updateDescription();
    }
    
    private boolean isLevelValid(final int n) {
        return n >= 1 && n <= 13;
    }
    
    public void unset(final int n) {
        if (n == 2) {
            return;
        }
        if (n == 1) {
            Krb5Debug.enabledLevels = new BitSet(14);
        }
        else if (this.isLevelValid(n)) {
            Krb5Debug.enabledLevels.clear(n);
        }
        updateDescription();
    }
    
    @Override
    public String toString() {
        return Krb5Debug.description;
    }
    
    private static synchronized void updateDescription() {
        final String s = Krb5Debug.messages[24];
        if (Krb5Debug.enabledLevels.get(1)) {
            Krb5Debug.description = s + Krb5Debug.messages[34];
        }
        else if (!on()) {
            Krb5Debug.description = s + Krb5Debug.messages[30];
        }
        else {
            final StringBuffer sb = new StringBuffer(s);
            if (Krb5Debug.enabledLevels.get(9)) {
                sb.append(Krb5Debug.messages[26]);
            }
            if (Krb5Debug.enabledLevels.get(5)) {
                sb.append(Krb5Debug.messages[36]);
            }
            if (Krb5Debug.enabledLevels.get(6)) {
                sb.append(Krb5Debug.messages[32]);
            }
            if (Krb5Debug.enabledLevels.get(3)) {
                sb.append(Krb5Debug.messages[28]);
            }
            if (Krb5Debug.enabledLevels.get(4)) {
                sb.append(Krb5Debug.messages[23]);
            }
            if (Krb5Debug.enabledLevels.get(11)) {
                sb.append(Krb5Debug.messages[33]);
            }
            if (Krb5Debug.enabledLevels.get(7)) {
                sb.append(Krb5Debug.messages[29]);
            }
            if (Krb5Debug.enabledLevels.get(8)) {
                sb.append(Krb5Debug.messages[25]);
            }
            if (Krb5Debug.enabledLevels.get(10)) {
                sb.append(Krb5Debug.messages[35]);
            }
            if (Krb5Debug.enabledLevels.get(13)) {
                sb.append(Krb5Debug.messages[31]);
            }
            if (Krb5Debug.enabledLevels.get(12)) {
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
    
    public void out(final int n, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (n != 6 && !on(n)) {
                return;
            }
            System.out.println(ex.toString());
            System.out.flush();
        }
        catch (Exception ex2) {
            System.out.println(Krb5Debug.messages[37] + ex2.toString());
            Krb5Debug.enabledLevels = new BitSet(14);
            updateDescription();
        }
    }
    
    public void exception(final int n, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (n != 6 && !on(n)) {
                return;
            }
            final String s = (this.prefix != null) ? (Krb5Debug.prefixes[n] + this.prefix) : Krb5Debug.prefixes[n];
            System.out.println(s);
            ex.printStackTrace();
            System.out.flush();
        }
        catch (Exception ex2) {
            System.out.println(Krb5Debug.messages[22] + ex2.toString());
            Krb5Debug.enabledLevels = new BitSet(14);
            updateDescription();
        }
    }
    
    private static void parseConfig() {
        if (Krb5Debug.configValue == null) {
            Krb5Debug.enabledLevels.set(2);
            return;
        }
        final StringTokenizer stringTokenizer = new StringTokenizer(Krb5Debug.configValue, Krb5Debug.messages[3]);
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            if (nextToken.equalsIgnoreCase(Krb5Debug.messages[17])) {
                Krb5Debug.enabledLevels = new BitSet(14);
                break;
            }
            if (nextToken.equalsIgnoreCase(Krb5Debug.messages[11])) {
                Krb5Debug.enabledLevels.set(1);
                break;
            }
            if (nextToken.equalsIgnoreCase(Krb5Debug.messages[6])) {
                Krb5Debug.enabledLevels.set(9);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[19])) {
                Krb5Debug.enabledLevels.set(3);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[13])) {
                Krb5Debug.enabledLevels.set(4);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[8])) {
                Krb5Debug.enabledLevels.set(11);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[1])) {
                Krb5Debug.enabledLevels.set(7);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[15]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[10])) {
                Krb5Debug.enabledLevels.set(5);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[4])) {
                Krb5Debug.enabledLevels.set(8);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[18]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[12])) {
                Krb5Debug.enabledLevels.set(6);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[7])) {
                Krb5Debug.enabledLevels.set(10);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[20])) {
                Krb5Debug.enabledLevels.set(13);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[14]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[9])) {
                Krb5Debug.enabledLevels.set(12);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.messages[2]) || nextToken.equalsIgnoreCase(Krb5Debug.messages[16]) || nextToken.equalsIgnoreCase("") || nextToken.equalsIgnoreCase(Krb5Debug.messages[5])) {
                System.out.println(Krb5Debug.exitMessage);
                System.out.flush();
                System.exit(0);
            }
        }
        if (Krb5Debug.enabledLevels.isEmpty()) {
            Krb5Debug.enabledLevels.set(9);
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
        return new String(chars).intern();
    }
    
    static {
        messages = new String[] { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
        Krb5Debug.enabledLevels = new BitSet(14);
        prefixes = new String[] { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
        final String message = fromXorChars(toXorChars(""));
        try {
            Krb5Debug.exitMessage = message;
            Krb5Debug.configValue = (String) AccessController.doPrivileged(new DebugConfigAction());
            parseConfig();
            updateDescription();
        }
        catch (Exception ex) {
            System.err.println(fromXorChars(toXorChars("")) + ex.toString());
            Krb5Debug.enabledLevels.set(9);
            Krb5Debug.configValue = null;
        }
    }
}
