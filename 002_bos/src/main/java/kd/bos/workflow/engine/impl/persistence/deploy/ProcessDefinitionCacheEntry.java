/*
 * Mutable holder that keeps a definition entity together with its parsed BpmnModel and the Process
 * taken from that model, so one cache lookup yields all three. Being Serializable, an entry
 * serializes only if the three values it holds are serializable too.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * A deployed process definition in the cache: the definition, its model and its process.
 */
public class ProcessDefinitionCacheEntry implements Serializable {

	/**
	 * Kept at 1, so serialized entries stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	protected ProcessDefinitionEntity processDefinition;
	protected BpmnModel bpmnModel;
	protected Process process;

	public ProcessDefinitionCacheEntry(ProcessDefinitionEntity processDefinition, BpmnModel bpmnModel, Process process) {
		this.processDefinition = processDefinition;
		this.bpmnModel = bpmnModel;
		this.process = process;
	}

	public ProcessDefinitionEntity getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinitionEntity processDefinition) {
		this.processDefinition = processDefinition;
	}

	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}
}
