package kd.bos.workflow.engine.timing;

import java.util.HashMap;
import java.util.Map;

/**
 * The timing processors by timing type ("waitTask": a wait task's wait is over).
 */
public final class TimingFactory {

    public static final String WAIT_TASK = "waitTask";

    /**
     * Holds the built-in waitTask processor from class loading on.
     */
    private static final Map<String, ITimingProcessor> PROCESSORS = new HashMap<>();

    static {
        PROCESSORS.put(WAIT_TASK, new WaitTaskTimingProcessor());
    }

    private TimingFactory() {
    }

    /** The processor of the type, or null for an unknown type. */
    public static ITimingProcessor getTimingOperateProcessor(String type) {
        return type == null ? null : PROCESSORS.get(type);
    }

    /**
     * Replaces any processor already registered under the type, the built-in waitTask one
     * included.
     */
    public static void register(String type, ITimingProcessor processor) {
        PROCESSORS.put(type, processor);
    }
}
