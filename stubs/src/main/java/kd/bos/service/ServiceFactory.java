// Stand-in for the host platform: the host's service lookup. Its own metadata service it holds
// itself; every other service it asks of the product's ServiceFactory, by the interface's simple
// name without the leading "I" (IWorkflowService is the product's WorkflowService).
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    private static final MetadataService METADATA = new MetadataService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String name) {
        if ("MetadataService".equals(name)) {
            return METADATA;
        }
        String productName = name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1)) ? name.substring(1) : name;
        return kd.bos.workflow.service.impl.ServiceFactory.getService(productName);
    }
}
