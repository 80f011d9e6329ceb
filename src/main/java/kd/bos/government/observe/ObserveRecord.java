/*
 * Declares the handle for a timed observation: callers set thresholds and a data count, then close
 * it to report.
 */
package kd.bos.government.observe;

public interface ObserveRecord extends AutoCloseable {
    void setCostThreshold(long costThreshold);

    void setDataCountThreshold(long dataCountThreshold);

    void setValueThreshold(double valueThreshold);

    void setDataCount(long dataCount);

    @Override
    void close();
}
