package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Builds one kind of dynamic change of a running process (a jump, a termination, an add-sign, a
 * free flow) and merges a stored change back into the instance's model.
 */
public abstract class DynProcessAbstractProcessor {

    /**
     * The same language names the helper uses as keys of mulBpmnModel.
     */
    protected String zhLang = Lang.zh_CN.name();
    protected String twLang = Lang.zh_TW.name();
    protected String enLang = Lang.en_US.name();
    /**
     * The language of the current request, read when the processor is created; a request context
     * must be present then.
     */
    protected String localeLang = RequestContext.get().getLang().name();

    /**
     * Adds the change after the node flowNodeId to newBpmnModel (the instance's model) and records
     * the added elements in dynProcess and, per language, in mulBpmnModel. Returns the flow the
     * execution leaves the node by, or null.
     */
    public abstract SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params);

    /**
     * Merges a stored change (model JSON holding the added elements) into the instance's model:
     * elements are added or replace those with the same id, then flows are linked again.
     */
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
        BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
        // Content without a model or a main process changes nothing.
        if (dynBpmnModel == null || dynBpmnModel.getMainProcess() == null) {
            return;
        }
        Process newProcess = newBpmnModel.getMainProcess();
        for (FlowElement element : dynBpmnModel.getMainProcess().getFlowElementList()) {
            // Removed first so an element with the same id is replaced, not held twice.
            if (newProcess.getFlowElement(element.getId()) != null) {
                newProcess.removeFlowElement(element.getId());
            }
            newProcess.addFlowElement(element);
            GraphicInfo graphicInfo = dynBpmnModel.getGraphicInfo(element.getId());
            if (graphicInfo != null) {
                newBpmnModel.addGraphicInfo(element.getId(), graphicInfo);
            }
            if (dynBpmnModel.getFlowLocationGraphicInfo(element.getId()) != null) {
                newBpmnModel.addFlowGraphicInfoList(element.getId(), dynBpmnModel.getFlowLocationGraphicInfo(element.getId()));
            }
        }
        // Linked after all elements are in, so a flow finds a node that comes later in the list.
        new BpmnJsonConverter().rebuildFlowNodeSequenceRelation(newProcess, newProcess.getFlowElements());
    }
}
