// Stand-in for the host platform: the host's service lookup. Its own metadata service it holds
// itself; the apps' plug-in services it knows from the apps' service registrations (table
// below); every other service it asks of the product's ServiceFactory, by the interface's simple
// name without the leading "I" (IWorkflowService is the product's WorkflowService).
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    private static final MetadataService METADATA = new MetadataService();
    /** Service name to implementation class, as the apps register them with the host. */
    private static final String[][] REGISTERED = {
        {"IMessageService", "kd.bos.message.service.impl.MessageServiceImpl"},
        {"IEventService", "kd.bos.bec.service.EventServiceImpl"},
    };
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String name) {
        if ("MetadataService".equals(name)) {
            return METADATA;
        }
        for (String[] r : REGISTERED) {
            if (r[0].equals(name)) {
                return INSTANCES.computeIfAbsent(name, k -> create(r[1]));
            }
        }
        String productName = name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1)) ? name.substring(1) : name;
        return kd.bos.workflow.service.impl.ServiceFactory.getService(productName);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + className + " cannot be made", e);
        }
    }
}
