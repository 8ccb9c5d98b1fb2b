package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;

/**
 * Opens the flowchart of the process behind what a view shows (a bill, or the selected list row).
 */
public interface IViewFlowchart {

	/**
	 * Shorter overloads take no open style or process definition id.
	 */
	void showFlowchart(IFormView view);

	void showFlowchart(IFormView view, OpenStyle openStyle);

	/**
	 * procDefId, when given, names the process definition to show for a bill with no running
	 * process.
	 */
	void showFlowchart(IFormView view, OpenStyle openStyle, Long procDefId);
}
