package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * Base of the configure panels of event nodes (broadcast, wait for an event). The node keeps the
 * event it sends or waits for (event, eventName, eventType) and the bill entity the event is
 * about (entityNumber, entityId, entityName). The panel picks the event from the business event
 * list and the entity from the entity picker.
 */
public abstract class AbstractWorkflowEventConfigurePlugin extends AbstractWorkflowConfigurePlugin {

	/** The business event list the event is picked from. */
	protected static final String EVENT_FORMID = "evt_event";

	protected static final String FIELD_EVENTNAME = "eventname";

	protected static final String FIELD_EVENTTYPE = "eventtype";

	protected static final String FIELD_EVENT = "event";

	protected static final String FIELD_ENTITYNAME = "entityname";

	protected static final String FIELD_ALLOWSTARTPROCESS = "allowstartprocess";

	/** The model type (AuditFlow, BizFlow …) of the diagram the node belongs to. */
	protected String getModelType() {
		return modelType;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both fields open a picker. A text field with a button reacts to the button, any other
		// control to a click, and a field missing from the form is skipped.
		for (String key : new String[] {FIELD_EVENTNAME, FIELD_ENTITYNAME}) {
			Control c = getView().getControl(key);
			if (c instanceof TextEdit) {
				((TextEdit) c).addButtonClickListener(this);
			} else if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		if (FIELD_EVENTNAME.equals(key)) {
			ListShowParameter parameter = ShowFormHelper.createShowListForm(EVENT_FORMID, false);
			parameter.setCaption(ResManager.loadKDString("选择事件", "AbstractWorkflowEventConfigurePlugin_1",
					"bos-wf-formplugin", new Object[0]));
			// The field key is the action id, which closedCallBack matches on.
			parameter.setCloseCallBack(new CloseCallBack(this, FIELD_EVENTNAME));
			getView().showForm(parameter);
		} else if (FIELD_ENTITYNAME.equals(key)) {
			DesignerModelUtil.openSelectEntitiesPage(getView(), this, FIELD_ENTITYNAME);
		} else {
			// Other controls go to the base panel.
			super.click(evt);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (FIELD_EVENTNAME.equals(evt.getActionId())) {
			// Null data means the picker closed without a choice, so the node keeps its event.
			if (returnData != null) {
				eventCallBack(returnData);
			}
		} else if (FIELD_ENTITYNAME.equals(evt.getActionId())) {
			if (returnData instanceof Map) {
				// The picker's map is copied with string keys and string values, keeping nulls.
				// Any other return type is ignored.
				Map<String, String> data = new HashMap<>();
				((Map<?, ?>) returnData).forEach((k, v) -> data.put(String.valueOf(k), v == null ? null : v.toString()));
				entityCallBack(data);
			}
		} else {
			super.closedCallBack(evt);
		}
	}

	/**
	 * Shows the controls the event type needs: a business event (from the event center) is picked
	 * by name; with no type yet only the type shows.
	 */
	protected void initEventControlVisible(Object eventType) {
		boolean typed = WfUtils.isNotEmpty(eventType);
		// The type field always shows. The name and event fields show only once a type is set.
		getView().setVisible(Boolean.TRUE, FIELD_EVENTTYPE);
		getView().setVisible(typed, FIELD_EVENTNAME, FIELD_EVENT);
	}

	/**
	 * The event picker returned: a map with the event's id, number and name, which the node keeps.
	 */
	protected void eventCallBack(Object returnData) {
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<?, ?> data = (Map<?, ?>) returnData;
		// The node keeps the number as its event, or the id when the map has no number.
		Object number = data.get("number") != null ? data.get("number") : data.get("id");
		Object name = data.get("name");
		getModel().setValue(FIELD_EVENTNAME, name);
		// Key and value pairs: the event number under "event", the name under "eventName".
		setProperties("event", number, "eventName", name);
	}

	/**
	 * The entity picker returned (or the event named an entity): the node keeps the entity.
	 */
	protected void entityCallBack(Map<String, String> data) {
		getModel().setValue(FIELD_ENTITYNAME, data.get("name"));
		// A missing key stores null both in the field and in the node.
		setProperties("entityNumber", data.get("number"), "entityId", data.get("id"), "entityName", data.get("name"));
	}
}
