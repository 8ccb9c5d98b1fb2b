/*
 * Ends a whole process instance starting from any of its executions. run first resolves the
 * instance, then records its end in history with the delete reason, then sends a cancel event if
 * the dispatcher is enabled, and finally deletes the instance's runtime data. The history and the
 * event both read the instance before that last step removes it.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Stops the whole process instance of an execution (for example when compensation aborts it): the
 * history is closed with the reason, a cancel event is sent and the runtime data are removed.
 */
public class AbandonProcessOperation extends AbstractOperation {

    private static final Log logger = LogFactory.getLog(AbandonProcessOperation.class);

    protected ILocaleString reason;
    protected String deleteReason;
    protected Object cause;

    public AbandonProcessOperation(CommandContext commandContext, ExecutionEntity execution, ILocaleString reason,
        String deleteReason, Object cause) {
        super(commandContext, execution);
        this.reason = reason;
        this.deleteReason = deleteReason;
        this.cause = cause;
    }

    @Override
    public void run() {
        ExecutionEntity processInstance = execution.getProcessInstance();
        // An execution with no process instance is treated as the instance itself.
        if (processInstance == null) {
            processInstance = execution;
        }
        // The localized reason wins for the log text; with reason null and deleteReason "x", text
        // is "x".
        String text = reason != null ? reason.getLocaleValue() : deleteReason;
        logger.info(String.format("abandon process instance [%s]: %s", processInstance.getId(), text));
        commandContext.getHistoryManager().recordProcessInstanceEnd(processInstance, deleteReason,
            execution.getCurrentActivityId());
        if (commandContext.getEventDispatcher().isEnabled()) {
            // The event carries cause when it is given, and the log text otherwise.
            commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createProcessCancelledEvent(
                processInstance.getId(), processInstance.getProcessDefinitionId(), processInstance.getBusinessKey(),
                cause != null ? cause : text));
        }
        // deleteReason is preferred for the stored reason; when it is null, the reason's localized
        // value is used instead, which may itself be null.
        commandContext.getExecutionEntityManager().deleteProcessInstance(processInstance.getId(),
            deleteReason != null ? deleteReason : text, true);
    }
}
