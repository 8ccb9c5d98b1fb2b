// Stand-in for the host platform: opens tracing spans (timings go to the debug log).
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tracer {
    private static final Log LOG = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(String type, String name) {
        long start = System.currentTimeMillis();
        return new TraceSpan() {
            public void addTag(String key, String value) {
                LOG.debug(type + "/" + name + " " + key + "=" + value);
            }

            public void close() {
                LOG.debug(type + "/" + name + " took " + (System.currentTimeMillis() - start) + " ms");
            }
        };
    }
}
