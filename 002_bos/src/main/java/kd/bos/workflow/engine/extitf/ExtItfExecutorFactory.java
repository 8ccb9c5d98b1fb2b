package kd.bos.workflow.engine.extitf;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the executor for an external interface type ("class", "script", "operation"). Executors
 * hold no state, so one of each is shared.
 */
public class ExtItfExecutorFactory {

    private static final Map<String, IExternalInterfaceExecutor> EXECUTORS = new HashMap<>();

    static {
        // Filled once at class load and only read afterwards. FUNCTION gets no executor, so asking
        // for it throws.
        EXECUTORS.put(ExtItfConstants.PLUGIN, new ExtItfPluginExecutor());
        EXECUTORS.put(ExtItfConstants.SCRIPT, new ExtItfScriptExecutor());
        EXECUTORS.put(ExtItfConstants.OPERATION, new ExtItfOperationExecutor());
    }

    private ExtItfExecutorFactory() {
    }

    public static IExternalInterfaceExecutor getExecutor(String type) {
        IExternalInterfaceExecutor executor = EXECUTORS.get(type);
        // An unknown or null type throws here rather than returning null.
        if (executor == null) {
            throw new IllegalArgumentException("unknown external interface type: " + type);
        }
        return executor;
    }
}
