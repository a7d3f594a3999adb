// Stand-in for the platform's trace span: does nothing; closing it ends nothing.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
