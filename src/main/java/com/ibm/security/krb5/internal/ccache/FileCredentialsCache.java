/*
 * Finds a usable ticket-granting ticket in a file credentials cache. getTGT(client) resolves the
 * default cache path and, if that file exists, passes it to getTGT(file, client). That method
 * reads the whole file into memory, checks the version, skips the version 4 header, takes the
 * primary principal and walks the credential records in order. The first record for the client
 * whose server is krbtgt of the client's own realm and whose end time is still ahead becomes a
 * Credentials; when none matches, null is returned.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.util.Date;

/** Reads ticket-granting tickets from a FILE credentials cache (format version 4, or 3). */
public final class FileCredentialsCache {
  private FileCredentialsCache() {
  }

  /** The current TGT of client (null: the cache's default principal) in the default cache, or null. */
  public static Credentials getTGT(String client) throws IOException, KrbException {
    String name = defaultName();
    if (name == null || !new File(name).isFile()) {
      // No cache name, or a name that is not an existing regular file, gives null instead of an
      // exception.
      return null;
    }
    return getTGT(new File(name), client);
  }

  // KRB5CCNAME, else krb5cc_<user> in the directory of PropertyGetterOne
  private static String defaultName() {
    String name = System.getenv("KRB5CCNAME");
    if (name != null) {
      if (name.startsWith("FILE:")) {
        return name.substring(5);
      }
      // Only a colon after index 1 marks a type prefix, so a drive path such as C:\tmp\cc is still
      // used as a file name.
      return name.indexOf(':') > 1 ? null : name; // a cache of another type
    }
    String dir = (String) AccessController.doPrivileged(new PropertyGetterOne());
    String user = (String) AccessController.doPrivileged(new PropertyGetterTwo());
    return dir + File.separator + "krb5cc_" + user;
  }

  static Credentials getTGT(File file, String client) throws IOException, KrbException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    int version = in.readUnsignedShort();
    if (version == 0x0504) {
      in.readFully(new byte[in.readUnsignedShort()]); // header tags
    } else if (version != 0x0503) {
      throw new IOException("unsupported credentials cache version 0x" + Integer.toHexString(version));
    }
    String primary = principal(in);
    if (client == null) {
      // A null client selects the cache's primary principal.
      client = primary;
    }
    while (in.available() > 0) {
      String c = principal(in);
      String s = principal(in);
      int keyType = in.readUnsignedShort();
      if (version == 0x0503) {
        in.readUnsignedShort(); // version 3 repeats the key type
      }
      byte[] key = data(in);
      long[] times = new long[4]; // authtime, starttime, endtime, renew_till
      for (int i = 0; i < times.length; i++) {
        // Each time is an unsigned 32-bit count of seconds; the mask keeps 0x80000000 positive,
        // which gives 2147483648000 ms.
        times[i] = (in.readInt() & 0xffffffffL) * 1000;
      }
      in.readUnsignedByte(); // is_skey
      int flags = in.readInt();
      skipList(in); // addresses
      skipList(in); // authdata
      byte[] ticket = data(in);
      data(in); // second ticket
      String realm = c.substring(c.lastIndexOf('@') + 1);
      // Names are compared as whole strings, so the client must match the a/b@REALM form exactly,
      // and the realm is the text after the last @.
      if (c.equals(client) && s.equals("krbtgt/" + realm + "@" + realm)
          && times[2] > System.currentTimeMillis()) {
        boolean[] bits = new boolean[32];
        for (int i = 0; i < 32; i++) {
          // For example, 0x40000000 sets only bits[1].
          bits[i] = (flags & (1 << (31 - i))) != 0; // the high bit is RFC 4120 flag 0
        }
        return new Credentials(ticket, c, s, key, keyType, bits, date(times[0]), date(times[1]),
            date(times[2]), date(times[3]), null);
      }
    }
    return null;
  }

  // name_type, component count, realm, components: a/b@REALM
  private static String principal(DataInputStream in) throws IOException {
    in.readInt();
    int count = in.readInt();
    String realm = new String(data(in), StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(i == 0 ? "" : "/").append(new String(data(in), StandardCharsets.UTF_8));
    }
    return sb.append('@').append(realm).toString();
  }

  private static byte[] data(DataInputStream in) throws IOException {
    int len = in.readInt();
    // Comparing with available() works because the stream holds the file in memory, so a bad
    // length fails before a large allocation.
    if (len < 0 || len > in.available()) {
      throw new IOException("bad length in credentials cache");
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return b;
  }

  // count, then (uint16 type, data) each
  private static void skipList(DataInputStream in) throws IOException {
    for (int n = in.readInt(); n > 0; n--) {
      in.readUnsignedShort();
      data(in);
    }
  }

  private static Date date(long millis) {
    // Zero means an unset time and becomes null.
    return millis == 0 ? null : new Date(millis);
  }
}
