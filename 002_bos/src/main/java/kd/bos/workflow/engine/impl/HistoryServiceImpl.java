/*
 * Exposes the workflow history API as thin wrappers over the engine. The create…Query methods ask
 * the matching historic entity manager in processEngineConfiguration for an EntityQueryBuilder.
 * Every other method builds one command object from its arguments, hands it to commandExecutor and
 * returns the command's result unchanged. Both processEngineConfiguration and commandExecutor are
 * inherited from ServiceImpl, and the class keeps no state or cache of its own, so each call runs
 * a new command.
 */
package kd.bos.workflow.engine.impl;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.cmd.job.DeleteFinishedEvtJobCmd;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetHistoricVariablesForTaskCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskHistoricIdentityLink;
import kd.bos.workflow.engine.impl.cmd.history.DeleteFinishedProcessDatasCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoriableVariableByExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetLatestTaskHandleStateCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetHistoricalProcessesDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetHistoricalProcessesDataCountCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {
	
	/**
	 * Sets nothing itself; only the constructor taking a configuration passes it up to
	 * ServiceImpl.
	 */
	public HistoryServiceImpl() {
		
	}
	
	/**
	 * Hands the configuration to ServiceImpl, which supplies the inherited
	 * processEngineConfiguration and commandExecutor used by every method below.
	 */
	public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * These four builder methods call the entity managers directly rather than going through
	 * commandExecutor, unlike the rest of the class. Each passes the configuration into
	 * createQueryBuilder.
	 */
	public EntityQueryBuilder<HistoricProcessInstanceEntity> createHistoricProcessInstanceQuery() {
		return processEngineConfiguration.getHistoricProcessInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
	}
	
	public EntityQueryBuilder<HistoricActivityInstanceEntity> createHistoricActivityInstanceQuery() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
	}
	
	public EntityQueryBuilder<HistoricTaskInstanceEntity> createHistoricTaskInstanceQuery() {
		return processEngineConfiguration.getHistoricTaskInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
	}
	
	public EntityQueryBuilder<HistoricVariableInstanceEntity> createHistoricVariableInstanceQuery() {
		return processEngineConfiguration.getHistoricVariableInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
	}
	
	/**
	 * Returns the single historic identity link that matches the task id, user id and link type.
	 */
	public HistoricIdentityLinkEntity getHistoricIdentityLink(Long taskId, Long userId, String linkType) {
        return commandExecutor.execute(new GetTaskHistoricIdentityLink(taskId, userId, linkType));
    }
	
	/**
	 * Returns all historic variable instances recorded for the given task.
	 */
	public List<HistoricVariableInstanceEntity> getHistoricVariableInstanceEntityByTaskId(Long taskId){
		return commandExecutor.execute(new GetHistoricVariablesForTaskCmd(taskId));
	}
	
	public HistoricProcessInstanceEntity getHistoricProcessInstance(Long id) {
		return commandExecutor.execute(new GetHistoricProcessInstanceCmd(id));
	}

	/**
	 * Uses the same command class as the two-argument overload below, without an activity id, so
	 * it covers every activity of the process instance.
	 */
	public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
		return commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId));
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId,
			String activityId) {
		// Adds activityId to the command, narrowing the result to instances of that one activity
		// within the process instance.
		return commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId, activityId));
	}

	public HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId) {
		return commandExecutor.execute(new GetHistoricActivityInstanceByTaskCmd(taskId));
	}

    @Override
    public String getLatestTaskHandleState(Long procInstId, String activityId) {
        // Returns the handle state of the latest task for the given activity of the process
        // instance, as the command computes it.
        return commandExecutor.execute(new GetLatestTaskHandleStateCmd(procInstId, activityId));
    }
    
    /**
     * Takes no arguments; which finished process data gets deleted is decided entirely by
     * DeleteFinishedProcessDatasCmd.
     */
    public void deleteFinishedProcessDatas() {
    	commandExecutor.execute(new DeleteFinishedProcessDatasCmd());
    }

    @Override
    public DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String entityNumber, String filterSql,
                                                              List<Object> params, String orderBy, boolean isAuditFlow) {
        // start and limit page the rows, and filterSql with params, orderBy and isAuditFlow go to
        // the command unchanged. The count methods below take the same entityNumber, filterSql and
        // params, so they give the total for paging.
        return commandExecutor.execute(new GetHistoricalProcessesDataCmd(start, limit, entityNumber, filterSql, params, orderBy, isAuditFlow));
    }

    @Override
    public long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params) {
        // Defaults isAuditFlow to false: count(e, sql, p) returns the same as count(e, sql, p,
        // false).
        return getHistoricalProcessesDataCount(entityNumber, filterSql, params, false);
    }

    @Override
    public long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow) {
        return commandExecutor.execute(new GetHistoricalProcessesDataCountCmd(entityNumber, filterSql, params, isAuditFlow));
    }

    @Override
    public Map<String, Object> getHistoricVariableByExecution(Long executionId, String[] name) {
        // The name array lists the variables to read for that execution; the result maps variable
        // names to values.
        return commandExecutor.execute(new GetHistoriableVariableByExecutionCmd(executionId, name));
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
                                                                                                String entityNumber) {
        // Finds historic activity instances by business key and entity number, with no process
        // instance id needed.
        return commandExecutor
                .execute(new GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd(businessKey, entityNumber));
    }

    @Override
    public void deleteEventFinishedDatas() {
        // Runs a command from the bec engine package rather than a workflow history command. This
        // cleanup is therefore separate from deleteFinishedProcessDatas.
        commandExecutor.execute(new DeleteFinishedEvtJobCmd());
    }


}
