package kd.bos.workflow.engine.impl.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import kd.bos.workflow.exception.WFException;

/**
 * Loads and creates the classes processes name (parsers, plug-ins, handlers) and finds fields.
 */
public class ReflectUtil {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private ReflectUtil() {
    }

    /** The class of that name, from the thread's class loader first; a missing class is an error. */
    public static Class<?> loadClass(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (loader != null) {
                // Passing true runs the class's static initialisers on loading.
                return Class.forName(className, true, loader);
            }
        } catch (ClassNotFoundException e) {
            // tried below with this class's own loader
        }
        try {
            // This uses the loader of ReflectUtil itself. It is also the only lookup when the
            // thread has no context loader.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new WFException(String.format("class %s not found", className), e);
        }
    }

    /** The class of an event plug-in; the same lookup as for any other class. */
    public static Class<?> loadClassForEvent(String className) {
        return loadClass(className);
    }

    /** A new instance of the named class, made with its no-argument constructor. */
    public static Object instantiate(String className) {
        try {
            Constructor<?> constructor = loadClass(className).getDeclaredConstructor();
            // Allows private and package-private no-argument constructors too.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the constructor also ends here, wrapped as the cause.
            throw new WFException(String.format("cannot create %s: %s", className, e.getMessage()), e);
        }
    }

    /** The field of that name in the class or its superclasses; null when none has it. */
    public static Field getField(String fieldName, Class<?> clazz) {
        // Searches from the most derived class upward, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
