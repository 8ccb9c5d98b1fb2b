/*
 * Drives the message template edit form: it fills the channel and type combos, rebuilds scene
 * numbers and names from the scene picker, checks fields before a save, opens modal forms to edit
 * the template text and business plugin, and keeps the template service cache in line with saved
 * records. afterBindData stores a JSON snapshot of the loaded type, channel, scene, entity number
 * and template number in the page cache. handleSceneKeys reads that snapshot to restore scenes,
 * beforeDoOperation reads it for the duplicate check, and afterSaveSuccessOperation reads it to
 * drop old cache keys. afterDoOperation then overwrites the snapshot after each successful save.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select runs for the scene picker;
 * registerListener attaches it only when the scene control exists on the form.
 */
public class MessageTemplatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static Log logger = LogFactory.getLog(MessageTemplatePlugin.class);

	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String WFTASK = "wf_task";

	private static final String EMAILCONTENT = "wf_emailcontent";

	private static final String TEMPLATECALLBACK = "templateCallBack";

	private static final String TEMPLATEBIZPLUGINCALLBACK = "templateBizPluginCallBack";

	private static final String SAVEOPERATION = "save";

	/**
	 * Field keys such as this one are compared against lowercased property and control keys, so
	 * they must stay lowercase.
	 */
	private static final String MSGTYPE = "msgtype";

	private static final String MSGCHANNEL = "msgchannel";

	private static final String MSGENTITY = "msgentity";

	private static final String MSGSCENE = "msgscene";

	/**
	 * Multi-select basedata field for scenes; propertyChanged turns its rows into the comma-joined
	 * MSGSCENE number string and the MSGSCENENAME locale names.
	 */
	private static final String MSGSCENEVALUE = "msgscenevalue";

	private static final String MSGSCENENAME = "msgscenename";

	private static final String SV_MSGTEMPLATE = "sv_msgtemplate";

	/**
	 * Locale field holding the stored template; SV_MSGTEMPLATE is the text field bound to the edit
	 * button, and the two are copied both ways in afterBindData and closedCallBack.
	 */
	private static final String MSGTEMPLATE = "msgtemplate";

	private static final String BIZPLUGIN = "bizPlugin";

	private static final String TPLCONTENT = "tplContent";

	/**
	 * Page cache key for the JSON snapshot of the last loaded or saved key values; the *_UP
	 * constants and NUMBER are the JSON keys inside it.
	 */
	private static final String INITCACHEKEY = "initCacheKey";

	private static final String MSGCHANNEL_UP = "msgChannel";

	private static final String MSGTYPE_UP = "msgType";

	private static final String ENTITYNUMBER = "entityNumber";

	private static final String MSGSCENE_UP = "msgScene";

	/**
	 * Scene number used when no scene is chosen; beforeDoOperation runs its duplicate check only
	 * for this scene.
	 */
	private static final String DEFAULT = "default";

	private static final String MSG_TEMPLATE = "msg_template";

	/**
	 * 邮件模板标题键
	 */
	private static final String EMAILTITLE = "emailTitle";

	/**
	 * JSON key for the email body inside template content saved from the email form, read back in
	 * click.
	 */
	private static final String RMAILCONTENT = "emailContent";

	/**
	 * 自定义主题
	 */
	private static final String CUSTOMSUBJECT = "customSubject";

	/**
	 * Both text fields route button clicks to click(), which tells them apart by control key; they
	 * are cast without a null check, unlike the scene picker.
	 */
	@Override
	public void registerListener(EventObject event) {
		TextEdit tpl = (TextEdit) this.getView().getControl(SV_MSGTEMPLATE);
		tpl.addButtonClickListener(this);
		TextEdit bizPlugin = (TextEdit) this.getView().getControl("bizplugin");
		bizPlugin.addButtonClickListener(this);
		BasedataEdit bsdPrintTpl = (BasedataEdit) this.getView().getControl(MSGSCENEVALUE);
		if (bsdPrintTpl != null) {
			bsdPrintTpl.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// Lowercasing lets the comparisons match the lowercase key constants whatever case the
		// property name has.
		String propertyName = event.getProperty().getName().toLowerCase();
		// The entity decides whether the "task" type is offered, so the type combo is rebuilt
		// before the scenes are reset.
		if (MSGENTITY.equals(propertyName)) {
			initScene();
			handleSceneKeys();
		} else if (MSGTYPE.equals(propertyName) || MSGCHANNEL.equals(propertyName)) {
			handleSceneKeys();
		} else if (MSGSCENEVALUE.equals(propertyName)) {
			// Rebuilds both scene fields from scratch from the selected rows, so the result always
			// reflects the current selection order.
			DynamicObjectCollection sceneObject = (DynamicObjectCollection) this.getModel().getValue(MSGSCENEVALUE);
			StringBuilder sb = new StringBuilder();
			ILocaleString sbname = new LocaleString();
			// Example: rows A (zh "甲", en "A") and B (zh "乙", en "B") give MSGSCENE "A,B" and
			// names zh "甲,乙", en "A,B"; a comma follows every item except the last row.
			for (int i = 0; i < sceneObject.size(); i++) {
				DynamicObject scene = sceneObject.get(i).getDynamicObject("fbasedataid");
				String sceneNumber = scene.getString(NUMBER);
				ILocaleString sceneNames = scene.getLocaleString(NAME);
				for (Map.Entry<String, String> entry : sceneNames.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					StringBuilder newValue = new StringBuilder();
					// Each language is built separately, appending this scene's name to what
					// earlier rows left for the same language key.
					newValue.append(sbname.getItem(key) == null ? "" : sbname.getItem(key)).append(value);
					if (i == sceneObject.size() - 1) {
						sbname.setItem(key, newValue.toString());
					} else {
						sbname.setItem(key, newValue.append(',').toString());
					}
				}
				if (i == sceneObject.size() - 1) {
					sb.append(sceneNumber);
				} else {
					sb.append(sceneNumber).append(',');
				}
			}
			this.getModel().setValue(MSGSCENENAME, sbname);
			this.getModel().setValue(MSGSCENE, sb.toString());
		}
	}

	/**
	 * 当主页面的实体、消息类型、消息终端改变时，将适用条件置为空；编辑状态下若这三项与初始值一致，则恢复原适用条件。
	 */
	private void handleSceneKeys() {
		// Any change to entity, type or channel clears the picked scenes, because scenes already
		// used by other templates depend on all three.
		this.getModel().setValue(MSGSCENEVALUE, null);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status == OperationStatus.EDIT) {
			String msgType = (String) this.getModel().getValue(MSGTYPE);
			String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
			// A missing entity compares as "", so it never matches the number stored in the
			// snapshot.
			String entityNmber = (this.getModel().getValue(MSGENTITY) == null) ? ""
					: ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
			// The snapshot exists only if afterBindData saw an entity, so keyMaps is null for a
			// form opened without one.
			String initCacheKey = this.getPageCache().get(INITCACHEKEY);
			JSONObject keyMaps = JSONObject.parseObject(initCacheKey);
			// In edit status, returning to exactly the loaded type, channel and entity restores
			// the loaded scene string; only MSGSCENE is restored, not the picker rows.
			if (keyMaps != null && msgType.equals(keyMaps.get(MSGTYPE_UP))
					&& msgChannel.equals(keyMaps.get(MSGCHANNEL_UP))
					&& entityNmber.equals(keyMaps.get(ENTITYNUMBER))) {
				String oldScene = keyMaps.getString(MSGSCENE_UP);
				this.getModel().setValue(MSGSCENE, oldScene);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the Save operation is checked; other operations pass through unchanged.
		if (!(args.getSource() instanceof Save)) {
			return;
		}
		String number = ((String) this.getModel().getValue(NUMBER)).trim();
		String name = ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue().trim();
		StringBuilder sb = new StringBuilder();
		// Messages accumulate in sb so that all failed checks appear in one tip. For example, the
		// number "tpl_01" passes the \w-only pattern, while "tpl-01" fails.
		if (StringUtils.isBlank(number) || !PluginUtil.matchPattern("^[\\w]+$", number)) {
			sb.append(
					ResManager.loadKDString("消息模板编码请使用字母、数字、下划线的组合方式。 ", "MessageTemplatePlugin_23", "bos-message-formplugin"));
		}
		if (StringUtils.isBlank(name) || !PluginUtil.matchPattern("^[\\w\\u4e00-\\u9fa5-()]+$", name)) {
			sb.append(ResManager.loadKDString("消息模板名称请使用字母、中文、数字、下划线、括号或横线的组合方式 。",
					"MessageTemplatePlugin_24", "bos-message-formplugin"));
		}
		Object tplContent = this.getModel().getValue(SV_MSGTEMPLATE);
		Object bizPlugin = this.getModel().getValue(BIZPLUGIN);
		// At least one of template content or business plugin must be present.
		if (StringUtils.isBlank(tplContent) && StringUtils.isBlank(bizPlugin)) {
			sb.append(ResManager.loadKDString("消息模板或者业务插件至少录入一种。",
					"MessageTemplatePlugin_25", "bos-message-formplugin"));
		}
		// Any collected message cancels the save before scene defaulting, so a rejected save
		// leaves MSGSCENE untouched.
		if (StringUtils.isNotEmpty(sb)) {
			this.getView().showTipNotification(sb.toString());
			args.setCancel(true);
			return;
		}
		// An empty scene is saved as "default" with the localized name "无", the same default
		// initScene applies.
		Object sceneKey = this.getModel().getValue(MSGSCENE);
		if (sceneKey == null || StringUtils.isBlank(sceneKey)) {
			this.getModel().setValue(MSGSCENE, DEFAULT);
			this.getModel().setValue(MSGSCENENAME,
					MessageMultilangageUtils.getPromptWordLocaleString("无", "MessageTemplatePlugin_22",
							"bos-message-formplugin"));
		}
		// Scenes picked in the F7 already exclude those used by other templates, but "default" can
		// be set without the picker, so it is checked here against msg_template.
		if (DEFAULT.equals(this.getModel().getValue(MSGSCENE))) {
			String initCacheKey = this.getPageCache().get(INITCACHEKEY);
			String initScene = "";
			if (initCacheKey != null && StringUtils.isNotBlank(initCacheKey)) {
				initScene = JSONObject.parseObject(initCacheKey).getString(MSGSCENE_UP);
			}
			// This is true unless the snapshot scene equals "default". A record that was loaded or
			// last saved with the default scene skips the check, so it does not find itself; a new
			// record has no snapshot and is always checked.
			if (!StringUtils.isNotBlank(initScene) || !DEFAULT.equals(initScene)) {
				String entityNumber = ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
				String msgType = (String) this.getModel().getValue(MSGTYPE);
				String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
				String msgScene = (String) this.getModel().getValue(MSGSCENE);
				QFilter[] filters = { new QFilter(MSGENTITY, "=", entityNumber), new QFilter(MSGTYPE, "=", msgType),
						new QFilter(MSGCHANNEL, "=", msgChannel), new QFilter(MSGSCENE, "=", msgScene) };
				boolean tplFilterHasExit = QueryServiceHelper.exists(MSG_TEMPLATE, filters);
				if (tplFilterHasExit) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"业务实体在该适用条件下的模板已存在。", "MessageTemplatePlugin_16", "bos-message-formplugin"));
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Compares the operation key case-insensitively against "save".
		if (SAVEOPERATION.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				List<Object> tplIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
				if (!tplIds.isEmpty()) {
					// For a new record, the first saved id is reloaded and its modify date is set
					// to its create date, then it is saved again.
					if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
						DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplIds.get(0),
								MSG_TEMPLATE);
						tpl.set("modifydate", tpl.getDate("createdate"));
						SaveServiceHelper.save(new DynamicObject[] { tpl });
					}
					// The cache is refreshed only after a successful save; the snapshot is then
					// replaced with the saved values, so a later save drops the keys just written.
					afterSaveSuccessOperation();
					JSONObject savedFilter = new JSONObject();
					savedFilter.put(MSGTYPE_UP, this.getModel().getValue(MSGTYPE));
					savedFilter.put(MSGCHANNEL_UP, this.getModel().getValue(MSGCHANNEL));
					savedFilter.put(MSGSCENE_UP, this.getModel().getValue(MSGSCENE));
					savedFilter.put(ENTITYNUMBER,
							((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER));
					savedFilter.put(NUMBER, this.getModel().getValue(NUMBER));
					getPageCache().put(INITCACHEKEY, savedFilter.toJSONString());
				}
			} else {
				// On failure, an operate log entry is written with the template name followed by
				// the localized "保存失败".
				MessageUtils.addOperateLog(MSG_TEMPLATE,
						ResManager.loadKDString("保存消息模板", "MessageTemplatePlugin_0", "bos-message-formplugin"),
						this.getModel().getValue(NAME) + ResManager.loadKDString("保存失败", "MessageTemplatePlugin_1",
								"bos-message-formplugin"));
			}
		}
	}

	@Override
	public void afterBindData(EventObject event) {
		// initData runs first, so a blank scene is already "default" when it is read below and
		// stored in the snapshot.
		initData();
		String msgType = (String) this.getModel().getValue(MSGTYPE);
		String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
		String msgScene = (String) this.getModel().getValue(MSGSCENE);
		Object entity = this.getModel().getValue(MSGENTITY);
		String number = (String) this.getModel().getValue(NUMBER);
		ILocaleString msgTemplate = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);
		if (msgTemplate != null) {
			// Shows the stored locale template as plain text in the field whose button opens the
			// content editor.
			this.getModel().setValue(SV_MSGTEMPLATE, msgTemplate.toString());
		}
		// Without an entity no snapshot is stored; handleSceneKeys then restores nothing, and
		// afterSaveSuccessOperation drops no old keys.
		if (entity != null) {
			JSONObject orginalFilter = new JSONObject();
			orginalFilter.put(MSGTYPE_UP, msgType);
			orginalFilter.put(MSGCHANNEL_UP, msgChannel);
			orginalFilter.put(MSGSCENE_UP, msgScene);
			orginalFilter.put(ENTITYNUMBER, ((DynamicObject) entity).getString(NUMBER));
			orginalFilter.put(NUMBER, number);
			getPageCache().put(INITCACHEKEY, orginalFilter.toJSONString());
		}
		// Clears the dirty flag set by the setValue calls above, so that opening the form does not
		// count as an edit.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		DynamicObject entityObject = (DynamicObject) this.getModel().getValue(MSGENTITY);
		// Both buttons need an entity first, because both child forms or their parameters depend
		// on the entity number.
		if (entityObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择对应的实体。",
					"MessageTemplatePlugin_17", "bos-message-formplugin"));
			return;
		}
		if (SV_MSGTEMPLATE.equalsIgnoreCase(key)) {
			Object msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
			if (StringUtils.isBlank(msgChannel)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
						"MessageTemplatePlugin_18", "bos-message-formplugin"));
				return;
			} else {
				String category = "";
				// The message center channel has no msg_channel row here, so its category stays ""
				// and it gets the generic content form.
				if (!msgChannel.equals(MessageChannels.MC.getNumber())) {
					QFilter[] filters = { new QFilter(NUMBER, "=", msgChannel.toString()) };
					// Only the channel's category is needed; a channel number with no row shows
					// the same tip as an empty channel.
					DynamicObject channelDynamicObject = BusinessDataServiceHelper
							.loadSingle("msg_channel", "number,category", filters);
					if (null == channelDynamicObject) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
								"MessageTemplatePlugin_18", "bos-message-formplugin"));
						return;
					}
					category = channelDynamicObject.getString("category");
				}
				String tplContent = (String) this.getModel().getValue(SV_MSGTEMPLATE);
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				// Channels of category "email" get the email content form, which takes a title and
				// body separately.
				if ("email".equalsIgnoreCase(category)) {
					parameter.setFormId(EMAILCONTENT);
					parameter.setCaption(
							ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4", "bos-message-formplugin"));
					parameter.setCustomParam("entityNumber", entityObject.getString(NUMBER));
					parameter.setCustomParam("FROM", "task");
					parameter.setCustomParam("channel", msgChannel);
					if (StringUtils.isNotBlank(tplContent)) {
						// Content saved from the email form is a JSON map. For example,
						// {"emailTitle":"T","emailContent":"B"} opens with title T and body B,
						// while any other text opens as the body with an empty title.
						if (tplContent.contains(EMAILTITLE) || tplContent.contains(RMAILCONTENT)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> email = (Map<String, Object>) SerializationUtils.fromJsonString(tplContent,
									Map.class);
							parameter.setCustomParam(EMAILTITLE, email.get(EMAILTITLE));
							parameter.setCustomParam(RMAILCONTENT, email.get(RMAILCONTENT));
						} else {
							parameter.setCustomParam(EMAILTITLE, "");
							parameter.setCustomParam(RMAILCONTENT, tplContent);
						}
					}
				} else {
					// All other channels use the generic content form, which receives the whole
					// content string as "value".
					parameter.setFormId("wf_msgcontent");
					parameter.setCaption(
							ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4", "bos-message-formplugin"));
					parameter.setCustomParam("entityNumber", entityObject.getString(NUMBER));
					parameter.setCustomParam("FROM", "task");
					parameter.setCustomParam("value", tplContent);
					parameter.setCustomParam("showTitle", Boolean.TRUE);
					parameter.setCustomParam("channel", msgChannel);
				}
				// The action id set here is what closedCallBack uses to decide which field gets
				// the returned data.
				parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATECALLBACK));
				this.getView().showForm(parameter);
			}
		} else if (BIZPLUGIN.equalsIgnoreCase(key)) {
			// The plugin field stores a JSON object string, so it is parsed into a Map before it
			// is passed to the plugin form.
			Object bizPlugin = this.getModel().getValue(BIZPLUGIN);
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("msg_plugins");
			parameter.setCaption(ResManager.loadKDString("消息模板插件", "MessageTemplatePlugin_26",
					"bos-message-formplugin"));
			if (StringUtils.isNotBlank(bizPlugin)) {
				parameter.setCustomParam(BIZPLUGIN,
						SerializationUtils.fromJsonString((String) bizPlugin, Map.class));
			}
			parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATEBIZPLUGINCALLBACK));
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();

		// A null return, such as a child form closed without confirming, leaves every field as it
		// was.
		if (returnData != null) {
			if (TEMPLATECALLBACK.equalsIgnoreCase(actionId)) {
				String content = null;
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) returnData;
				// A customSubject key makes the content that string, or null when it is blank;
				// otherwise a non-empty map is stored as JSON, the format click parses for email
				// channels, and an empty map gives null.
				if (dataMap.containsKey(CUSTOMSUBJECT)) {
					if (StringUtils.isNotBlank((String) dataMap.get(CUSTOMSUBJECT))) {
						content = (String) dataMap.get(CUSTOMSUBJECT);
					}
				} else if (!dataMap.isEmpty()) {
					content = SerializationUtils.toJsonString(returnData);
				}
				this.getModel().setValue(SV_MSGTEMPLATE, content);
				ILocaleString msgTemplate = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);
				// setLocaleValue writes only the current language of the template, and the object
				// is set back so the model records the change.
				msgTemplate.setLocaleValue(content);
				this.getModel().setValue(MSGTEMPLATE, (Object) msgTemplate);
			}else if (TEMPLATEBIZPLUGINCALLBACK.equals(actionId)) {
				@SuppressWarnings("unchecked")
				Map<String, String> dataMap = (Map<String, String>) returnData;
				// The returned plugin map is stored back as a JSON string, the form click parses
				// when the button is clicked again.
				this.getModel().setValue(BIZPLUGIN, SerializationUtils.toJsonString(dataMap));
			}
		}
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		Object msgEntity = this.getModel().getValue(MSGENTITY);
		String msgType = (String) this.getModel().getValue(MSGTYPE);
		String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
		String msgScene = (String) this.getModel().getValue(MSGSCENE);
		// Checks run in order: entity, then type, then channel; the first missing one shows its
		// tip and cancels opening the picker.
		if (msgEntity == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写业务实体。", "MessageTemplatePlugin_19", "bos-message-formplugin"));
			evt.setCancel(true);
		} else if (msgType == null || StringUtils.isBlank(msgType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写适用类型。", "MessageTemplatePlugin_20", "bos-message-formplugin"));
			evt.setCancel(true);
		} else if (msgChannel == null || StringUtils.isBlank(msgChannel)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
					"MessageTemplatePlugin_21", "bos-message-formplugin"));
			evt.setCancel(true);
		} else {
			FormShowParameter showParameter = evt.getFormShowParameter();
			if (showParameter instanceof ListShowParameter) {
				String entityNumber = ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
				ListShowParameter listShowParameter = (ListShowParameter) showParameter;
				listShowParameter.setCustomParam("sceneF7MultiSelect", true);
				// Offers only scenes of this entity; scenes that other templates with the same
				// entity, type and channel already use are filtered out.
				QFilter f = new QFilter("entitynumber", "=", entityNumber);
				List<Object> sceneList = wrapQFilters4TemplateScene(msgEntity, msgType, msgChannel, msgScene);
				// The "not in" condition is added only when there is something to exclude.
				if (sceneList.size() != 0) {
					f = f.and("number", "not in", sceneList);
				}
				listShowParameter.getListFilterParameter().setFilter(f);
			}
		}
	}

	private void afterSaveSuccessOperation() {
		// There is no snapshot when the form was bound without an entity, so no old keys are
		// deleted.
		String initCacheKey = this.getPageCache().get(INITCACHEKEY);
		if (initCacheKey != null) {
			JSONObject orginalf = JSONObject.parseObject(initCacheKey);
			// One cache key per scene in the snapshot; for example, scene "a,b" produces two keys
			// plus one for the template number.
			String[] orginalScene = orginalf.getString(MSGSCENE_UP).split(",");
			String orginalChannel = orginalf.getString(MSGCHANNEL_UP);
			String orginalType = orginalf.getString(MSGTYPE_UP);
			String orginalEntity = orginalf.getString(ENTITYNUMBER);
			JSONArray cacheKeys = new JSONArray();
			// A template with several scenes is cached once per scene under type, channel, scene
			// and entity, so every key built from the values of the last load or save is dropped, including
			// keys the edit no longer uses.
			for (int i = 0; i < orginalScene.length; i++) {
				String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalType, orginalChannel, orginalScene[i],
						orginalEntity);
				cacheKeys.add(k);
			}
			if (StringUtils.isNotBlank(orginalf.getString(NUMBER))) {
				String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalf.getString(NUMBER));
				cacheKeys.add(k);
			}
			String[] deleteCacheKeys = cacheKeys.toArray(new String[0]);
			MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
			logger.info("修改状态下删除的key--" + Arrays.toString(deleteCacheKeys));
		}
		String bizPlugin = (String) this.getModel().getValue(BIZPLUGIN);
		String entityNumber = ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
		String msgType = (String) this.getModel().getValue(MSGTYPE);
		String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
		String msgScene = (String) this.getModel().getValue(MSGSCENE);
		String templateNumber = (String) this.getModel().getValue(NUMBER);
		ILocaleString msgTpl = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);
		ILocaleString tplContent = new LocaleString();
		// The template's language values are copied into a new LocaleString before serializing,
		// which makes the cached JSON a plain language-to-text map.
		for (String langKey : msgTpl.keySet()) {
			tplContent.put(langKey, msgTpl.get(langKey));
		}
		Map<String, Object> cacheData = new HashMap<>();
		cacheData.put(TPLCONTENT, SerializationUtils.toJsonString(tplContent));
		cacheData.put(BIZPLUGIN, bizPlugin);
		// Writes the same JSON of template content and business plugin under each current scene
		// key, and under the template number when there is one. This matches the key set deleted
		// above on the next save.
		String[] sceneArray = msgScene.split(",");
		for (String scene : sceneArray) {
			MsgServiceCacheHelper.putTemplateCache(msgType, msgChannel, scene, entityNumber,
					SerializationUtils.toJsonString(cacheData));
		}
		if (StringUtils.isNotBlank(templateNumber)) {
			MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(cacheData));
		}
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		DynamicObject[] channelObjects = null;
		try {
			// Only enabled channels are listed, and "sysnotice" is left out; if the load fails,
			// the error is logged and the combo items are not replaced.
			QFilter enableFilter = new QFilter("enable", "=", true);
			QFilter numberFilter = new QFilter(NUMBER, "!=", "sysnotice");
			channelObjects = BusinessDataServiceHelper.load("msg_channel", "name, number",
					new QFilter[] { enableFilter, numberFilter });
		} catch (Exception e) {
			logger.info("initdata queryDataIsFail-channel");
		}
		if (channelObjects != null && channelObjects.length > 0) {
			List<ComboItem> comboItems = new ArrayList<ComboItem>(channelObjects.length);
			for (DynamicObject channelObj : channelObjects) {
				LocaleString name = MessageMultilangageUtils
						.swithLocaleStringFromOrm(channelObj.getLocaleString("name"));
				String number = channelObj.getString("number");
				comboItems.add(new ComboItem(name, number));
			}
			// The message center entry is added after the loaded channels, and only when at least
			// one channel was loaded.
			comboItems.add(new ComboItem(
					new LocaleString(ResManager.loadKDString("消息中心", "MessageTemplatePlugin_27",
							"bos-message-formplugin")),
					MessageChannels.MC.getNumber()));
			((ComboEdit) this.getControl(MSGCHANNEL)).setComboItems(comboItems);
		}
		initScene();
	}

	private void initScene() {
		// Gives a blank scene the "default" number and the localized name "无" before the type
		// combo is built.
		Object sceneKey = this.getModel().getValue(MSGSCENE);
		if (sceneKey == null || StringUtils.isBlank(sceneKey)) {
			this.getModel().setValue(MSGSCENE, DEFAULT);
			this.getModel().setValue(MSGSCENENAME,
					MessageMultilangageUtils.getPromptWordLocaleString("无", "MessageTemplatePlugin_22",
							"bos-message-formplugin"));
		}
		DynamicObject[] typeDatas = null;
		try {
			// Loads every message type with no filter; if the load fails, the error is logged and
			// the type combo is left unchanged.
			typeDatas = BusinessDataServiceHelper.load("msg_type", "number, name", null);
		} catch (Exception e) {
			logger.info("initscene queryDataIsFail-type");
		}

		if (typeDatas != null && typeDatas.length > 0) {
			List<ComboItem> comboItems = new ArrayList<ComboItem>();
			Object entityObject = this.getModel().getValue(MSGENTITY);
			for (DynamicObject typeData : typeDatas) {
				String number = typeData.getString(NUMBER);
				LocaleString name = MessageMultilangageUtils
						.swithLocaleStringFromOrm(typeData.getLocaleString("name"));
				// The "task" type is offered only when the selected entity is wf_task; every other
				// type is always offered.
				if ("task".equalsIgnoreCase(number)) {
					if (entityObject != null && ((DynamicObject) entityObject).getString(NUMBER).equalsIgnoreCase(
							WFTASK)) {
						comboItems.add(new ComboItem(name, number));
					}
				} else {
					comboItems.add(new ComboItem(name, number));
				}
			}
			((ComboEdit) this.getControl(MSGTYPE)).setComboItems(comboItems);
		}
	}

	private List<Object> wrapQFilters4TemplateScene(Object msgEntity, String msgType, String msgChannel,
			String msgScene) {
		// Returns the scene numbers to hide in the picker, taken from other templates with the
		// same entity, type and channel.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		List<Object> sceneList = new ArrayList<Object>();
		String entityNumber = ((DynamicObject) msgEntity).getString(NUMBER);
		QFilter entityFilter = new QFilter(MSGENTITY, "=", entityNumber);
		QFilter typeFilter = new QFilter(MSGTYPE, "=", msgType);
		QFilter channelFilter = new QFilter(MSGCHANNEL, "=", msgChannel);
		DynamicObject[] tplObjectList = null;
		if (status == OperationStatus.EDIT) {
			// In edit status the record being edited is excluded by id, so its own scenes are not
			// hidden from it.
			QFilter idFilter = new QFilter("id", "!=", this.getModel().getValue("id"));
			tplObjectList = BusinessDataServiceHelper.load(MSG_TEMPLATE, "id, msgscene",
					new QFilter[] { entityFilter, typeFilter, channelFilter, idFilter });
		} else {
			tplObjectList = BusinessDataServiceHelper.load(MSG_TEMPLATE, "id, msgscene",
					new QFilter[] { entityFilter, typeFilter, channelFilter });
		}
		if (tplObjectList != null && tplObjectList.length != 0) {
			for (DynamicObject tpl : tplObjectList) {
				String[] scenes = tpl.getString(MSGSCENE).split(",");
				for (String s : scenes) {
					// The contains check keeps each scene once. A null current scene string
					// returns an empty list, so nothing is filtered.
					if (!sceneList.contains(s) && msgScene != null) {
						// In edit status, scenes found in the current comma-joined MSGSCENE string
						// stay selectable. This is a substring test on that string, not a per-item
						// comparison.
						if (status != OperationStatus.EDIT || !msgScene.contains(s)) {
							sceneList.add(s);
						}
					}
				}
			}
		}
		return sceneList;
	}

}
