/*
 * Contract for turning workflow participants into user ids or open ids, computing the handlers of
 * a next node, checking a list of user ids within a variable scope, and testing the agreement case
 * declared on the last method.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

public interface ParticipantCalculator {
	List<String> getOpenIds(List<Long> userIds);
	/**
	 * Reads the participant by process definition, activity and participant id; defaultUserTask is
	 * passed through to the implementation.
	 */
	List<Long> getUserIds(Long processDefId, String activityId, String participantId, VariableScope variableScope, boolean defaultUserTask);
	/**
	 * This overload takes the participant model entities directly instead of looking them up.
	 */
	List<Long> getUserIds(String activityId, VariableScope variableScope, List<? extends ParticipantModelEntity> pmes);
	List<String> getOpenIds(Long processInstId, String activityId, String participantId, VariableScope variableScope);
	
	/**
	 * 计算下一节点的处理人
	 * @param processInstId 流程实例ID
	 * @param taskId 上一节点任务ID
	 * @param defTaskKey 下一节点
	 */
	List<Long> getNextTaskUsers(Long processInstId, Long taskId, String defTaskKey, String parmanent, VariableScope variableScope, 
			Map<String, String> usertaskNodeMap, Map<String, String> decisionNodeMap, String avari, Map<String, String> varmap);
	
	/**
	 * Takes a candidate user-id list and returns a user-id list for the given variable scope.
	 */
	List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds);
	/**
	 * 判断是否是云之家任务同意
	 */
	boolean isYunzhjiaTaskAgree(DelegateExecution execution);
}
