/*
 * Gives each listed field whose control exists on the view a BeforeF7Select hook that passes
 * externalUserType=all to the user selection form. A null or empty key array does nothing, and
 * each control must be a BasedataEdit or the cast throws.
 */
package kd.bos.workflow.monitor.plugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowUserUtil {

	public static final void showUsersAddCustomParam(IFormView view,String[] fieldkeys){
		if (!WfUtils.isEmptyForArrays(fieldkeys)) {
			for (int i=0;i<fieldkeys.length;i++) {
				BasedataEdit bosUserF7 = (BasedataEdit)view.getControl(fieldkeys[i]);
				if (bosUserF7 != null) {
					bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
						FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
						parameter.setCustomParam("externalUserType", "all");
					});
				}
			}
		}
	}
}
