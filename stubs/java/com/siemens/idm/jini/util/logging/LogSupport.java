/*
 * Stand-in for the maker's service-framework logging library, which can't be had: a logger per
 * class on java.util.logging.
 */
package com.siemens.idm.jini.util.logging;

import java.util.logging.Logger;

public class LogSupport {
    private final Logger logger;

    private LogSupport(Logger logger) {
        this.logger = logger;
    }

    public static LogSupport getInstance(Class<?> clazz) {
        return new LogSupport(Logger.getLogger(clazz.getName()));
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void finest(String message) {
        logger.finest(message);
    }
}
