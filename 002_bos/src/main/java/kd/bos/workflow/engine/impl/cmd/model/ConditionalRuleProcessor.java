/*
 * Saves the condition-rule partial of a sequence flow into wf_conditionalrule. On load, it sets
 * each stored rule back on the flow whose element id the rule carries. Both process overloads
 * reach save; only the definition overload sets a process definition id, and the scheme id is not
 * used.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;

/**
 * Conditions of sequence flows kept apart from the model (wf_conditionalrule): saved for a
 * definition, and put back onto their flows when the model is loaded.
 */
public class ConditionalRuleProcessor extends AbstractProcessor {

    @Override
    public void process(Long modelId, DynamicModelPartial partial) {
        // Saved for a model, the rule keeps whatever procdefid it already had.
        save(partial, null);
    }

    @Override
    public void process(DynamicModelPartial partial, Long procDefId, Long schemeId) {
        save(partial, procDefId);
    }

    private void save(DynamicModelPartial partial, Long procDefId) {
        if (!(partial.getPartial() instanceof ConditionalRuleEntity)) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        ConditionalRuleEntityManager manager = commandContext.getConditionRuleEntityManager();
        ConditionalRuleEntity rule = (ConditionalRuleEntity) partial.getPartial();
        // The element id ties the rule to its flow; updateBpmnModel finds the flow again through
        // this id.
        rule.setElementid(partial.getFlowElement().getId());
        if (procDefId != null) {
            rule.setProcdefid(procDefId);
        }
        // The rule is updated when the manager already holds its id; a new rule, or one with a
        // null id, is inserted.
        if (rule.getId() != null && manager.exist(rule.getId())) {
            manager.update(rule);
        } else {
            manager.insert(rule);
        }
    }

    @Override
    public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
        for (AbstractEntity entity : entities) {
            // Loaded entities of other types are skipped.
            if (!(entity instanceof ConditionalRuleEntity)) {
                continue;
            }
            ConditionalRuleEntity rule = (ConditionalRuleEntity) entity;
            FlowElement element = bpmnModel.getFlowElement(rule.getElementid());
            // A rule whose element is missing, or is not a sequence flow, is not attached. When
            // two rules share an element id, the later one in the list wins.
            if (element instanceof SequenceFlow) {
                ((SequenceFlow) element).setConditionalRule(rule);
            }
        }
    }

    @Override
    public String getEntityNumber() {
        return "wf_conditionalrule";
    }
}
