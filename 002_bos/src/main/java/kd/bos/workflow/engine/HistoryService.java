/*
 * Declares the history side of the engine, reached through ProcessEngine's getHistoryService. It
 * offers typed query builders for historic process instances, activities, tasks and variables, and
 * lookups by id, task, process instance or activity. It also has paged reads and counts of
 * historical process rows, and two delete operations that take no arguments. The interface keeps
 * no state and fixes no call order. Which rows each call reads or removes is left to the
 * implementation.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

/**
 * 历史服务：查询历史流程实例、活动、任务与变量，清理已结束流程的数据。
 */
public interface HistoryService {

	EntityQueryBuilder<HistoricProcessInstanceEntity> createHistoricProcessInstanceQuery();

	EntityQueryBuilder<HistoricActivityInstanceEntity> createHistoricActivityInstanceQuery();

	EntityQueryBuilder<HistoricTaskInstanceEntity> createHistoricTaskInstanceQuery();

	EntityQueryBuilder<HistoricVariableInstanceEntity> createHistoricVariableInstanceQuery();

	HistoricIdentityLinkEntity getHistoricIdentityLink(Long taskId, Long userId, String linkType);

	List<HistoricVariableInstanceEntity> getHistoricVariableInstanceEntityByTaskId(Long taskId);

	HistoricProcessInstanceEntity getHistoricProcessInstance(Long id);

	List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId);

	List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId);

	HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId);

	String getLatestTaskHandleState(Long procInstId, String activityId);

	void deleteFinishedProcessDatas();

	/**
	 * start and limit page the rows, and filterSql comes with a list of parameter values. For a
	 * total that matches the page, use the count overload that also takes isAuditFlow.
	 */
	DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String entityNumber, String filterSql, List<Object> params, String orderBy, boolean isAuditFlow);

	/**
	 * This count has no audit-flow flag, so which flows it covers is decided by the
	 * implementation.
	 */
	long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params);

	long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow);

	Map<String, Object> getHistoricVariableByExecution(Long executionId, String[] name);

	List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey, String entityNumber);

	void deleteEventFinishedDatas();

}
