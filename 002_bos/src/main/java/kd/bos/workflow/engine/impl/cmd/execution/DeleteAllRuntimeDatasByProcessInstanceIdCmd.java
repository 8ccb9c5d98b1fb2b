/*
 * Deletes every stored record tied to one process instance id, and then does the same for each
 * sub-process, walking the tree depth-first. The records cover runtime executions, history, jobs,
 * tasks and their handle logs, comments, identity links, variables, feedback and message-service
 * data. execute rejects a null id and calls deleteProcessInstanceDatas for the current id. It then
 * looks up historic instances whose superProcessInstanceId equals that id. For each child it runs
 * a new command on the same CommandContext, so the whole tree is removed inside one context.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 删除流程实例相关的全部数据（含子流程）
 */
public class DeleteAllRuntimeDatasByProcessInstanceIdCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 6176482478301997488L;

    /**
     * Id of the instance whose data is removed; each nested command built for a child carries that
     * child's id here.
     */
    protected Long processInstanceId;

    public DeleteAllRuntimeDatasByProcessInstanceIdCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    /**
     * Failures from any manager propagate out unchanged; there is no partial-rollback handling
     * here, so atomicity depends on the surrounding command context.
     */
    public Void execute(CommandContext commandContext) {

        if (processInstanceId == null) {
            throw new WFIllegalArgumentException("processInstanceId is null");
        }
        
        deleteProcessInstanceDatas(commandContext);
        
        //先删除当前流程数据，再删除子流程
        QFilter[] filters = { new QFilter("superProcessInstanceId", "=", processInstanceId) };
        // Children are found through their own historic records. Deleting the parent's records
        // does not touch them, so the lookup still works after the parent has been cleared.
        List<HistoricProcessInstanceEntity> children = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
        if(children != null && !children.isEmpty()) {
            for(HistoricProcessInstanceEntity child : children) {
                // Recursion depth equals the depth of the sub-process nesting; every level adds
                // one stack frame and reuses the caller's commandContext.
                new DeleteAllRuntimeDatasByProcessInstanceIdCmd(child.getId()).execute(commandContext);
            }
        }
                
        // Void commands return null.
        return null;
    }

    /**
     * Deletes the current instance's data store by store, mostly by filtering on
     * processInstanceId. The steps are independent apart from the task loop, which reads runtime
     * tasks before their handle logs are deleted.
     */
    private void deleteProcessInstanceDatas(CommandContext commandContext) {
        // 运行过程
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findProcessInstanceById(processInstanceId);
        // A finished instance may have no runtime execution left, so the runtime delete runs only
        // when one is found. The localized reason and the true flag are passed through to the
        // manager.
        if (processInstance != null) {
            commandContext.getExecutionEntityManager().deleteProcessInstance(processInstanceId, ResManager.loadKDString("流程删除","DeleteAllRuntimeDatasByProcessInstanceIdCmd_1","bos-wf-engine",new Object[0]), true);
        }

        // History Graph
        HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(processInstanceId);
        if (historicProcessInstanceEntity != null) {
            commandContext.getHistoricProcessInstanceEntityManager().delete(historicProcessInstanceEntity);

            // Event logs are deleted by business key rather than by instance id, so logs of any
            // instance sharing that business key go too.
            commandContext.getEventLogEntryEntityManager().deleteLogsByBusinessKey(historicProcessInstanceEntity.getBusinessKey());
        }

        // delete DeadLetterJobEntityManager
        commandContext.getDeadLetterJobEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // delete DynamicResourceEntityManager
        commandContext.getDynamicResourceEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // 催办
        commandContext.getFeedbackEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
        // 历史催办
        commandContext.getHistoricFeedbackEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // delete JobEntityManeger
        commandContext.getJobEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // delete HistoricActivityInstanceEntityManager activities history
        // sequence flow, gateway, event ...
        commandContext.getHistoricActivityInstanceEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // delete task
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
        // Handle logs are matched by taskId of the runtime tasks found here, so this loop only
        // covers tasks that still exist at runtime. Historic tasks are removed in bulk just after.
        for (TaskEntity taskEntity : tasks) {
            commandContext.getTaskEntityManager().deleteTask(taskEntity.getId(), ResManager.loadKDString("流程删除","DeleteAllRuntimeDatasByProcessInstanceIdCmd_1","bos-wf-engine",new Object[0]), true);
        	commandContext.getTaskHandleLogEntityManager().deleteByFilters(new QFilter[] { new QFilter("taskId", "=", taskEntity.getId()) });
        }
        commandContext.getHistoricTaskInstanceEntityManager().deleteHistoricTaskInstancesByProcessInstanceId(processInstanceId);

        // delete comment
        commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(processInstanceId);

        // delete ConditionRuleInstace
        QFilter conditionFilters = new QFilter("processInstanceId","=",processInstanceId);
        commandContext.getHistoricConditionRuleInstanceEntityManager().deleteByFilters(new QFilter[] { conditionFilters });

        // 删除历史动态资源
        commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // 删除执行人
        commandContext.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);
        commandContext.getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByProcInstance(processInstanceId);

        // delete HistoricVariableInstanceEntityManager
        commandContext.getHistoricVariableInstanceEntityManager().deleteHistoricVariableInstanceByProcessInstanceId(processInstanceId);

        // delete timer job
        commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // delete hi_useractinst
        commandContext.getHiUserActInstEntityManager().deleteByProinstId(processInstanceId);
        
        commandContext.getSuspendedJobEntityManager().deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });

        // Writes an operation log entry recording the deleted instance id, for example
        // "proInstanceId:[1001]".
        WfUtils.addLog("wf_execution", ResManager.loadKDString("删除流程","DeleteAllRuntimeDatasByProcessInstanceIdCmd_2","bos-wf-engine",new Object[0]), 
        		String.format("proInstanceId:[%s]",this.processInstanceId));

        // 删除消息服务中该流程实例的数据
        commandContext.getMessageService().deleteProcessIntacne(processInstanceId);
    }

}
