/*
 * Copies a bill's current number onto the workflow records that still hold an older one. Starting
 * from one task, it loads the bill through the task's business key and entity number. It reads the
 * field that the entity's metadata names as the bill number. It stops unless that value is
 * non-null and differs from the task's own number; otherwise the process instance and every task
 * found for the business key get the new number and are updated.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * When a bill's number changed while its process runs, takes the new number onto the process
 * instance, its executions and the bill's open tasks.
 */
public class ModifyWorkflowBillNoCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so a deserialized command has no task and returns at the first check without
     * doing anything.
     */
    private final transient TaskEntity task;

    public ModifyWorkflowBillNoCmd(TaskEntity task) {
        this.task = task;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (task == null || WfUtils.isEmpty(task.getBusinessKey()) || WfUtils.isEmpty(task.getEntityNumber())) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(task.getEntityNumber());
        String billNoField = type == null ? null : type.getBillNo();
        if (WfUtils.isEmpty(billNoField)) {
            return null;
        }
        DynamicObject bill = WfUtils.findBusinessObject(task.getBusinessKey(), task.getEntityNumber());
        if (bill == null) {
            return null;
        }
        String billNo = bill.getString(billNoField);
        // Example: the task holds "A-001" and the bill now holds "A-002", so the update goes on;
        // if both hold "A-001", nothing is written.
        if (billNo == null || billNo.equals(task.getBillNo())) {
            return null;
        }
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(task.getProcessInstanceId());
        if (processInstance != null) {
            processInstance.setBillNo(billNo);
            commandContext.getExecutionEntityManager().update(processInstance);
        }
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByBusinessKey(task.getBusinessKey());
        for (TaskEntity openTask : tasks) {
            openTask.setBillNo(billNo);
            commandContext.getTaskEntityManager().update(openTask);
        }
        return null;
    }
}
