// Stand-in for the host platform: calls a method of a named service of an app. All apps run in
// this process, so the service comes from the host's service lookup and is called directly.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return invokeBOSService(appId, serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == a.length) {
                try {
                    return m.invoke(service, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException(serviceName + "." + methodName + " cannot be called", e);
                }
            }
        }
        throw new IllegalStateException(serviceName + " has no method " + methodName + " taking " + a.length + " arguments");
    }
}
