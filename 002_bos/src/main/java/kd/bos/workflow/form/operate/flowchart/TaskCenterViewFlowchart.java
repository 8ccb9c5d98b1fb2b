/*
 * Base for the task center flowchart processors. A static table maps list form ids to processor
 * classes. getViewFlowchartProcessor builds a new instance for a registered id and returns null
 * otherwise. setClientParam reads the value as a task id and asks the task service for its info
 * using the subclass's getType(). It then passes on the returned processInstanceId as the
 * procInstId parameters.
 */
package kd.bos.workflow.form.operate.flowchart;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public abstract class TaskCenterViewFlowchart extends AbstractViewFlowchart {
	/**
	 * Filled once in the static block. Several form ids share one class, such as wf_execution and
	 * wf_execution_tree.
	 */
	private static Map<String, Class<?>> types = new HashMap<String, Class<?>>();

	static {
		types.put("wf_task", ToHandleViewFlowchart.class);
		types.put("wf_hitaskinst", HandledViewFlowchart.class);
		types.put("wf_execution_tc", ToApplyViewFlowchart.class);
		types.put("wf_hiprocinst", ApplyedViewFlowchart.class);
		types.put("wf_execution", ProcessInstanceVewFlowchart.class);
		types.put("wf_execution_tree", ProcessInstanceVewFlowchart.class);
		types.put("wf_historicalprocesses", ApplyedViewFlowchart.class);
		types.put("bpm_historicalprocess", ApplyedViewFlowchart.class);
		types.put("wf_taskmonitoring", TaskMonitorViewFlowchart.class);
		types.put("wf_deadletterjob", AbnormalViewFlowchart.class);
	}

	public static AbstractViewFlowchart getViewFlowchartProcessor(String formId) {
		Class<?> clazz = types.get(formId);
		if (clazz != null) {
			// A new instance is created on each call, so its tip and ids are not shared between
			// views.
			return (AbstractViewFlowchart) TypesContainer.createInstance(clazz);
		}
		return null;
	}

	@Override
	protected boolean setClientParam(FormShowParameter parameter, String value) {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		// Long.valueOf throws NumberFormatException if the value is not numeric.
		Map<String, Object> taskInfo = wfService.getTaskService().getTCTaskInfoById(Long.valueOf(value), getType());
		Long procInstId = (Long) taskInfo.get("processInstanceId");
		// An empty processInstanceId returns false without setting a tip.
		if (WfUtils.isEmpty(procInstId)) 
			return false;

		parameter.setClientParam("procInstId", String.valueOf(procInstId));
		parameter.setCustomParam("procInstId", String.valueOf(procInstId));
		return true;
	}

	/**
	 * Supplies the type argument that getTCTaskInfoById uses to read the task.
	 */
	public abstract String getType();
}
