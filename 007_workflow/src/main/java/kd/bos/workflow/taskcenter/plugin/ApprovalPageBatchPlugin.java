package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * The batch approval page: the tasks passed in ("taskids", "batchoptype") are completed with the opinion
 * given here; the engine's batch answer (JSON with successCount, failedCount, result) goes back to the list.
 */
public class ApprovalPageBatchPlugin extends AbstractWorkflowPlugin {

	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String AUDITMESSAGE = "auditmessage";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTNOK, BTNCANCEL);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			FormShowParameter parameter = getView().getFormShowParameter();
			Map<String, Object> ext = new HashMap<>();
			String opType = (String) parameter.getCustomParam("batchoptype");
			// Without batchoptype, ext stays empty. Otherwise the type goes under both auditType
			// and batchOpType.
			if (WfUtils.isNotEmpty(opType)) {
				ext.put("auditType", opType);
				ext.put("batchOpType", opType);
			}
			// The task ids are passed on as the text given.
			String result = getTaskService().updateBillAndCompleteForBatch((String) parameter.getCustomParam("taskids"),
					(ILocaleString) getModel().getValue(AUDITMESSAGE), ext);
			// The engine's answer is returned to the list unchanged.
			getView().returnDataToParent(result);
			getView().close();
		} else if (BTNCANCEL.equals(key)) {
			// Cancel returns nothing to the list.
			getView().close();
		}
	}
}
