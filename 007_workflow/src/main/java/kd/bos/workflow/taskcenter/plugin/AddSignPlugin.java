/*
 * Builds an add-sign request from the form and hands it to the task service. afterCreateNewData
 * presets the add-sign type to "addsignbefore" and the deal type to "seq". OK gathers the type,
 * deal type, one user per entry row and an optional message, then passes them with the "taskid"
 * parameter to addSign. Cancel closes the page without returning data.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;

/**
 * The add-sign page of a task ("taskid"): the chosen users sign before or after the current node, through the
 * engine's add-sign call; its answer goes back to the approval page as success and retmsg.
 */
public class AddSignPlugin extends AbstractWorkflowPlugin {

	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String ADDSIGNTYPE = "addsigntype";
	private static final String DEALTYPE = "addsigndealtype";
	private static final String USERS = "addsignusers";
	private static final String MSG = "addsignmsg";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTNOK, BTNCANCEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// These defaults let a user who only picks signers submit a before-node add-sign with the
		// "seq" deal type.
		getModel().setValue(ADDSIGNTYPE, "addsignbefore");
		getModel().setValue(DEALTYPE, "seq");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			AddSignInfo info = new AddSignInfo();
			info.setAddSignType((String) getModel().getValue(ADDSIGNTYPE));
			info.setAddSignDealType((String) getModel().getValue(DEALTYPE));
			// Each entry row holds one user in its fbasedataid base data field, and that user's
			// primary key is cast to Long.
			for (DynamicObject row : getModel().getEntryEntity(USERS)) {
				info.getUserIds().add((Long) row.getDynamicObject("fbasedataid").getPkValue());
			}
			ILocaleString msg = (ILocaleString) getModel().getValue(MSG);
			String lang = RequestContext.get().getLang().toString();
			// A message that is null, has no value, or is only whitespace is left out; otherwise
			// it is stored once, keyed by the language string of the current request.
			if (msg != null && msg.getLocaleValue() != null && !msg.getLocaleValue().trim().isEmpty()) {
				info.getAddSingMsg().put(lang, msg.getLocaleValue());
			}
			// taskid may arrive as a number or as a string; String.valueOf turns either into text
			// that Long.valueOf can parse.
			Long taskId = Long.valueOf(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("taskid")));
			String result = getTaskService().addSign(taskId, info);
			// Only the exact answer "addsignsucces" counts as success. Any other answer is
			// returned as retmsg, so the approval page shows the engine's own text.
			boolean success = "addsignsucces".equals(result);
			Map<String, Object> ret = new HashMap<>();
			ret.put("success", success);
			ret.put("retmsg", success ? ResManager.loadKDString("加签成功。", "AddSignPlugin_1", "bos-wf-formplugin", new Object[0]) : result);
			getView().returnDataToParent(ret);
			getView().close();
		} else if (BTNCANCEL.equals(key)) {
			getView().close();
		}
	}
}
