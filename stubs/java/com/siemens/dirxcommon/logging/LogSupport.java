/*
 * Stand-in for the maker's logging library, which can't be had: a logger per class on
 * java.util.logging that formats keyed messages from the bundles registered with ResourceManager.
 */
package com.siemens.dirxcommon.logging;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Logger;

public class LogSupport {
    private final Logger logger;

    private LogSupport(Logger logger) {
        this.logger = logger;
    }

    public static LogSupport forName(Class<?> clazz) {
        return new LogSupport(Logger.getLogger(clazz.getName()));
    }

    /**
     * Logs the message of key, formatted with args: at debug level for keys starting with DBG,
     * error for ERR, info otherwise. A key no bundle holds is logged with its arguments as they are.
     */
    public void log(String key, Object... args) {
        java.util.logging.Level level = key.startsWith("DBG") ? java.util.logging.Level.FINE
                : key.startsWith("ERR") ? java.util.logging.Level.SEVERE : java.util.logging.Level.INFO;
        if (!logger.isLoggable(level)) {
            return;
        }
        String pattern = ResourceManager.getDefault().getMessage(key);
        String text = (pattern != null) ? MessageFormat.format(pattern, args)
                : (args.length == 0 ? key : key + " " + Arrays.toString(args));
        logger.log(level, text);
    }

    public void log(Level level, String message) {
        logger.log(level.julLevel, message);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(java.util.logging.Level.FINE);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }
}
