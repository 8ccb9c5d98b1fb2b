package kd.bos.workflow.testcase.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The testing plan editor (wf_testingplan_edit): opened by the plan list's Edit with the plan's "id", it edits that plan. */
public class WorkflowTestingPlanEditPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without an "id", or when no plan loads for it, the form keeps its new blank data.
		Object id = getView().getFormShowParameter().getCustomParam("id");
		DynamicObject plan = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "wf_testingplan");
		if (plan != null) {
			// Copies every property of the loaded plan into the model by name, then sets the
			// model's key to the plan's id.
			for (IDataEntityProperty p : plan.getDataEntityType().getProperties()) {
				getModel().setValue(p.getName(), plan.get(p));
			}
			((IBillModel) getModel()).setPKValue(id);
		}
	}
}
