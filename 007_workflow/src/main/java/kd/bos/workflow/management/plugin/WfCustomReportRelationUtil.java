package kd.bos.workflow.management.plugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.management.plugin.basedatafiltertools.FilterDimemsionParam;

/**
 * Opens the base data filter page (choose users, or base data related to the bill by a report
 * relation).
 */
public class WfCustomReportRelationUtil {

	/** The base data filter page. */
	public static final String FORMID_FILTER = "wf_basedatafilter";

	/** The action id the page's result comes back under. */
	public static final String CALLBACK_REFERFILTER = "referfilter";

	/**
	 * Static helpers only; no instances.
	 */
	private WfCustomReportRelationUtil() {
	}

	/**
	 * Opens the filter page as a modal window; the choice comes back to the plug-in's
	 * closedCallBack under "referfilter".
	 */
	public static void openWindow(AbstractFormPlugin plugin, FilterDimemsionParam params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_FILTER);
		parameter.setCaption(params.getControlName());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The custom params are replaced by toMap, so the selection keys are present only when
		// selectInfo is set.
		parameter.setCustomParams(params.toMap());
		// The plug-in's closedCallBack must check for "referfilter" to tell this result apart.
		parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_REFERFILTER));
		plugin.getView().showForm(parameter);
	}
}
