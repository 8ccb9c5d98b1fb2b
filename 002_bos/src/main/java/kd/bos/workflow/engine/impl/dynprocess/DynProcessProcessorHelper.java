package kd.bos.workflow.engine.impl.dynprocess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

/**
 * Runs dynamic changes of a running process: builds them with the processor of their type, stores
 * them as dynamic resources of the instance, merges stored ones into a model and clears them.
 */
public class DynProcessProcessorHelper {

    /**
     * Each change is stored once per language; these are also the keys of mulBpmnModel.
     */
    private static final String[] LANGS = { Lang.zh_CN.name(), Lang.zh_TW.name(), Lang.en_US.name() };

    private DynProcessProcessorHelper() {
    }

    /**
     * An unknown type throws, also while merging stored changes.
     */
    public static DynProcessAbstractProcessor getProcessor(String type) {
        if ("sequenceFlow".equals(type)) {
            return new SequenceFlowDynProcessor();
        } else if ("terminateEvent".equals(type)) {
            return new TerminateEventDynProcessor();
        } else if ("addsignbefore".equals(type)) {
            return new AddSignDynProcessor(true);
        } else if ("addsignafter".equals(type)) {
            return new AddSignDynProcessor(false);
        } else if ("freeflowafternode".equals(type)) {
            return new FreeFlowProcessor();
        }
        throw new WFException("unknown dynamic process type: " + type);
    }

    /**
     * Adds a change of the given type after flowNode to the instance's model, stores it and returns
     * the flow to leave the node by (null when the processor hands back its flows in params). A
     * flow the processor kept out of its node's outgoing flows serves this pass only and is not
     * stored.
     */
    public static SequenceFlow createDynProcess(ExecutionEntity execution, FlowNode flowNode, String type,
            Map<String, Object> params) {
        BpmnModel newBpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId());
        Process mainProcess = newBpmnModel.getMainProcess();
        // Flows are described by source and target, other elements by class only: a new element or
        // a rewired flow is part of the change, an element changed in any other way is not.
        Map<String, String> before = snapshot(mainProcess);

        BpmnModel dynBpmnModel = newModel(mainProcess.getId());
        Process dynProcess = dynBpmnModel.getMainProcess();
        Map<String, BpmnModel> mulBpmnModel = new HashMap<>();
        for (String lang : LANGS) {
            mulBpmnModel.put(lang, newModel(mainProcess.getId()));
        }
        SequenceFlow ret = getProcessor(type).createDynProcess(execution, flowNode.getId(), newBpmnModel, dynBpmnModel,
                dynProcess, mulBpmnModel, params == null ? new HashMap<>() : params);

        // Whatever the processor added to or rewired in the instance's model is part of the change.
        for (FlowElement element : mainProcess.getFlowElementList()) {
            String now = describe(element);
            // A new element has no snapshot entry and so always differs. Elements the processor
            // already put into the change are not added twice.
            if (!now.equals(before.get(element.getId())) && dynProcess.getFlowElement(element.getId()) == null
                    && !servesThisPassOnly(element)) {
                dynProcess.addFlowElement(element);
                GraphicInfo info = newBpmnModel.getGraphicInfo(element.getId());
                if (info != null) {
                    dynBpmnModel.addGraphicInfo(element.getId(), info);
                }
            }
        }
        // Needs a running command context.
        saveDynamicResource(Context.getCommandContext(), execution, flowNode, type, dynBpmnModel, mulBpmnModel);
        // the instance's model is parsed already: the added nodes get their behaviours now
        new BpmnParse().parse(newBpmnModel);
        return ret;
    }

    /** Merges the stored changes (type, content) of an instance into its model, in order. */
    public static void mergeDynBpmnModel(BpmnModel bpmnModel, List<String[]> dynamicResources) {
        if (bpmnModel == null || dynamicResources == null) {
            return;
        }
        for (String[] resource : dynamicResources) {
            // resource[0] is the type and resource[1] the content; empty content is skipped. Order
            // matters: a later change replaces elements with the same id.
            if (resource[1] != null && !resource[1].isEmpty()) {
                getProcessor(resource[0]).mergeDynBpmnModel(bpmnModel, resource[1]);
            }
        }
    }

    /**
     * Drops the changes of the given type made at the execution's current activity and forgets the
     * instance's cached model, so it is built again without them.
     */
    public static String clearDynProcess(ExecutionEntity execution, String type) {
        CommandContext commandContext = Context.getCommandContext();
        // Only the changes made at the current activity instance with this type are deleted.
        QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", execution.getProcessInstanceId()),
                new QFilter("activityInstanceId", "=", execution.getCurrentActInstId()), new QFilter("type", "=", type) };
        commandContext.getDynamicResourceEntityManager().deleteByFilters(filters);
        // The cached model is keyed by process instance id; without removing it the deleted
        // changes would still show in the model.
        commandContext.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache()
                .remove(execution.getProcessInstanceId());
        return "clearsuccess";
    }

    private static void saveDynamicResource(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode,
            String type, BpmnModel dynBpmnModel, Map<String, BpmnModel> mulBpmnModel) {
        BpmnJsonConverter converter = new BpmnJsonConverter();
        String base = converter.convertToJsonString(dynBpmnModel);
        LocaleString content = new LocaleString();
        for (String lang : LANGS) {
            BpmnModel langModel = mulBpmnModel.get(lang);
            // A language with its own elements stores a merged model; the others share the base
            // JSON.
            boolean hasOwn = langModel != null && !langModel.getMainProcess().getFlowElementList().isEmpty();
            content.setItem(lang, hasOwn ? converter.convertToJsonString(mergeInto(dynBpmnModel, langModel)) : base);
        }
        DynamicResourceEntity resource = commandContext.getDynamicResourceEntityManager().create();
        // For example "addsignbefore:node1".
        resource.setName(new LocaleString(type + ":" + flowNode.getId()));
        resource.setType(type);
        resource.setContent(content);
        resource.setProcessInstanceId(execution.getProcessInstanceId());
        resource.setProcessDefineId(execution.getProcessDefinitionId());
        resource.setActivityId(flowNode.getId());
        resource.setActivityInstanceId(execution.getCurrentActInstId());
        commandContext.getDynamicResourceEntityManager().insert(resource);
    }

    /** The change with the language's own copies of its elements (names in that language). */
    private static BpmnModel mergeInto(BpmnModel dynBpmnModel, BpmnModel langModel) {
        BpmnModel ret = newModel(dynBpmnModel.getMainProcess().getId());
        for (FlowElement element : dynBpmnModel.getMainProcess().getFlowElementList()) {
            FlowElement own = langModel.getMainProcess().getFlowElement(element.getId());
            // The language's copy replaces the element with the same id; elements only the
            // language model holds are left out.
            ret.getMainProcess().addFlowElement(own != null ? own : element);
        }
        // Element positions come from the change itself.
        ret.getLocationMap().putAll(dynBpmnModel.getLocationMap());
        return ret;
    }

    private static BpmnModel newModel(String processId) {
        BpmnModel model = new BpmnModel();
        Process process = new Process();
        process.setId(processId);
        model.addProcess(process);
        return model;
    }

    private static boolean servesThisPassOnly(FlowElement element) {
        // A dynamic flow its source node does not list as outgoing, like the add-sign flow to the
        // signers before a node.
        return element instanceof SequenceFlow && element.isDynamic()
                && ((SequenceFlow) element).getSourceFlowElement() instanceof FlowNode
                && !((FlowNode) ((SequenceFlow) element).getSourceFlowElement()).getOutgoingFlows().contains(element);
    }

    private static Map<String, String> snapshot(Process process) {
        Map<String, String> ret = new HashMap<>();
        for (FlowElement element : process.getFlowElementList()) {
            ret.put(element.getId(), describe(element));
        }
        return ret;
    }

    private static String describe(FlowElement element) {
        if (element instanceof SequenceFlow) {
            // For example "A->B".
            return ((SequenceFlow) element).getSourceRef() + "->" + ((SequenceFlow) element).getTargetRef();
        }
        return element.getClass().getName();
    }
}
