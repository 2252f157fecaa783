/*
 * Stand-in for the maker's time format library, which can't be had: an instant written as an
 * LDAP generalized time in UTC.
 */
package com.siemens.date;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class GeneralizedTime {
    private static final DateTimeFormatter WITH_MILLIS =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final long millis;

    public GeneralizedTime(long millis) {
        this.millis = millis;
    }

    /**
     * @return the time as yyyyMMddHHmmss.SSS'Z' in UTC
     */
    public String toStringWithMillis() {
        return WITH_MILLIS.format(Instant.ofEpochMilli(millis));
    }
}
