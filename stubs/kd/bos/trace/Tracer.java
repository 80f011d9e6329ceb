// Stand-in for the platform's kd.bos.trace.Tracer: starts trace spans.
package kd.bos.trace;

/**
 * Trace spans.
 */
public class Tracer {

    /**
     * Starts a span named name of the given type.
     */
    public static TraceSpan create(String name, String type) {
        return new TraceSpan(name, type);
    }
}
