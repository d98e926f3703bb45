/*
 * Parses and builds the DER elements used by the Kerberos messages. A parsed Der keeps its tag,
 * its value bytes and its full encoding. children, field, optional and inner walk constructed
 * elements by re-parsing the value on each call. The as* methods check the universal tag before
 * decoding. The static writers return encoded byte arrays that nest through tlv, seq, ctx and app,
 * so a message is built inside out as nested calls. Lengths use the short form below 128 and at
 * most three length bytes otherwise.
 */
package com.ibm.security.krb5.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One DER element (tag, length, value) as the Kerberos messages use them,
 * with the writers that build them.
 */
public final class Der {
    public static final int SEQUENCE = 0x30;

    public final int tag;
    public final byte[] value;
    private final byte[] encoding;

    /** Parses exactly one element. */
    public Der(byte[] data) throws IOException {
        // A one-element array lets parse advance the position for its caller.
        int[] pos = { 0 };
        Der d = parse(data, pos);
        // Trailing bytes are an error, so the input must be exactly one element.
        if (pos[0] != data.length) {
            throw new IOException("DER: " + (data.length - pos[0]) + " bytes after the element");
        }
        this.tag = d.tag;
        this.value = d.value;
        this.encoding = d.encoding;
    }

    private Der(int tag, byte[] value, byte[] encoding) {
        this.tag = tag;
        this.value = value;
        this.encoding = encoding;
    }

    /** Reads one element from a stream. */
    public static Der read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int tag = din.readUnsignedByte();
        header.write(tag);
        int first = din.readUnsignedByte();
        header.write(first);
        int length = first;
        // Values above 0x80 use the long form, whose low seven bits count the length bytes that
        // follow; 0x80 itself would mean indefinite length, which DER forbids.
        if (first > 0x80) {
            length = 0;
            for (int i = 0; i < (first & 0x7f); i++) {
                int b = din.readUnsignedByte();
                header.write(b);
                // Each byte shifts the length left by eight, so the bytes 01 2C after 0x82 give
                // 300.
                length = checkLength((length << 8) | b, first & 0x7f);
            }
        } else if (first == 0x80) {
            throw new IOException("DER: indefinite length");
        }
        byte[] value = new byte[length];
        din.readFully(value);
        // The value is appended so that encoding holds the full element, header included.
        header.write(value);
        return new Der(tag, value, header.toByteArray());
    }

    private static int checkLength(int length, int lengthBytes) throws IOException {
        // More than three length bytes is refused, which caps lengths below 16 MiB.
        if (lengthBytes > 3 || length < 0) {
            throw new IOException("DER: length too large");
        }
        return length;
    }

    private static Der parse(byte[] data, int[] pos) throws IOException {
        int start = pos[0];
        if (data.length - start < 2) {
            throw new IOException("DER: truncated element");
        }
        int tag = data[start] & 0xff;
        int first = data[start + 1] & 0xff;
        int p = start + 2;
        int length = first;
        if (first >= 0x80) {
            int n = first & 0x7f;
            // An n of 0 is the indefinite-length form 0x80, which DER does not allow.
            if (n == 0 || p + n > data.length) {
                throw new IOException("DER: bad length");
            }
            length = 0;
            for (int i = 0; i < n; i++) {
                length = checkLength((length << 8) | (data[p++] & 0xff), n);
            }
        }
        // A declared length beyond the remaining bytes means the element is cut short.
        if (length > data.length - p) {
            throw new IOException("DER: truncated element");
        }
        pos[0] = p + length;
        return new Der(tag, Arrays.copyOfRange(data, p, p + length), Arrays.copyOfRange(data, start, p + length));
    }

    public byte[] encoding() {
        return encoding.clone();
    }

    /** The elements inside this constructed element. */
    public Der[] children() throws IOException {
        // Bit 0x20 of the tag marks a constructed element; primitive elements have no children.
        if ((tag & 0x20) == 0) {
            throw new IOException("DER: tag " + tag + " is not constructed");
        }
        List<Der> list = new ArrayList<Der>();
        int[] pos = { 0 };
        while (pos[0] < value.length) {
            list.add(parse(value, pos));
        }
        return list.toArray(new Der[list.size()]);
    }

    /** The element inside context tag [n] of this sequence. */
    public Der field(int n) throws IOException {
        Der d = optional(n);
        if (d == null) {
            throw new IOException("DER: field [" + n + "] is missing");
        }
        return d;
    }

    /** The element inside context tag [n] of this sequence, or null. */
    public Der optional(int n) throws IOException {
        // The whole value is re-parsed on each call, and the first child tagged 0xa0|n wins; for
        // example, field 6 looks for tag 0xa6.
        for (Der child : children()) {
            if (child.tag == (0xa0 | n)) {
                return child.inner();
            }
        }
        return null;
    }

    /** The single element inside an application or context tag. */
    public Der inner() throws IOException {
        Der[] c = children();
        if (c.length != 1) {
            throw new IOException("DER: tag " + tag + " holds " + c.length + " elements");
        }
        return c[0];
    }

    public long asLong() throws IOException {
        expect(0x02);
        if (value.length == 0 || value.length > 8) {
            throw new IOException("DER: bad INTEGER");
        }
        // value[0] is a signed byte, so the result keeps the two's complement sign: 00 ff gives
        // 255 and ff gives -1.
        long v = value[0];
        for (int i = 1; i < value.length; i++) {
            v = (v << 8) | (value[i] & 0xff);
        }
        return v;
    }

    public int asInt() throws IOException {
        // Values outside the int range keep only their low 32 bits.
        return (int) asLong();
    }

    public byte[] asOctets() throws IOException {
        expect(0x04);
        return value.clone();
    }

    public String asString() throws IOException {
        // Accepts GeneralString (0x1b), IA5String (0x16) and UTF8String (0x0c), and decodes each
        // of them as UTF-8.
        if (tag != 0x1b && tag != 0x16 && tag != 0x0c) {
            throw new IOException("DER: tag " + tag + " is not a string");
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    public Date asTime() throws IOException {
        expect(0x18);
        try {
            return timeFormat().parse(new String(value, StandardCharsets.US_ASCII));
        } catch (ParseException e) {
            throw new IOException("DER: bad time " + e.getMessage());
        }
    }

    public boolean[] asBits() throws IOException {
        expect(0x03);
        if (value.length == 0) {
            throw new IOException("DER: bad BIT STRING");
        }
        // The first value byte counts unused trailing bits. Bits are numbered from the most
        // significant bit, so 00 40 00 00 00 gives 32 flags with only flag 1 set.
        boolean[] bits = new boolean[(value.length - 1) * 8 - (value[0] & 7)];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (value[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return bits;
    }

    private void expect(int expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER: tag " + tag + " where " + expected + " is expected");
        }
    }

    private static SimpleDateFormat timeFormat() {
        // A fresh formatter is made on each call, since SimpleDateFormat must not be shared
        // between threads; times are GeneralizedTime in UTC without fractions.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            // Example: a 300-byte body gets the header bytes 82 01 2C.
            int n = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    public static byte[] seq(byte[]... parts) {
        return tlv(SEQUENCE, parts);
    }

    /** Context tag [n] around enc; a null enc leaves the optional field out. */
    public static byte[] ctx(int n, byte[] enc) {
        // An empty array adds nothing when passed to seq, so the field is simply absent.
        return enc == null ? new byte[0] : tlv(0xa0 | n, enc);
    }

    public static byte[] app(int n, byte[] enc) {
        return tlv(0x60 | n, enc);
    }

    public static byte[] integer(long v) {
        int n = 1;
        // Grows the width until the value fits as minimal two's complement: 128 needs two bytes,
        // 00 80, while -1 fits in one, ff.
        while (n < 8 && (v >> (8 * n - 1)) != 0 && (v >> (8 * n - 1)) != -1) {
            n++;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * (n - 1 - i)));
        }
        return tlv(0x02, b);
    }

    public static byte[] octets(byte[] b) {
        return tlv(0x04, b);
    }

    public static byte[] string(String s) {
        return tlv(0x1b, s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] time(Date d) {
        return tlv(0x18, timeFormat().format(d).getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] bits(boolean[] bits) {
        // Always at least 32 bits, the minimum width of Kerberos flag fields; the leading 0 says
        // no bits are unused. Example: with only bits[1] set the result is 03 05 00 40 00 00 00.
        byte[] b = new byte[1 + (Math.max(bits.length, 32) + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                b[1 + i / 8] |= 0x80 >> (i % 8);
            }
        }
        return tlv(0x03, b);
    }
}
