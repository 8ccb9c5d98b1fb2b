package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.event.logger.EventLogger;
import kd.bos.workflow.engine.runtime.ProcessJoinListener;
import kd.bos.workflow.engine.task.center.EntityCreateListener;
import kd.bos.workflow.engine.task.center.EntityDeleteListener;
import kd.bos.workflow.engine.task.center.TaskTransferListener;
import kd.bos.workflow.engine.task.center.TaskWithdrawTransferListener;

/**
 * The engine's own event listeners and the events each one is registered for: new and deleted
 * entities (task rules, due-date timers, personal settings), transfers and their withdrawal,
 * branches that will not reach a join, and the event log.
 */
public final class EngineEventListeners {

    private EngineEventListeners() {
    }

    /**
     * Registered only for the listed types, so the other types, such as ACTIVITY_STARTED or
     * JOB_EXECUTION_FINISH, reach only listeners registered for all events.
     */
    public static void register(ActivitiEventDispatcher dispatcher) {
        // Each call creates new listeners, so two dispatchers never share these instances.
        dispatcher.addEventListener(new EntityCreateListener(), ActivitiEventType.ENTITY_CREATED);
        dispatcher.addEventListener(new EntityDeleteListener(), ActivitiEventType.ENTITY_DELETED);
        dispatcher.addEventListener(new TaskTransferListener(), ActivitiEventType.TASK_TRANSFER);
        dispatcher.addEventListener(new TaskWithdrawTransferListener(), ActivitiEventType.TASK_WITHDRAWTRANSFER);
        dispatcher.addEventListener(new ProcessJoinListener(), ActivitiEventType.NODE_WITHOUTJOIN);
        // One EventLogger instance serves all six types; registering it per type keeps it off
        // every other event.
        EventLogger eventLogger = new EventLogger();
        dispatcher.addEventListener(eventLogger, ActivitiEventType.TASK_COMPLETED, ActivitiEventType.PROCESS_CANCELLED,
            ActivitiEventType.ACTIVITY_SIGNALED, ActivitiEventType.ACTIVITY_MESSAGE_RECEIVED,
            ActivitiEventType.JOB_EXECUTIONING, ActivitiEventType.JOB_EXECUTION_FAILURE);
    }
}
