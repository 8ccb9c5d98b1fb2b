/*
 * Backs a dialog that configures an automatic message: its channel, content, receivers and an
 * optional bill link. On creation, it fills the notifytype combo from enabled msg_channel records
 * and then preloads the fields from a JSON "config" custom param. Clicking content, receiver or
 * url opens a modal sub-form. Its result comes back through closedCallBack under a matching action
 * id and is written into the model fields. The OK button validates the content and the link, then
 * returns the field values to the parent view as a JSONObject and closes.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AutoMsgPlugin extends AbstractFormPlugin{
	public static final String MESSAGE = "message";
	public static final String CONTENT = "content";
	public static final String TITLE = "title";
	public static final String NOTIFYTYPE = "notifytype";
	public static final String RECEIVER = "receiver";
	public static final String RECEIVERVALUE = "receivervalue";
	public static final String BTNOK = "btnok";
	public static final String MASTERID = "masterid";
	public static final String EVENTNUMBER = "eventnumber";
	public static final String ENTITYNUMBER = "entityNumber";
	public static final String TYPE = "type";
	public static final String ENTRYENTITY_ALL = "participant_entryentity";
    public static final String IMAGEURL = "participant_picture";
	public static final String SHOWVALUE = "participant_showvalue";
	public static final String VALUE_SHOWTEXTPRE = "participant_showvaluepre";
	public static final String LOGICOTHERCHOOSE = "logicOtherChoose";
	public static final String SYSNOTICE = "sysnotice";
	public static final String EMAILTITLE = "emailTitle";
	public static final String EMAILCONTENT = "emailContent";
	public static final String URL = "url";
	public static final String URLVALUE = "urlvalue";
	public static final String NOTIFY = "notify";

	@Override
    public void registerListener(EventObject e) {
		this.addClickListeners(
				BTNOK,
				CONTENT,
				TITLE,
				RECEIVER,
				NOTIFYTYPE,
				URL
		);
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		// The combo items are built first, so the notifytype value loaded from config below can
		// match one of them.
		this.buildChannel();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String config = (String)parameter.getCustomParam("config");
		if(StringUtil.isNotBlank(config)){
			JSONObject obj = (JSONObject)JSONObject.parse(config);
			// Without a title, the content is stored as given. With one, title and content are
			// wrapped into a JSON string; for example, title T and content C give
			// {"title":"T","content":"C"}, with key order not guaranteed.
			if(obj.get(TITLE) == null){
				this.getModel().setValue(CONTENT, obj.get(CONTENT));
			}else{
				Map<String, Object> msgData = new HashMap<>();
				msgData.put(TITLE, obj.get(TITLE));
				msgData.put(CONTENT, obj.get(CONTENT));
				Object content = SerializationUtils.toJsonString(msgData);
				this.getModel().setValue(CONTENT, content);
			}
			this.getModel().setValue(NOTIFYTYPE, obj.get(NOTIFYTYPE));
			this.getModel().setValue(RECEIVER, obj.get(RECEIVER));
			this.getModel().setValue(RECEIVERVALUE, obj.get(RECEIVERVALUE));
			this.getModel().setValue(URL,obj.get(URL));
			this.getModel().setValue(URLVALUE, obj.get(URLVALUE));
		}
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e){
    	String propertyName = e.getProperty().getName();
    	// Clearing content on a channel change means OK is refused until new content is entered,
    	// since click treats null content as missing.
    	if(NOTIFYTYPE.equals(propertyName)){
        	this.getModel().setValue(CONTENT, null);
    	}else if(URL.equals(propertyName)){
			this.getModel().setValue(URLVALUE, null);
		}
    }
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		// Content is read for every click; it is null until content has been set.
		String content = (String)this.getModel().getValue(CONTENT);
		// A missing content or an empty JSON object counts as no content and blocks confirming.
		if(BTNOK.equals(key) && (content == null || content.equals("{}"))){
			this.getView().showTipNotification(
					ResManager.loadKDString(
							"\u6d88\u606f\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a",
							"AutoMsgPlugin_0",
							"bos-bec-formplugin"),
					3000);
			return;
		}
		if(BTNOK.equals(key)){
			JSONObject obj = new JSONObject();
			obj.put(RECEIVER, this.getModel().getValue(RECEIVER));
			obj.put(RECEIVERVALUE, this.getModel().getValue(RECEIVERVALUE));
			obj.put(URL, this.getModel().getValue(URL));
			obj.put(CONTENT, content);
			obj.put(URLVALUE, this.getModel().getValue(URLVALUE));
			String url= (String)this.getModel().getValue(URL);
			// Content containing the {billformUrl} placeholder needs a configured bill link.
			// Without one, the dialog stays open and nothing is returned.
			if(content.contains("{billformUrl}") && StringUtils.isBlank(url)) {
				this.getModel().getValue(URL);
				this.getView().showTipNotification(
						ResManager.loadKDString(
								"\u9700\u8981\u914d\u7f6e\u5355\u636e\u94fe\u63a5\u53c2\u6570\uff0c\u201c\u6d88\u606f\u5185\u5bb9\u201d\u4e2d\u7684\u5355\u636e\u94fe\u63a5{billformUrl}\u624d\u4f1a\u751f\u6548\u3002",
								"AutoMsgPlugin_1",
								"bos-bec-formplugin"),
						3000);
				return;
			}
			obj.put(NOTIFYTYPE, this.getModel().getValue(NOTIFYTYPE));
			// The parent receives receiver, receivervalue, url, content, urlvalue and notifytype
			// in one JSONObject.
			this.getView().returnDataToParent(obj);
			this.getView().close();
		}else if (CONTENT.equals(key)){
			FormShowParameter selfParameter = this.getView().getFormShowParameter();
			String entityNumber = (String)selfParameter.getCustomParam(ENTITYNUMBER);
			String type = (String) selfParameter.getCustomParam(TYPE);
			// For the "cosmic" type, an event entity must be chosen first. The tip goes to the
			// parent view and no sub-form opens.
			if(entityNumber == null && "cosmic".equals(type)) {
				this.getView().getParentView().showTipNotification(
						ResManager.loadKDString(
								"\u8bf7\u5148\u9009\u4e2d\u4e8b\u4ef6\u5b9e\u4f53\u3002",
								"AutoMsgPlugin_2",
								"bos-bec-formplugin"
						),
						3000);
				return;
			}
			FormShowParameter parameter = new FormShowParameter();
			String channel = (String)this.getModel().getValue(NOTIFYTYPE);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(ENTITYNUMBER, entityNumber);
			parameter.setCustomParam("FROM", "MSG");
			parameter.setCustomParam(TYPE, type);
			parameter.setCustomParam("showTitle", true);
			parameter.setCustomParam("value", content);
			parameter.setCustomParam(NOTIFY,selfParameter.getCustomParam(NOTIFY));
			parameter.setCaption(
					ResManager.loadKDString(
							"\u6d88\u606f\u5185\u5bb9",
							"AutoMsgPlugin_3",
							"bos-bec-formplugin"
					)
			);
			parameter.setCustomParam(EVENTNUMBER, selfParameter.getCustomParam(EVENTNUMBER));
			// Here key is "content", so the action id is "contentCloseCallBack", the one that
			// closedCallBack handles for returned content.
			parameter.setCloseCallBack(
					new CloseCallBack(
							this,
							key + "CloseCallBack"
					)
			);
			parameter.setFormId("wf_msgcontent");
			String[] channelArray = new String[]{};
			// The channel value is comma-separated, and String.split drops trailing empty strings.
			// So ",email," gives ["", "email"] and ",email,sms," gives ["", "email", "sms"].
			if(StringUtil.isNotBlank(channel)){
				channelArray = channel.split(",");
			}
			// only the email channel is selected: edit the content as an email
			if(StringUtil.isNotBlank(channel) && channelArray[1].equals("email")){
				if(channelArray.length < 3){
					parameter.setFormId("wf_emailcontent");
					Map<String, Object> email = null;
					if(StringUtil.isNotBlank(content)){
						email = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
						// Content saved in the generic title/content shape is mapped onto the
						// email title and content params. Otherwise the stored emailTitle and
						// emailContent are passed, and either may be null.
						if(email.get(EMAILTITLE) == null && email.get(TITLE) != null &&
								email.get(EMAILCONTENT) == null && email.get(CONTENT) != null){
							parameter.setCustomParam(EMAILTITLE, email.get(TITLE));
							parameter.setCustomParam(EMAILCONTENT, email.get(CONTENT));
						}else{
							parameter.setCustomParam(EMAILTITLE, email.get(EMAILTITLE));
							parameter.setCustomParam(EMAILCONTENT, email.get(EMAILCONTENT));
						}
					}
				}
			}
			this.getView().showForm(parameter);
		}else if (RECEIVER.equals(key)){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("evt_participantplugin");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(
					new CloseCallBack(
							this,
							"participantCloseCallBack"
					)
			);
			parameter.setCaption(
					ResManager.loadKDString(
							"\u8bbe\u7f6e\u63a5\u6536\u4eba",
							"AutoMsgPlugin_4",
							"bos-bec-formplugin"
					)
			);
			FormShowParameter selfParameter = this.getView().getFormShowParameter();
			parameter.setCustomParam(EVENTNUMBER, selfParameter.getCustomParam(EVENTNUMBER));
			parameter.setCustomParam(ENTITYNUMBER, selfParameter.getCustomParam(ENTITYNUMBER));
			parameter.setCustomParam(TYPE, selfParameter.getCustomParam(TYPE));
			// The current receivervalue goes in as the "receiver" param. The result returns
			// through participantCloseCallBack.
			parameter.setCustomParam(RECEIVER, this.getModel().getValue(RECEIVERVALUE));
			this.getView().showForm(parameter);
		}else if(URL.equals(key)){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("evt_billlink_config");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(
					new CloseCallBack(
							this,
							"billLinkCloseCallBack"
					)
			);
			parameter.setCaption(
					ResManager.loadKDString(
							"\u5355\u636e\u94fe\u63a5\u914d\u7f6e",
							"AutoMsgPlugin_5",
							"bos-bec-formplugin"
					)
			);
			FormShowParameter selfParameter = this.getView().getFormShowParameter();
			// The stored URLVALUE is passed as "data", and the chosen link returns through
			// billLinkCloseCallBack.
			parameter.setCustomParam("data", this.getModel().getValue(URLVALUE));
			parameter.setCustomParam(EVENTNUMBER, selfParameter.getCustomParam(EVENTNUMBER));
			parameter.setCustomParam(ENTITYNUMBER, selfParameter.getCustomParam(ENTITYNUMBER));
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		if("contentCloseCallBack".equals(actionId)){
			Map<String, Object> map = (Map<String, Object>)event.getReturnData();
			// A null result means the content form returned nothing, and the current content is
			// kept.
			if(map == null){
				return;
			}
			// The returned map is stored as a JSON string, the same form that click later compares
			// against "{}".
			Object content = SerializationUtils.toJsonString(event.getReturnData());
			this.getModel().setValue(CONTENT, content);
		}else if("participantCloseCallBack".equals(actionId)){
			JSONObject returnData = (JSONObject)event.getReturnData();
			// A null result leaves receiver and receivervalue unchanged.
			if(returnData != null){
				this.getModel().setValue(RECEIVER, returnData.get("receiver"));
				this.getModel().setValue(RECEIVERVALUE, returnData.get("receivervalue"));
			}
		}else if("billLinkCloseCallBack".equals(actionId)){
			if (event.getReturnData() == null) {
				return;
			}
			JSONObject returnData = (JSONObject)event.getReturnData();
			// With a "json" entry, URL gets the "link" value and URLVALUE the serialized json.
			// Otherwise both fields get the whole result serialized. URL is written before
			// URLVALUE, so even if that change reaches propertyChanged, which clears URLVALUE, the
			// later write still stands.
			if(returnData.get("json") != null){
				this.getModel().setValue(URL, returnData.get("link"));
				this.getModel().setValue(URLVALUE, SerializationUtils.toJsonString(returnData.get("json")));
			}else{
				this.getModel().setValue(URL, SerializationUtils.toJsonString(returnData));
				this.getModel().setValue(URLVALUE, SerializationUtils.toJsonString(returnData));
			}
		}
	}

	private void buildChannel(){
		// Only channels whose enable field equals '1' are loaded, and only their number and name.
		DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "number,name",
				new QFilter[]{new QFilter("enable", "=", '1')});
		// Entries are keyed by channel name in load order. A repeated name keeps its first
		// position but takes the later number.
		Map<String, Object> items = new LinkedHashMap<>();
		if(channelObjects != null && channelObjects.length >0){
			Object number;
			String name;
			for(DynamicObject channelObject : channelObjects){
				number = channelObject.get("number");
				name = channelObject.get("name").toString();
				if(SYSNOTICE.equals(number.toString())){// the system notice channel is not offered
					continue;
				}
				items.put(name, number);
			}
		}
		ComboItem comboItem = null;
		LocaleString localeString = null;
		Set<Map.Entry<String, Object>> entrySet = items.entrySet();
		List<ComboItem> comboItems = new ArrayList<>(entrySet.size());
		Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();
		while(iterator.hasNext()){
			Map.Entry<String, Object> entry = iterator.next();
			comboItem = new ComboItem();
			localeString = new LocaleString();
			localeString.setLocaleValue(entry.getKey());
			comboItem.setCaption(localeString);
			// The combo value is the channel number as text, and the caption is the channel name
			// set as a locale value.
			comboItem.setValue(entry.getValue().toString());
			comboItems.add(comboItem);
		}
		// When no channels are loaded, the combo is given an empty item list.
		ComboEdit control = this.getControl(NOTIFYTYPE);
		control.setComboItems(comboItems);
	}
}
