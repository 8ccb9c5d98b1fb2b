/*
 * Runs a scheduled job that applies general properties to a list of ids, deserializing the JSON
 * property list and passing it, the ids and this task to the management service.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class GeneralPropertyBatchSettingTask extends AbstractBatchSettingTask{
	
	@SuppressWarnings("unchecked")
	@Override
	public void executeTask(Map<String, Object> params) throws KDException {
		// The "ids" entry is cast without checking, so it must already hold Long values; a
		// mismatched element type shows up only when the service reads it.
		List<Long> ids = (List<Long>)params.get("ids");
		String propertiesStr= (String)params.get("properties");
		List<BatchSettingProperty> properties= SerializationUtils.fromJsonStringToList(propertiesStr, BatchSettingProperty.class);
		WorkflowService wfService= ServiceFactory.getService(WorkflowService.class);
		wfService.getManagementService().batchSettingGeneralProperties(ids, properties, this);
	}
}
