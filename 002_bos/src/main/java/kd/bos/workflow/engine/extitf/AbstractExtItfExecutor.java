/*
 * Serves as the base executor for extension interfaces, optionally wrapping the subclass's
 * executeExtItf in an idempotent guard. execute takes the guarded path only when idempotency is
 * enabled globally and supportIdempotent accepts the caller type and the event name found in the
 * arguments. The guarded path builds a key (xid) from the value, the type and the execution or
 * task. If that key already succeeded, it returns the stored result; otherwise it runs the call
 * and records success or failure. In both cases it dispatches an event afterwards, and results are
 * kept as JSON under the "result" key.
 */
package kd.bos.workflow.engine.extitf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

public abstract class AbstractExtItfExecutor implements IExternalInterfaceExecutor {

	/**
	 * This is the key under which results are wrapped in JSON. resultToJSON and getResultFromJSON
	 * must use the same key, or stored results read back as null.
	 */
	protected String KEY_RESULT = "result";

	protected Log log = LogFactory.getLog(this.getClass());

	@Override
	public Object execute(ExtItfCallerType type, Object value, Object... args) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(type, getEventName(args))) {
			return idempotentExecute(type, value, args);
		} else {
			return executeExtItf(type, value, args);
		}
	}

	/**
	 * 获取事件名 eventName 可以根据事件名使扩展插件支持幂等
	 * 
	 * @param args
	 * @return
	 */
	private String getEventName(Object... args) {
		String eventName = "";
		// An execution argument takes priority over a task. With neither present the name stays
		// empty, which supportIdempotent does not treat as an approverModify event.
		AgentExecution execution = getAgentExecution(args);
		if (execution != null) {
			eventName = execution.getEventName();
		} else {// 当执行环节、是取不到execution 的，此时从agentTask 中获取
			AgentTask task = getAgentTask(args);
			if (task != null) {
				eventName = task.getEventName();
			}
		}
		return eventName;
	}

	private AgentExecution getAgentExecution(Object... args) {
		if (args == null || args.length < 1) {
			return null;
		}
		// Returns the first matching argument, so if several executions are passed only the first
		// one is used.
		for (Object obj : args) {
			if (obj instanceof AgentExecution) {
				return (AgentExecution) obj;
			}
		}
		return null;
	}

	private AgentTask getAgentTask(Object... args) {
		if (args == null || args.length < 1) {
			return null;
		}
		for (Object obj : args) {
			if (obj instanceof AgentTask) {
				return (AgentTask) obj;
			}
		}
		return null;
	}

	/**
	 * 幂等执行扩展接口
	 * 
	 * @param type
	 * @param value
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private Object idempotentExecute(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String typeStr = type.name();
		// value must be non-null here, since calling toString on null throws before anything is
		// recorded.
		String valStr = value.toString();
		// 先使用 type 和 id、number、class 3者拼接
		StringBuilder sb = new StringBuilder(valStr);
		// The base key is the value text followed by the type name; for example, "demo.Plugin" and
		// LISTENER give "demo.PluginLISTENER". When neither an execution nor a task is found, this
		// base key is used as the xid as it stands.
		sb.append(typeStr);
		String xid = sb.toString();
		// 获取执行执行扩展接口的执行场景
		AgentExecution execution = getAgentExecution(args);
		String scene = "";
		String businessKey = null;
		Long instanceId = null;
		HistoricActivityInstanceEntity actInst = null;
		if (execution != null) {
			scene = IdempotentHelper.getExecuteScene(typeStr, execution);
			actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
			// 拼接扩展接口执行场景
			xid = IdempotentHelper.generateXid(sb, execution, actInst);
			businessKey = execution.getBusinessKey();
			instanceId = execution.getProcessInstanceId();
		} else {// 当执行环节、是取不到execution 的，此时从agentTask 中获取
			AgentTask task = getAgentTask(args);
			if (task != null) {
				// The execution is taken from the task so that dispatchEvent in the finally block
				// receives one. Here the scene is built locally as type and event name, for
				// example "LISTENER:submit".
				execution = task.getExecution();
				scene = String.format("%s:%s", typeStr, execution.getEventName());
				actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
				// 拼接扩展接口执行场景
				xid = IdempotentHelper.generateXid(sb, task, actInst);
				businessKey = task.getBusinessKey();
				instanceId = task.getProcessInstanceId();
			}
		}

		boolean success = true;
		String jsonResult = "";
		String tip = "";
		try {
			IdempotentInfo xidInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
			// Only the state "successed" counts as done. A record in any other state, such as
			// after a failure, lets the call run again.
			if (xidInfo != null && "successed".equals(xidInfo.getState())) {
				log.info(String.format("%s has been executed! type: %s", value, type));
				tip = "has been executed!";
				jsonResult = xidInfo.getResult();
				return getResultFromJSON(jsonResult);
			} else {
				Object result = executeExtItf(type, value, args);
				jsonResult = resultToJSON(result);
				// Success is recorded only after executeExtItf returns. If it throws, the catch
				// block records the failure with the stack trace and rethrows the same exception.
				IdempotentHelper.success(xid, valStr, businessKey, instanceId, jsonResult, actInst, scene);
				return result;
			}
		} catch (Exception e) {
			success = false;
			IdempotentHelper.fail(xid, valStr, businessKey, instanceId, WfUtils.getExceptionStacktrace(e), actInst,
					scene);
			throw e;
		} finally {
			// This runs on every path: cached hit, fresh success and failure. tip is non-empty
			// only for a cached hit.
			dispatchEvent(execution, valStr, xid, tip, success, jsonResult);
		}
	}

	/**
	 * 改用接口侧支持幂等性
	 * 
	 * @param type
	 * @param eventName
	 * @return
	 */
	protected boolean supportIdempotent(ExtItfCallerType type, String eventName) {
		// 当前通知插件(approverModify)不支持幂等性
		if (eventName != null && eventName.startsWith("approverModify")) {
			return false;
		}
		// Only the caller types whose method is notify or notifyByWithdraw qualify; every other
		// method runs without the guard.
		String method = ExternalInterfaceUtil.getMethodName(type);
		if (ExtItfConstants.METHOD_LISTENER.equals(method)
				|| ExtItfConstants.METHOD_LISTENER_WITHDRAW.equals(method)) {
			return true;
		}
		return false;
	}

	protected void dispatchEvent(AgentExecution execution, String value, String xid, String tip, boolean success,
			String result) {
		if (execution != null) {// execution 可能为null值
			// The map carries only the key and the tip; the value, the success flag and the result
			// are passed as separate arguments.
			Map<String, Object> params = new HashMap<>(2);
			params.put("xid", xid);
			params.put("tip", tip);
			// 分发执行扩展接口的操作类型 变量number
			BusinessLogicServiceHelper.dispatchExecuteBusinessExtItfEvent(execution, value, params, success, result);
		} else {
			log.error("dispatch event failed, because execution is null!");
		}
	}

	protected String resultToJSON(Object result) {
		// A null result is stored as null JSON. getResultFromJSON then returns null for it, so a
		// cached null reads back as null.
		if (result == null) {
			return null;
		}
		Map<String, Object> ret = new HashMap<>(1);
		ret.put(KEY_RESULT, result);
		return JSON.toJSONString(ret);
	}

	protected Object getResultFromJSON(String json) {
		// For example, a stored "{\"result\":true}" reads back as true. Complex objects come back
		// as parsed JSON structures rather than their original type.
		if (WfUtils.isNotEmpty(json)) {
			JSONObject ret = JSON.parseObject(json);
			return ret.get(KEY_RESULT);
		}
		return null;
	}

	/**
	 * 执行扩展接口
	 * 
	 * @param type
	 * @param value
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected abstract Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

}
