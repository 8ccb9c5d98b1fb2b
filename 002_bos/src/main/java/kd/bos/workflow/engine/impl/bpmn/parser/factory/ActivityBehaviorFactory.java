/*
 * Declares one creation method per kind of BPMN flow element. Each method takes the parsed model
 * element, plus the event definition that selects the variant for some events, and returns the
 * concrete behaviour class for it. Callers pick the method that matches the element they hold. The
 * interface keeps no state and needs no call order, except that the multi-instance method needs an
 * inner behaviour already built by another method. How each behaviour is configured from its
 * element is left to implementations.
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
 * Factory that creates the behaviour instances for the BPMN flow elements.
 */
public interface ActivityBehaviorFactory {

	/**
	 * This method and the event sub-process error start method both take a plain StartEvent, so
	 * the caller, not the parameter type, decides which of the two applies.
	 */
	NoneStartEventActivityBehavior createNoneStartEventActivityBehavior(StartEvent startEvent);

	/**
	 * Takes the generic Task model type; task kinds with their own model classes further down each
	 * have a dedicated method that returns a more specific behaviour.
	 */
	TaskActivityBehavior createTaskActivityBehavior(Task task);

	UserTaskActivityBehavior createUserTaskActivityBehavior(UserTask userTask);
	
	EventBasedGatewayActivityBehavior createEventBasedGatewayActivityBehavior(EventGateway eventGateway);

	/**
	 * The inner behaviour is an argument, not derived here, so the caller must first build it with
	 * one of the other methods and then pass it in; this call therefore comes second.
	 */
	ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior);

	/**
	 * Normal and ad hoc sub-processes share the SubProcess model type, so choosing between this
	 * method and the ad hoc one is left to the caller.
	 */
	SubProcessActivityBehavior createSubprocessActivityBehavior(SubProcess subProcess);
	
	EventSubProcessErrorStartEventActivityBehavior createEventSubProcessErrorStartEventActivityBehavior(StartEvent startEvent);
	
	/**
	 * The message start variant receives its MessageEventDefinition as a separate argument,
	 * whereas the error start variant above takes only the StartEvent.
	 */
	EventSubProcessMessageStartEventActivityBehavior createEventSubProcessMessageStartEventActivityBehavior(StartEvent startEvent, MessageEventDefinition messageEventDefinition);

	AdhocSubProcessActivityBehavior createAdhocSubprocessActivityBehavior(SubProcess subProcess);

	CallActivityBehavior createCallActivityBehavior(CallActivity callActivity);

	IntermediateThrowCompensationEventActivityBehavior createIntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent, CompensateEventDefinition compensateEventDefinition);

	/**
	 * Three end event variants take EndEvent as input; of these, only the error variant also
	 * receives an event definition.
	 */
	NoneEndEventActivityBehavior createNoneEndEventActivityBehavior(EndEvent endEvent);

	ErrorEndEventActivityBehavior createErrorEndEventActivityBehavior(EndEvent endEvent, ErrorEventDefinition errorEventDefinition);
	
	TerminateEndEventActivityBehavior createTerminateEndEventActivityBehavior(EndEvent endEvent);

	/**
	 * The interrupting flag is an explicit argument here and in the timer, signal, message and
	 * compensate boundary methods, so that choice is made by the caller.
	 */
	BoundaryEventActivityBehavior createBoundaryEventActivityBehavior(BoundaryEvent boundaryEvent, boolean interrupting);

	/**
	 * Unlike the other boundary methods, this one receives only the CancelEventDefinition, with
	 * neither the BoundaryEvent nor an interrupting flag.
	 */
	BoundaryCancelEventActivityBehavior createBoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition);

	BoundaryTimerEventActivityBehavior createBoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent, TimerEventDefinition timerEventDefinition, boolean interrupting);

	/**
	 * The Signal is passed alongside its definition, so the caller has to obtain it before
	 * calling.
	 */
	BoundarySignalEventActivityBehavior createBoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent, SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting);

	BoundaryMessageEventActivityBehavior createBoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent, MessageEventDefinition messageEventDefinition, boolean interrupting);

	BoundaryCompensateEventActivityBehavior createBoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent, CompensateEventDefinition compensateEventDefinition, boolean interrupting);
	
	YunzhijiaNotifyActivityBehavior createNotifyActivityBehavior(NotifyTask notifyTask);
	
	/**
	 * The task kinds from here to the end of the list each map one model class to one behaviour
	 * class and take no extra arguments.
	 */
	AuditTaskActivityBehavior createAuditTaskActivityBehavior(AuditTask auditTask);
	
	YunzhijiaTaskActivityBehavior createYunzhijiaTaskActivityBehavior(YunzhijiaTask yunzhijiaTask);
	
	AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask autoTask);
	
	WaitTaskActivityBehavior createWaitTaskActivityBehavior(WaitTask waitTask);
	
	BroadcastTaskActivityBehavior createBroadcastTaskActivityBehavior(BroadcastTask broadcastTask);
	
	BillTaskActivityBehavior createBillTaskActivityBehavior(BillTask billTask);
	
	/**
	 * Accepts any FlowNode rather than a specific gateway type, so the caller decides which nodes
	 * get this behaviour; when calling it, note the lower-case b in the method name.
	 */
	WarpGatewayActivityBehavior createWarpGatewayActivitybehavior(FlowNode flowNode);
}
