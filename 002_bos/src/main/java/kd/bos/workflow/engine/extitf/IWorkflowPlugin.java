/*
 * Declares the hooks a workflow process calls on custom code, each with a default body, so an
 * implementation overrides only the hooks it needs; the defaults return null, false, true, an
 * empty string or their input unchanged, or do nothing.
 */
package kd.bos.workflow.engine.extitf;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IBusinessContext;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * Workflow plug-in: the points where a process calls custom code (participants, conditions,
 * notifications, approval records, withdraw checks). Every method has a neutral default.
 */
public interface IWorkflowPlugin {

    default List<Long> calcUserIds(AgentExecution execution) {
        return null;
    }

    default List<Long> calcUserIds(DynamicObject participantModel, String entityNumber, String businessKey) {
        return null;
    }

    default List<Long> calcUserIds(DynamicObject participantModel, String entityNumber, DynamicObject businessModel) {
        return null;
    }

    /**
     * The default returns the list it was given, so a plug-in that leaves this alone keeps the
     * users passed in.
     */
    default List<Long> calcParticipant(AgentExecution execution, List<Long> userIds) {
        return userIds;
    }

    default boolean hasTrueCondition(AgentExecution execution) {
        return false;
    }

    default void notify(AgentExecution execution) {
    }

    default void notifyByWithdraw(AgentExecution execution) {
    }

    /**
     * Returns the same record item it was given, unchanged.
     */
    default IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
        return item;
    }

    default String parseBillSubject(AgentExecution execution, String lang) {
        return "";
    }

    default Long getExpireTime(AgentExecution execution) {
        return null;
    }

    /**
     * Returning true by default lets a withdraw go ahead unless a plug-in overrides this.
     */
    default boolean canWithdraw(IBusinessContext businessContext) {
        return true;
    }

    default void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
    }

    /**
     * Passes every bill by default, whatever the params hold.
     */
    default boolean validate(DynamicObject billInfo, Map<String, Object> params) {
        return true;
    }

    default String[] getPushStatusInfo(String entityNumber, String businessKey) {
        return null;
    }
}
