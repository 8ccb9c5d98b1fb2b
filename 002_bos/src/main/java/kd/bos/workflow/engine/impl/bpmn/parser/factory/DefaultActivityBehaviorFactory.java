/*
 * Implements ActivityBehaviorFactory by building one new behaviour instance per call, so no
 * behaviour is shared between nodes. Some methods give the behaviour their node or event
 * definition. Others, such as the none start, plain task, event gateway, adhoc and none end,
 * ignore their arguments and build a behaviour with no settings. BpmnParse chooses which method to
 * call from the node type and its first event definition.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AdhocSubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AuditTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BillTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryCancelEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryCompensateEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryMessageEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundarySignalEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryTimerEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BroadcastTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.ErrorEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventBasedGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventSubProcessErrorStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventSubProcessMessageStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.IntermediateThrowCompensationEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TerminateEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WaitTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaTaskActivityBehavior;

/**
 * Creates each behaviour with its node's settings.
 */
public class DefaultActivityBehaviorFactory implements ActivityBehaviorFactory {

    /**
     * The start event is not passed on; each call returns a behaviour with no settings.
     */
    @Override
    public NoneStartEventActivityBehavior createNoneStartEventActivityBehavior(StartEvent startEvent) {
        return new NoneStartEventActivityBehavior();
    }

    /**
     * Plain tasks get a behaviour that ignores the node.
     */
    @Override
    public TaskActivityBehavior createTaskActivityBehavior(Task task) {
        return new TaskActivityBehavior();
    }

    /**
     * The user-task behaviour keeps its node, so it reads the node's settings when it runs.
     */
    @Override
    public UserTaskActivityBehavior createUserTaskActivityBehavior(UserTask userTask) {
        return new UserTaskActivityBehavior(userTask);
    }

    /**
     * The gateway argument is ignored.
     */
    @Override
    public EventBasedGatewayActivityBehavior createEventBasedGatewayActivityBehavior(EventGateway eventGateway) {
        return new EventBasedGatewayActivityBehavior();
    }

    /**
     * Wraps the given inner behaviour for the activity. BpmnParse's joint-approval branch builds
     * YunzhijiaParallelMultiInstanceBehavior directly and does not call this method.
     */
    @Override
    public ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(Activity activity,
        AbstractBpmnActivityBehavior innerActivityBehavior) {
        return new ParallelMultiInstanceBehavior(activity, innerActivityBehavior);
    }

    @Override
    public SubProcessActivityBehavior createSubprocessActivityBehavior(SubProcess subProcess) {
        return new SubProcessActivityBehavior(subProcess);
    }

    /**
     * Neither the start event nor any error code is passed on.
     */
    @Override
    public EventSubProcessErrorStartEventActivityBehavior createEventSubProcessErrorStartEventActivityBehavior(
        StartEvent startEvent) {
        return new EventSubProcessErrorStartEventActivityBehavior();
    }

    /**
     * Only the message definition is kept; the start event is dropped.
     */
    @Override
    public EventSubProcessMessageStartEventActivityBehavior createEventSubProcessMessageStartEventActivityBehavior(
        StartEvent startEvent, MessageEventDefinition messageEventDefinition) {
        return new EventSubProcessMessageStartEventActivityBehavior(messageEventDefinition);
    }

    /**
     * The sub-process is ignored, unlike in createSubprocessActivityBehavior, which keeps it.
     */
    @Override
    public AdhocSubProcessActivityBehavior createAdhocSubprocessActivityBehavior(SubProcess subProcess) {
        return new AdhocSubProcessActivityBehavior();
    }

    @Override
    public CallActivityBehavior createCallActivityBehavior(CallActivity callActivity) {
        // The call-activity behaviour keeps its node. BpmnParse also uses this method for a bill
        // node's embedded call activity.
        return new CallActivityBehavior(callActivity);
    }

    @Override
    public IntermediateThrowCompensationEventActivityBehavior createIntermediateThrowCompensationEventActivityBehavior(
        ThrowEvent throwEvent, CompensateEventDefinition compensateEventDefinition) {
        // Both the throw event and its compensation definition are passed on.
        return new IntermediateThrowCompensationEventActivityBehavior(throwEvent, compensateEventDefinition);
    }

    @Override
    public NoneEndEventActivityBehavior createNoneEndEventActivityBehavior(EndEvent endEvent) {
        return new NoneEndEventActivityBehavior();
    }

    /**
     * Only the error code is taken from the definition. BpmnParse calls this only after an
     * instanceof check, so the definition is non-null there.
     */
    @Override
    public ErrorEndEventActivityBehavior createErrorEndEventActivityBehavior(EndEvent endEvent,
        ErrorEventDefinition errorEventDefinition) {
        return new ErrorEndEventActivityBehavior(errorEventDefinition.getErrorCode());
    }

    /**
     * The terminate behaviour keeps its end event, unlike the none end.
     */
    @Override
    public TerminateEndEventActivityBehavior createTerminateEndEventActivityBehavior(EndEvent endEvent) {
        return new TerminateEndEventActivityBehavior(endEvent);
    }

    /**
     * Only the interrupting flag is kept; the boundary event is not passed on.
     */
    @Override
    public BoundaryEventActivityBehavior createBoundaryEventActivityBehavior(BoundaryEvent boundaryEvent,
        boolean interrupting) {
        return new BoundaryEventActivityBehavior(interrupting);
    }

    /**
     * Cancel takes only its definition, with no boundary event and no interrupting flag.
     */
    @Override
    public BoundaryCancelEventActivityBehavior createBoundaryCancelEventActivityBehavior(
        CancelEventDefinition cancelEventDefinition) {
        return new BoundaryCancelEventActivityBehavior(cancelEventDefinition);
    }

    /**
     * Timer boundaries keep the event, the definition and the interrupting flag.
     */
    @Override
    public BoundaryTimerEventActivityBehavior createBoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent,
        TimerEventDefinition timerEventDefinition, boolean interrupting) {
        return new BoundaryTimerEventActivityBehavior(boundaryEvent, timerEventDefinition, interrupting);
    }

    /**
     * The signal is passed through as given, and BpmnParse passes null for it.
     */
    @Override
    public BoundarySignalEventActivityBehavior createBoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent,
        SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting) {
        return new BoundarySignalEventActivityBehavior(boundaryEvent, signalEventDefinition, signal, interrupting);
    }

    /**
     * Message boundaries keep the event, the definition and the interrupting flag.
     */
    @Override
    public BoundaryMessageEventActivityBehavior createBoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent,
        MessageEventDefinition messageEventDefinition, boolean interrupting) {
        return new BoundaryMessageEventActivityBehavior(boundaryEvent, messageEventDefinition, interrupting);
    }

    /**
     * Compensation boundaries keep the event, the definition and the interrupting flag.
     */
    @Override
    public BoundaryCompensateEventActivityBehavior createBoundaryCompensateEventActivityBehavior(
        BoundaryEvent boundaryEvent, CompensateEventDefinition compensateEventDefinition, boolean interrupting) {
        return new BoundaryCompensateEventActivityBehavior(boundaryEvent, compensateEventDefinition, interrupting);
    }

    /**
     * Notify tasks get YunzhijiaNotifyActivityBehavior, built with the node.
     */
    @Override
    public YunzhijiaNotifyActivityBehavior createNotifyActivityBehavior(NotifyTask notifyTask) {
        return new YunzhijiaNotifyActivityBehavior(notifyTask);
    }

    @Override
    public AuditTaskActivityBehavior createAuditTaskActivityBehavior(AuditTask auditTask) {
        return new AuditTaskActivityBehavior(auditTask);
    }

    /**
     * BpmnParse uses this result as the inner behaviour of the joint-approval multi-instance
     * wrapper.
     */
    @Override
    public YunzhijiaTaskActivityBehavior createYunzhijiaTaskActivityBehavior(YunzhijiaTask yunzhijiaTask) {
        return new YunzhijiaTaskActivityBehavior(yunzhijiaTask);
    }

    @Override
    public AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask autoTask) {
        return new AutoTaskActivityBehavior(autoTask);
    }

    @Override
    public WaitTaskActivityBehavior createWaitTaskActivityBehavior(WaitTask waitTask) {
        return new WaitTaskActivityBehavior(waitTask);
    }

    @Override
    public BroadcastTaskActivityBehavior createBroadcastTaskActivityBehavior(BroadcastTask broadcastTask) {
        return new BroadcastTaskActivityBehavior(broadcastTask);
    }

    @Override
    public BillTaskActivityBehavior createBillTaskActivityBehavior(BillTask billTask) {
        return new BillTaskActivityBehavior(billTask);
    }

    /**
     * The wrapper is created with no inner behaviour. BpmnParse sets one with setActivityBehavior
     * right after this call.
     */
    @Override
    public WarpGatewayActivityBehavior createWarpGatewayActivitybehavior(FlowNode flowNode) {
        return new WarpGatewayActivityBehavior(flowNode);
    }
}
