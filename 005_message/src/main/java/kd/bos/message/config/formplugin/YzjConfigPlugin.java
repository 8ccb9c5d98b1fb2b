/*
 * Edits one mobile app configuration entry of a message channel in a dialog and hands it back to
 * the calling form as a JSON string. When the form opens, the entry arrives as JSON in the
 * "mobileappconfig" custom parameter and its keys are copied into model fields; the
 * "channelNumber" parameter decides which fields are shown, and edit status locks pubaccnumber. On
 * OK, checkInputContent checks the required fields and that pubaccnumber is unique among the
 * entries stored on the matching msg_channel record. If the check passes, the trimmed field values
 * are returned to the parent and the dialog closes.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class YzjConfigPlugin extends AbstractFormPlugin {
	
	private static Log logger = LogFactory.getLog(YzjConfigPlugin.class);

	/**
	 * Each constant is both a model field key and the key used in the config JSON, so renaming one
	 * changes the stored JSON format as well as the form binding.
	 */
	private static final String ACCREDITURL = "accrediturl";
	private static final String PUBACCAPIURL = "pubaccapiurl";
	private static final String CREATETODOURL = "createtodourl";
	private static final String HANDLETODOURL = "handletodourl";
	private static final String CHECKTODOURL = "checktodourl";
	private static final String PUBACCID = "pubaccid";
	private static final String PUBACCKEY = "pubacckey";
	private static final String PUBACCNAME = "pubaccname";
	private static final String PUBACCNUMBER = "pubaccnumber";
	private static final String PUBACCICON = "pubaccicon";
	private static final String APPID = "appid";
	private static final String APPKEY = "appkey";
	private static final String MAINEID = "maineid";
	private static final String ECOLOGYSECRET = "ecologysecret";

	private static final String APPNAME = "appname";
	private static final String DELETETODOURL = "deletetodourl";
	private static final String DOMAINNAME = "domainname";
	private static final String EID = "eid";
	private static final String APPROVEAPPID = "approveappid";
	private static final String APPROVEAPPKEY = "approveappkey";
	private static final String MOBILEAPPCONFIG = "mobileappconfig";
	private static final String BTNCANCLE = "btncancle";
	private static final String BTNOK = "btnok";
	/**
	 * Both channel constants are compared case-insensitively with the "channelNumber" custom
	 * parameter.
	 */
	private static final String YUNZHIJIAECO = "yunzhijiaeco";
	private static final String YUNZHIJIANEW = "yunzhijiaup";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons send their clicks to click(), which tells them apart by control key.
		Button cancle = this.getControl(BTNCANCLE);
		Button ok = this.getControl(BTNOK);
		cancle.addClickListener(this);
		ok.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String config = (String) fsp.getCustomParam(MOBILEAPPCONFIG);
		String channelNumber = (String) fsp.getCustomParam("channelNumber");
		// Only EDIT status disables pubaccnumber; ADDNEW and any other status leave it editable,
		// and this affects how the duplicate check in checkInputContent behaves.
		if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setEnable(false,PUBACCNUMBER);
		}else {
			this.getView().setEnable(true,PUBACCNUMBER);	
		}
		// Channels that match neither constant keep the form's default field visibility.
		if (YUNZHIJIAECO.equalsIgnoreCase(channelNumber)) {
			this.getView().setVisible(true, MAINEID,ECOLOGYSECRET);
		}
		// These calls only change visibility; click() still reads and returns every field, hidden
		// or not.
		if (YUNZHIJIANEW.equalsIgnoreCase(channelNumber)) {
			this.getView().setVisible(Boolean.TRUE, APPNAME,EID,APPROVEAPPID,APPROVEAPPKEY,DOMAINNAME);
			this.getView().setVisible(Boolean.FALSE, CHECKTODOURL,HANDLETODOURL,DELETETODOURL,CREATETODOURL,APPKEY);
		}
		// A null or empty parameter leaves the model at its defaults; the calls below are skipped.
		if (StringUtils.isNotEmpty(config)) {
			// Invalid JSON makes fastjson throw here, and no field is set; a key missing from the
			// JSON yields null, which is passed on to setValue.
			JSONObject configObj = JSON.parseObject(config);
			this.getModel().setValue(ACCREDITURL, configObj.get(ACCREDITURL));
			this.getModel().setValue(PUBACCAPIURL, configObj.get(PUBACCAPIURL));
			this.getModel().setValue(CREATETODOURL, configObj.get(CREATETODOURL));
			this.getModel().setValue(HANDLETODOURL, configObj.get(HANDLETODOURL));
			this.getModel().setValue(CHECKTODOURL, configObj.get(CHECKTODOURL));
			this.getModel().setValue(PUBACCID, configObj.get(PUBACCID));
			this.getModel().setValue(PUBACCKEY, configObj.get(PUBACCKEY));
			this.getModel().setValue(PUBACCNAME, configObj.get(PUBACCNAME));
			this.getModel().setValue(PUBACCNUMBER, configObj.get(PUBACCNUMBER));
			this.getModel().setValue(PUBACCICON, configObj.get(PUBACCICON));
			this.getModel().setValue(APPID, configObj.get(APPID));
			this.getModel().setValue(APPKEY, configObj.get(APPKEY));
			this.getModel().setValue(MAINEID, configObj.get(MAINEID));
			this.getModel().setValue(ECOLOGYSECRET, configObj.get(ECOLOGYSECRET));
			
			this.getModel().setValue(APPNAME, configObj.get(APPNAME));
			this.getModel().setValue(DELETETODOURL, configObj.get(DELETETODOURL));
			this.getModel().setValue(DOMAINNAME, configObj.get(DOMAINNAME));
			this.getModel().setValue(EID, configObj.get(EID));
			this.getModel().setValue(APPROVEAPPID, configObj.get(APPROVEAPPID));
			this.getModel().setValue(APPROVEAPPKEY, configObj.get(APPROVEAPPKEY));
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTNOK.equals(key)) {
			// An empty string means no problem was found; any other text is the message to show.
			String resultInfo = checkInputContent();
			if (StringUtils.isNotBlank(resultInfo)) {
				this.getView().showTipNotification(resultInfo);// 显示提示
				return;
			}
			JSONObject config = new JSONObject();
			IDataModel model = this.getModel();
			// trimToEmpty turns null into "", so every key, including hidden fields, appears in
			// the returned JSON with a string value; the cast assumes each field holds text.
			config.put(ACCREDITURL, StringUtils.trimToEmpty((String) model.getValue(ACCREDITURL)));
			config.put(PUBACCAPIURL, StringUtils.trimToEmpty((String) model.getValue(PUBACCAPIURL)));
			config.put(CREATETODOURL, StringUtils.trimToEmpty((String) model.getValue(CREATETODOURL)));
			config.put(HANDLETODOURL, StringUtils.trimToEmpty((String) model.getValue(HANDLETODOURL)));
			config.put(CHECKTODOURL, StringUtils.trimToEmpty((String) model.getValue(CHECKTODOURL)));
			config.put(PUBACCID, StringUtils.trimToEmpty((String) model.getValue(PUBACCID)));
			config.put(PUBACCKEY, StringUtils.trimToEmpty((String) model.getValue(PUBACCKEY)));
			config.put(PUBACCNAME, StringUtils.trimToEmpty((String) model.getValue(PUBACCNAME)));
			config.put(PUBACCNUMBER, StringUtils.trimToEmpty((String) model.getValue(PUBACCNUMBER)));
			config.put(PUBACCICON, StringUtils.trimToEmpty((String) model.getValue(PUBACCICON)));
			config.put(APPID, StringUtils.trimToEmpty((String) model.getValue(APPID)));
			config.put(APPKEY, StringUtils.trimToEmpty((String) model.getValue(APPKEY)));
			config.put(MAINEID, StringUtils.trimToEmpty((String) model.getValue(MAINEID)));
			config.put(ECOLOGYSECRET, StringUtils.trimToEmpty((String) model.getValue(ECOLOGYSECRET)));
			
			config.put(APPNAME, StringUtils.trimToEmpty((String) model.getValue(APPNAME)));
			config.put(DELETETODOURL, StringUtils.trimToEmpty((String) model.getValue(DELETETODOURL)));
			config.put(DOMAINNAME, StringUtils.trimToEmpty((String) model.getValue(DOMAINNAME)));
			config.put(EID, StringUtils.trimToEmpty((String) model.getValue(EID)));
			config.put(APPROVEAPPID, StringUtils.trimToEmpty((String) model.getValue(APPROVEAPPID)));
			config.put(APPROVEAPPKEY, StringUtils.trimToEmpty((String) model.getValue(APPROVEAPPKEY)));
			// The parent form receives this JSON before the view closes.
			this.getView().returnDataToParent(config.toJSONString());
		}
		this.getView().close();
	}

	private String checkInputContent() {
		// Each blank required field appends a full-width comma and its label, then the suffix is
		// added and the leading comma is cut off. With pubaccname and pubaccid blank, sb becomes
		// "，<name label>，<ID label>" plus the suffix, and the result is "<name label>，<ID label>"
		// followed by the suffix.
		IDataModel model = this.getModel();
		StringBuffer sb = new StringBuffer();
		String channelNumber = (String) this.getView().getFormShowParameter().getCustomParam("channelNumber");
		if (StringUtils.isBlank(model.getValue(PUBACCNAME))) {
			sb.append('，').append(ResManager.loadKDString("公众号名称", "YzjConfigPlugin_0", "bos-message-formplugin"));
		}
		if (StringUtils.isBlank(model.getValue(PUBACCNUMBER))) {
			sb.append('，').append(ResManager.loadKDString("公众号标识", "YzjConfigPlugin_1", "bos-message-formplugin"));
		}
		
		if (StringUtils.isBlank(model.getValue(PUBACCID))) {
			sb.append('，').append(ResManager.loadKDString("公众号ID", "YzjConfigPlugin_2", "bos-message-formplugin"));
		}
		if (StringUtils.isBlank(model.getValue(PUBACCKEY))) {
			sb.append('，').append(ResManager.loadKDString("公众号Key", "YzjConfigPlugin_3", "bos-message-formplugin"));
		}
	
		if (StringUtils.isBlank(model.getValue(PUBACCAPIURL))) {
			sb.append('，').append(ResManager.loadKDString("公众号接口", "YzjConfigPlugin_4", "bos-message-formplugin"));
		}
		if (StringUtils.isBlank(model.getValue(ACCREDITURL))) {
			sb.append('，').append(ResManager.loadKDString("授权地址", "YzjConfigPlugin_5", "bos-message-formplugin"));
		}
		// maineid is required only for the yunzhijiaeco channel, the same channel for which
		// afterCreateNewData shows it.
		if (YUNZHIJIAECO.equalsIgnoreCase(channelNumber) && StringUtils.isBlank(model.getValue(MAINEID))) {
			sb.append("，").append(ResManager.loadKDString("主体工作圈ID", "YzjConfigPlugin_8", "bos-message-formplugin"));
		}
		if (StringUtils.isNotBlank(sb)) {
			String str = sb.append(ResManager.loadKDString("不允许为空，请录入数据。", "YzjConfigPlugin_6","bos-message-formplugin")).toString();
			return str.substring(1, str.length());
		}else {
			// The duplicate check runs only when every required field is filled.
			Object number = model.getValue(PUBACCNUMBER);

			// Loads the msg_channel rows whose number equals channelNumber; only the first row's
			// mobileappconfig is read, as a JSON array of entries like the one this dialog
			// returns.
			QFilter[] filters = new QFilter[] { new QFilter("number", "=", channelNumber)};
			DynamicObject[] channelObject = BusinessDataServiceHelper.load("msg_channel",
					"id, number, mobileappconfig", filters);
			if (channelObject != null && channelObject.length > 0) {
				String cfg = channelObject[0].getString(MOBILEAPPCONFIG);
				if (StringUtils.isNotBlank(cfg)) {
					JSONArray configArray = JSONArray.parseArray(cfg);
					FormShowParameter fsp = this.getView().getFormShowParameter();
					// When adding a new entry, the number is compared case-insensitively with
					// every stored entry, and the first match returns the duplicate message.
					if (OperationStatus.ADDNEW.equals(fsp.getStatus())) {
						for (int i = 0; i < configArray.size(); i++) {
							JSONObject config = configArray.getJSONObject(i);
							if (config.getString(PUBACCNUMBER).equalsIgnoreCase(number.toString())) {
								sb.append(ResManager.loadKDString("公众号编码重复，请重新录入。", "YzjConfigPlugin_7", "bos-message-formplugin"));
								return sb.toString();
							}
						}
					} else {
						// Any status other than ADDNEW reads the original entry from the custom
						// parameter, so that parameter must be present here.
						JSONObject originalConfig = JSONObject
								.parseObject(fsp.getCustomParams().get(MOBILEAPPCONFIG).toString());
						String originalPubaccNumber = originalConfig.getString(PUBACCNUMBER);
						for (int i = 0; i < configArray.size(); i++) {
							JSONObject config = configArray.getJSONObject(i);
							// If the number is unchanged from the original, every entry is skipped
							// and no duplicate is reported. Because EDIT disables the field, this
							// is the usual path. A changed number is compared case-sensitively:
							// with original "A" and new value "B", a stored entry with "B" is
							// reported as a duplicate.
							if (number.equals(originalPubaccNumber)) {
								continue;
							} else {
								if (number.equals(config.getString(PUBACCNUMBER))) {
									sb.append(ResManager.loadKDString("公众号编码重复，请重新录入。", "YzjConfigPlugin_7", "bos-message-formplugin"));
									return sb.toString();
								}
							}
						}
					}
				}
			}
		}
		// Also returns "" when no channel row or stored config exists, so the save goes ahead
		// without a uniqueness check.
		return sb.toString();
	}

}
