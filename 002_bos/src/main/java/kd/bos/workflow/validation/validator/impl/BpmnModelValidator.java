/*
 * Checks a BPMN model in two separate ways. validate appends ValidationError entries to the
 * caller's list: an error when no process is executable, otherwise a warning for each
 * non-executable process and length limits on each process's id, name and documentation, then in
 * every case a length limit on the model's target namespace. validateBpmnModel instead returns
 * localized message strings for the main process only. It returns after the start-event check if
 * that check found problems, and again after the end-event check. Otherwise it checks that forks
 * and joins balance, checks each element, and rejects fork or join nodes inside boundary branches.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorImpl;

public class BpmnModelValidator extends ValidatorImpl {

    /**
     * Used only to log that StartEvent and EndEvent elements are skipped in the per-element loop
     * of validateBpmnModel.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    public BpmnModelValidator() {
    }

    /**
     * Per-process checks run only when at least one process is executable, but the namespace check
     * runs either way, so a model with no executable process can report both that error and a
     * namespace error.
     */
    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        boolean isAtLeastOneExecutable = this.validateAtLeastOneExecutable(bpmnModel, errors);
        if (isAtLeastOneExecutable) {
            for (Process process : bpmnModel.getProcesses()) {
                if (!process.isExecutable()) {
                    this.addWarning(errors, "activiti-specific-process-definition-not-executable", process, process, "Process definition is not executable. Please verify that this is intentional.");
                }

                this.handleProcessConstraints(bpmnModel, process, errors);
            }
        }

        this.handleBPMNModelConstraints(bpmnModel, errors);
    }

    /**
     * A null id, name or documentation passes. Each over-long value adds its own error, so one
     * process can add up to three.
     */
    protected void handleProcessConstraints(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {
        if (process.getId() != null && process.getId().length() > 255) {
            this.addError(errors, "activiti-process-definition-id-too-long", process, "The id of the process definition must not contain more than 255 characters");
        }

        if (process.getName() != null && process.getName().length() > 255) {
            this.addError(errors, "activiti-process-definition-name-too-long", process, "The name of the process definition must not contain more than 255 characters");
        }

        if (process.getDocumentation() != null && process.getDocumentation().length() > 2000) {
            this.addError(errors, "activiti-process-definition-documentation-too-long", process, "The documentation of the process definition must not contain more than 2000 characters");
        }

    }

    protected void handleBPMNModelConstraints(BpmnModel bpmnModel, List<ValidationError> errors) {
        if (bpmnModel.getTargetNamespace() != null && bpmnModel.getTargetNamespace().length() > 255) {
            this.addError(errors, "activiti-bpmn-model-target-namespace-too-long", "The targetNamespace of the bpmn model must not contain more than 255 characters");
        }

    }

    /**
     * The count is only compared to zero. An empty process list also gives zero, so it adds one
     * error and returns false.
     */
    protected boolean validateAtLeastOneExecutable(BpmnModel bpmnModel, List<ValidationError> errors) {
        int nrOfExecutableDefinitions = 0;

        for (Process process : bpmnModel.getProcesses()) {
            if (process.isExecutable()) {
                ++nrOfExecutableDefinitions;
            }
        }

        if (nrOfExecutableDefinitions == 0) {
            this.addError(errors, "activiti-process-definition-not-executable", "All process definition are set to be non-executable (property 'isExecutable' on process). This is not allowed.");
        }

        return nrOfExecutableDefinitions > 0;
    }

    /**
     * An empty list means the main process passed. getMainProcess must not return null, because
     * its result is used at once.
     */
    public List<String> validateBpmnModel(BpmnModel bpmnModel) {
        List<String> result = new ArrayList<>();

        Process process = bpmnModel.getMainProcess();

        // Exactly one start event is required: zero and two give the same message, and only a
        // single start event has its own flows checked.
        List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);
        if (startEvents == null || startEvents.size() != 1) {
            result.add(ResManager.loadKDString("流程必须有且仅有一个开始节点！", "BpmnModelValidator_15", "bos-wf-engine", new Object[0]));
        } else {
            StartEvent se = startEvents.get(0);
            result.addAll(validateStartEvent(se));
        }
        // Start-event problems are returned alone; end events and all later checks are skipped
        // until they are fixed.
        if (!result.isEmpty()) {
            return result;
        }

        // Same rule as for the start event: exactly one end event, and only that single one has
        // its flows checked.
        List<EndEvent> endEvents = process.findFlowElementsOfType(EndEvent.class);
        if (endEvents == null || endEvents.size() != 1) {
            result.add(ResManager.loadKDString("流程必须有且仅有一个结束节点！", "BpmnModelValidator_16", "bos-wf-engine", new Object[0]));
        } else {
            EndEvent ee = endEvents.get(0);
            result.addAll(validateEndEvent(ee));
        }
        // End-event problems are also returned alone, so the pairing and per-element checks run
        // only on a model with one well-connected start and end.
        if (!result.isEmpty()) {
            return result;
        }

        List<FlowElement> elements = process.getFlowElementList();


        //校验拆分 汇聚
        int pair = 0;
        // Balance counter. Each fork whose out-setting is leavewhenallmeet adds one, and each join
        // whose in-setting is enterwhenallarrive subtracts one. For example, two such forks and
        // one such join leave pair = 1, which gives the message. A node that is both fork and join
        // cancels itself out. Forks and joins with other settings are ignored, and only the total
        // matters, not which fork meets which join.
        for(FlowElement e : elements) {
            if(e instanceof FlowNode) {
                FlowNode node = (FlowNode)e;
                if(node.getFork() != null && node.getFork()) {
                    if("leavewhenallmeet".equals(node.getOutSet())) {
                        pair = pair + 1;
                    }
                }
                if(node.getJoin() != null && node.getJoin()) {
                    if("enterwhenallarrive".equals(node.getInSet())) {
                        pair = pair -1;
                    }
                }
            }
        }
        // A positive and a negative balance give the same message; only zero passes.
        if(pair > 0) {
            result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
        } else if(pair < 0) {
            result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
        }
        // The return values are discarded, so the two calls act only as a structural check: any
        // exception they throw is reported as unpaired forks and joins. They are skipped when the
        // balance check already added a message.
        try {
            if(result.isEmpty()) {
                process.getForkJoinModels();
                process.getNodeAffectJoinNodeComeFlow();
            }
        }catch (Exception e) {
            result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现！", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
        }

        // This loop runs even when pairing messages exist. Start and end events were checked
        // above, so they are only logged here. Boundary events have their own rules, and every
        // other element, sequence flows included, goes to validateFlowElement.
        for(FlowElement element : elements) {
            if (element instanceof StartEvent) {
                logger.info("empty infos for StartEvent!");
            } else if (element instanceof EndEvent) {
                logger.info("empty infos for EndEvent!");
            } else if(element instanceof BoundaryEvent) {
                result.addAll(validateBoundaryEvent((BoundaryEvent)element));
            } else {
                result.addAll(validateFlowElement(element));
            }
        }

        validateBoundaryBraches(process, result);

        return result;
    }

    /**
     * Adds at most one message: the first branch node that is a leavewhenallmeet fork, or any
     * join, ends the scan. Unlike the balance count, a join counts here whatever its in-setting.
     * getBoundaryNodes must not return null.
     */
    private void validateBoundaryBraches(Process process, List<String> result) {
        Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
        if(!boundaryNodes.isEmpty()) {
            Iterator<Map.Entry<String, List<FlowNode>>> iterator = boundaryNodes.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, List<FlowNode>> entry = iterator.next();
                for(FlowNode fn : entry.getValue()) {
                    if(fn.getFork() != null && fn.getFork() && "leavewhenallmeet".equals(fn.getOutSet())) {
                        result.add(ResManager.loadKDString("边界事件内节点不支持分支汇聚！", "BpmnModelValidator_4", "bos-wf-engine", new Object[0]));
                        return;
                    }
                    if(fn.getJoin() != null && fn.getJoin()) {
                        result.add(ResManager.loadKDString("边界事件内节点不支持分支汇聚！", "BpmnModelValidator_4", "bos-wf-engine", new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    /**
     * A boundary event must begin its own branch: it needs an outgoing flow and may have no
     * incoming one, and both messages can appear together. Name and id are shown unshortened here,
     * unlike getFormattedTip, so a null name prints as "null".
     */
    private List<String> validateBoundaryEvent(BoundaryEvent boundary) {
        List<String> result = new ArrayList<>();

        if(boundary.getOutgoingFlows().isEmpty()) {
            result.add(String.format(ResManager.loadKDString("%s节点[%s]必须有出去的连线！", "BpmnModelValidator_5", "bos-wf-engine", new Object[0]), boundary.getName(), boundary.getId()));
        }

        if(!boundary.getIncomingFlows().isEmpty()) {
            result.add(String.format(ResManager.loadKDString("%s节点[%s]不能有进入的连线！", "BpmnModelValidator_6", "bos-wf-engine", new Object[0]), boundary.getName(), boundary.getId()));
        }

        return result;
    }

    /**
     * Either message, or both, can be added; name and id are formatted raw, without
     * getFormattedTip.
     */
    public List<String> validateStartEvent(StartEvent start) {
        List<String> result = new ArrayList<>();

        if(!start.getIncomingFlows().isEmpty()) {
            result.add( String.format(ResManager.loadKDString("%s节点[%s]必须是起始位置的节点，不能有进入的连线！", "BpmnModelValidator_7", "bos-wf-engine", new Object[0]), start.getName(), start.getId()));
        }

        if(start.getOutgoingFlows().isEmpty()) {
            result.add(String.format(ResManager.loadKDString("%s节点[%s]后面必须连接其他节点！", "BpmnModelValidator_8", "bos-wf-engine", new Object[0]), start.getName(), start.getId()));
        }

        return result;
    }

    /**
     * Mirror of the start-event rule: outgoing flows are forbidden and at least one incoming flow
     * is required.
     */
    public List<String> validateEndEvent(EndEvent end) {
        List<String> result = new ArrayList<>();

        if(!end.getOutgoingFlows().isEmpty()) {
            result.add(String.format(ResManager.loadKDString("%s节点[%s]必须是终止位置的节点，不能有出去的连线！", "BpmnModelValidator_9", "bos-wf-engine", new Object[0]), end.getName(), end.getId()));
        }

        if(end.getIncomingFlows().isEmpty()) {
            result.add(String.format(ResManager.loadKDString("%s节点[%s]前面必须连接其他节点！", "BpmnModelValidator_10", "bos-wf-engine", new Object[0]), end.getName(), end.getId()));
        }

        return result;
    }

    public List<String> validateFlowElement(FlowElement element) {
        List<String> result = new ArrayList<>();

        // A subprocess returns at once, so only its called process id is checked and its
        // connections are not.
        if(element instanceof SubProcess) {
            SubProcess subProcess = (SubProcess)element;
            if(WfUtils.isEmpty(subProcess.getSubProcessId())) {
                result.add(getFormattedTip(ResManager.loadKDString("%s节点[%s]的子流程属性不能为空！", "BpmnModelValidator_11", "bos-wf-engine", new Object[0]), subProcess.getName(), subProcess.getId()));
            }
            return result;
        }

        // Every other flow node needs at least one incoming and one outgoing flow, and each gap
        // adds its own message.
        if(element instanceof FlowNode) {
            FlowNode node = (FlowNode)element;
            if(node.getIncomingFlows().isEmpty()) {
                result.add(getFormattedTip(ResManager.loadKDString("%s节点[%s]必须有进入的连线！", "BpmnModelValidator_12", "bos-wf-engine", new Object[0]), node.getName(), node.getId()));
            }

            if(node.getOutgoingFlows().isEmpty()) {
                // an unconnected node has no source element
                FlowElement sourceEle = node.getIncomingFlows().isEmpty() ? null
                        : node.getIncomingFlows().get(0).getSourceFlowElement();
                // A missing outgoing flow is accepted only when the first incoming flow comes from
                // a boundary event of type BoundaryCompensateEvent. Only that first incoming flow
                // is looked at, and a node with no incoming flow has a null source, so it always
                // gets the message.
                if(!(sourceEle instanceof BoundaryEvent) ||
                    !"BoundaryCompensateEvent".equals(((BoundaryEvent)sourceEle).getType())) {
                    result.add(getFormattedTip(ResManager.loadKDString("%s节点[%s]必须有出去的连线！", "BpmnModelValidator_5", "bos-wf-engine", new Object[0]), node.getName(), node.getId()));
                }
            }
        } else if(element instanceof SequenceFlow) {
            // A sequence flow needs both a source and a target reference; only emptiness is
            // checked, not whether they point to real nodes.
            SequenceFlow flow = (SequenceFlow)element;
            if(WfUtils.isEmpty(flow.getSourceRef())) {
                result.add(getFormattedTip(ResManager.loadKDString("%s连线[%s]必须有源节点！", "BpmnModelValidator_13", "bos-wf-engine", new Object[0]), flow.getName(), flow.getId()));
            }
            if(WfUtils.isEmpty(flow.getTargetRef())) {
                result.add(getFormattedTip(ResManager.loadKDString("%s连线[%s]必须有目标节点！", "BpmnModelValidator_14", "bos-wf-engine", new Object[0]), flow.getName(), flow.getId()));
            }

        }
        return result;
    }

    /**
     * Shortens the id to the text after its last underscore, so "node_3" shows as "3". An id
     * without an underscore stays whole because lastIndexOf returns -1 and substring starts at 0.
     * An empty or null name prints as empty text, but a null id throws a NullPointerException.
     */
    private String getFormattedTip(String tpl, String name, String id) {
        name = WfUtils.isNotEmpty(name) ? name : "";
        id = id.substring(id.lastIndexOf('_') + 1);
        return String.format(tpl, name, id);
    }

}
