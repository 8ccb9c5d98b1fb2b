package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs one kind of external interface (plug-in class, script, operation) for a caller point.
 */
public interface IExternalInterfaceExecutor {

    /**
     * type names the caller point; value and args reach the executor as given.
     */
    Object execute(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * Runs the interface in the application that owns it; executors that cannot call across
     * applications run it here.
     */
    default Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return execute(type, value, args);
    }
}
