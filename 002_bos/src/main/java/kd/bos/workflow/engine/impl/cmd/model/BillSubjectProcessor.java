package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Bill subjects of nodes kept apart from the model (wf_billsubjectmodel). They are read straight
 * from their entity when a subject is calculated, so nothing is saved from, or put back into, the
 * model here.
 */
public class BillSubjectProcessor extends AbstractProcessor {

    @Override
    public void process(Long modelId, DynamicModelPartial partial) {
        // Only logs. Subjects edited in the model are never written by this processor.
        logger.debug(String.format("bill subject of %s kept with its entity", partial.getFlowElement().getId()));
    }

    @Override
    public void process(DynamicModelPartial partial, Long procDefId, Long schemeId) {
        // Only logs, as for the model-level call; no subject row is created for the definition.
        logger.debug(String.format("bill subject of %s kept with its entity", partial.getFlowElement().getId()));
    }

    @Override
    public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
        // Subjects are looked up from wf_billsubjectmodel when they are calculated.
    }

    @Override
    public String getEntityNumber() {
        return "wf_billsubjectmodel";
    }
}
