/*
 * Walks each process of a BPMN model and attaches behaviour objects, built by an
 * ActivityBehaviorFactory, to flow nodes, recursing into sub-processes. Nodes that already have a
 * behaviour keep it, and engine listeners are appended only if an identical one is absent, so
 * parsing the same model again changes nothing already set. A static weak set records the parsed
 * models by identity, so ensureParsed runs the walk at most once per model object. createBehavior
 * picks a behaviour through an ordered chain of instanceof checks, with separate helpers for
 * start, end and boundary events.
 */
package kd.bos.workflow.engine.impl.bpmn.parser;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AdhocSubProcess;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.extitf.ExtItfConstants;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.listener.AutoCirculateLitstener;
import kd.bos.workflow.engine.impl.bpmn.listener.ComingNotifyListener;
import kd.bos.workflow.engine.impl.bpmn.listener.DingdingProcessInstanceStateListener;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

/**
 * Gives every flow node of a parsed model the behaviour it runs with. Gateways, and any node that
 * joins branches, are wrapped in the join behaviour (WarpGatewayActivityBehavior) around their own
 * behaviour. Joint-approval nodes run as parallel instances.
 */
public class BpmnParse {

    /** Models whose nodes already have their behaviours (by identity, released with the model). */
    private static final Set<BpmnModel> PARSED_MODELS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Builds every behaviour this parser creates. The no-argument constructor supplies
     * DefaultActivityBehaviorFactory.
     */
    protected ActivityBehaviorFactory activityBehaviorFactory;

    /**
     * Gives the model's nodes their behaviours unless that was done already; models read from the
     * stored definition (cache misses, dynamic changes) get them on first use.
     */
    public static BpmnModel ensureParsed(BpmnModel bpmnModel) {
        if (bpmnModel == null) {
            return null;
        }
        // The check and the parse happen under one lock, so two threads cannot parse the same
        // model at once. parse takes the same monitor again, which Java allows because
        // synchronized locks are reentrant.
        synchronized (PARSED_MODELS) {
            if (PARSED_MODELS.contains(bpmnModel)) {
                return bpmnModel;
            }
            new BpmnParse().parse(bpmnModel);
            PARSED_MODELS.add(bpmnModel);
        }
        return bpmnModel;
    }

    public BpmnParse() {
        // The default factory is used by ensureParsed, so models parsed that way always get the
        // default behaviours.
        this(new DefaultActivityBehaviorFactory());
    }

    public BpmnParse(ActivityBehaviorFactory activityBehaviorFactory) {
        this.activityBehaviorFactory = activityBehaviorFactory;
    }

    /**
     * parse does not consult the parsed set. It can be called directly on a model that is already
     * parsed, and the null-behaviour and duplicate-listener checks keep a second run from changing
     * anything.
     */
    public BpmnModel parse(BpmnModel bpmnModel) {
        if (bpmnModel == null) {
            return null;
        }
        // The instance-end listener is appended after the process's own listeners, so it runs
        // after them for the end event.
        for (Process process : bpmnModel.getProcesses()) {
            parseElements(process.getFlowElements());
            // the external to-dos follow the instance's end
            addEngineListener(process.getExecutionListeners(), DingdingProcessInstanceStateListener.class, "end");
        }
        synchronized (PARSED_MODELS) {
            PARSED_MODELS.add(bpmnModel);
        }
        return bpmnModel;
    }

    /**
     * Recurses for sub-processes, so every nesting level is handled by the same loop.
     */
    protected void parseElements(java.util.Collection<FlowElement> elements) {
        if (elements == null) {
            return;
        }
        for (FlowElement element : elements) {
            // Elements that are not FlowNodes get neither a behaviour nor engine listeners.
            if (!(element instanceof FlowNode)) {
                continue;
            }
            FlowNode flowNode = (FlowNode)element;
            // a node added to a parsed model (a dynamic change) gets its behaviour; the others keep theirs
            if (flowNode.getBehavior() == null) {
                ActivityBehavior behavior = createBehavior(flowNode);
                // && binds tighter than ||, so the test reads as (Gateway and not EventGateway) or
                // join is TRUE. An exclusive gateway is wrapped even when join is null, and an
                // event gateway is wrapped only when its join is TRUE. For a plain gateway
                // createBehavior returns null, so the wrapper's inner behaviour is null.
                if (flowNode instanceof Gateway && !(flowNode instanceof EventGateway)
                    || Boolean.TRUE.equals(flowNode.getJoin())) {
                    // A new wrapper is made for each node, so gateways never share join state
                    // through this object.
                    WarpGatewayActivityBehavior warp = activityBehaviorFactory.createWarpGatewayActivitybehavior(flowNode);
                    warp.setActivityBehavior(behavior);
                    behavior = warp;
                }
                flowNode.setBehavior(behavior);
            }
            // a bill node's call activity starts its sub-process with its own behaviour
            if (flowNode instanceof BillTask && ((BillTask)flowNode).getBillTaskCallActivity() != null
                && ((BillTask)flowNode).getBillTaskCallActivity().getBehavior() == null) {
                CallActivity callActivity = ((BillTask)flowNode).getBillTaskCallActivity();
                callActivity.setBehavior(createBehavior(callActivity));
            }
            // incoming-task notices when a node with messages is entered, auto-circulation when a
            // circulating user task ends
            if (flowNode instanceof IMessageSupport && ((IMessageSupport)flowNode).getInMsg() != null
                && !((IMessageSupport)flowNode).getInMsg().isEmpty()) {
                addEngineListener(flowNode.getExecutionListeners(), ComingNotifyListener.class, "start");
            }
            if (flowNode instanceof UserTask && ((UserTask)flowNode).getCirculateModel() != null) {
                addEngineListener(flowNode.getExecutionListeners(), AutoCirculateLitstener.class, "end");
            }
            // Recursion happens after the sub-process node itself is handled, so its own behaviour
            // and listeners are set before its children.
            if (element instanceof SubProcess) {
                parseElements(((SubProcess)element).getFlowElements());
            }
        }
    }

    /** Adds the engine's own listener class for the event, once. */
    protected void addEngineListener(List<ActivitiListener> listeners, Class<?> listenerClass, String event) {
        // The implementation text is built from the plug-in template and the quoted class name. A
        // duplicate is found only when both this exact text and the event match, so the same class
        // under another event is added as a new listener.
        String implementation = String.format(ExtItfConstants.TEMPLATE_COMMON, ExtItfConstants.PLUGIN,
            "\"" + listenerClass.getName() + "\"");
        // The list must be non-null, because it is iterated and then appended to in place.
        for (ActivitiListener listener : listeners) {
            if (implementation.equals(listener.getImplementation()) && event.equals(listener.getEvent())) {
                return;
            }
        }
        ActivitiListener listener = new ActivitiListener();
        listener.setEvent(event);
        listener.setImplementation(implementation);
        // Appending puts the engine listener last, behind any configured listeners for the same
        // event.
        listeners.add(listener);
    }

    /** The node's own behaviour; null for a node that is simply passed (plain gateway, plain event). */
    protected ActivityBehavior createBehavior(FlowNode flowNode) {
        // The first matching branch wins, so a type that is also a later type, such as
        // AdhocSubProcess as a SubProcess, must be tested before it.
        ActivityBehaviorFactory f = activityBehaviorFactory;
        if (flowNode instanceof YunzhijiaTask) {
            YunzhijiaTask task = (YunzhijiaTask)flowNode;
            // The node's own task behaviour becomes the inner behaviour of the multi-instance
            // wrapper.
            return new YunzhijiaParallelMultiInstanceBehavior(task, f.createYunzhijiaTaskActivityBehavior(task));
        } else if (flowNode instanceof AuditTask) {
            return f.createAuditTaskActivityBehavior((AuditTask)flowNode);
        } else if (flowNode instanceof BillTask) {
            return f.createBillTaskActivityBehavior((BillTask)flowNode);
        } else if (flowNode instanceof UserTask) {
            return f.createUserTaskActivityBehavior((UserTask)flowNode);
        } else if (flowNode instanceof NotifyTask) {
            return f.createNotifyActivityBehavior((NotifyTask)flowNode);
        } else if (flowNode instanceof AutoTask) {
            return f.createAutoTaskActivityBehavior((AutoTask)flowNode);
        } else if (flowNode instanceof WaitTask) {
            return f.createWaitTaskActivityBehavior((WaitTask)flowNode);
        } else if (flowNode instanceof BroadcastTask) {
            return f.createBroadcastTaskActivityBehavior((BroadcastTask)flowNode);
        } else if (flowNode instanceof Task) {
            return f.createTaskActivityBehavior((Task)flowNode);
        } else if (flowNode instanceof CallActivity) {
            return f.createCallActivityBehavior((CallActivity)flowNode);
        } else if (flowNode instanceof AdhocSubProcess) {
            // The factory method takes a SubProcess, so the ad-hoc node is passed under that type.
            return f.createAdhocSubprocessActivityBehavior((SubProcess)flowNode);
        } else if (flowNode instanceof SubProcess) {
            return f.createSubprocessActivityBehavior((SubProcess)flowNode);
        } else if (flowNode instanceof EventGateway) {
            return f.createEventBasedGatewayActivityBehavior((EventGateway)flowNode);
        } else if (flowNode instanceof StartEvent) {
            return createStartEventBehavior((StartEvent)flowNode);
        } else if (flowNode instanceof EndEvent) {
            return createEndEventBehavior((EndEvent)flowNode);
        } else if (flowNode instanceof BoundaryEvent) {
            return createBoundaryEventBehavior((BoundaryEvent)flowNode);
        } else if (flowNode instanceof ThrowEvent) {
            // Only the first event definition counts. A throw event whose first definition is not
            // compensation falls through to null.
            EventDefinition definition = firstDefinition(((ThrowEvent)flowNode).getEventDefinitions());
            if (definition instanceof CompensateEventDefinition) {
                return f.createIntermediateThrowCompensationEventActivityBehavior((ThrowEvent)flowNode,
                    (CompensateEventDefinition)definition);
            }
        }
        // Null is left on the node, and a gateway wrapper may still be placed around it.
        return null;
    }

    protected ActivityBehavior createStartEventBehavior(StartEvent startEvent) {
        EventDefinition definition = firstDefinition(startEvent.getEventDefinitions());
        // An error definition gives the error start and a message definition gives the message
        // start. Anything else, including a timer or no definition at all, gives the none start.
        if (definition instanceof ErrorEventDefinition) {
            return activityBehaviorFactory.createEventSubProcessErrorStartEventActivityBehavior(startEvent);
        }
        if (definition instanceof MessageEventDefinition) {
            return activityBehaviorFactory.createEventSubProcessMessageStartEventActivityBehavior(startEvent,
                (MessageEventDefinition)definition);
        }
        return activityBehaviorFactory.createNoneStartEventActivityBehavior(startEvent);
    }

    protected ActivityBehavior createEndEventBehavior(EndEvent endEvent) {
        EventDefinition definition = firstDefinition(endEvent.getEventDefinitions());
        if (definition instanceof ErrorEventDefinition) {
            return activityBehaviorFactory.createErrorEndEventActivityBehavior(endEvent, (ErrorEventDefinition)definition);
        }
        // An error definition takes precedence over the end type. The end-type comparison ignores
        // case, and a null end type gives the none end.
        if ("terminate".equalsIgnoreCase(endEvent.getEndType())) {
            return activityBehaviorFactory.createTerminateEndEventActivityBehavior(endEvent);
        }
        return activityBehaviorFactory.createNoneEndEventActivityBehavior(endEvent);
    }

    protected ActivityBehavior createBoundaryEventBehavior(BoundaryEvent boundaryEvent) {
        // The interrupting flag is read once and passed to every boundary variant except cancel.
        boolean interrupting = boundaryEvent.isCancelActivity();
        EventDefinition definition = firstDefinition(boundaryEvent.getEventDefinitions());
        if (definition instanceof TimerEventDefinition) {
            return activityBehaviorFactory.createBoundaryTimerEventActivityBehavior(boundaryEvent,
                (TimerEventDefinition)definition, interrupting);
        } else if (definition instanceof SignalEventDefinition) {
            // No Signal object is passed, only the definition.
            return activityBehaviorFactory.createBoundarySignalEventActivityBehavior(boundaryEvent,
                (SignalEventDefinition)definition, null, interrupting);
        } else if (definition instanceof MessageEventDefinition) {
            return activityBehaviorFactory.createBoundaryMessageEventActivityBehavior(boundaryEvent,
                (MessageEventDefinition)definition, interrupting);
        } else if (definition instanceof CancelEventDefinition) {
            // A cancel boundary takes neither the boundary event nor the interrupting flag.
            return activityBehaviorFactory.createBoundaryCancelEventActivityBehavior((CancelEventDefinition)definition);
        } else if (definition instanceof CompensateEventDefinition) {
            return activityBehaviorFactory.createBoundaryCompensateEventActivityBehavior(boundaryEvent,
                (CompensateEventDefinition)definition, interrupting);
        }
        // A boundary event with no definition, or with an unlisted one, gets the generic boundary
        // behaviour.
        return activityBehaviorFactory.createBoundaryEventActivityBehavior(boundaryEvent, interrupting);
    }

    protected EventDefinition firstDefinition(List<EventDefinition> definitions) {
        // Returns null for a null or empty list, which sends callers to their default branch.
        return definitions == null || definitions.isEmpty() ? null : definitions.get(0);
    }
}
