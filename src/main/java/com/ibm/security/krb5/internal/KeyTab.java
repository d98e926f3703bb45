/*
 * Scans a whole keytab and returns the keys of every entry whose principal equals the one asked
 * for, as an array that is empty when none match. readKeys checks the two-byte version, then reads
 * size-prefixed records and hands each positive one to readEntry, which builds the principal
 * string with readString. Any IOException, including a record cut short, becomes a KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the keys of a principal from a keytab file (format 0x0502).
 */
public final class KeyTab {

    public static EncryptionKey[] readKeys(File file, PrincipalName principal) throws KrbException {
        List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                if (in.readUnsignedShort() != 0x0502) {
                    throw new KrbException(60, "Not a version 0x0502 keytab: " + file, true);
                }
                while (true) {
                    int size;
                    try {
                        size = in.readInt();
                    } catch (EOFException e) {
                        break;
                    }
                    if (size < 0) {
                        // A negative size is skipped by reading and dropping -size bytes.
                        in.readFully(new byte[-size]);
                        continue;
                    }
                    byte[] entry = new byte[size];
                    in.readFully(entry);
                    // Decoding from a buffer of exactly size bytes bounds readEntry to one record,
                    // so the available() test for the trailing version sees only this record.
                    readEntry(new DataInputStream(new ByteArrayInputStream(entry)), principal, keys);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new KrbException(60, "Cannot read keytab " + file + ": " + e, true);
        }
        return keys.toArray(new EncryptionKey[keys.size()]);
    }

    private static void readEntry(DataInputStream in, PrincipalName principal,
                                  List<EncryptionKey> keys) throws IOException, KrbException {
        int count = in.readUnsignedShort();
        String realm = readString(in);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Slashes and at signs inside a component are escaped so the joined name keeps its
            // components; "HTTP" and "host" with realm R give HTTP/host@R.
            name.append(i == 0 ? "" : "/").append(readString(in).replace("/", "\\/").replace("@", "\\@"));
        }
        in.readInt(); // name type
        in.readInt(); // timestamp
        int kvno = in.readUnsignedByte();
        int keyType = in.readUnsignedShort();
        byte[] key = new byte[in.readUnsignedShort()];
        in.readFully(key);
        if (in.available() >= 4) {
            int kvno32 = in.readInt();
            // A trailing 32-bit version replaces the one-byte kvno unless it is zero: 3 with
            // trailer 259 gives 259, and with trailer 0 stays 3.
            if (kvno32 != 0) {
                kvno = kvno32;
            }
        }
        if (new PrincipalName(name + "@" + realm).equals(principal)) {
            keys.add(new EncryptionKey(key, keyType, Integer.valueOf(kvno)));
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
