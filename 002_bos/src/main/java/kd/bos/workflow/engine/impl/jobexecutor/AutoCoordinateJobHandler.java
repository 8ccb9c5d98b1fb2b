/*
 * Sends an automatic coordination request for a user task when its job fires. It loads the BPMN
 * model and the user task for the job's element, reads the task id and optional coordinator ids
 * from the payload, and computes coordinators when none are given. Missing tasks or empty
 * participant lists are recorded on the job, while a task with no coordination participant
 * configured ends silently. The suggestion text is resolved per locale against the business object
 * and execution, then a TaskCoordinateRequestCmd is issued with the admin user as owner.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 自动协办job处理器
 *
 */
public class AutoCoordinateJobHandler extends AbstractJobHandler {
	public static final String TYPE = "async-autoCoordinate";
	
	public static final String AUTOCOORDINATORIDS = "autoCoordinatorIds";

	@Override
	public String getType() {
		return TYPE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// A null job is only logged with the inherited log; no message can be stored because there
		// is no job to store it on.
		if (job == null) {
			String msg = String.format(ResManager.loadKDString("发送自动%s消息前参数Job为null", "AutoCoordinateJobHandler_0",
					"bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName());
			log.error(msg);
			return;
		}
		if (!this.executionExist(execution, job)) {
			return;
		}

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
		// The job's element must be a UserTask, or the cast throws ClassCastException.
		UserTask userTask = (UserTask) bpmnModel.getFlowElement(job.getElementId());

		Map<String, Object> payload = this.restoreContext(configuration);
		Long taskId = (Long) payload.get("taskId");
		// A null result means the task has already been handled, so coordination is abandoned with
		// a message on the job.
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		if (taskEntity == null) {
			String msg = String.format(ResManager.loadKDString("任务【%s】已经被处理，无法对该任务进行自动%s。", "AutoCoordinateJobHandler_1",
					"bos-wf-engine", new Object[0]), taskId, WfConfigurationUtil.getCoordinateName());
			log.info(msg);
			job.setExceptionMessage(msg);
			return;
		}

		List<Object> autoCoordinatorIds = (List<Object>) payload.get(AUTOCOORDINATORIDS);
		List<Long> userIds = new ArrayList<Long>();
		if (autoCoordinatorIds == null || autoCoordinatorIds.isEmpty()) {
			// Without ids in the payload, coordinators are computed from the execution, the task
			// and the user task's settings.
			userIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, execution, taskEntity, userTask);
		} else {
			for (Object autoCoordinatorId : autoCoordinatorIds) {
				// Ids are converted through their string form, so 42 and "42" both become 42L.
				userIds.add(Long.valueOf(autoCoordinatorId.toString()));
			}
		}

		// The computed list may be null as well as empty; both stop the job with a message.
		if (userIds == null || userIds.isEmpty()) {
			String msg = String.format(ResManager.loadKDString("任务【%s】可以发起自动%s的参与人为空，无法发起自动%s。", "AutoCoordinateJobHandler_2",
					"bos-wf-engine", new Object[0]), taskId, WfConfigurationUtil.getCoordinateName(),
					WfConfigurationUtil.getCoordinateName());
			log.info(msg);
			job.setExceptionMessage(msg);
			return;
		}
		AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
		// This check runs only after the participants are known, and unlike the earlier stops it
		// leaves no exception message on the job.
		if (autoCoordinateModel == null || autoCoordinateModel.getAutoCoordinate() == null
				|| autoCoordinateModel.getAutoCoordinate().getParticipant() == null) {
			return;
		}

		AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
		String businessKey = execution.getBusinessKey();
		ILocaleString suggestion = new LocaleString();
		// For activity id UserTask1 the lookup key becomes
		// "UserTask1.autoCoordinateModel.autoCoordinate.suggestion".
		String suggestionMultiKey = String.format("%s.autoCoordinateModel.autoCoordinate.suggestion",
				execution.getActivityId());
		ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(),
				suggestionMultiKey, autoCoordinate.getSuggestion());
		// When no multi-language value is stored, the model's plain suggestion is wrapped as the
		// single expression.
		if (WfUtils.isEmpty(suggestionExpression)) {
			suggestionExpression = new LocaleString(autoCoordinate.getSuggestion());
		}

        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, execution.getEntityNumber());
		Iterator<String> it = suggestionExpression.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Each locale's expression is parsed against the business object and the execution,
			// and the result is stored under the same locale key.
			String suggestionParser = ExpressionCalculatorUtil.contentParser(suggestionExpression.get(key),
					dynamicObject, execution, true);
			suggestion.setItem(key, suggestionParser);
		}

		// The request is raised with WfConstanst.ADMIN as its owner rather than a real user.
		Long ownerId = WfConstanst.ADMIN;
		TaskCoordinateRequestCmd taskCoordinateRequestCmd = new TaskCoordinateRequestCmd(taskId, Boolean.FALSE, userIds,
				suggestion, ownerId, false, true);
		taskCoordinateRequestCmd.execute(commandContext);
	}
	
    /**
     * Returns the localized display name of this handler.
     */
    public String getName(){
    	return ResManager.loadKDString("自动协办","AutoCoordinateJobHandler_3", "bos-wf-engine", new Object[0]);
    	
    }

}
