package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cmd.model.PublishModelCmd;

/**
 * The publish confirmations: wf_modeldeploymentconfirm (one model, "message" is its map of id,
 * name, number, version) and wf_modelsdeployment (several, "message" is a list of such maps).
 * OK publishes the models; a model list that opened the page gets "ok" back, the designer a map
 * with status "S". A refused publish is shown on the page, which then gives status "E".
 */
public class WorkflowModelDeploymentPlugin extends AbstractWorkflowPlugin {

	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK, BTN_CANCEL);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_CANCEL.equals(key)) {
			getView().close();
		} else if (BTN_OK.equals(key)) {
			publish();
		}
	}

	@SuppressWarnings("unchecked")
	private Long[] getModelIds() {
		Object message = getView().getFormShowParameter().getCustomParam("message");
		List<Object> models = new ArrayList<>();
		// Takes both shapes of "message": a list from the several-models page, or one map from the
		// one-model page. No message gives an empty array.
		if (message instanceof List) {
			models.addAll((List<Object>) message);
		} else if (message != null) {
			models.add(message);
		}
		Long[] ids = new Long[models.size()];
		for (int i = 0; i < ids.length; i++) {
			// Every entry must be a map, or the cast throws a ClassCastException.
			ids[i] = WfUtils.getLongValueFromObj(((Map<String, Object>) models.get(i)).get("id"));
		}
		return ids;
	}

	private void publish() {
		// Read before publishing, because the opener's kind decides what is returned.
		boolean fromList = getView().getParentView() instanceof IListView;
		Map<String, Object> result = new HashMap<>();
		try {
			((ServiceImpl) getRepositoryService()).getCommandExecutor().execute(new PublishModelCmd(getModelIds()));
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			getView().showErrMessage(e.getMessage(),
					ResManager.loadKDString("发布失败。", "WorkflowDesignerIDEPlugin_9", "bos-wf-formplugin"));
			// A model list gets nothing on failure. The page stays open either way, so the error
			// can be read.
			if (!fromList) {
				result.put("status", "E");
				getView().returnDataToParent(result);
			}
			return;
		}
		if (fromList) {
			// A list opener takes the plain string "ok".
			getView().returnDataToParent("ok");
		} else {
			result.put("status", "S");
			getView().returnDataToParent(result);
		}
		getView().close();
	}
}
