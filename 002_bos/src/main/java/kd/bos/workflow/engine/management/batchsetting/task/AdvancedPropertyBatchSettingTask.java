/*
 * Turns the parameters of a scheduled batch-setting job into a call that applies advanced
 * properties to classified process items. The job reads the serialized property list, the stencil
 * type and the classified ids from the parameter map, then hands them to the management service
 * together with this task.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AdvancedPropertyBatchSettingTask extends AbstractBatchSettingTask{

	@SuppressWarnings("unchecked")
	@Override
	public void executeTask(Map<String, Object> params) {
		String propertiesStr= (String)params.get("properties");
		List<BatchSettingProperty> properties= SerializationUtils.fromJsonStringToList(propertiesStr, BatchSettingProperty.class);
		WorkflowService wfService= ServiceFactory.getService(WorkflowService.class);
		String stencilType= (String)params.get("stencilType");
		// Keys arrive as strings and are parsed with Long.valueOf, so "1001" becomes 1001L, and a
		// non-numeric key makes the whole task fail with NumberFormatException before any setting
		// is applied.
		Map<String, List<Long>> map = (Map<String, List<Long>>)params.get("classifiedMap");
		Map<Long, List<Long>> classifiedMap = new HashMap<>(map.size());
		for(Map.Entry<String, List<Long>> entry : map.entrySet()) {
			classifiedMap.put(Long.valueOf(entry.getKey()), entry.getValue());
		}
		wfService.getManagementService().batchSettingAdvancedProperties(stencilType, classifiedMap, properties, this);
		
	}

}
