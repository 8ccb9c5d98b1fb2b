/*
 * Starts a process from an event subscription carried by a job. For audit flows it first checks
 * whether the business key already has a process instance; if so, the job is skipped and the
 * reason is recorded on it, unless the payload's jobAction is "createSubProcess". It then sets the
 * business trace number and looks up the subscription whose id is in the payload. If found, the
 * subscription receives the payload; if not, a cannotFindSignal error is thrown.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class StartProcessEventJobHandler extends AbstractJobHandler {

	public static final String TYPE = "start-process-event";

	private Log log = LogFactory.getLog(StartProcessEventJobHandler.class);

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		log.debug("execute start process job ,id is [ " + job.getId() + "]");
		Map<String, Object> payload = restoreContext(configuration);
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(job.getProcessDefinitionId());
		// The duplicate check applies only when the model is found and its main process is an
		// audit flow. Other process types always proceed.
		if (bpmnModel != null && ModelType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())) {
			// 判断是否已存在流程实例，若存在，则不执行当前Job
			// 业务流程不用进行判断，默认都要执行
			String businessKey = job.getBusinessKey();
			String processInstanceId = commandContext.getExecutionEntityManager().inProcess(businessKey);
			boolean inProcess = WfUtils.isNotEmpty(processInstanceId);
			// For example, a payload with jobAction "createSubProcess" proceeds even when the
			// business key already has a running instance.
			if ("createSubProcess".equals(payload.get("jobAction"))) { // 创建子流程的任务不做此判断
				inProcess = false;
			}
			// A skipped job returns normally with an exception message set on it, so it does not
			// count as a failure.
			if (inProcess) {
				log.info(String.format("the processInstance[%s] of businesskey[%s] is exist!", processInstanceId, businessKey));
				job.setExceptionMessage(
						String.format("the processInstance[%s] of businesskey[%s] is exist!", processInstanceId, businessKey));
				return;
			}
		}
		// The entity number and business key for the trace come from the payload's own keys, not
		// from the job's fields.
		String entityNumber = (String) payload.get("_entityNumber_");
		String businessKey = (String) payload.get("_businessKey_");
		BizFlowUtil.setBizTraceNo(commandContext, entityNumber, businessKey, payload, job, BizFlowUtil.isBizFlow(bpmnModel));
		// The subscription id is read through WfUtils.pop before the payload is handed to
		// eventReceived.
		Long subscriptId = (Long) WfUtils.pop(payload, "_CONFIGURATIONID_");
		EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
		log.info(String.format("eventSubscriptionEntityManager job[%s],subscriptid[%s]", job.getId(), subscriptId));
		EventSubscriptionEntity eventSubscriptionEntity = eventSubscriptionEntityManager.findById(subscriptId);
		// A missing subscription is logged and then raised as a WFEngineException carrying the
		// subscription id.
		if (eventSubscriptionEntity != null) {
			eventSubscriptionEntityManager.eventReceived(eventSubscriptionEntity, payload, false);
		} else {
			log.info(String.format(
					"execute in " + this.getClass().getName() + ",eventSubscriptionEntity is null,job[%s]", job.getId()));
			throw new WFEngineException(null, WFErrorCode.cannotFindSignal(), subscriptId);
		}
	}
}
