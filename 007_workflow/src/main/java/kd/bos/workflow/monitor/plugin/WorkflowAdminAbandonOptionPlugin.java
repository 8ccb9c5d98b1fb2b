package kd.bos.workflow.monitor.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The terminate opinion page (wf_adminabandon_option): OK gives the opinion entered back to the page that opened it. */
public class WorkflowAdminAbandonOptionPlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK);
	}

	@Override
	public void click(EventObject evt) {
		// Only OK is handled; other clicks, and the base click, do nothing.
		if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
			// The opinion goes back before closing, so the opener's callback receives it; it may
			// be empty.
			getView().returnDataToParent(getModel().getValue("opinion"));
			getView().close();
		}
	}
}
