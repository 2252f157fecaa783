package com.siemens.dxm.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class StringUtils {
    private static final DateTimeFormatter ZULU = DateTimeFormatter.ofPattern("yyyyMMddHHmmss[.SSS]'Z'");

    /**
     * Parses a UTC generalized time such as 20261217143000.123Z or 20261217143000Z.
     *
     * @return the instant in milliseconds, or 0 for null or an empty string
     */
    public static Long toMillisFromZuluString(String zulu) {
        if (zulu == null || zulu.isEmpty()) {
            return 0L;
        }
        return LocalDateTime.parse(zulu, ZULU).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
