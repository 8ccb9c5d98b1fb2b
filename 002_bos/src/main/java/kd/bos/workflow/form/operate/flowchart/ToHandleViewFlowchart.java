package kd.bos.workflow.form.operate.flowchart;

/**
 * Flowchart processor for the to-handle task list: the row id is a task id (wf_task).
 */
public class ToHandleViewFlowchart extends TaskCenterViewFlowchart {

	@Override
	public String getType() {
		// Table the selected row id is looked up in: running tasks.
		return "wf_task";
	}
}
