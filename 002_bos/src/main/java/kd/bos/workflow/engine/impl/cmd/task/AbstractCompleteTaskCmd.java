/*
 * Checks a task before a subclass completes it. execute rejects a null id and loads the task
 * through the task entity manager. It throws when the task is missing or when its execution's
 * suspension state equals the suspended state code, and only then calls the abstract
 * execute(commandContext, task). Subclasses supply the completion and may override
 * getSuspendedTaskException to change the refusal text.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * Base of the commands that complete a task: finds the task, refuses a missing or suspended one
 * and hands the task to the completing step.
 */
public abstract class AbstractCompleteTaskCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Protected so that subclasses and the suspended message can use the id the command was built
     * with.
     */
    protected Long taskId;

    public AbstractCompleteTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null");
        }
        // A task that is already completed is expected to be gone from here, which is why the
        // not-found text says it may have been handled.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new WFObjectNotFoundException(String.format(
                    ResManager.loadKDString("任务[%s]不存在，可能已经被处理。", "AbstractCompleteTaskCmd_0", "bos-wf-engine"), taskId));
        }
        // A task without an execution is not checked for suspension and goes straight to the
        // subclass.
        if (task.getExecution() != null
                && ManagementConstants.SUSPENDED.getStateCode().equals(task.getExecution().getSuspensionState())) {
            throw new WFTaskException(WFErrorCode.processSuspend(), getSuspendedTaskException());
        }
        return execute(commandContext, task);
    }

    /**
     * Receives a task that exists and whose execution, if it has one, is not suspended; the value
     * returned here is what the command returns.
     */
    protected abstract String execute(CommandContext commandContext, TaskEntity task);

    /** The text shown when the task's process is suspended. */
    protected String getSuspendedTaskException() {
        // Uses the id the command was built with rather than anything read from the task.
        return String.format(ResManager.loadKDString("任务[%s]所在流程已挂起，不能处理。", "AbstractCompleteTaskCmd_1", "bos-wf-engine"), taskId);
    }
}
