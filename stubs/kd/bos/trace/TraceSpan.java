// Stand-in for the platform's kd.bos.trace.TraceSpan: one timed step of a trace, ended by close.
package kd.bos.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A span started by {@link Tracer#create}; closing it logs its duration at debug level.
 */
public class TraceSpan implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(TraceSpan.class);

    private final String name;
    private final String type;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public void close() {
        logger.debug("span {} ({}) took {} ms", name, type, System.currentTimeMillis() - start);
    }
}
