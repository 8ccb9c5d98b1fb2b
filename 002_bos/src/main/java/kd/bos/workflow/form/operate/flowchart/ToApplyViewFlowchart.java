package kd.bos.workflow.form.operate.flowchart;

/**
 * Flowchart processor for the list of processes I started that still run: the row id is an execution id (wf_execution).
 */
public class ToApplyViewFlowchart extends TaskCenterViewFlowchart {

	@Override
	public String getType() {
		// Table the selected row id is looked up in: running executions.
		return "wf_execution";
	}
}
