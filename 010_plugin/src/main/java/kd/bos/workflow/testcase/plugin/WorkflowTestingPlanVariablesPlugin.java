/*
 * Dialog for editing a testing plan's variables as name/value rows. On a new form,
 * afterCreateNewData fills the entry grid from the JSON object passed in the "variables_value"
 * custom parameter. The OK button collects the rows into a map, returns it to the parent view and
 * closes the dialog.
 */
package kd.bos.workflow.testcase.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 测试计划变量插件
 */
public class WorkflowTestingPlanVariablesPlugin extends AbstractWorkflowPlugin {
	/**
	 * 确定按钮
	 */
	private final String BTN_CONFIRM = "btnok";
	private final String ENTRYENTITY = "variablesentry";
	private final String ENTRY_NAME = "name";
	private final String ENTRY_VALUE = "value";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, clicks on the OK button never reach click().
		this.addClickListeners(new String[] { BTN_CONFIRM });
	}

	 @Override
	 public void afterCreateNewData(EventObject e) {
		 super.afterCreateNewData(e);
		 FormShowParameter parameter = this.getView().getFormShowParameter();
		 String value = (String) parameter.getCustomParam("variables_value");
		 if(WfUtils.isNotEmpty(value)){
			this.initVariableEntry(value);
		 }
	}

	private void initVariableEntry(String value){
		// Creates one row per top-level JSON key in a single batch call, then fills row i with the
		// i-th key and its value; {"a":1,"b":"x"} gives row 0 a/1 and row 1 b/x.
		JSONObject variable = JSON.parseObject(value);
		Set<String> keys = variable.keySet();
		int size = keys.size();
		if(size > 0){
			IDataModel model = this.getModel();
			model.batchCreateNewEntryRow(ENTRYENTITY, size);
			int i = 0;
			for(String key : keys){
				model.setValue(ENTRY_NAME, key, i);
				model.setValue(ENTRY_VALUE, variable.get(key), i);
				i++;
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control)evt.getSource();
		// The control key is lower-cased before the comparison, so the match does not depend on
		// the key's case.
		String key = ctl.getKey().toLowerCase();
		if(BTN_CONFIRM.equals(key)) {
			this.confirm();
		}
	}

	private void confirm() {
		DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
		if (datas != null) {
			Map<String, Object> variable = new HashMap<>();
			for (DynamicObject data : datas) {
				// Rows with the same name collapse into one entry, and the later row's value wins.
				variable.put(data.getString(ENTRY_NAME), data.get(ENTRY_VALUE));
			}
			getView().returnDataToParent(variable);
		}
		// The dialog closes even when the entry collection is null; in that case nothing is
		// returned to the parent.
		getView().close();
	}

}
