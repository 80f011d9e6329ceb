// Stand-in for the platform's kd.bos.logging.Log: a logger that hands every call on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Logs through an slf4j logger. Messages with arguments use slf4j's {} placeholders, and a
 * trailing Throwable among the arguments is logged with its stack trace.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t), t);
    }
}
