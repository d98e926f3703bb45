/*
 * Loads a krb5.conf-style file into a map of sections, keys and value lists. It answers lookups of
 * defaults, the default realm, a realm's KDCs and the DNS realm lookup switch. getInstance keeps
 * one parsed instance and re-reads only when the configured file name changes. The constructor
 * reads the whole file at once and reports any read error as a KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration file: the one named by the system property
 * java.security.krb5.conf, else /etc/krb5.conf.
 */
public class Config {
    private static Config instance;

    private final String fileName;
    // section name (or realm name for a realm's block) -> key -> values
    private final Map<String, Map<String, List<String>>> sections =
        new HashMap<String, Map<String, List<String>>>();

    public static synchronized Config getInstance() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        // Example: changing java.security.krb5.conf between calls makes the next call parse the
        // new file; if that read fails, the exception propagates and the old instance stays
        // cached.
        if (instance == null || !instance.fileName.equals(name)) {
            instance = new Config(name);
        }
        return instance;
    }

    private Config(String fileName) throws KrbException {
        this.fileName = fileName;
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(fileName)));
            try {
                parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new KrbException(60, "Cannot read " + fileName + ": " + e, true);
        }
    }

    /**
     * A line "name = {" opens a block whose entries are stored under name instead of under the
     * section, so realm entries land under the realm name; a line starting with "}" closes it.
     * Blocks do not nest: an inner "{" replaces the outer block name, and its "}" sends the rest
     * of the outer block to the section.
     */
    private void parse(BufferedReader in) throws IOException {
        String section = "";
        String block = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                block = null;
            } else if (line.startsWith("}")) {
                block = null;
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    // Lines without "=" carry no entry and are skipped.
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (value.equals("{")) {
                    block = key;
                } else {
                    put(block != null ? block : section, key, value);
                }
            }
        }
    }

    private void put(String section, String key, String value) {
        Map<String, List<String>> entries = sections.get(section);
        if (entries == null) {
            entries = new HashMap<String, List<String>>();
            sections.put(section, entries);
        }
        List<String> values = entries.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            entries.put(key, values);
        }
        // Repeated keys accumulate in file order, which lets getDefault return the first value and
        // getKDCList join them all.
        values.add(value);
    }

    private List<String> get(String name, String section) {
        Map<String, List<String>> entries = sections.get(section);
        return entries == null ? null : entries.get(name);
    }

    /** The first value of name in a section or a realm's block, or null. */
    public String getDefault(String name, String section) {
        List<String> values = get(name, section);
        return values == null ? null : values.get(0);
    }

    public String getDefaultRealm() {
        return getDefault("default_realm", "libdefaults");
    }

    /** The realm's kdc entries joined by spaces, or null. */
    public String getKDCList(String realm) {
        // Example: kdc = k1 and kdc = k2 inside an EX.COM = { ... } block give "k1 k2" for
        // getKDCList("EX.COM").
        List<String> values = get("kdc", realm);
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String kdc : values) {
            sb.append(sb.length() == 0 ? "" : " ").append(kdc);
        }
        return sb.toString();
    }

    public boolean useDNS_Realm() {
        // Only the value "true", in any letter case, turns DNS realm lookup on; a missing entry
        // means off.
        return "true".equalsIgnoreCase(getDefault("dns_lookup_realm", "libdefaults"));
    }
}
