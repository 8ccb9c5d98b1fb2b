/*
 * Calls a plugin by class name through reflection, creating a fresh instance on every call. This
 * needs a no-argument constructor that is accessible from here.
 */
package kd.bos.message.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.message.api.IMessageService;

/**
 * 应用的消息服务：按类名创建消息业务插件并按方法名与参数个数调用
 */
public class MessageServiceImpl implements IMessageService {

    @Override
    public Object invokeMsgBizPlugin(String plugin, String method, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Object target = Class.forName(plugin).getDeclaredConstructor().newInstance();
            // Matches on name and argument count only, never on parameter types, among the public
            // methods including inherited ones. When overloads have the same count, whichever one
            // getMethods lists first is called.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
        } catch (InvocationTargetException e) {
            // An unchecked exception thrown by the plugin is rethrown unchanged; a checked one is
            // wrapped in IllegalStateException.
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("message plugin " + plugin + " cannot be called: " + e.getMessage(), e);
        }
        throw new IllegalStateException("message plugin " + plugin + " has no method " + method);
    }
}
