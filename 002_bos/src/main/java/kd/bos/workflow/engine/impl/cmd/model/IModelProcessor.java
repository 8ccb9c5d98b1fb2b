package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Applies dynamic model partials to a process and writes saved entities back into a BPMN model.
 */
public interface IModelProcessor {

	/**
	 * @param processId
	 * @param dynamicModelPartial
	 */
	void process(Long processId, DynamicModelPartial dynamicModelPartial);

	/**
	 * @param processOriginEntity
	 * @param processId
	 */
	void process(DynamicModelPartial processOriginEntity, Long processId);
	
	/**
	 * @param processOriginEntity
	 * @param processId
	 * @param boId
	 */
	void process(DynamicModelPartial processOriginEntity, Long processId, Long boId);

	/**
	 * 更新model
	 * 
	 * @param bpmnModel
	 * @param savedElements
	 */
	void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> savedElements);
	
	/**
	 * Entity number and process definition field name that the implementation works with.
	 */
	String getEntityNumber();
	
	String getProcessDefinitionField();
}
