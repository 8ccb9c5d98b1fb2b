package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * The condition rule page (wf_conditionrule_update), opened with the rule's "type", its current
 * rule as JSON ("value", else the stored rule's id "condruleid") and "openType": OK gives the rule
 * (its expression, and its text, the expression when none is given) back, as the rule's JSON to
 * the management centre, else as a map (empty for no expression).
 */
public class WorkflowConditionRulePlugin extends AbstractWorkflowPlugin {

	private static final String BTN_OK = "btnok";
	private static final String EXPRESSION = "expression";
	private static final String SHOWTEXT = "showtext";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String value = getView().getFormShowParameter().getCustomParam("value");
		// without the rule's JSON the management centre gives the stored rule's id
		String ruleId = getView().getFormShowParameter().getCustomParam(ManagementConstants.CONDITIONNAL_RULE_ID);
		// Only an all-digit id is looked up. A stored rule that no longer exists leaves both
		// fields empty.
		if (WfUtils.isEmpty(value) && ruleId != null && ruleId.matches("\\d+")) {
			ConditionalRuleEntity stored = getRepositoryService().findEntityById(Long.valueOf(ruleId), "wf_conditionalrule");
			value = stored == null ? null : ConditionalRuleConvertUtil.conditionalRuleToJson(stored);
		}
		if (WfUtils.isNotEmpty(value)) {
			JSONObject rule = JSON.parseObject(value);
			getModel().setValue(EXPRESSION, rule.getString(EXPRESSION));
			getModel().setValue(SHOWTEXT, DesignerPluginUtil.getLocaleValue(rule.get(SHOWTEXT)));
		}
	}

	@Override
	public void click(EventObject evt) {
		if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
			return;
		}
		FormShowParameter parameter = getView().getFormShowParameter();
		String expression = (String) getModel().getValue(EXPRESSION);
		String text = (String) getModel().getValue(SHOWTEXT);
		// With no text the expression itself is shown. For example, expression "a>1" with empty
		// text gives show text "a>1".
		LocaleString showText = new LocaleString(WfUtils.isEmpty(text) ? expression : text);
		String type = parameter.getCustomParam("type");
		// The open type decides the shape returned: the management centre gets the rule's JSON,
		// any other opener gets a map.
		if ("managermentCenter".equals(parameter.getCustomParam("openType"))) {
			ConditionalRuleEntity rule = new ConditionalRuleEntityImpl();
			rule.setExpression(expression);
			rule.setShowtext(showText);
			rule.setType(type);
			getView().returnDataToParent(ConditionalRuleConvertUtil.conditionalRuleToJson(rule));
		} else {
			Map<String, Object> rule = new HashMap<>();
			// An empty expression returns an empty map, with no type or text.
			if (WfUtils.isNotEmpty(expression)) {
				rule.put(EXPRESSION, expression);
				rule.put(SHOWTEXT, showText);
				rule.put("type", type);
			}
			getView().returnDataToParent(rule);
		}
		// The page closes only after the data has been returned.
		getView().close();
	}
}
