/*
 * Holds a time as epoch milliseconds plus a microsecond count, compares it with the current clock
 * or another time using a 300000 ms skew, and encodes it to whole seconds.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time: GeneralizedTime in whole seconds, with microseconds
 * carried beside it in the messages.
 */
public class KerberosTime {
    public static final long CLOCK_SKEW_MILLIS = 300 * 1000L;

    private long millis;
    private int micros;

    public KerberosTime(boolean now) {
        this(System.currentTimeMillis());
    }

    public KerberosTime(Date date) {
        this(date.getTime());
    }

    public KerberosTime(long millis) {
        this.millis = millis;
        // The microseconds come from the millisecond remainder, so 12345 ms gives 345000.
        this.micros = (int) (millis % 1000) * 1000;
    }

    public KerberosTime(Der der) throws IOException {
        this(der.asTime());
    }

    public byte[] encode() {
        // Drops the part below the second, so 12345 ms encodes as 12 s.
        return Der.time(new Date(millis - millis % 1000));
    }

    /** Sets the part below the second from a microsecond count. */
    public void setMicroSeconds(int micros) {
        this.micros = micros;
        // Replaces the milliseconds within the second: millis 12345 with micros 678901 becomes
        // 12678.
        millis = millis - millis % 1000 + micros / 1000;
    }

    public int getMicroSeconds() {
        return micros;
    }

    public long getTime() {
        return millis;
    }

    public Date toDate() {
        return new Date(millis);
    }

    public boolean inClockSkew() {
        return Math.abs(System.currentTimeMillis() - millis) <= CLOCK_SKEW_MILLIS;
    }

    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        // True only when this time is more than 300000 ms after the other; equal or earlier times
        // give false.
        return millis - time.millis > CLOCK_SKEW_MILLIS;
    }
}
