package kd.bos.workflow.form.operate.flowchart;

/**
 * Flowchart processor for the handled task list: the row id is a historic task id (wf_hitaskinst).
 */
public class HandledViewFlowchart extends TaskCenterViewFlowchart {

	@Override
	public String getType() {
		// Table the selected row id is looked up in: historic tasks.
		return "wf_hitaskinst";
	}
}
