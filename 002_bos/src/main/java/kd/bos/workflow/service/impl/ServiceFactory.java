/*
 * Maps a service name to an implementation class name in a fixed table filled once by the static
 * block, and returns whatever TypesContainer.getOrRegisterSingletonInstance gives for that class
 * name; the typed overload derives the name from the interface it is handed.
 */
package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂
 */
public class ServiceFactory {

	/** servicename, serviceimplclassname */
	private static Map<String, String> serviceMap = new HashMap<String, String>();

	// 注册所有的service
	static {
		serviceMap.put("WorkflowService", "kd.bos.workflow.service.impl.WorkflowServiceImpl");
		serviceMap.put("MessageCenterService", "kd.bos.workflow.message.service.impl.MessageCenterServiceImpl");
		serviceMap.put("WorkflowUserService", "kd.bos.workflow.service.impl.WorkflowUserServiceImpl");
	}

	/**
	 * @param clazz
	 *            接口的clazz类型
	 * @return T 具体的service的实现
	 */
    public static <T> T getService(Class<T> clazz) {
		// The key is the interface's simple name, so WorkflowUserService.class looks up
		// "WorkflowUserService"; the package is ignored and the cast to T is unchecked.
		return (T) getService(clazz.getSimpleName());
	}

	/**
	 * 找到指定的实现
	 * 
	 * @param serviceName
	 * @return
	 */
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unregistered name fails here with a RuntimeException carrying the localized message,
		// before TypesContainer is ever asked.
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
					"ServiceFactory_1", "bos-wf-engine", new Object[0]), serviceName));
		}

		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
