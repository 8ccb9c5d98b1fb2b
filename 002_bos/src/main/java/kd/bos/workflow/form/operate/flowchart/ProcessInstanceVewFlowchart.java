package kd.bos.workflow.form.operate.flowchart;

/**
 * Flowchart processor for the process instance lists: the row id is an execution id (wf_execution).
 */
public class ProcessInstanceVewFlowchart extends TaskCenterViewFlowchart {

	@Override
	public String getType() {
		// Table the selected row id is looked up in: running executions.
		return "wf_execution";
	}
}
