package kd.bos.workflow.form.operate.flowchart;

/**
 * Flowchart processor for the historic process lists: the row id is a historic process instance id (wf_hiprocinst).
 */
public class ApplyedViewFlowchart extends TaskCenterViewFlowchart {

	/**
	 * Table the selected row id is looked up in: historic process instances.
	 */
	@Override
	public String getType() {
		return "wf_hiprocinst";
	}
}
