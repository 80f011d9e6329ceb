// Stand-in for the platform's kd.bos.logging.LogFactory: gives a Log backed by slf4j.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Creates loggers named after a class.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
