// Stand-in for the host platform: a tracing span, closed when the traced work ends.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    void addTag(String key, String value);

    @Override
    void close();
}
