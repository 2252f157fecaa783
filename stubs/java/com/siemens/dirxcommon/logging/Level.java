/*
 * Stand-in for the maker's logging library, which can't be had: the levels of
 * com.siemens.dirxcommon.logging.LogSupport, mapped onto java.util.logging.
 */
package com.siemens.dirxcommon.logging;

public enum Level {
    INFO(java.util.logging.Level.INFO),
    WARNING(java.util.logging.Level.WARNING),
    ERROR(java.util.logging.Level.SEVERE);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
