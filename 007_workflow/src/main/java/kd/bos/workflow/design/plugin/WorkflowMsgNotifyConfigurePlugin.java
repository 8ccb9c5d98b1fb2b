/*
 * Backs a workflow designer form that edits a flow node's two message grids, "inmsg" (notify) and
 * "outmsg" (copy), each row holding send timing, channel, message type, content, subject,
 * receivers and a send rule. On new data it fills the combo lists, reads both arrays from the
 * node's properties (converting an older single "message" model when needed) and loads the grids,
 * then hides columns or tabs by node type. Button clicks on content, rule and receiver fields open
 * modal forms, and closedCallBack writes their results back into the focused row. The page cache
 * links initNotifytype, afterAddRow and beforeClosed through the default channel and cached
 * participant data.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.ParticipantConfigureHelper;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

/**
 * 消息抄送、通知配置
 */
public class WorkflowMsgNotifyConfigurePlugin extends AbstractWorkflowConfigurePlugin {

	/**
	 * Every grid field key is built from the grid key plus a suffix, so "inmsg" fields start with
	 * "inmsg_" and "outmsg" fields with "outmsg_"; isOnlyEmailChannel relies on this when it
	 * appends "_notifytype" to a grid key.
	 */
	private static final String INENTRY = "inmsg";
	private static final String OUTENTRY = "outmsg";
	private static final String OUTENTRY_SENDEVT = OUTENTRY + "_sendevt";
	private static final String OUTENTRY_NOTIFYTYPE = OUTENTRY + "_notifytype";
	private static final String INENTRY_NOTIFYTYPE = INENTRY + "_notifytype";
	private static final String INENTRY_SENDEVT = INENTRY + "_sendevt";

	private static final String OUTMSG_RULE = OUTENTRY + "_rule";
	/**
	 * Keys starting with "sv_" are the display fields that carry a button; their real values sit
	 * in the field of the same name without the prefix.
	 */
	private static final String SV_OUTMSG_RULE = "sv_" + OUTENTRY + "_rule";
    private static final String INMSG_RULE = INENTRY + "_rule";
    private static final String SV_INMSG_RULE = "sv_" + INENTRY + "_rule";
	
	private static final String OUTENTRY_CONTENT = OUTENTRY + "_content";
	private static final String INENTRY_CONTENT = INENTRY + "_content";
	private static final String OUTENTRY_NOTIFYSUBJECT = OUTENTRY + "_notifysubject";
	private static final String INENTRY_NOTIFYSUBJECT = INENTRY + "_notifysubject";
	private static final String OUTENTRY_RECEIVER = OUTENTRY + "_receiver";
	private static final String INENTRY_RECEIVER = INENTRY + "_receiver";
	private static final String SV_OUTENTRY_RECEIVER = "sv_" + OUTENTRY + "_receiver";
	private static final String SV_INENTRY_RECEIVER = "sv_" + INENTRY + "_receiver";
	private static final String OUTMSG_ID = OUTENTRY + "_id";
	private static final String INMSG_ID = INENTRY + "_id";
	
	private static final String INENTRY_MESSAGETYPE = INENTRY + "_messagetype";
	private static final String OUTENTRY_MESSAGETYPE = OUTENTRY + "_messagetype";
	private static final String INENTRY_NOTIFY = INENTRY + "_notify";
	private static final String OUTENTRY_NOTIFY = OUTENTRY + "_notify";

	/**
	 * Page cache key for the default channel; initNotifytype writes it only when exactly one
	 * channel is configured, and afterAddRow reads it.
	 */
	private static final String DEFNOTITYPE = "defNotifyType";
	private static final String DEALTABID = "tabpageap_deal";
	private static final String ENTITY_PARTICIPANT_IN = "in_participant_entity";
	private static final String BTN_ADD_PAR_IN = "in_add_participant";
	private static final String PARTICIPANT_PICTURE_IN = "participant_picture_in";
	private static final String PARTICIPANT_VALUE_PREFIX_IN = "participant_sv_prefix_in";
	private static final String PARTICIPANT_SHOWVALUE_IN = "participant_showvalue_in";
	
	private static final String ENTITY_PARTICIPANT_OUT = "out_participant_entity";
	private static final String BTN_ADD_PART_OUT = "out_add_participant";
	private static final String PARTICIPANT_PICTURE_OUT = "participant_picture_out";
	private static final String PARTICIPANT_VALUE_PREFIX_OUT = "participant_sv_prefix_out";
	private static final String PARTICIPANT_SHOWVALUE_OUT = "participant_showvalue_out";
	private static final String NOTIFYTYPE = "notifyType";
	private static final String NOTIFY = "notify";
	private static final String REPORTTYPE = "reportType";
	private static final String REFERENCEPERSON = "referencePerson";
	private static final String PERSONRELATION = "personRelation";
	private static final String RECEIVER = "receiver";

	@Override
	public void initialize() {

		// The parent's setup runs first, and this list then passes the participant entity,
		// picture, prefix and show-value keys and the two rule display keys to
		// addExclusiveProperty.
		super.initialize();
		/* 互斥 */
		addExclusiveProperty(new String[] {ENTITY_PARTICIPANT_IN, ENTITY_PARTICIPANT_OUT, PARTICIPANT_PICTURE_OUT, PARTICIPANT_VALUE_PREFIX_OUT, 
				PARTICIPANT_SHOWVALUE_OUT, PARTICIPANT_PICTURE_IN,PARTICIPANT_VALUE_PREFIX_IN,PARTICIPANT_SHOWVALUE_IN,SV_OUTMSG_RULE,
				SV_INMSG_RULE});
	}
	
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		
		// Each of these six fields routes its button click to click(), which picks a dialog by the
		// field key.
		TextEdit outContent = getControl(OUTENTRY_CONTENT);
		outContent.addButtonClickListener(this);
		TextEdit inContent = getControl(INENTRY_CONTENT);
		inContent.addButtonClickListener(this);
		TextEdit outmsgRule = getControl(SV_OUTMSG_RULE);
		outmsgRule.addButtonClickListener(this);
		TextEdit inmsgRule = getControl(SV_INMSG_RULE);
		inmsgRule.addButtonClickListener(this);
		
		TextEdit outEntryReceiver = getControl(SV_OUTENTRY_RECEIVER);
		outEntryReceiver.addButtonClickListener(this);
		TextEdit inEntryReceiver = getControl(SV_INENTRY_RECEIVER);
		inEntryReceiver.addButtonClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);
		
		// The combo items are filled before the grids are loaded, and initNotifytype also stores
		// the default channel that afterAddRow uses for new rows.
		initSendTimeItems();
		
		initNotifytype();
		loadMessageType();
		
		JSONObject properties = getCellProperties();
		// getMessage may convert and rewrite an old node model, so it runs before either grid is
		// loaded.
		JSONArray inMsg = getMessage(properties, INENTRY);
		JSONArray outMsg = getMessage(properties, OUTENTRY);

		// 初始化消息tab
		initMessageGrid(inMsg, outMsg);
		
		initControlVisible();
	}

	private void initSendTimeItems() {

		// 获取消息抄送表格列表中“发送时机”下拉列表项
		initSendTimeWhenOut();

		// 获取消息通知表格列表中“发送时机”下拉列表项
		initSendTimeWhenIn();
	}
	
	private void initNotifytype() {

		// Channel combo items map each service name to its service key; because the map is keyed
		// by name, two services with the same name leave a single item.
		List<MessageServiceConfig> configs = getRepositoryService().getMessageConfigs();
		Map<String, Object> items = new LinkedHashMap<String, Object>();
		if (configs != null && configs.size() > 0) {
			StringBuilder notifyType = new StringBuilder();
			for (MessageServiceConfig config : configs) {
				items.put(config.getServiceName(), config.getServiceKey());
				// 获取默认服务
				if (config.isDefaultService()) {
					notifyType.append(config.getServiceKey()).append(',');
				}
			}
			// A default is cached only when exactly one channel item exists; with several
			// channels, new rows get no preset channel.
			if (items.size() == 1) {
				// 若只有一种消息通知服务，则作为默认值缓存；没有默认服务时取第一个
				if (notifyType.length() == 0) {
					notifyType.append(configs.get(0).getServiceKey());
				}
				if (notifyType.lastIndexOf(",") > -1) {
					getPageCache().put(DEFNOTITYPE, notifyType.substring(0, notifyType.length() - 1));
				} else {
					getPageCache().put(DEFNOTITYPE, notifyType.toString());
				}
			}
		}
		// 消息抄送表格
		PluginUtil.setComboForControl(items, (ComboEdit) getControl(OUTENTRY_NOTIFYTYPE));
		// 消息通知表格
		PluginUtil.setComboForControl(items, (ComboEdit) getControl(INENTRY_NOTIFYTYPE));
	}
	
	/**
	 * 加载消息类型列表
	 */
	private void loadMessageType(){
		Map<String, Object> sendEvt = new LinkedHashMap<String, Object>();
		if (BpmnModelUtil.instanceofUserTask(stencilType)) {
			sendEvt.put(WFMultiLangConstants.getMessageTypeTodoName(), "todo");
		}
		sendEvt.put(WFMultiLangConstants.getMessageTypeNotifyName(), "notify");
		PluginUtil.setComboForControl(sendEvt, (ComboEdit) getControl(INENTRY_MESSAGETYPE));
	}

	private void initMessageGrid(JSONArray inMsg, JSONArray outMsg) {

		// Calls the parent's loader directly, because this class overrides initEntryGridValue with
		// a no-op.
		super.initEntryGridValue((EntryGrid) getControl(INENTRY), inMsg);
		super.initEntryGridValue((EntryGrid) getControl(OUTENTRY), outMsg);
	}

	/**
	 * 重写父类的方法，不做处理，消息表格由initMessageGrid初始化
	 */
	@Override
	protected void initEntryGridValue(EntryGrid grid, JSONArray array){
		// Any call the parent makes with a grid does nothing here, so each grid is loaded only
		// once, through initMessageGrid.
		return;
	}

	/**
	 * 通知方式只保留已配置的消息服务，接收人列表转为JSON字符串
	 *
	 * @param grid    Entry表格
	 * @param obj     表格数据
	 * @param ctrlKey 表格字段key
	 * @return Object
	 */
	@Override
	protected Object getEntryFieldValue(EntryGrid grid, JSONObject obj, String ctrlKey) {

		// Builds the row value that is saved to the node: a channel list is filtered against the
		// configured services, and a receiver list is turned into a JSON string.
		Object val = super.getEntryFieldValue(grid, obj, ctrlKey);
		if ((val != null) && ctrlKey.contains("_notifytype")) {
			StringBuilder v = new StringBuilder();
			List<MessageServiceConfig> configs = getRepositoryService().getMessageConfigs();
			// Example: "email,,fax" with only "email" configured keeps "email,"; the match ignores
			// case but keeps the row's own spelling, and the trailing comma is then cut to give
			// "email".
			String[] types = ((String) val).split(",");
			for (String type : types) {
				if (StringUtils.isNotBlank(type)) {
					for (MessageServiceConfig cfg : configs) {
						if (cfg.getServiceKey().equalsIgnoreCase(type)) {
							v.append(type).append(',');
						}
					}
				}
			}
			String vstring = v.toString();

			if (WfUtils.isNotEmpty(v.toString())) {
				vstring = v.substring(0, v.length() - 1);
			}

			// When no channel matches, the result is an empty string rather than null.
			return vstring;
		} else if (val instanceof List) {
			if (INENTRY_RECEIVER.equals(ctrlKey) || OUTENTRY_RECEIVER.equals(ctrlKey)) {
                return JSON.toJSONString(val);
            }
		}

		return val;
	}

	private void initSendTimeWhenOut() {

		Map<String, Object> sendEvt = new LinkedHashMap<String, Object>();
		// "end" is always the first send-timing item for the copy grid.
		sendEvt.put(WFMultiLangConstants.getSentEvtOutName(), "end");

		JSONArray decisionOptions = null;
		try {
			JSONObject properties = getCellProperties();
			if (BpmnModelUtil.instanceofAuditTask(stencilType)) {
				decisionOptions = properties.getJSONArray("decisionOptions");
			} else if (BpmnModelUtil.instanceofUserTask(stencilType)) {
				decisionOptions = properties.getJSONArray("decisionOptions");
				// 人工活动，在没有decisionOptions的情况下应取出operation
				if (decisionOptions == null) {
					// A user task without decision options falls back to its "operation" array for
					// the timing items.
					decisionOptions = properties.getJSONArray("operation");
				}
			}

			// Options are only added when there are two or more; with a single option the list
			// keeps only "end". Each item maps the option's name to its number, so a repeated name
			// keeps the later number.
			if ((decisionOptions != null) && (decisionOptions.size() > 1)) {
				for (int i = 0; i < decisionOptions.size(); i++) {
					JSONObject node = decisionOptions.getJSONObject(i);
					sendEvt.put(node.getString("name"), node.getString("number"));
				}
			}
		} catch (Exception e) {
			// A failure shows an error and is logged, but the combo is still filled below with
			// whatever items were collected before it.
			getView().showErrorNotification(
					ResManager.loadKDString("初始化发送时机失败！", "WorkflowMsgNotifyConfigurePlugin_1", "bos-wf-formplugin", new Object[0]));
			log.error(WfUtils.getExceptionStacktrace(e));
		}

		PluginUtil.setComboForControl(sendEvt, (ComboEdit) getControl(OUTENTRY_SENDEVT));
	}

	private void initSendTimeWhenIn() {

		Map<String, Object> sendEvt = new LinkedHashMap<String, Object>();
		sendEvt.put(WFMultiLangConstants.getSentEvtInName(), "start");

		// 只有在人工活动中才可以选择“被驳回时”选项
		if (BpmnModelUtil.instanceofUserTask(stencilType) && !("BizFlowModel".equals(modelType))) {
			sendEvt.put(WFMultiLangConstants.getSentEvtInrejectName(), "reject");
		}

		PluginUtil.setComboForControl(sendEvt, (ComboEdit) getControl(INENTRY_SENDEVT));
	}

	/**
	 * 非人工活动隐藏发送时机列，通知节点隐藏处理消息页签
	 */
	private void initControlVisible() {

		if (!BpmnModelUtil.instanceofUserTask(stencilType)) {
			// For non-user tasks both send-timing columns are hidden, matching the timing lists,
			// which then hold only "start" or "end".
			getView().setVisible(Boolean.FALSE, INENTRY_SENDEVT, OUTENTRY_SENDEVT);
			if ("NotifyTask".equalsIgnoreCase(stencilType)) {
				getView().setVisible(Boolean.FALSE, DEALTABID);
				// 默认展开“待办消息”
				Tab tab = (Tab) getControl("messagetab");
				tab.activeTab("tabpageap_todo");
			}
		}
	}

	/**
	 * 获取消息
	 **/
	private JSONArray getMessage(JSONObject properties, String key) {

		// The page keeps its rows under the grid's key; a model made elsewhere has them under the model's name.
		JSONArray messages = (JSONArray) properties.getOrDefault(key, properties.get(key.equals(INENTRY) ? "inMsg" : "outMsg"));
		// Older models are converted for only one grid: "inmsg" for a NotifyTask node and "outmsg"
		// for every other node type.
		String entryKey = "NotifyTask".equalsIgnoreCase(stencilType) ? INENTRY : OUTENTRY;
		// 这里是兼容处理旧版本的节点消息
		if ((messages == null) && entryKey.equals(key)) {
			// The conversion runs only when neither the grid key nor the model name holds an
			// array.
			messages = compatibleMessage(properties);
		}
		return messages;
	}

	/**
	 * 兼容版本的messages
	 *
	 * @param properties 节点属性
	 * @return 转换后的消息配置信息
	 */
	private JSONArray compatibleMessage(JSONObject properties) {

		JSONArray val = null;
		if ("NotifyTask".equalsIgnoreCase(stencilType)) {
			// In a notify node the old fields sit directly on the node; they are replaced by
			// "inMsg" and removed only when the conversion yields at least one message.
			val = parseMessageModel(properties, "inMsg.receiver");
			if ((val != null) && (val.size() > 0)) {
				setProperty("inMsg", val);
				deleteProperties(itemId, "notifyType", "content", "notifyReceivers");
			}
		} else {
			// For other nodes the old settings sit under "message"; they convert to "outMsg" only
			// when "message.notify" is true, but "message" is deleted in either case.
			Boolean isNotify = (Boolean) DesignerModelUtil.getProperty(properties, "message.notify");
			if (null != isNotify && isNotify) {
				JSONObject oVal = (JSONObject) DesignerModelUtil.getProperty(properties, "message");
				val = parseMessageModel(oVal, "outMsg.receiver");
				setProperty("outMsg", val);
			}
			deleteProperty("message");
		}
		return val;
	}

	/**
	 * 消息抄送和通知的新老模型的兼容转换
	 *
	 * @param oVal 消息配置老模型值
	 * @return 消息配置新模型值
	 */
	protected JSONArray parseMessageModel(JSONObject oVal, String propertyName) {

		JSONArray val = new JSONArray();
		JSONObject message = new JSONObject();
		// A missing "notify" flag becomes true. Every converted message gets "start" timing and
		// the "notify" type, because the old model had neither.
		message.put(NOTIFY, oVal.get(NOTIFY) == null ? Boolean.TRUE : oVal.get(NOTIFY));
		message.put(NOTIFYTYPE, oVal.get(NOTIFYTYPE));

		// 兼容老版本的消息模型，设置默认为流程启动时发送
		message.put("sendEvt", "start");
		// 这里老消息没有消息类型，设置默认为通知
		message.put("messageType", "notify");

		message.put("content", oVal.get("content"));

		Object receiver = oVal.get("notifyReceivers");
		JSONArray arr = null;
		// Old receivers are either a bare array or an object whose "participant" field holds the
		// array.
		if (receiver instanceof JSONArray) {
			arr = (JSONArray) receiver;
		} else if ((receiver instanceof JSONObject) && (((JSONObject) receiver).get("participant") != null)) {
			arr = (JSONArray) ((JSONObject) receiver).get("participant");
		}

		if ((arr != null) && (arr.size() > 0)) {
			JSONArray receivers = new JSONArray();
			for (int i = 0; i < arr.size(); i++) {
				JSONObject receiverItem = arr.getJSONObject(i);
				String type = receiverItem.getString("type");
				String value = receiverItem.getString("value");
				// Only three old receiver kinds are mapped: the process initiator becomes a
				// "relation" receiver pointing at the initiator's own record, PERSON keeps its
				// value with the person picker form id, and RELATION copies its relation fields.
				// Any other type is dropped.
				if ("PROCESSPERSON".equalsIgnoreCase(type) && "initiator".equalsIgnoreCase(value)) {
					JSONObject newReceiver = new JSONObject();
					newReceiver.put("defaultCondition", Boolean.FALSE);
					newReceiver.put("description",
							ResManager.loadKDString("关系：流程-流程发起人本人", "WorkflowMsgNotifyConfigurePlugin_2",
									"bos-wf-formplugin", new Object[0]));
					newReceiver.put("type", "relation");
					newReceiver.put(REPORTTYPE, "admin_org");
					newReceiver.put("property", propertyName);
					newReceiver.put("value", ResManager.loadKDString("流程-流程发起人本人", "WorkflowMsgNotifyConfigurePlugin_3",
							"bos-wf-formplugin", new Object[0]));
					newReceiver.put("roleId", "0");
					newReceiver.put(REFERENCEPERSON, "PROC_initiator");
					newReceiver.put(PERSONRELATION, "self");

					receivers.add(newReceiver);
				} else if ("PERSON".equalsIgnoreCase(type)) {
					JSONObject newReceiver = new JSONObject();
					newReceiver.put("openpagebyformid", "bos_usertreelistf7_part");
					newReceiver.put("selectedType", "person");
					newReceiver.put("property", propertyName);
					newReceiver.put("type", "person");
					newReceiver.put("value", value);
					receivers.add(newReceiver);
				} else if ("RELATION".equalsIgnoreCase(type)) {
					JSONObject newReceiver = new JSONObject();
					newReceiver.put(REPORTTYPE, receiverItem.getString(REPORTTYPE));
					newReceiver.put("defaultCondition", receiverItem.getBoolean("defaultCondition"));
					newReceiver.put("value", receiverItem.getString("value"));
					newReceiver.put("mainDescription", receiverItem.getString("mainDescription"));
					newReceiver.put("type", receiverItem.getString("type"));
					newReceiver.put("property", propertyName);
					newReceiver.put("orgUnitId", receiverItem.getString("orgUnitId"));
					newReceiver.put(REFERENCEPERSON, receiverItem.getString(REFERENCEPERSON));
					newReceiver.put(PERSONRELATION, receiverItem.getString(PERSONRELATION));
					receivers.add(newReceiver);
				}
			}
			// When the old list is missing or empty, no receiver key is set, so the check below
			// drops the message.
			message.put(RECEIVER, receivers);
		}

		// 只有存在内容和接收人时才保留该消息
		if (WfUtils.isNotEmpty(message.getString("content")) && (!WfUtils.isNullObject(message.getJSONArray(RECEIVER)))) {
			val.add(message);
		}
		return val;
	}

	@Override
	public void click(EventObject evt) {

		// Each button key maps to one dialog; other keys go to the parent. For receivers, sign
		// picks the "in" or "out" variant.
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		String sign = "";

		if (OUTENTRY_CONTENT.equals(key)) {
			showContent(OUTENTRY, OUTENTRY_CONTENT);
		} else if (INENTRY_CONTENT.equals(key)) {
			showContent(INENTRY, INENTRY_CONTENT);
		} else if (SV_OUTMSG_RULE.equals(key)) {
			showMsgSendRule(OUTENTRY, SV_OUTMSG_RULE);
		} else if (SV_INMSG_RULE.equals(key)) {
            showMsgSendRule(INENTRY, SV_INMSG_RULE);
        } else if (SV_OUTENTRY_RECEIVER.equals(key)) {
			sign = "out";
			showMseReceiver(sign);
		} else if (SV_INENTRY_RECEIVER.equals(key)) {
			sign = "in";
			showMseReceiver(sign);
		} else {
			super.click(evt);
		}
	}

	private void showMseReceiver(String sign) {
		// Opens the receiver editor as a modal form, passing the node id, the whole model JSON and
		// the focused row's current receiver value.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_nodemes_receiver");
		parameter.setCustomParam("itemId", itemId);
		parameter.setCustomParam("ModelJson", getModelJsonString());
		String receiver = "in".equals(sign) ? INENTRY_RECEIVER : OUTENTRY_RECEIVER;
		Object value = getModel().getValue(receiver,
				getEntryEntityFocusRow("in".equals(sign) ? INENTRY : OUTENTRY));
		parameter.setCustomParam("data", value);
		String actionId = "in".equals(sign) ? BTN_ADD_PAR_IN : BTN_ADD_PART_OUT;
		// Only the notify grid asks the receiver form for a source element.
		parameter.setCustomParam("needSourceElement", BTN_ADD_PAR_IN.equals(actionId));
		// The action id is the add-participant key, which closedCallBack routes to
		// updateMessageReceivers.
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(parameter);
	}

	private void showMsgSendRule(String entryEntityName, String actionId) {
		int focusRow = getEntryEntityFocusRow(entryEntityName);
		// The rule is read from the node's "rule" property on the focused row, and the display
		// field's key becomes the callback action id.
		openConditionalRule(getView(), getCellProperties(), getModelJsonString(), itemId, ConditionalRuleType.msgSendRule, entryEntityName, focusRow, "rule", actionId);
	}

	/**
	 * Opens the conditional-rule editor for one row of a message array in the node properties and
	 * returns the new page id. It expects the array to exist under entryEntityName and focusRow to
	 * index one of its rows.
	 */
	public static String openConditionalRule(IFormView view, JSONObject properties, String modelJson, String itemId,
			ConditionalRuleType type, String entryEntityName, int focusRow, String property, String actionId) {
		JSONArray entryEntityProperties = (JSONArray) DesignerModelUtil.getProperty(properties, entryEntityName);
		JSONObject focusRowProperties = entryEntityProperties.getJSONObject(focusRow);
		JSONObject conditionRule = null;
		// A blank rule opens the editor with a null value; a stored map is converted to a
		// JSONObject so it can be sent as a JSON string.
		if (!WfUtils.isEmptyString(focusRowProperties.get(property))) {
			// a row's rule is kept on the node as a map
			conditionRule = (JSONObject) JSON.toJSON(focusRowProperties.get(property));
		}

		String typeStr = type.toString();

		Map<String, Object> context = new HashMap<>();
		context.put("type", typeStr);
		context.put("model", modelJson);
		context.put("property", property);

		Map<String, Object> nodeProperties = new HashMap<>();
		nodeProperties.put("itemId", itemId);
		context.put("nodeProperties", nodeProperties);

		Map<String, Object> params = new HashMap<>();
		params.put("context", context);
		params.put("value", conditionRule != null ? conditionRule.toJSONString() : null);
		// 消息通知的发送规则需要来源元素
		params.put("needSourceElement", "sv_inmsg_rule".equals(actionId));

		String typeName = ConditionalRuleType.getTypeName(typeStr);

		FormShowParameter parameter = getFormShowParameter(view, "wf_conditionrule_update", actionId);
		parameter.setShowTitle(false);
		parameter.setCaption(typeName);
		parameter.setCustomParams(params);
		// The scheme flags are copied from the designer view's own show parameters so the editor
		// runs in the same scheme.
		parameter.setCustomParam("isDefaultScheme", view.getFormShowParameter().getCustomParam("isDefaultScheme"));
		parameter.setCustomParam("schemeId", view.getFormShowParameter().getCustomParam("schemeId"));
		parameter.setHasRight(true);
		view.showForm(parameter);

		return parameter.getPageId();
	}

	private static FormShowParameter getFormShowParameter(IFormView view, String formId, String actionId) {
		FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
		// 取第一个插件作为回调对象
		IFormPlugin plugin = pluginProxy.getPlugIns().get(0);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}

	private void showContent(String entryId, String actionId) {

		JSONObject properties = getCellProperties();
		String modelJson = getModelJsonString();
		String entityNumber = null;
		// The entity offered to the content editor depends on the node type: an AutoTask uses its
		// service entity or else the process entity; a BillTask's notify content uses its source
		// entity; other user tasks and call activities use their own entityNumber; any other node
		// uses the process entity "entraBill".
		if ("AutoTask".equals(stencilType)) {
			String entityId = (String) DesignerModelUtil.getProperty(properties, "service.entityId");
			if (WfUtils.isNotEmpty(entityId)) {
				entityNumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
			} else {
				// 未配置实体时取流程的主实体
				JSONObject processProps = getProcessProperties();
				entityNumber = (String) processProps.get("entraBill");
			}
		} else if (BpmnModelUtil.instanceofUserTask(stencilType)) {
			if ("BillTask".equals(stencilType) && INENTRY_CONTENT.equals(actionId)) {
				entityNumber = (String) DesignerModelUtil.getProperty(properties, "sourceEntityNumber");
			} else {
				entityNumber = (String) DesignerModelUtil.getProperty(properties, "entityNumber");
			}
		} else if ("CallActivity".equals(stencilType)) {
			entityNumber = (String) DesignerModelUtil.getProperty(properties, "entityNumber");
		} else {
			JSONObject processProps = getProcessProperties();
			entityNumber = (String) processProps.get("entraBill");
		}

		// Without an entity the editor is not opened; a BillTask gets a tip about the source bill,
		// while other nodes get a general tip.
		if (WfUtils.isEmpty(entityNumber)) {
			if ("BillTask".equals(stencilType)) {
				getView().showTipNotification(ResManager.loadKDString("来源单据不能为空。","WorkflowMsgNotifyConfigurePlugin_6",
								"bos-wf-formplugin", new Object[0]));
			} else {
				getView().showTipNotification(ResManager.loadKDString("单据不能为空。","WorkflowMsgNotifyConfigurePlugin_7",
						"bos-wf-formplugin", new Object[0]));
			}

			return;
		}

		Map<String, Object> content = new HashMap<String, Object>();
		content.put("modelJson", modelJson);
		content.put("entityNumber", entityNumber);
		content.put("showTitle", Boolean.TRUE);
		content.put("operationSource", "flowNode");

		EntryGrid grid = getControl(entryId);
		int index = grid.getEntryState().getFocusRow();
		// Nothing opens when no row is focused, because the content belongs to one row.
		if (index > -1) {
			DynamicObject obj = getModel().getEntryRowEntity(entryId, index);
			boolean isOnlyEmail = isOnlyEmailChannel(entryId);
			if (obj != null) {
				String msgContent = (String) obj.get(INENTRY.equals(entryId) ? INENTRY_CONTENT : OUTENTRY_CONTENT);
				String msgTitle = (String) obj
						.get(INENTRY.equals(entryId) ? INENTRY_NOTIFYSUBJECT : OUTENTRY_NOTIFYSUBJECT);
				// The row's current text is passed only when content or subject is set; for an
				// email-only row it is also passed as the email fields that the email editor uses.
				if ((WfUtils.isNotEmpty(msgContent)) || (WfUtils.isNotEmpty(msgTitle))) {
					Map<String, Object> val = new HashMap<String, Object>();
					val.put("content", msgContent);
					val.put("title", msgTitle);
					content.put("value", SerializationUtils.toJsonString(val));
					if (isOnlyEmail) {
						content.put("emailTitle", msgTitle);
						content.put("emailContent", msgContent);
					}
				}
			}
			content.put("FROM", "MSG");

			// 只在通道为邮件通道时使用邮件内容界面
			String openPageFormId = isOnlyEmail ? "wf_emailcontent" : "wf_msgcontent";
			// The callback action id is the content field key, which closedCallBack routes to
			// setContent.
			showForm(actionId, openPageFormId,
					ResManager.loadKDString("消息内容", "WorkflowMsgNotifyConfigurePlugin_4", "bos-wf-formplugin",
							new Object[0]),
					content);
		}
	}

	/**
	 * 是否只使用邮件通道
	 *
	 * @param entryId 分录标识
	 */
	private boolean isOnlyEmailChannel(String entryId) {

		boolean isOnlyEmail = Boolean.FALSE;
		// Reads the row's channel list through the grid key plus "_notifytype".
		Object channelValue = getModel().getValue(entryId + "_notifytype");

		if (channelValue != null) {

			String cv = (String) channelValue;
			// 去除首末位置的逗号
			cv = cv.startsWith(",") ? cv.substring(1, cv.length()) : cv;
			cv = cv.endsWith(",") ? cv.substring(0, cv.length() - 1) : cv;
			if ("email".equalsIgnoreCase(cv)) {
				isOnlyEmail = Boolean.TRUE;
			}
		}
		return isOnlyEmail;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		String actionId = evt.getActionId();
		// Any close that does not return a map, such as a cancel, changes nothing.
		if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		switch (actionId) {
			case OUTENTRY_CONTENT:
				setContent(OUTENTRY, returnData);
				break;
			case INENTRY_CONTENT:
				setContent(INENTRY, returnData);
				break;
			case BTN_ADD_PAR_IN:
				// The receiver form returns its list as a JSON string under "receivers", which is
				// parsed into a list of maps.
				String receiverStringIn = (String) returnData.get("receivers");
				List<Map<String, Object>> receiversIn = (List<Map<String, Object>>) SerializationUtils.fromJsonString(receiverStringIn, List.class);
				updateMessageReceivers(INENTRY, receiversIn);
				break;
			case BTN_ADD_PART_OUT:
				String receiverStringOut = (String) returnData.get("receivers");
				List<Map<String, Object>> receiversOut = (List<Map<String, Object>>) SerializationUtils.fromJsonString(receiverStringOut, List.class);
				updateMessageReceivers(OUTENTRY, receiversOut);
				break;
			case SV_OUTMSG_RULE:
				updateMsgSendRule(returnData, OUTENTRY, OUTMSG_RULE);
				break;
			case SV_INMSG_RULE:
				updateMsgSendRule(returnData, INENTRY, INMSG_RULE);
				break;
			default:
				super.closedCallBack(evt);
				break;
		}
	}

	@SuppressWarnings("unchecked")
	private void updateMsgSendRule(Object returnData, String entryEntityName, String propertyName) {
		int focusRow = getEntryEntityFocusRow(entryEntityName);
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			// An empty map clears the row's rule; a non-empty map is stored as a JSON string, but
			// only when a row is focused.
			if (data.isEmpty()) {
				getModel().setValue(propertyName, null, focusRow);
				return;
			}
			if (focusRow > -1)
				getModel().setValue(propertyName, SerializationUtils.toJsonString(data), focusRow);
		}
	}

	private void updateMessageReceivers(String msgEntryId, List<Map<String, Object>> receivers) {
		// A null list leaves both the stored JSON and the display text null, because
		// getReceiverShowText also returns null, so the row's receivers are cleared.
		String data = null;
		if (receivers != null) {
            data = SerializationUtils.toJsonString(receivers);
        }
		String receiverId = INENTRY.equals(msgEntryId) ? INENTRY_RECEIVER : OUTENTRY_RECEIVER;
		String receiverEntity = INENTRY.equals(msgEntryId) ? INENTRY : OUTENTRY;
		String svReceiverEntity = INENTRY.equals(msgEntryId) ? SV_INENTRY_RECEIVER : SV_OUTENTRY_RECEIVER;
		int rowIndex = getEntryEntityFocusRow(receiverEntity);
		getModel().setValue(receiverId, data, rowIndex);
		StringBuilder receiverShowText = getReceiverShowText(receivers);
		getModel().setValue(svReceiverEntity, receiverShowText, rowIndex);
	}
	
	private void setContent(String entry, Map<String, Object> returnData) {

		EntryGrid grid = getControl(entry);
		int index = grid.getEntryState().getFocusRow();
		if (index > -1) {
			String content = (String) returnData.get("content");
			String title = (String) returnData.get("title");
			// Email-only rows return their text under the email keys, so those replace the plain
			// content and title.
			if (isOnlyEmailChannel(entry)) {
				content = (String) returnData.get("emailContent");
				title = (String) returnData.get("emailTitle");
			}
			getModel().setValue(INENTRY.equals(entry) ? INENTRY_CONTENT : OUTENTRY_CONTENT, content, index);
			getModel().setValue(INENTRY.equals(entry) ? INENTRY_NOTIFYSUBJECT : OUTENTRY_NOTIFYSUBJECT, title, index);
		}
	}

	/**
	 * 获取表格单元格的值，接收人和发送规则字段需要特殊处理
	 *
	 * @param name   字段标识
	 * @param dynObj DynamicObject
	 * @return 单元格值
	 */
	@Override
	protected Object getGridCellVal(String name, DynamicObject dynObj) {

		// 消息抄送和消息通知的编辑接收人参与者，需要特殊处理接收者模型
		if (INENTRY_RECEIVER.equals(name) || (OUTENTRY_RECEIVER.equals(name))) {
			// A stored receiver JSON string is parsed back into an array, and each receiver's
			// "property" is set to "inMsg.receiver" or "outMsg.receiver" to match the grid.
			String data = dynObj.getString(name);
			if (WfUtils.isNotEmpty(data)) {
				try {
					JSONArray ret = JSONUtils.cast(data, JSONArray.class);
					if (ret != null && !ret.isEmpty()) {
						for (int i = 0; i < ret.size(); i++) {
							Map impl = (Map) ret.get(i);
							impl.put("property", INENTRY_RECEIVER.equals(name) ? "inMsg.receiver" : "outMsg.receiver");
						}
					}
					return ret;
				} catch (IOException e) {
					this.getView().showErrorNotification(String
							.format(ResManager.loadKDString("获取 %s 属性值失败！", "WorkflowMsgNotifyConfigurePlugin_5", "bos-wf-formplugin",
									new Object[0]), name));
					log.info(WfUtils.getExceptionStacktrace(e));
				}
			}
		} else if (INMSG_RULE.equals(name) || (OUTMSG_RULE.equals(name))) {
			// A stored rule string is parsed back into a map, and a blank value yields null.
			if (dynObj.get(name) != null && WfUtils.isNotEmpty(dynObj.get(name).toString())) {
				return SerializationUtils.fromJsonString(dynObj.get(name).toString(), Map.class);
			} else {
				return null;
			}
		}
		return super.getGridCellVal(name, dynObj);
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {

		super.afterAddRow(e);
		String gridKey = e.getEntryProp().getName();
		if(!isMessageSendGrid(gridKey)) {
            return;
        }
		// Only the first added row is filled with defaults.
		RowDataEntity[] data = e.getRowDataEntities();
		if ((data != null) && (data.length > 0)) {
			int index = data[0].getRowIndex();
			if (index > -1) {
				// The default channel is present only when initNotifytype cached it, meaning
				// exactly one channel is configured; otherwise the channel is left unset.
				String defNotifyType = getPageCache().get(DEFNOTITYPE);
				String receiver = null;
				if (gridKey.equals(INENTRY)) {
					// A new row takes receivers cached under the participant entity key, a fresh
					// element id, and defaults of "start", notify type and the notify flag for notify
					// messages.
					receiver = getPageCache().get(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_IN));
					getModel().setValue(INMSG_ID, BpmnDiffUtil.getListElementId("inMsg"), index);
					getView().getModel().setValue(INENTRY_RECEIVER, receiver, index);
					getView().getModel().setValue(INENTRY_SENDEVT, "start", index);
					getView().getModel().setValue(INENTRY_MESSAGETYPE, "notify", index);
					getView().getModel().setValue(INENTRY_NOTIFY, Boolean.TRUE, index);
					if (defNotifyType != null) {
						getView().getModel().setValue(INENTRY_NOTIFYTYPE, defNotifyType, index);
					}
				} else if (gridKey.equals(OUTENTRY)) {
					// A new copy row gets a fresh outMsg element id and defaults of "end", notify
					// type and the notify flag.
					receiver = getPageCache().get(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_OUT));
					getModel().setValue(OUTMSG_ID, BpmnDiffUtil.getListElementId("outMsg"), index);
					getView().getModel().setValue(OUTENTRY_RECEIVER, receiver, index);
					getView().getModel().setValue(OUTENTRY_MESSAGETYPE, "notify", index);
					getView().getModel().setValue(OUTENTRY_SENDEVT, "end", index);
					getView().getModel().setValue(OUTENTRY_NOTIFY, Boolean.TRUE, index);
					if (defNotifyType != null) {
						getView().getModel().setValue(OUTENTRY_NOTIFYTYPE, defNotifyType, index);
					}
				}
			}
		}
	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);

		String gridKey = e.getEntryProp().getName();
		if (!isMessageSendGrid(gridKey)) {
			return;
		}
	}

	private boolean isMessageSendGrid(String key) {

		return INENTRY.equals(key) || OUTENTRY.equals(key);
	}

	/**
	 * 获取分录字段显示值（多语言显示）
	 *
	 * @param property 属性名称
	 * @param value    值
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object getEntryFieldShowValue(String property, Object value) {
		// A rule is shown by its "showtext" entry for the current request language, whether it
		// comes as a JSON string or as a JSONObject; an empty object or a missing "showtext" shows
		// nothing.
		if ("rule".equals(property)) {
			if (!WfUtils.isEmptyString(value)) {
				String lang = RequestContext.get().getLang().toString();
				if (value instanceof String) {
					JSONObject josn = JSONObject.parseObject((String) value);
					if (!josn.isEmpty()) {
						return josn.getJSONObject("showtext").get(lang);
					} else {
						return null;
					}
				} else if (value instanceof JSONObject) {
					JSONObject data = (JSONObject) value;
					JSONObject showText = null;
					if (data.containsKey("showtext") && (showText = data.getJSONObject("showtext")) != null) {
						return showText.get(lang);
					} else {
						return null;
					}
				}
			}
		} else if ((value instanceof List) && RECEIVER.equals(property)) {
			List<Map<String, Object>> receiver = (List<Map<String, Object>>) value;
			// 拼接接收人显示文本
			StringBuilder receiverShowText = getReceiverShowText(receiver);
			return super.getEntryFieldShowValue(property, receiverShowText);
		}
		return super.getEntryFieldShowValue(property, value);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
        // The cached participant data for both grids is removed, so a later open of the form does
        // not reuse it.
        getPageCache().remove(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_IN));
        getPageCache().remove(ParticipantConfigureHelper.getDatasCacheKey(ENTITY_PARTICIPANT_OUT));
	}

	/**
	 * 拼接获取接收对象显示属性
	 *
	 * @param receivers 接收对象集合
	 * @return 经过格式化后的显示值
	 */
	private StringBuilder getReceiverShowText(List<Map<String, Object>> receivers) {
		StringBuilder receiverShowText = new StringBuilder();
		if (receivers != null && !receivers.isEmpty()) {
			int size = receivers.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> receiver = receivers.get(i);
				String receiver_prefix = ParticipantHelper.receiverPrefix((String) receiver.get("type"));
				String receiver_value = ParticipantConfigureHelper.getTextFromParams(receiver);
				receiverShowText.append(receiver_prefix).append(receiver_value);
				if (i < size - 1) {
					receiverShowText.append(' ');
					receiverShowText.append(';');
					receiverShowText.append(' ');
				}
			}
			return receiverShowText;
		} else {
			return null;
		}
	}

	/**
	 * 显示值被清空时，同步清空对应的规则或接收人值
	 *
	 * @param propName 属性名称key
	 * @param newValue 新值
	 * @param oldValue 旧值
	 * @param rowIndex 行索引
	 */
	@Override
	protected void propertyChanged(String propName,Object newValue, Object oldValue, int rowIndex) {
		// Only a blank new value gets special handling: clearing a display field also clears the
		// hidden value it stands for.
		if(StringUtils.isBlank(newValue)){
            if (SV_OUTMSG_RULE.equals(propName)) {
                getModel().setValue(OUTMSG_RULE, newValue, rowIndex);
                // After a rule is cleared, endInit is called on the model.
                getModel().endInit();
            } else if (SV_INMSG_RULE.equals(propName)) {
                getModel().setValue(INMSG_RULE, newValue, rowIndex);
                getModel().endInit();
            } else if (SV_OUTENTRY_RECEIVER.endsWith(propName) ) {
				// Clearing a receiver display also clears the stored receiver JSON before the
				// parent handles the change.
				getModel().setValue(OUTENTRY_RECEIVER, newValue, rowIndex);
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			}else if (SV_INENTRY_RECEIVER.endsWith(propName)){
				getModel().setValue(INENTRY_RECEIVER, newValue, rowIndex);
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			}else {
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
			}
		}else {
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}
	}
}
