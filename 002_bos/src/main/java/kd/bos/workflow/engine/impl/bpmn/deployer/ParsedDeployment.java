package kd.bos.workflow.engine.impl.bpmn.deployer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * A deployment with the process definitions made from its models, and for each definition its
 * parsed model.
 */
public class ParsedDeployment {

    protected DeploymentEntity deployment;
    /**
     * The linked map keeps definitions in the order they were added, so getAllProcessDefinitions
     * returns them in deploy order.
     */
    protected Map<ProcessDefinitionEntity, BpmnModel> bpmnModels = new LinkedHashMap<>();

    public ParsedDeployment(DeploymentEntity deployment) {
        this.deployment = deployment;
    }

    public void addProcessDefinition(ProcessDefinitionEntity processDefinition, BpmnModel bpmnModel) {
        bpmnModels.put(processDefinition, bpmnModel);
    }

    public DeploymentEntity getDeployment() {
        return deployment;
    }

    public List<ProcessDefinitionEntity> getAllProcessDefinitions() {
        // A new list each call; changing it does not change this deployment.
        return new ArrayList<>(bpmnModels.keySet());
    }

    public BpmnModel getBpmnModelForProcessDefinition(ProcessDefinitionEntity processDefinition) {
        return bpmnModels.get(processDefinition);
    }

    public Process getProcessModelForProcessDefinition(ProcessDefinitionEntity processDefinition) {
        BpmnModel model = getBpmnModelForProcessDefinition(processDefinition);
        // Null when the definition was not added here or its model has no main process.
        return model == null ? null : model.getMainProcess();
    }
}
