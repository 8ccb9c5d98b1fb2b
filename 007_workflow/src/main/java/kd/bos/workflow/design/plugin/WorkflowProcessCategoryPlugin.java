/*
 * A category must be chosen before either button does anything. OK loads the wf_model rows listed
 * in "idList", sets the category on each, saves them and closes. Delete removes the chosen
 * category through the repository's command executor and keeps the dialog open with the field
 * cleared.
 */
package kd.bos.workflow.design.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cmd.DeleteProcessCategoriesByIdsCmd;

/**
 * The process category dialog (wf_procategory), opened from the model list with "idList", the
 * selected models: OK puts them in the chosen category; delete removes the chosen category.
 */
public class WorkflowProcessCategoryPlugin extends AbstractWorkflowPlugin {

	private static final String CATEGORY = "procategory";
	private static final String BTN_OK = "btnok";
	private static final String BTN_DELETE = "btndelete";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK, BTN_DELETE);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		DynamicObject category = (DynamicObject) getModel().getValue(CATEGORY);
		// This check runs before the button is told apart, so delete also needs a chosen category.
		if (category == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择流程类别。", "WorkflowProcessCategoryPlugin_1", "bos-wf-formplugin"));
			return;
		}
		Long categoryId = WfUtils.getLongValueFromObj(category.getPkValue());
		if (BTN_OK.equals(key)) {
			List<?> idList = getView().getFormShowParameter().getCustomParam("idList");
			// A missing "idList" gives an empty id array, so nothing is loaded or changed.
			Object[] ids = idList == null ? new Object[0] : idList.toArray();
			DynamicObject[] models = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("wf_model"));
			for (DynamicObject model : models) {
				// Each model gets the category twice: its id as text in "category" and the record
				// itself in "categoryid".
				model.set("category", String.valueOf(categoryId));
				model.set("categoryid", category);
			}
			SaveServiceHelper.save(models);
			getView().close();
		} else if (BTN_DELETE.equals(key)) {
			((ServiceImpl) getRepositoryService()).getCommandExecutor()
					.execute(new DeleteProcessCategoriesByIdsCmd(Collections.singletonList(categoryId)));
			// Clearing the field stops a second click from acting on the category just deleted.
			getModel().setValue(CATEGORY, null);
			getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkflowModelManagePlugin_13", "bos-wf-formplugin"));
		}
	}
}
