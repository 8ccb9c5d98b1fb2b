/*
 * Gives a default, mostly empty implementation of the workflow plugin hooks, and it also acts as
 * an event service plugin. The class is annotated for the script layer under the name
 * WorkflowPlugin, and all methods here except canWithdraw carry @KSInsertMethod. The method names
 * match those that ExternalInterfaceUtil.getMethodName resolves, so a plugin only overrides the
 * hooks it needs. The rest return null, empty, false, true or the interface default.
 */
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.annotations.KSInsertMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IBusinessContext;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * IWorkflowPlugin 默认实现
 */
@KSObject(name = "WorkflowPlugin")
public class WorkflowPlugin implements IWorkflowPlugin, IEventServicePlugin {

	@KSInsertMethod
	public List<Long> calcUserIds(AgentExecution execution) {
		// Returns null, not an empty list as calcParticipant does.
		return null;
	}
	
	@KSInsertMethod
	public List<Long> calcParticipant(AgentExecution execution, List<Long> userIds) {
		return new ArrayList<>();
	}

	@KSInsertMethod
	public boolean hasTrueCondition(AgentExecution execution) {
		return false;
	}

	@Override
	@KSInsertMethod
	public void notify(AgentExecution execution) {
		// Delegates to the interface's default body.
		IWorkflowPlugin.super.notify(execution);
	}

	@Override
	@KSInsertMethod
	public void notifyByWithdraw(AgentExecution execution) {
		IWorkflowPlugin.super.notifyByWithdraw(execution);
	}

	@Override
	@KSInsertMethod
	public IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
		return IWorkflowPlugin.super.formatFlowRecord(item);
	}
	
	@KSInsertMethod
	public String parseBillSubject(AgentExecution execution, String lang) {
		return "";
	}
	
	@KSInsertMethod
	public Long getExpireTime(AgentExecution execution) {
		return null;
	}
	
	@Override
	@KSInsertMethod
	public Object handleEvent(KDBizEvent event) {
		return IEventServicePlugin.super.handleEvent(event);
	}

	@Override
	public boolean canWithdraw(IBusinessContext businessContext) {
		return IWorkflowPlugin.super.canWithdraw(businessContext);
	}

	@KSInsertMethod
	public IApprovalRecordItem formatFlowRecords(IApprovalRecordItem item) {
		// Returns null, unlike formatFlowRecord, which returns the interface default.
		return null;
	}

	@KSInsertMethod
	public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {}
	
	/**
	 * 动态校验单据是否满足流程条件
	 */
	@KSInsertMethod
	public boolean validate(DynamicObject billInfo, Map<String, Object> params) {
		// Passes every bill by default. When no hook is configured, invokeValidateExtItf still
		// yields false, because it receives null.
		return true;
	}
	
	/**
	 * 获取单据推送状态
	 */
	@KSInsertMethod
	public String[] getPushStatusInfo(String entityNumber, String businessKey) {
		return null;
	}
}
