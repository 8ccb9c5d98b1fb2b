package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.AgentTaskImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Runs class-based extension plugins either in process or through a remote service. executeExtItf
 * creates an instance from the class name in value and reflectively invokes the method mapped from
 * the caller type. It inherits the idempotent wrapping of the base execute. executeByMicroService
 * first checks whether the call may go remote and falls back to execute if not. Otherwise it picks
 * the application of the entity found in the arguments, converts executions and tasks into agent
 * objects and calls invokeBizPlugin on that application's workflow service.
 */
public class ExtItfPluginExecutor extends AbstractExtItfExecutor {

	/**
	 * 执行扩展接口
	 * 
	 */
	@Override
	public Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String method = ExternalInterfaceUtil.getMethodName(type);
		Object obj = TypesContainer.createInstance(value.toString());
		Object result = null;
		try {
			// MethodUtils chooses a method by name and argument types. A missing method raises
			// NoSuchMethodException, and an exception from the plugin arrives wrapped in
			// InvocationTargetException; both are logged and rethrown.
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception e) { // 记录错误，上抛异常
			log.error(String.format("Invoke %s's %s Error! %s %s", obj, method, e.getMessage(),
					WfUtils.getExceptionStacktrace(e)));
			throw e;
		}
		return result;
	}

	/**
	 * 是否支持走微服务执行
	 * 
	 */
	private boolean isSupportMicroService(ExtItfCallerType type, String event) {
		// 按照场景支持呢还是按照扩展插件支持呢
		// 按照场景可能也不完全，如子流程等不一定能支持微服务，也不一定做扩展
		// 目前暂定支持校验插件、会签加签插件、流程节点负责人计算插件
		if (ExtItfCallerType.VALIDATION == type || ExtItfCallerType.LISTENER_WITHDRAW == type) {
			return true;
		} else if (ExtItfCallerType.PARTICIPANT == type || ExtItfCallerType.CALCULATEPARTICIPANT == type) {
			return true;
		} else if (ExtItfCallerType.LISTENER == type && event != null && event.startsWith("approverModify")
				&& !JobUtil.isInJobThread()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		ExtItfParameter parameter = getExtItfParameter(args);
		if (!isSupportMicroService(type, parameter.getEvent())) {
			log.info(String.format("%s not support execute by microService.", type));
			// The fallback goes through the base execute, so the idempotent guard can apply there,
			// whereas the remote path below bypasses it.
			return execute(type, value, args);
		}
		String entityNumber = parameter.getEntityNumber();
		// "wf" stays the target when no entity number is found; otherwise the entity metadata
		// supplies the application.
		String appId = "wf";
		if (WfUtils.isNotEmpty(entityNumber)) {
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
			appId = dt.getAppId();
		} else {
			log.info("entityNumber is null.");
		}
		Object[] params = getMicroServiceInvokeParams(args);
		String method = ExternalInterfaceUtil.getMethodName(type);
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBOSServiceByAppId(appId,
					IWorkflowService.class.getSimpleName(), "invokeBizPlugin",
					new Object[]{value, method, params});
		} catch (Exception e) {
			log.error(String.format("Invoke %s's %s Error! %s", value, method, WfUtils.getExceptionStacktrace(e)));
			throw e;
		}
		return result;
	}

	/**
	 * 微服务接口调用参数转换处理，主要是执行和任务转成扩展接口需要的AgentExecution/-Task
	 * 
	 * @param args
	 * @return
	 */
	private Object[] getMicroServiceInvokeParams(Object[] args) {
		if (args == null || args.length < 1) {
			return args;
		}
		Object[] params = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof DelegateExecution) {
				// Executions and tasks are wrapped into agent implementations, other arguments
				// pass through unchanged, and position and length are kept.
				params[i] = new AgentExecutionImpl((DelegateExecution) arg);
			} else if (arg instanceof AgentTask) {
				params[i] = new AgentTaskImpl((AgentTask) arg);
			} else {
				params[i] = arg;
			}
		}
		return params;
	}

	private ExtItfParameter getExtItfParameter(Object... args) {
		ExtItfParameter parameter = new ExtItfParameter();
		if (args == null || args.length < 1) {
			return parameter;
		}
		for (Object obj : args) {
			// The first argument of any of the three kinds decides. A DynamicObject supplies only
			// the entity number and leaves the event null, so a LISTENER call carrying only a
			// DynamicObject never goes remote.
			if (obj instanceof DynamicObject) {
				DynamicObject dynObj = (DynamicObject) obj;
				parameter.setEntityNumber(dynObj.getDataEntityType().getName());
				return parameter;
			} else if (obj instanceof AgentTask) {
				AgentTask task = (AgentTask) obj;
				parameter.setEvent(task.getEventName());
				parameter.setEntityNumber(task.getEntityNumber());
				return parameter;
			} else if (obj instanceof AgentExecution) {
				AgentExecution execution = (AgentExecution) obj;
				parameter.setEvent(execution.getEventName());
				parameter.setEntityNumber(execution.getEntityNumber());
				return parameter;
			}
		}
		// The parameter returns with null fields. The application then stays "wf", and types that
		// qualify without an event can still go remote.
		log.info("no DynamicObject、 agentTask or agentExecution in args.");
		return parameter;
	}

}
