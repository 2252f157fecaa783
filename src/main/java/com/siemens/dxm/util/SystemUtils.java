package com.siemens.dxm.util;

public class SystemUtils {
    /**
     * @return the integer system property of that name, or defaultValue when it is unset or not a
     *         number
     */
    public static int getSystemProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(System.getProperty(name, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
