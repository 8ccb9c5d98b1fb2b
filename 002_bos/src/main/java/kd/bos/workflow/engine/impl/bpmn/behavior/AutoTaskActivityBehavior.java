/*
 * Runs an automatic task node: unless the node is skipped at boot or by the dynamic-flow skip
 * check, it resolves the configured service executor, switches the request context's user to that
 * executor, calls the node's external interface and then proceeds through the parent task
 * behavior. A skipped node records its execution type and skip reason in history and proceeds
 * without calling the interface. On failure it dispatches an async message event for the current
 * job, if event dispatch is on and a job exists. It rethrows unless a boundary exception on the
 * node matches the business error. The execution's event name is "autoTask" only while this work
 * runs.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.service.WfTraceType;

public class AutoTaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;
	protected AutoTask autoTask;

	public AutoTaskActivityBehavior(AutoTask autoTask) {
		this.autoTask = autoTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// When the boot-skip check holds, the node does no work of its own and goes straight to
		// the parent behavior.
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, autoTask);
		if (skipWhenBoot) {
			super.execute(execution);
			return;
		}
		SkipInfo skip = DynamicFlowUtil.isSkipNode((ExecutionEntity) execution);
		if (!skip.isSkip()) {
			try {
				// The executor is swapped in before the interface call, so the call runs under
				// that executor's user id.
				replaceServiceExecutor(execution);
				// The finally block clears this name on both success and failure, so it never
				// outlives this node's work.
				execution.setEventName("autoTask");
				AutoTaskUtil.executeExternalInterface(autoTask, execution, false);
				super.execute(execution);
			} catch (Exception e) {
				// Failure reporting needs three things: dispatch must be enabled, a current job id
				// must exist and the job must still be found. A run without a job skips it.
				if (kd.bos.workflow.engine.impl.context.Context.getProcessEngineConfiguration().getEventDispatcher()
						.isEnabled()) {
					Long jobId = WfTraceType.getOrCreate().getJobInfo().getCurrentJobId();
					if (WfUtils.isNotEmpty(jobId)) {
						JobEntity job = Context.getCommandContext().getJobEntityManager().findById(jobId);
						if (job != null) {
							ActivitiAsyncMessageEvent event = ActivitiEventBuilder.createAsyncMessageEvent(
									ActivitiEventType.JOB_EXECUTIONING, job.getJobHandlerType(),
									job.getJobHandlerConfiguration(), job);
							// The original exception is attached so event listeners see the real
							// failure cause.
							event.setCause(e);
							Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(event);
						}
					}
				}
				// A KDBizException wrapped in a WFBizException is unwrapped first, so boundary
				// matching sees the business error. When a boundary event matches, the exception
				// is dropped and super.execute is not reached on this path.
				if (e instanceof WFBizException && ((WFBizException) e).getCause() != null
						&& ((WFBizException) e).getCause() instanceof KDBizException) {
					KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
					// 如果有边界中间事件 不需要再抛出异常
					if (ExceptionUtil.matchBoundryException(kdBizExeception, (ExecutionEntity) execution)) {
					} else {
						throw e;
					}
				} else if (e instanceof KDBizException) {
					KDBizException kdBizExeception = (KDBizException) e;
					// 如果有边界中间事件 不需要再抛出异常
					if (ExceptionUtil.matchBoundryException(kdBizExeception, (ExecutionEntity) execution)) {
					} else {
						throw e;
					}
				} else {
					// Any exception other than the two business types always propagates.
					throw e;
				}
			} finally {
				execution.setEventName(null);
			}
		} else {
			logger.info(String.format("节点[%s-%s] skip", autoTask.getId(), autoTask.getName()));
			CommandContext commandContext = Context.getCommandContext();
			// The execution type and reason come from the SkipInfo, so history shows why the node
			// did no work before it proceeds.
			commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution,
					skip.getExecutionType(), skip.getSkipReason());
			super.execute(execution);
		}
	}

	/**
	 * Parse failures are logged and treated as no executor. Only the first entry of the validated
	 * list is used, in the user map's iteration order. If no enabled user remains, the request
	 * context is left unchanged.
	 */
	private void replaceServiceExecutor(DelegateExecution execution) {
		String executorJson = autoTask.getServiceExecutor();
		List<Long> executors = new ArrayList<>();
		if (WfUtils.isNotEmpty(executorJson)) {
			try {
				executors = FilterDimemsionsUtils.parseOptionData(executorJson, execution.getBusinessKey(),
						execution.getEntityNumber(), execution);
			} catch (Exception e) {
				logger.error(String.format("服务执行人解析失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
			}
			// After a parse failure the list is still the empty list, which the validation returns
			// unchanged.
			executors = checkUserValid(executors);
			if (CollectionUtil.isNotEmpty(executors)) {
				Long executor = executors.get(0);
				if (WfUtils.isNotEmpty(executor)) {
					replaceUserId(executor);
				}
			}
		}
	}

	/**
	 * Keeps only ids whose bos_user record exists and has enable set to true. Because the result
	 * is rebuilt from a map of loaded records, duplicates collapse. For example, [5, 7, 5] with
	 * user 7 disabled yields [5].
	 */
	private List<Long> checkUserValid(List<Long> executors) {
		if (CollectionUtil.isEmpty(executors)) {
			return executors;
		}
		QFilter filterUser = new QFilter("id", "in", executors);
		QFilter filterEnable = new QFilter("enable", "=", true);
		QFilter[] filterUsers = { filterUser, filterEnable };
		String selectFileds = "id,enable";
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds,
				filterUsers);
		executors = new ArrayList<>();
		for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
			DynamicObject userObject = userEntry.getValue();
			if (userObject != null) {
				executors.add(userObject.getLong("id"));
			}
		}
		return executors;
	}

	/**
	 * Rebuilds the whole request context from a dump with only userId replaced, stored as a
	 * string. For user 1001 the restored JSON is {"_requestContext_":{...,"userId":"1001"}}.
	 */
	private void replaceUserId(Long userId) {
		Map<String, Object> payload = new HashMap<>();
		RequestContext requestContext = RequestContext.get();
		Map<String, Object> context = WfUtils.dumpRequestContext(requestContext);
		context.put("userId", String.valueOf(userId));
		payload.put("_requestContext_", context);
		JSONObject json = new JSONObject(payload);
		WfUtils.restoreRequestContext(json.toString());
	}
}
