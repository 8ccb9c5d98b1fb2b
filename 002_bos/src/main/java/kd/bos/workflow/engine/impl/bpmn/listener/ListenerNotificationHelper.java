/*
 * Dispatches workflow events to listeners, walking each listener list in stored order and calling
 * every matching listener in turn. Execution listeners temporarily set the execution's event name
 * and current listener, and a finally block puts them back. Task listeners first run the engine's
 * own listeners, which this class registers, and then the node's configured ones. findUserTask
 * resolves a task's node through ProcessDefinitionUtil, so task-node listeners run only when that
 * node is a UserTask. canWithdraw listeners give a veto, and the first refusal stops the loop.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.ListenerConstants;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.center.TaskCompleteListener;

/**
 * Runs the listeners configured on processes, nodes and user tasks for an event: each listener
 * whose event matches ("all" matches every event) has its plug-in, script or operation called
 * through the external-interface mechanism (notify / notifyByWithdraw / canWithdraw /
 * afterHandleTask; an execution listener's operation runs on the bill as forward). The engine's
 * own task listeners run first.
 */
public class ListenerNotificationHelper {

    private static final Log logger = LogFactory.getLog(ListenerNotificationHelper.class);

    /** The engine's own task listeners, by event. */
    protected Map<String, List<TaskListener>> engineTaskListeners = new HashMap<>();

    /**
     * The complete and delete events share one wrapper, which in turn holds a single
     * TaskCompleteListener.
     */
    public ListenerNotificationHelper() {
        TaskListener completeListener = new TaskCompleteListener();
        // a completion fires both events: the task's to-dos are cleared at the first of them only
        TaskListener taskCompleteListener = task -> {
            // The flag is a transient local variable on the task, so it lasts only for this task
            // object. It is set before notify is called, so an event fired again during notify
            // finds the flag already set and does nothing.
            if (((TaskEntity) task).getTransientVariableLocal("taskCompleteListened") == null) {
                ((TaskEntity) task).setTransientVariableLocal("taskCompleteListened", Boolean.TRUE);
                completeListener.notify(task);
            }
        };
        addEngineTaskListener(ListenerConstants.EVENTNAME_COMPLETE, taskCompleteListener);
        addEngineTaskListener(ListenerConstants.EVENTNAME_DELETE, taskCompleteListener);
    }

    public void addEngineTaskListener(String eventName, TaskListener listener) {
        // Listeners run in the order they are registered. Adding the same listener twice makes it
        // run twice.
        engineTaskListeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    /** Execution listeners of a process or a flow element for the event ("start", "end", "take"...). */
    public void executeExecutionListeners(BaseElement element, ExecutionEntity execution, String eventType) {
        // Any element that is neither a FlowElement nor a Process leaves the list null, so the
        // call does nothing.
        List<ActivitiListener> listeners = null;
        if (element instanceof FlowElement) {
            listeners = ((FlowElement)element).getExecutionListeners();
        } else if (element instanceof Process) {
            listeners = ((Process)element).getExecutionListeners();
        }
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // The caller's event name is saved so that the finally block can restore it even if a
        // listener throws.
        String previousEvent = execution.getEventName();
        try {
            for (ActivitiListener listener : listeners) {
                if (!matches(listener, eventType)) {
                    continue;
                }
                // The event name and current listener are set for each matching listener, so an
                // implementation can read which event and which listener triggered it.
                execution.setEventName(eventType);
                execution.setCurrentActivitiListener(listener);
                // The listener's implementation text decides the route. Operations also get the
                // bill's entity number and business key.
                if ("operation".equals(ExternalInterfaceUtil.getExtItfType(listener.getImplementation()))) {
                    // an operation runs on the instance's bill, as an auto node runs it
                    ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.OPERATION, listener.getImplementation(),
                        execution.getEntityNumber(), execution.getBusinessKey(), execution, execution);
                } else {
                    ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER, listener.getImplementation(), execution);
                }
            }
        } finally {
            execution.setCurrentActivitiListener(null);
            execution.setEventName(previousEvent);
        }
    }

    /** Task listeners of the task's node for the event ("create", "assignment", "complete", "delete"). */
    public void executeTaskListeners(TaskEntity task, String eventName) {
        // Plain task events are always dispatched as non-withdraw calls.
        executeTaskListeners(findUserTask(task), task, eventName, TaskListenerInvocationType.NOTWITHDRAW);
    }

    public void executeTaskListeners(UserTask userTask, TaskEntity task, String eventName,
        TaskListenerInvocationType invocationType) {
        // Engine listeners run even when the node cannot be found or has no task listeners of its
        // own.
        List<TaskListener> engineListeners = engineTaskListeners.get(eventName);
        if (engineListeners != null) {
            for (TaskListener listener : engineListeners) {
                listener.notify(task);
            }
        }
        if (userTask == null || userTask.getTaskListeners() == null) {
            return;
        }
        // Only WITHDRAW picks the withdraw caller type. Any other value, including null, uses the
        // plain listener type.
        ExtItfCallerType callerType = invocationType == TaskListenerInvocationType.WITHDRAW
            ? ExtItfCallerType.LISTENER_WITHDRAW : ExtItfCallerType.LISTENER;
        try {
            for (ActivitiListener listener : userTask.getTaskListeners()) {
                if (!matches(listener, eventName)) {
                    continue;
                }
                task.setEventName(eventName);
                ExternalInterfaceUtil.executeExtItf(callerType, listener.getImplementation(), task);
            }
        } finally {
            // The event name is cleared to null rather than restored to any earlier value.
            task.setEventName(null);
        }
    }

    /** Listeners run after a handling of the task (afterCreate, afterTransfer, afterCoordReq...). */
    public void executeAfterTaskListeners(TaskEntity task, String eventName) {
        // A fresh empty map is passed so that implementations always receive a parameter map.
        executeAfterTaskListeners(task, eventName, new HashMap<>());
    }

    /**
     * No engine listeners run for these events; only the node's configured listeners are called.
     */
    public void executeAfterTaskListeners(TaskEntity task, String eventName, Map<String, Object> param) {
        UserTask userTask = findUserTask(task);
        if (userTask == null || userTask.getTaskListeners() == null) {
            return;
        }
        for (ActivitiListener listener : userTask.getTaskListeners()) {
            if (matches(listener, eventName)) {
                // A null param is replaced with a new map, so every call gets a non-null map. The
                // same map instance is shared by every matching listener in the loop.
                ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.AFTERHANDLETASK, listener.getImplementation(), task,
                    eventName, param == null ? new HashMap<String, Object>() : param);
            }
        }
    }

    /** Whether every "canWithdraw" listener of the node lets the task be withdrawn. */
    public boolean executeCanWithdrawListeners(UserTask userTask, TaskEntity task) {
        if (userTask == null || userTask.getTaskListeners() == null) {
            return true;
        }
        for (ActivitiListener listener : userTask.getTaskListeners()) {
            // Only listeners whose event is exactly canWithdraw are asked. A listener registered
            // for all events is not consulted here, unlike in matches.
            if (!ListenerConstants.EVENTNAME_CANWITHDRAW.equals(listener.getEvent())) {
                continue;
            }
            Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_CANWITHDRAW,
                listener.getImplementation(), task);
            // Only Boolean.FALSE counts as a refusal; null or any other result allows the
            // withdrawal. Listeners after the first refusal are not called.
            if (Boolean.FALSE.equals(result)) {
                logger.info(String.format("listener of node [%s] refuses to withdraw task [%s]", userTask.getId(), task.getId()));
                return false;
            }
        }
        return true;
    }

    /**
     * A listener with a null event never matches. A listener for all events matches any name, even
     * a null one.
     */
    protected boolean matches(ActivitiListener listener, String eventName) {
        String event = listener.getEvent();
        return event != null && (event.equals(eventName) || ListenerConstants.EVENTNAME_ALL_EVENTS.equals(event));
    }

    /**
     * Returns null for a missing task, a missing definition key, or a node that is not a UserTask.
     * Callers treat null as a node without listeners.
     */
    protected UserTask findUserTask(TaskEntity task) {
        if (task == null || task.getTaskDefinitionKey() == null) {
            return null;
        }
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
            task.getProcessInstanceId(), task.getTaskDefinitionKey());
        return element instanceof UserTask ? (UserTask)element : null;
    }
}
