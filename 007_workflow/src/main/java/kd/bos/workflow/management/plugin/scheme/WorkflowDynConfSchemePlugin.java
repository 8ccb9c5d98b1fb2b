/*
 * Runs a dialog that creates a dynamic configuration scheme for a process definition. The user
 * enters a number, name, description and an application condition. The condition is edited in a
 * separate rule form: its JSON result is kept in the page cache, while the model field shows only
 * its display text. On confirm the code checks a specific permission, validates the inputs in
 * order, creates the scheme through the management service with the cached JSON, returns the
 * scheme's id, name, number and description to the parent, closes, and writes an operation log;
 * the dialog's procDefId custom parameter is read both when opening the rule form and when
 * creating the scheme.
 */
package kd.bos.workflow.management.plugin.scheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

public class WorkflowDynConfSchemePlugin extends AbstractWorkflowPlugin {

	private static final String BTN_CONFIRM = "btnok";

	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String DESCRIPTION = "description";
	private static final String CONDITION = "condition";

	/**
	 * Page cache key for the condition's JSON; the model's condition field holds only its display
	 * text.
	 */
	private static final String CONDITION_VALUE = "condition_value";

	/**
	 * Action id used both when showing the rule form and when matching its closed callback.
	 */
	private static final String CONDITIONAL_RULE = "conditional_rule";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { BTN_CONFIRM });

		// The condition field is a button edit, and a click on its button opens the rule form
		// through click.
		TextEdit condition = (TextEdit) this.getControl(CONDITION);
		condition.addButtonClickListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		// Clicks on the condition field's button and on the confirm button are the only keys
		// handled here.
		switch (ctrl.getKey()) {
		case CONDITION:
			this.openCondition();
			break;

		case BTN_CONFIRM:
			this.confirm();
			break;
		}
	}

	/**
	 * Returns the localized message of the first check that fails, or null when every check
	 * passes. The uniqueness query runs last, so the database is reached only after the cheaper
	 * checks pass.
	 */
	private String validate(String number, ILocaleString name, String condition) {
		if (WfUtils.isEmpty(number)) {
			return ResManager.loadKDString("方案编码不能为空！", "WorkflowDynConfSchemePlugin_1", "bos-wf-formplugin", new Object[0]);
		}
		// The number must start with a letter and continue with letters, digits or underscores;
		// for example "Scheme_1" passes and "1scheme" fails.
		if (!PluginUtil.matchPattern("^[A-Za-z][A-Za-z0-9_]*$", number)) {
			return ResManager.loadKDString("方案编码只能包含字母、数字、下划线，且必须以字母开头！",
					"WorkflowDynConfSchemePlugin_2", "bos-wf-formplugin", new Object[0]);
		}
		// Lowercasing first means "Order_SYNC2" is rejected just like "order_sync2", while
		// "order_synced" passes.
		String lowerNumber = number.toLowerCase();
		// numbers ending in "_sync" plus optional digits are not allowed
		if (lowerNumber.matches("((^[\\w]+)_sync)\\d*$")) {
			return ResManager.loadKDString("方案编码不能以 _sync+数字 结尾！",
					"WorkflowDynConfSchemePlugin_3", "bos-wf-formplugin", new Object[0]);
		}
		if (name == null || WfUtils.isEmpty(name.getLocaleValue())) {
			return ResManager.loadKDString("方案名称不能为空！", "WorkflowDynConfSchemePlugin_4", "bos-wf-formplugin", new Object[0]);
		}
		// Both the shown text and the cached JSON must be present, and closedCallBack is the only
		// place that sets the two together.
		if (WfUtils.isEmpty(condition) || WfUtils.isEmpty(this.getPageCache().get(CONDITION_VALUE))) {
			return ResManager.loadKDString("应用条件必须设置！", "WorkflowDynConfSchemePlugin_5", "bos-wf-formplugin", new Object[0]);
		}
		ManagementService service = this.getManagementService();
		// The uniqueness filter is on number alone and not on the process definition, so any
		// scheme with the same number blocks creation.
		Long count = service.getConfigSchemeCountByFilters(new QFilter[] { new QFilter(NUMBER, "=", number) });
		if (count > 0) {
			return ResManager.loadKDString("方案编码已存在！", "WorkflowDynConfSchemePlugin_6", "bos-wf-formplugin", new Object[0]);
		}
		return null;
	}

	/**
	 * Permission is checked before validation, so a user without it sees only the permission
	 * message.
	 */
	private void confirm() {
		// 插件中加入权限校验
		String featureID ="a479ec06000000ac";
		String appId= "wf_processdefinition";
		String itemId = "/8M2NEU9PFQV";
		
		// The current user's id string is parsed to a long and checked against the fixed feature,
		// app and item identifiers above.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), featureID, appId,itemId)) {
			this.getView() .showTipNotification(ResManager.loadKDString("您没有新增流程方案的权限。", "WorkflowDynamicConfigSchemePlugin_33", "bos-wf-formplugin", new Object[0]));
			return;
		}
		IDataModel model = this.getModel();
		String number = (String) model.getValue(NUMBER);
		// 校验
		ILocaleString name = (ILocaleString) model.getValue(NAME);
		String condition = (String) this.getModel().getValue(CONDITION);
		String result = this.validate(number, name, condition);
		if (result != null) {
			this.getView().showTipNotification(result);
			return;
		}
		
		// The displayed text is replaced by the cached JSON, so the scheme stores the full rule
		// rather than its caption.
		condition = this.getPageCache().get(CONDITION_VALUE);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// procDefId comes from the dialog's custom parameters, and the cast expects a Long there.
		Long procDefId = (Long) parameter.getCustomParam("procDefId");

		ILocaleString description = (ILocaleString) model.getValue(DESCRIPTION);

		DynamicConfigSchemeEntity scheme = this.getManagementService().createDynamicConfigScheme(procDefId, number,
				condition, name, description);

		// The parent receives the new scheme's id together with the entered name, number and
		// description.
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put(NAME, name);
		ret.put(NUMBER, number);
		ret.put(DESCRIPTION, description);
		ret.put("id", scheme.getId());

		this.getView().returnDataToParent(ret);
		this.getView().close();

		// The log entry records the id, name and number as read back from the created scheme.
		WfUtils.addLog("wf_processdynamicconfig",
				ResManager.loadKDString("新增流程方案", "WorkflowDynConfSchemePlugin_8", "bos-wf-formplugin", new Object[0]),
				String.format(ResManager.loadKDString("方案ID: [%s] 名称: %s 编码: %s", "WorkflowDynConfSchemePlugin_9",
						"bos-wf-formplugin", new Object[0]), scheme.getId(), scheme.getName().getLocaleValue(),
						scheme.getNumber()));
	}

	/**
	 * Opens the rule form for the same process definition, typed as a configuration-scheme rule.
	 * When a rule was already chosen, its JSON is passed as value so the form starts from it.
	 */
	private void openCondition() {
		Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("procDefId", procDefId);
		params.put("openType", "managermentCenter");
		String type = ConditionalRuleType.configScheme.toString();
		params.put("type", type);

		String value = this.getPageCache().get(CONDITION_VALUE);
		if (value != null) {
			params.put("value", value);
		}

		String caption = ConditionalRuleType.getTypeName(type);
		FormShowParameter parameter = this.getShowParameter(CONDITIONAL_RULE, "wf_conditionrule_update", caption,
				params);
		parameter.setShowTitle(false);
		this.getView().showForm(parameter);
	}

	/**
	 * Only a String result from the rule form is used; any other action or return type, such as
	 * closing without data, leaves the current condition unchanged.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		if (CONDITIONAL_RULE.equals(actionId) && returnData instanceof String) {
			String json = (String) returnData;
			ConditionalRuleEntity entity = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(json);
			// The field shows the rule's localized display text, while the cache keeps the JSON
			// for validate and confirm.
			this.getModel().setValue(CONDITION, entity.getShowtext().getLocaleValue());
			this.getPageCache().put(CONDITION_VALUE, json);
		}
	}
}
