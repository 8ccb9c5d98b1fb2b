/*
 * Applies a process's dynamic partials through type-specific processors, and reloads stored
 * partial data into a BpmnModel. A static map sends each partial type to its IModelProcessor: five
 * person-related types share ParticipantProcessor, and condition, subject and bill setting each
 * have their own processor. Both entry points choose between model-level handling, when a model id
 * is given, and process-definition-level handling using the definition id and, for participant
 * types, a scheme id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.service.WorkflowService;

public class DynamicPartialHelper {
	
	/**
	 * Filled once in the static block and only read afterwards; HashMap iteration order is
	 * unspecified, so processors run in no fixed order.
	 */
	private static Map<String, IModelProcessor> processorMap = new HashMap<>();
	
	static{
		processorMap.put("participant", new ParticipantProcessor());
		processorMap.put("receiver", new ParticipantProcessor());
		processorMap.put("circulator", new ParticipantProcessor());
		processorMap.put("coordinator", new ParticipantProcessor());
		processorMap.put("personRangeSetting", new ParticipantProcessor());
		processorMap.put("condition", new ConditionalRuleProcessor());
		processorMap.put("subject", new BillSubjectProcessor());
		processorMap.put("billSetting", new BillSettingProcessor());
	}
	
	private DynamicPartialHelper() {
	}
	
	/**
	 * Sends every partial in the process, from all of its lists, to the processor for its type.
	 * The model-id overload is used when modelId is non-empty; otherwise procDefId and schemeId
	 * are used.
	 */
	public static void disposeDynamicPartial(kd.bos.workflow.bpmn.model.Process process, Long modelId, Long procDefId, Long schemeId){
		Map<String, List<DynamicModelPartial>> dynamicPartial = process.getDynamicModelPartial();
		List<DynamicModelPartial> partials = null;
		String type = null;
		IModelProcessor processor = null;
		for(Map.Entry<String, List<DynamicModelPartial>> entry : dynamicPartial.entrySet()){
			partials = entry.getValue();
			for (DynamicModelPartial partial : partials) {
				type = partial.getPartial().getPartialType();
				// Condition and subject partials are never processed here, in either mode.
				if("condition".equals(type) || "subject".equals(type)){
					continue;
				}
				processor = processorMap.get(type);
				if(!WfUtils.isEmpty(modelId)){
					processor.process(modelId, partial);
				} else {
					processor.process(partial, procDefId, schemeId);
				}
			}
		}
	}

	/**
	 * 从数据库中加载流程的动态部件属性，并更新到内存中的bpmnModel对象中
	 * @param bpmnModel
	 */
	public static void updateBpmnModelDynamicPartial(BpmnModel bpmnModel, Long modelId, Long procDefId, Long schemeId){
		// 加载数据
		WorkflowService wfService = WfUtils.getWfService();
		RepositoryService repositoryService = wfService.getRepositoryService();
		IModelProcessor processor = null;
		// One query per registered type; a type with no stored rows leaves the BpmnModel
		// untouched.
		for(Map.Entry<String, IModelProcessor> entry : processorMap.entrySet()){
			QFilter filter1 = null;
			QFilter filter2 = null;
			QFilter filter3 = null;
			String key = entry.getKey();
			processor = entry.getValue();

			if (!WfUtils.isEmpty(modelId)) {
				// At model level, condition, subject and bill setting partials are skipped, so
				// only the person-related processors load data.
				if (DynamicPartialHelper.isCondSubBillSettingPartial(key))
					continue;

				filter1 = new QFilter("modelid", "=", modelId);
				filter2 = new QFilter("type", "=", "person");
			} else {
				// At definition level, each processor names its own column for the definition id.
				// Only participant-type entities are further limited to person rows and, when a
				// schemeId is given, to that scheme.
				filter1 = new QFilter(processor.getProcessDefinitionField(), "=", procDefId);
				if (DynamicPartialHelper.isParticipantProcessor(key)) {
					filter2 = new QFilter("type", "=", "person");
					filter3 = WfUtils.isNotEmpty(schemeId) ? new QFilter("schemeId", "=", schemeId) 
							: null;
				}
			}

			// Filters that were not set stay null inside the array passed to the query.
			List<AbstractEntity> entities = repositoryService.findEntitiesByFilters(processor.getEntityNumber(),
					new QFilter[] { filter1, filter2, filter3 });
			if (entities == null || entities.isEmpty()) {
				continue;
			}
			// 更新bpmnModel
			processor.updateBpmnModel(bpmnModel, entities);
		}
	}
	
	private static boolean isCondSubBillSettingPartial(String key){
		return "condition".equals(key) || 
				"subject".equals(key) ||
				"billSetting".equals(key);
	}
	
	private static boolean isParticipantProcessor(String key){
		return "participant".equals(key) || 
				"receiver".equals(key) ||
				"circulator".equals(key) ||
				"coordinator".equals(key) ||
				"personRangeSetting".equals(key);
	}

}
