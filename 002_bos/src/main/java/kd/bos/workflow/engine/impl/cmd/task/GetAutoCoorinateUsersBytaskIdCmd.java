/*
 * Finds the user ids on "coordinate" identity links for a task. execute loads the task, gets its
 * BPMN flow element through getFlowElementByTask, and for a YunzhijiaTask node queries the links
 * of the parent task rather than the task itself. The ids come back in a new list, which is empty
 * when no link matches.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 *获取【自动协调】类型的协作人
 */
public class GetAutoCoorinateUsersBytaskIdCmd implements Command<List<Long>> {

    /**
     * Value matched against the "type" column of identity links.
     */
    private static final String COORDINATE = "coordinate";

    private long taskId;

    public GetAutoCoorinateUsersBytaskIdCmd(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        
        FlowElement flowElement = getFlowElementByTask(taskEntity,commandContext);
        
        List<Long> result = new ArrayList<Long>(16);
        long pTaskId;
        // When the task is not found, getFlowElementByTask returns null, so instanceof is false
        // and the query uses taskId itself; a null taskEntity is therefore never dereferenced
        // here.
        if (flowElement instanceof YunzhijiaTask) {
        	pTaskId = taskEntity.getParentTaskId();
        }else {
        	pTaskId = taskId;
        }
        QFilter filter1 = new QFilter("taskid", "=", pTaskId);
        QFilter filter2 = new QFilter("type", "=", COORDINATE);
        // All three filters must hold, so only links with ownerid equal to 1 are returned.
        QFilter filter3 = new QFilter("ownerid", "=", 1L);
        QFilter[] filters = new QFilter[] {filter1, filter2, filter3};
        List<IdentityLinkEntity> iEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);
        if (WfUtils.isEmptyForCollection(iEntities)) {
            return result;
        }
        for (IdentityLinkEntity iEntity : iEntities) {
            result.add(iEntity.getUserId());
        }
        return result;
    }
    
    /**
     * Returns null for a missing task or model; otherwise it returns the model element whose id
     * equals the task definition key.
     */
    private FlowElement getFlowElementByTask(TaskEntity taskEntity, CommandContext commandContext) {
        if (taskEntity == null) {
            return null;
        }
        long procDefId = taskEntity.getProcessDefinitionId();
        long procInstId = taskEntity.getProcessInstanceId();
        String activityId = taskEntity.getTaskDefinitionKey();
        BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId, procInstId).execute(commandContext);
        if (bpmnModel == null) {
            return null;
        }
        return bpmnModel.getFlowElement(activityId);
    }
}
