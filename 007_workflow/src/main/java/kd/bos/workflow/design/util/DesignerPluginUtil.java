package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * Helpers of the designer's configure panels: the condition rule and external interface pages
 * they open, and reading texts of rules.
 */
public class DesignerPluginUtil {

	/** The condition rule page. */
	public static final String FORMID_CONDITIONRULE = "wf_conditionrule_update";

	/** The external interface (plug-in, script, operation) page. */
	public static final String FORMID_EXTERNALINTERFACE = "wf_externalinterface";

	/** The action id the external interface page's result comes back under. */
	public static final String CALLBACK_EXTERNALINTERFACE = "externalInterface";

	private DesignerPluginUtil() {
	}

	/** Whether the workflow engine runs; when it does not, the user is told so. */
	public static boolean checkWorkflowInService(IFormView view) {
		if (ProcessEngines.isInitialized()) {
			return true;
		}
		view.showTipNotification(ResManager.loadKDString("工作流服务未启动，请稍后再试。", "DesignerPluginUtil_1",
				"bos-wf-formplugin", new Object[0]));
		return false;
	}

	/**
	 * The text of a value kept in several languages (a locale string, or a map of language to
	 * text) in the current language; a plain value gives its text.
	 */
	public static String getLocaleValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		if (value instanceof Map) {
			Map<?, ?> texts = (Map<?, ?>) value;
			// Lookup order is the request's language, then zh_CN, then the first value the map
			// yields. Example: {"zh_CN":"A","en_US":"B"} gives "B" for en_US and "A" for zh_TW.
			Object text = texts.get(RequestContext.get().getLang().toString());
			if (text == null) {
				text = texts.get("zh_CN");
			}
			// An empty map, or one whose chosen entries are all null, gives null.
			if (text == null && !texts.isEmpty()) {
				text = texts.values().iterator().next();
			}
			return text == null ? null : text.toString();
		}
		return value.toString();
	}

	/**
	 * Opens the condition rule page for a rule of a node (kept at propPath in its properties); the
	 * edited rule comes back to the plug-in under callBackId.
	 */
	public static void openConditionalRule(IFormView view, AbstractFormPlugin plugin, JSONObject properties,
			String modelJson, String itemId, ConditionalRuleType type, String propPath, String callBackId) {
		Map<String, Object> params = new HashMap<>();
		params.put("type", type.name());
		params.put("openType", "designer");
		params.put("modelJson", modelJson);
		params.put("itemId", itemId);
		if (properties != null) {
			Object value = DesignerModelUtil.getProperty(properties, propPath);
			if (value != null) {
				// The page receives the rule as text: a string goes as it is, anything else is
				// serialised to JSON.
				params.put("value", value instanceof String ? value : JSONObject.toJSONString(value));
			}
			// Without properties, the page opens with neither a current value nor an entityNumber.
			params.put("entityNumber", properties.get("entityNumber"));
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_CONDITIONRULE);
		parameter.setCaption(ConditionalRuleType.getTypeName(type.name()));
		parameter.setShowTitle(false);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParams(params);
		// The result goes back to this plug-in with callBackId as the action id. Callers that
		// share a plug-in tell their rules apart by this id.
		parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
		view.showForm(parameter);
	}

	/**
	 * Both openings share these three parameters. Only the modal one adds "single" and a close
	 * callback, so the in-container page returns nothing through a callback.
	 */
	private static FormShowParameter extItfParameter(String types, String entityId, String value) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_EXTERNALINTERFACE);
		parameter.setCustomParam("types", types);
		parameter.setCustomParam("entityId", entityId);
		parameter.setCustomParam("value", value);
		return parameter;
	}

	/**
	 * Opens the external interface page (the types offered, the bill, the current value); the
	 * chosen interface comes back to the plug-in under "externalInterface".
	 */
	public static void openExternalInterface(IFormView view, AbstractFormPlugin plugin, String types,
			String entityId, String value) {
		openExternalInterface(view, plugin, types, entityId, value, false);
	}

	/** With single, only one operation may be chosen. */
	public static void openExternalInterface(IFormView view, AbstractFormPlugin plugin, String types,
			String entityId, String value, boolean single) {
		FormShowParameter parameter = extItfParameter(types, entityId, value);
		parameter.setCustomParam("single", single);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_EXTERNALINTERFACE));
		view.showForm(parameter);
	}

	/** Opens the external interface page inside a container of the plug-in's page; returns its page id. */
	public static String openExtItfInContainer(IFormView view, AbstractFormPlugin plugin, String types,
			String entityId, String value, String containerKey) {
		FormShowParameter parameter = extItfParameter(types, entityId, value);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(containerKey);
		view.showForm(parameter);
		// The page id lets the caller reach the embedded page later, for example through
		// ExtItfPluginUtil.invokeConfirmMethod.
		return parameter.getPageId();
	}
}
