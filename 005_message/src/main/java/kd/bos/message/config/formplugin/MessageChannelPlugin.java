/*
 * Backs the edit form for one message channel record: it shows the panels that match the chosen
 * category and mobile app type, keeps the public account grid in step with a JSON array held in
 * the mobileappconfig field, and checks and reshapes field values around Save. afterBindData
 * copies the loaded number, name and config into the page cache. The click, closedCallBack and
 * confirmCallBack handlers edit that cached array, write it back to both the model and the cache,
 * and redraw the grid through showPubConfigList. beforeDoOperation validates against the cached
 * originals and packs settings into JSON; after a successful save, afterDoOperation refreshes the
 * channel caches, records Yunzhijia app id switches and logs the result; pageRelease drops the
 * cache keys.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One instance serves the button clicks, the grid row clicks and the form lifecycle events for the
 * same view, so all of them share state only through the page cache and the data model.
 */
public class MessageChannelPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(MessageChannelPlugin.class);

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String CATEGORY = "category";

    private static final String MOBILEAPP = "mobileapp";

    private static final String MOBILEAPPCONFIG = "mobileappconfig";

    private static final String FLEXPANELEMAIL = "flexpanelemail";

    private static final String FLEXPANELSMS = "flexpanelsms";

    private static final String FLEXPANELAPP = "flexpanelapp";

    private static final String FLEXDINGDING = "flexdingding";

    private static final String FLEXWELINK = "flexwelink";

    /**
     * Page cache key that holds the public account number of the row being modified, so that
     * closedCallBack knows which array entry to replace.
     */
    private static final String EDITPUBACC = "editPubacc";

    private static final String MAINEID = "maineid";

    private static final String YZJCONFIG = "msg_yzjconfig";

    private static final String APPCONFIG = "msg_appconfig";

    private static final String APPKEY = "appkey";

    private static final String PUBACCLIST = "pubacclist";

    private static final String PUBACCADDNEW = "pubaccaddnew";

    private static final String PUBACCMODIFY = "pubaccmodify";

    private static final String PUBACCDELETE = "pubaccdelete";

    /**
     * Key of the password field; its value is decoded for display on load and encoded again on
     * save.
     */
    private static final String SECRETCODE = "password";

    private static final String YUNZHIJIAECO = "yunzhijiaeco";

    private static final String YUNZHIJIA = "yunzhijia";

    private static final String FLOWASSIST = "flowassist";

    private static final String PUBACCNUMBER = "pubaccnumber";

    /**
     * Page cache keys for the flowassist app id and app key as they were when the record was
     * loaded, compared after save to detect a switch.
     */
    private static final String ORGINALAPPID = "orginalAppId";

    private static final String ORGINALAPPSECRET = "orginalAppSecret";

    private static final String APPID = "appid";

    /**
     * Key written into the switch records in wf_confcenter; it differs from APPID only in letter
     * case, and both spellings are in use.
     */
    private static final String APPID2 = "appId";

    private static final String WLCORPID = "wlcorpid";

    private static final String WLAPPID = "wlappid";

    private static final String WLAPPSECRET = "wlappsecret";

    private static final String WLAPPNAME = "wlappname";

    private static final String WLPUBACCID = "wlpubaccid";

    private static final String WF_CONFCENTER = "wf_confcenter";

    private static final String MSG_CHANNEL = "msg_channel";

    private static final String VALUE = "value";

    private static final String SWITCHDATE = "switchDate";

    private static final String CHANNELNUMBER = "channelNumber";

    private static final String PUBACCNAME = "pubaccname";

    /**
     * Category value for mobile app channels, while MOBILEAPP is the key of the field that holds
     * the mobile app type.
     */
    private static final String MOBILEAPP_UP = "mobileApp";

    private static final String SMS_SIGNATURE = "signature";

    private static final String CONFIG = "config";

    private static final String QUICKLYAGREECONFIG = "quicklyagreeconfig";

    /**
     * Form id of the quick approval rule dialog, also reused as the close-callback action id that
     * closedCallBack tests for.
     */
    private static final String QUICKAGREEFORM = "msg_yzjquickrule";

    private static final String QUICKLYAGREECONFIGDISPLAY = "quicklyagreedisplay";

    /* ---------- Channel props <START> -------------------------- */
    private static final String PROP_SMSAPIURL = "smsapiurl";

    private static final String PROP_SMSCODE = "smscode";

    private static final String PROP_CLIENTID = "clientid";

    private static final String PROP_CLIENTSECRET = "clientsecret";

    private static final String PROP_SMTPHOST = "smtphost";

    private static final String PROP_SMTPPORT = "smtpport";

    private static final String PROP_USERNAME = "username";

    private static final String PROP_FROMACCOUNT = "fromaccount";

    private static final String PROP_DOMAIN = "domain";

    private static final String PROP_CORPID = "corpid";

    private static final String PROP_AGENTID = "agentid";

    private static final String PROP_APPSECRET = "appsecret";

    private static final String YUNZHIJIAUP = "yunzhijiaup";

    /**
     * Category value for short message channels; it selects the SMS panel and the SMS JSON packing
     * on save.
     */
    private static final String CATEGORY_SHORTMSG = "shortMsg";
    /* ---------- Channel props <END> -------------------------- */

    private static final String CLOUDHUB = "cloudHub";

    /*
     * （non-Javadoc）
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject e) {

        // 绑定行单击事件
        EntryGrid entryGrid = this.getView().getControl(PUBACCLIST);
        // A row click on the public account grid drives entryRowClick, which turns the delete
        // button on or off for that row.
        entryGrid.addRowClickListener(this);

        // 绑定单击事件
        Button addNew = this.getControl(PUBACCADDNEW);
        // The add, modify and delete buttons share one click handler, which tells them apart by
        // control key.
        addNew.addClickListener(this);

        Button modify = this.getControl(PUBACCMODIFY);
        modify.addClickListener(this);

        Button delete = this.getControl(PUBACCDELETE);
        delete.addClickListener(this);
        // The quick approval display field is also routed to click, where it opens the rule
        // dialog.
        addClickListeners(QUICKLYAGREECONFIGDISPLAY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置密码字段
        Object pw = this.getModel().getValue(SECRETCODE);
        // The stored password may be encoded, so only values starting with the prefix checked
        // below are passed to Encrypters.decode, and any other value is kept as is. The field then
        // holds plain text until beforeDoOperation encodes it again on save.
        if (pw != null && StringUtils.isNotBlank((String)pw)) {
            String pwStr = (String)pw;
            // 密码字段是加密的，所以使用 Encrypters解密
            String pwAfterDecode = pwStr.startsWith("d@f*g:") ? Encrypters.decode(pwStr) : pwStr;
            this.getModel().setValue(SECRETCODE, pwAfterDecode);
        }

        // The number is trimmed before it is cached, because beforeDoOperation compares the
        // trimmed current number with this cached value to decide whether the code was changed.
        String number = ((String)this.getModel().getValue(NUMBER)).trim();
        Object yzjConfig = this.getModel().getValue(MOBILEAPPCONFIG);

        // 备份一下数据
        this.getPageCache().put(NUMBER, number);
        // The name is cached as the value for the current locale; an empty cached number together
        // with an empty cached name is what beforeDoOperation treats as a new record.
        this.getPageCache().put(NAME, ((OrmLocaleValue)this.getModel().getValue(NAME)).getLocaleValue());

        String category = (String)this.getModel().getValue(CATEGORY);
        // The raw config text is cached so that public account edits work on the cached copy. For
        // a short message channel it is a JSON object whose signature entry is itself a JSON
        // string of a locale map, which is turned back into the multilingual signature field,
        // reversing the packing done in beforeDoOperation.
        if (StringUtils.isNotBlank(yzjConfig)) {
            String mobAppConfig = ((String)yzjConfig).trim();
            this.getPageCache().put(MOBILEAPPCONFIG, mobAppConfig);
            if (CATEGORY_SHORTMSG.equals(category)) {
                JSONObject mobAppConfigJson = JSONObject.parseObject(mobAppConfig);
                this.getModel().setValue(SMS_SIGNATURE, LocaleString
                    .fromMap(SerializationUtils.fromJsonString(mobAppConfigJson.getString(SMS_SIGNATURE), Map.class)));
            }
        }

        // 设置不同类型下的窗口是否可见
        String mobileAppType = (String)this.getModel().getValue(MOBILEAPP);
        // Panel visibility is set from the loaded category and mobile app type, so an edited
        // record opens on the same panels it was saved with.
        setVisibleByCategory(category, mobileAppType);
        // 当从编辑页签入时，将number字段置为不可编辑状态
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            // In edit mode the number field is locked; in any other status it stays editable.
            this.getView().setEnable(Boolean.FALSE, NUMBER);

            // For the two Yunzhijia channels the config is a JSON array of public accounts. The
            // app id and app key of the flowassist entry are kept as originals so that
            // saveLigthAppInfo can tell after saving whether the app was switched.
            if (((YUNZHIJIA.equals(number) || YUNZHIJIAECO.equals(number)) && yzjConfig != null)) {
                JSONArray flowassistConfig = JSONArray.parseArray((String)yzjConfig);

                for (int i = 0; i < flowassistConfig.size(); i++) {
                    JSONObject cfg = flowassistConfig.getJSONObject(i);
                    if (cfg.getString(PUBACCNUMBER).equalsIgnoreCase(FLOWASSIST)) {
                        IPageCache pageCache = getPageCache();
                        pageCache.put(ORGINALAPPID, cfg.getString(APPID));
                        pageCache.put(ORGINALAPPSECRET, cfg.getString(APPKEY));
                    }
                }
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, NUMBER);
        }

        // 设置eid是否可见
        if (YUNZHIJIAECO.equalsIgnoreCase(number)) {
            this.getView().setVisible(Boolean.TRUE, MAINEID);
        } else {
            this.getView().setVisible(Boolean.TRUE, "pubaccappkey");
        }

        // The quick approval text is only filled when the category is mobileApp and the type is
        // cloudHub, the case in which that field is in use.
        if (MOBILEAPP_UP.equals(category) && CLOUDHUB.equals(mobileAppType)) {
            setQuickProp();
        }

        // 将数据标志更新为不需要保存
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Fills the quick approval display field from the config field. If the config holds a
     * quicklyagreeconfig object, its displayname entry for the current language is shown (with
     * language zh_CN, displayname.zh_CN is read). Otherwise a default text saying the setting is
     * used by all documents is shown.
     */
    private void setQuickProp() {
        Object config = this.getModel().getValue(CONFIG);
        // The key is first found by a substring test on the raw text; if the key is there but its
        // value is blank, the display field is left unchanged rather than set to the default.
        if (StringUtils.isNotBlank(config) && config.toString().contains(QUICKLYAGREECONFIG)) {
            JSONObject mobAppConfigJson = JSONObject.parseObject(config.toString().trim());
            if (StringUtils.isNotBlank(mobAppConfigJson.get(QUICKLYAGREECONFIG))) {
                JSONObject quickObj = mobAppConfigJson.getJSONObject(QUICKLYAGREECONFIG);
                this.getModel().setValue(QUICKLYAGREECONFIGDISPLAY,
                    quickObj.getJSONObject("displayname").getString(RequestContext.get().getLang().toString()));
            }
        } else {
            this.getModel().setValue(QUICKLYAGREECONFIGDISPLAY,
                ResManager.loadKDString("所有单据都使用", "MessageChannelPlugin_13", "PluginConstants.BOSMESSAGEFORMPLUGIN"));
        }
    }

    /*
     * （non-Javadoc）
     *
     * @see
     * kd.bos.form.control.events.RowClickEventListener#entryRowClick(kd.bos.form.control.events.RowClickEvent)
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        AbstractGrid grid = this.getView().getControl(PUBACCLIST);
        // The grid reports -1 when no row has focus, and in that case the delete button keeps its
        // current state.
        int row = grid.getEntryState().getFocusRow();
        if (row > -1) {
            Object value = this.getModel().getValue(PUBACCNUMBER, row);
            // The system public account and the flowassist account cannot be deleted from the
            // list, so the delete button is disabled while either row has focus.
            if ("systempubacc".equals(value) || FLOWASSIST.equals(value)) {
                this.getView().setEnable(Boolean.FALSE, PUBACCDELETE);
            } else {
                this.getView().setEnable(Boolean.TRUE, PUBACCDELETE);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The current number and name are read before the operation check so that they can be
        // compared with the values cached at load time.
        String number = ((String)this.getModel().getValue(NUMBER)).trim();
        String name = ((OrmLocaleValue)this.getModel().getValue(NAME)).getLocaleValue();
        boolean ret = false;
        // Validation and value reshaping apply only to the Save operation; any other operation
        // passes through untouched.
        if (args.getSource() instanceof Save) {
            // Both cached values empty means a new record, so the number and name format and the
            // uniqueness of both are checked, in that order, stopping at the first failure.
            if (StringUtils.isEmpty(this.getPageCache().get(NUMBER).trim()) && StringUtils.isEmpty(this.getPageCache().get(NAME))) {
                ret =
                    isSpecialCharacter(number, name)
                        && isUniqueness(NUMBER, ResManager.loadKDString("编码已经存在！", "MessageChannelPlugin_0", "bos-message-formplugin"),
                            number)
                        && isUniqueness(NAME, ResManager.loadKDString("名称已经存在！", "MessageChannelPlugin_1", "bos-message-formplugin"), name);
            } else if (StringUtils.isNotEmpty(this.getPageCache().get(NUMBER).trim())
                && StringUtils.isNotEmpty((this.getPageCache().get(NAME)))) {
                // For an existing record only the fields that changed are checked. If the cached
                // number is sms and the typed number is sms2, the number format and uniqueness are
                // checked, and an unchanged name is skipped. If exactly one of the cached number
                // and name is empty, neither branch runs, ret stays false and the save is
                // cancelled.
                ret = true;
                if (!number.equals(this.getPageCache().get(NUMBER))) {
                    ret =
                        isSpecialCharacter(number, name) && isUniqueness(NUMBER,
                            ResManager.loadKDString("编码已经存在！", "MessageChannelPlugin_0", "PluginConstants.BOSMESSAGEFORMPLUGIN"), number);
                }
                // The name is only checked once the number check has passed, so at most one group
                // of errors is shown per attempt.
                if (ret && !name.equals(this.getPageCache().get(NAME))) {
                    ret =
                        isSpecialCharacter(number, name) && isUniqueness(NAME,
                            ResManager.loadKDString("名称已经存在！", "MessageChannelPlugin_1", "bos-message-formplugin"), name);
                }
            }

            if (!ret) {
                // A failed check cancels the save, and none of the value reshaping below takes
                // place.
                args.setCancel(true);
            } else {

                // 去掉渠道属性值的前后空格
                trimChannelPropValue(number);

                // The category decides how the settings are stored. Email clears the mobile app
                // type, and short message both packs its settings and clears that type.
                Object category = this.getModel().getValue(CATEGORY);
                if ("email".equals(category)) {
                    this.getModel().setValue(MOBILEAPP, "");
                }
                // The short message settings are packed into one JSON object in mobileappconfig,
                // with the signature serialized as a JSON string of its locale map; afterBindData
                // reads the same layout back.
                if (CATEGORY_SHORTMSG.equals(category)) {
                    JSONObject smsConfig = new JSONObject();
                    smsConfig.put(PROP_SMSAPIURL, this.getModel().getValue(PROP_SMSAPIURL));
                    smsConfig.put(PROP_SMSCODE, this.getModel().getValue(PROP_SMSCODE));
                    smsConfig.put(PROP_CLIENTID, this.getModel().getValue(PROP_CLIENTID));
                    smsConfig.put(PROP_CLIENTSECRET, this.getModel().getValue(PROP_CLIENTSECRET));
                    smsConfig.put(SMS_SIGNATURE, SerializationUtils.toJsonString((ILocaleString)this.getModel().getValue(SMS_SIGNATURE)));
                    this.getModel().setValue(MOBILEAPPCONFIG, smsConfig.toJSONString());
                    this.getModel().setValue(MOBILEAPP, "");
                }

                // 当邮箱渠道时需要对邮箱密码字段加密
                Object emailPassword = this.getModel().getValue(SECRETCODE);
                // The password is trimmed by trimChannelPropValue before this point, so the
                // trimmed text is what gets encoded. Because afterBindData decodes it on load,
                // each save stores it encoded once.
                if (emailPassword != null && StringUtils.isNotBlank((String)emailPassword)) {
                    // 使用 Encrypters加密密码字段
                    String pwAfterEncode = Encrypters.encode((String)emailPassword);
                    this.getModel().setValue(SECRETCODE, pwAfterEncode);
                }

                // 当渠道为微联时，保存应用配置信息到mobileappconfig字段
                if ("welink".equalsIgnoreCase(number)) {
                    JSONObject weLinkConfig = new JSONObject();
                    weLinkConfig.put(NUMBER, number);
                    weLinkConfig.put(WLCORPID, this.getModel().getValue(WLCORPID));
                    weLinkConfig.put(WLAPPID, this.getModel().getValue(WLAPPID));
                    weLinkConfig.put(WLAPPSECRET, this.getModel().getValue(WLAPPSECRET));
                    weLinkConfig.put(WLAPPNAME, this.getModel().getValue(WLAPPNAME));
                    weLinkConfig.put(WLPUBACCID, this.getModel().getValue(WLPUBACCID));
                    this.getModel().setValue(MOBILEAPPCONFIG, weLinkConfig.toJSONString());
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {

            // The channel number is read before the outcome is checked, because both the success
            // log and the failure log include it.
            String channelName = (String)this.getModel().getValue(NUMBER);
            if (args.getOperationResult().isSuccess()) {
                String number = (String)this.getModel().getValue(NUMBER);
                // 更新缓存中的信息
                MessageChannelUtils.updateMsgChannelTagKeyInCache();
                boolean enable = (boolean)this.getModel().getValue("enable");
                // The remaining steps run only after the save succeeded: public account changes
                // are applied, the flowassist app switch is recorded, the wf_confcenter runtime
                // metadata is rebuilt and the success log is written.
                MsgServiceCache.refreshMsgChannelCacheInfo(number, !enable);
                // 处理云之家公众号的变更
                MessageUtils.wrapYunzhijiaChannel(null, number);

                // 处理不同账号的轻应用的新增和变更
                saveLigthAppInfo();

                // 刷新运行时元数据
                MetadataDao.rebuildRuntimeMetaByNumber(WF_CONFCENTER);

                // 增加日志
                MessageUtils.addOperateLog(MSG_CHANNEL, ResManager.loadKDString("保存", "MessageChannelPlugin_2", "bos-message-formplugin"),
                    channelName + ResManager.loadKDString("保存成功", "MessageChannelPlugin_3", "bos-message-formplugin"));
            } else {
                // 增加日志
                MessageUtils.addOperateLog(MSG_CHANNEL, ResManager.loadKDString("保存", "MessageChannelPlugin_2", "bos-message-formplugin"),
                    channelName + ResManager.loadKDString("保存失败", "MessageChannelPlugin_4", "bos-message-formplugin"));
            }
        }

    }

    /*
     * 保存云之家轻应用的切换信息
     */
    private void saveLigthAppInfo() {
        // Records a switch of the flowassist app id in the wf_confcenter entry
        // msg.channel.yzjappidchange. It uses the channel number cached at load time rather than
        // the current field value, and it depends on the originals cached by afterBindData.
        IPageCache pageCache = getPageCache();
        String channelNumber = pageCache.get(NUMBER);
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // Only the two Yunzhijia channels in edit mode are handled, since only then were the
        // original app id and secret captured.
        if ((YUNZHIJIA.equals(channelNumber) || YUNZHIJIAECO.equals(channelNumber)) && OperationStatus.EDIT.equals(operationStatus)) {
            JSONArray channelConfigNew = JSONArray.parseArray((String)this.getModel().getValue(MOBILEAPPCONFIG));
            JSONArray appInfos = new JSONArray();
            for (int i = 0; i < channelConfigNew.size(); i++) {
                String originalAppId = pageCache.get(ORGINALAPPID);
                String orginalAppSecret = pageCache.get(ORGINALAPPSECRET);
                JSONObject cfg = channelConfigNew.getJSONObject(i);
                // A switch is an entry for flowassist whose app id differs from the original. The
                // old id, the old secret, the channel number and the switch time are stored so the
                // previous app remains known.
                if (FLOWASSIST.equals(cfg.getString(PUBACCNUMBER)) && !cfg.getString(APPID).equals(originalAppId)) {
                    QFilter qs = new QFilter("key", "=", "msg.channel.yzjappidchange");
                    DynamicObject[] cfgObjects = BusinessDataServiceHelper.load(WF_CONFCENTER, "id, value", new QFilter[] {qs});
                    // When no config record exists yet, a new one is created whose value is a
                    // one-element JSON array holding this switch.
                    if (cfgObjects == null || cfgObjects.length == 0) {
                        JSONObject appInfo = new JSONObject();
                        appInfo.put(SWITCHDATE, new Date());
                        appInfo.put(APPID2, originalAppId);
                        appInfo.put(PROP_APPSECRET, orginalAppSecret);
                        appInfo.put(CHANNELNUMBER, channelNumber);
                        appInfos.add(appInfo);
                        DynamicObject confCenter = BusinessDataServiceHelper.newDynamicObject(WF_CONFCENTER);
                        confCenter.set("type", "message");
                        confCenter.set("key", "msg.channel.yzjappidchange");
                        confCenter.set(VALUE, appInfos.toJSONString());
                        // The array is cleared after it has been serialized, so a later loop pass
                        // starts from an empty array.
                        appInfos.clear();
                        SaveServiceHelper.save(new DynamicObject[] {confCenter});

                    } else {
                        // When the record exists, only its first row is read and updated.
                        DynamicObject cfgObj = cfgObjects[0];
                        JSONArray yzjAppInfo = JSONArray.parseArray(cfgObj.getString(VALUE));

                        JSONObject appInfo = new JSONObject();
                        appInfo.put(SWITCHDATE, new Date());
                        appInfo.put(APPID2, originalAppId);
                        appInfo.put(PROP_APPSECRET, orginalAppSecret);
                        appInfo.put(CHANNELNUMBER, channelNumber);

                        boolean flag = true;
                        if (yzjAppInfo != null) {
                            for (int j = 0; j < yzjAppInfo.size(); j++) {
                                JSONObject obj = yzjAppInfo.getJSONObject(j);
                                // An entry matches when it has the same old app id and either the
                                // same channel number, or no channel number while the channel is
                                // yunzhijia. If stored [{appId:A}] meets channel yunzhijia with
                                // original A, only switchDate is refreshed; for yunzhijiaeco a new
                                // entry is appended.
                                if (obj.getString(APPID2).equals(originalAppId) && (channelNumber.equals(obj.getString(CHANNELNUMBER))
                                    || (obj.getString(CHANNELNUMBER) == null && channelNumber.equals(YUNZHIJIA)))) {
                                    obj.put(SWITCHDATE, new Date());
                                    flag = false;
                                    break;
                                }
                            }
                        } else {
                            yzjAppInfo = new JSONArray();
                        }
                        // The new entry is appended only when no existing entry matched, so one
                        // app id is recorded at most once per channel.
                        if (flag) {
                            yzjAppInfo.add(appInfo);
                        }
                        cfgObj.set(VALUE, yzjAppInfo.toJSONString());
                        SaveServiceHelper.save(new DynamicObject[] {cfgObj});
                    }
                }
            }
        }
    }

    /*
     * （non-Javadoc）
     *
     * @see kd.bos.form.control.events.ClickListener#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject evt) {
        AbstractGrid pubaccGrid = (AbstractGrid)this.getControl(PUBACCLIST);
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // Adding a public account opens the config dialog that belongs to the current mobile app
        // type.
        if (PUBACCADDNEW.equals(key)) {
            String mobileApp = (String)this.getModel().getValue(MOBILEAPP);
            showFormByMobileApp(mobileApp, key, null);
        } else if (QUICKLYAGREECONFIGDISPLAY.equals(key)) {
            // The quick approval dialog needs signing properties set in the system properties;
            // without them a tip is shown and nothing opens.
            if (!checkMCProp()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("您没有在mc中配置快捷审批参数，请配置后再使用此功能。", "MessageChannelPlugin_12",
                            "bos-message-formplugin"));
                return;
            }
            // The close callback id equals the dialog form id, which is how closedCallBack
            // recognises the rule dialog's return data.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, QUICKAGREEFORM));
            parameter.setFormId(QUICKAGREEFORM);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            Object config = this.getModel().getValue(CONFIG);
            // An existing quick approval config is passed to the dialog as a custom parameter, so
            // the dialog opens with the current rules.
            if (config != null && config.toString().contains(QUICKLYAGREECONFIG)) {
                JSONObject configObj = JSONObject.parseObject(config.toString().trim());
                JSONObject quicklyagreeconfigObj = configObj.getJSONObject(QUICKLYAGREECONFIG);
                parameter.getCustomParams().put(QUICKLYAGREECONFIG, quicklyagreeconfigObj.toJSONString());
            }
            getView().showForm(parameter);
        } else {
            // Modify and delete both act on the focused row; with no focus (-1) a tip is shown and
            // the handler returns.
            int focusRow = pubaccGrid.getEntryState().getFocusRow();
            if (focusRow == -1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行进行操作！！！", "MessageChannelPlugin_7", "bos-message-formplugin"));
                return;
            }
            IDataModel dataModel = getModel();
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(PUBACCLIST);
            // The row's number and name are read from the data entity, and the number later
            // identifies the entry in the cached JSON array.
            DynamicObject focusData = entrys.get(focusRow);
            String pubaccNumber = focusData.getString(PUBACCNUMBER);
            String pubaccName = focusData.getString(PUBACCNAME);

            if (PUBACCMODIFY.equals(key)) {

                String mobileApp = (String)this.getModel().getValue(MOBILEAPP);
                showFormByMobileApp(mobileApp, key, pubaccNumber);

            } else {
                // The callback id is the button key and the account number joined by "&&". For
                // example pubaccdelete&&flowassist is split in confirmCallBack, and index 1 gives
                // flowassist.
                getView().showConfirm(
                    ResManager.loadKDString("确定要删除公众号【", "MessageChannelPlugin_5", "bos-message-formplugin") + pubaccName
                        + ResManager.loadKDString("】配置信息？", "MessageChannelPlugin_6", "bos-message-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key + "&&" + pubaccNumber));
            }
        }

    }

    private boolean checkMCProp() {
        // Either the global sign key property or the same property prefixed with the tenant id
        // (tenant t1 gives t1_yzj_app_sign_key) must be set, and the sign url property must also
        // be set.
        String tenantId = RequestContext.get().getTenantId();
        // The log records only whether the global key is set, not its value, together with the
        // sign url property.
        logger.info("MessageChannelPlugin:" + StringUtils.isNotBlank(System.getProperty("yzj_app_sign_key")) + "___"
            + System.getProperty("yzj_sign_urls"));
        return (StringUtils.isNotBlank(System.getProperty("yzj_app_sign_key"))
            || StringUtils.isNotBlank(System.getProperty(tenantId + "_yzj_app_sign_key")))
            && StringUtils.isNotBlank(System.getProperty("yzj_sign_urls"));
    }

    /*
     * （non-Javadoc）
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // Return data from the rule dialog is a JSON object. Its displayname for the current
        // language updates the display field, and the whole object is stored under
        // quicklyagreeconfig in the config field.
        if (QUICKAGREEFORM.equals(key) && StringUtils.isNotBlank(evt.getReturnData())) {
            JSONObject quickObj = JSON.parseObject((String)evt.getReturnData());
            JSONObject displayName = quickObj.getJSONObject("displayname");
            this.getModel().setValue(QUICKLYAGREECONFIGDISPLAY,
                displayName.getString(RequestContext.get().getLang().toString()));
            Object config = this.getModel().getValue(CONFIG);
            JSONObject configObj;
            // A blank config field starts a new JSON object, so the quick approval entry can be
            // added to an empty config.
            if (StringUtils.isNotBlank(config)) {
                configObj = JSONObject.parseObject(config.toString().trim());
            } else {
                configObj = new JSONObject();
            }
            configObj.put(QUICKLYAGREECONFIG, quickObj);
            this.getModel().setValue(CONFIG, configObj);
        } else {
            // The other callbacks come from the public account dialogs and edit the cached array,
            // which becomes empty if nothing was cached.
            JSONArray configArray = JSONArray.parseArray(this.getPageCache().get(MOBILEAPPCONFIG));
            if (configArray == null)
                configArray = new JSONArray();
            // A dialog closed without return data leaves the array unchanged, but it is still
            // written back and the grid is redrawn.
            if ((PUBACCMODIFY.equals(key) || PUBACCADDNEW.equals(key)) && evt.getReturnData() != null) {
                JSONObject cfg = JSONObject.parseObject(evt.getReturnData().toString());

                // A modify replaces the entry whose number matches the cached EDITPUBACC, ignoring
                // case, at the same index so the grid order is kept; if none matches, nothing
                // changes.
                if (!PUBACCADDNEW.equals(key)) {
                    String pubaccNumber = this.getPageCache().get(EDITPUBACC);
                    for (int i = 0; i < configArray.size(); i++) {
                        JSONObject config = configArray.getJSONObject(i);
                        if (pubaccNumber.equalsIgnoreCase(config.getString(PUBACCNUMBER))) {
                            configArray.remove(config);
                            configArray.add(i, cfg);
                            break;
                        }
                    }
                } else {
                    // A new account is appended at the end without checking for a duplicate
                    // number.
                    configArray.add(cfg);
                }

            }
            // The model and the cache are given the same text, so that later dialogs and the grid
            // redraw read what will be saved.
            this.getModel().setValue(MOBILEAPPCONFIG, configArray.toJSONString());
            this.getPageCache().put(MOBILEAPPCONFIG, configArray.toJSONString());
            showPubConfigList();
        }

    }

    /*
     * （non-Javadoc）
     *
     * @see
     * kd.bos.form.control.events.MessageBoxListener#confirmCallBack(kd.bos.form.control.events.MessageBoxClosedEvent)
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        JSONArray configArray = JSONArray.parseArray(this.getPageCache().get(MOBILEAPPCONFIG));
        // The public account number is the second part of the callback id built in click.
        String pubaccNumber = messageBoxClosedEvent.getCallBackId().split("&&")[1];
        // Only a Yes answer removes the first entry whose number matches, ignoring case; any other
        // answer returns with the model, the cache and the grid unchanged.
        if ("Yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            for (int i = 0; i < configArray.size(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                if (pubaccNumber.equalsIgnoreCase(config.getString(PUBACCNUMBER))) {
                    configArray.remove(config);
                    break;
                }
            }
        } else {
            return;
        }
        this.getModel().setValue(MOBILEAPPCONFIG, configArray.toJSONString());
        this.getPageCache().put(MOBILEAPPCONFIG, configArray.toJSONString());
        showPubConfigList();
    }

    /*
     * （non-Javadoc）
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#pageRelease(java.util.EventObject)
     */
    @Override
    public void pageRelease(EventObject e) {
        // All page cache keys set by this plugin are removed when the page is released.
        this.getPageCache().remove(NUMBER);
        this.getPageCache().remove(NAME);
        this.getPageCache().remove(EDITPUBACC);
        this.getPageCache().remove(MOBILEAPPCONFIG);
        this.getPageCache().remove(ORGINALAPPID);
        this.getPageCache().remove(ORGINALAPPSECRET);
    }

    /*
     * （non-Javadoc）
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final IDataEntityProperty property = e.getProperty();
        final String propName = property.getName();
        if (CATEGORY.equalsIgnoreCase(propName)) {
            // Only the first change-set entry is used, which is the new value of the changed
            // field.
            String value = (String)e.getChangeSet()[0].getNewValue();
            String mobileAppType = null;
            if (MOBILEAPP_UP.equalsIgnoreCase(value)) {
                // A mobile app type is looked up only when the new category is mobileApp, using
                // the upper-cased field key; other categories pass null.
                mobileAppType = (String)this.getModel().getValue(MOBILEAPP.toUpperCase());
            }
            setVisibleByCategory(value, mobileAppType);
        } else if (MOBILEAPP.equalsIgnoreCase(propName)) {
            String value = (String)e.getChangeSet()[0].getNewValue();
            // Changing the mobile app type implies the mobileApp category, so panels are set as
            // for that category.
            setVisibleByCategory(MOBILEAPP_UP, value);
        }

    }

    /*
     * 根据已选中的categary来显示不同的窗口
     */
    private void setVisibleByCategory(String category, String mobileAppType) {
        // Switches panels by category. The mobileApp case shows the type selector and then one
        // sub-panel per type, while short message and email each show only their own panel. An
        // unknown category leaves visibility as it was.
        switch (category) {
            case MOBILEAPP_UP:
                this.getView().setVisible(Boolean.FALSE, FLEXPANELEMAIL, FLEXPANELSMS);
                this.getView().setVisible(Boolean.TRUE, new String[] {MOBILEAPP});
                if (CLOUDHUB.equalsIgnoreCase(mobileAppType)) {
                    this.getView().setVisible(Boolean.FALSE, FLEXDINGDING, FLEXWELINK);
                    this.getView().setVisible(Boolean.TRUE, FLEXPANELAPP);
                    // For cloudHub the public account grid is redrawn from the cached config when
                    // the panel is shown.
                    showPubConfigList();
                } else if ("dingding".equalsIgnoreCase(mobileAppType)) {
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAPP, FLEXWELINK);
                    this.getView().setVisible(Boolean.TRUE, FLEXDINGDING);
                    // DingTalk and WeChat Work share one panel, and only DingTalk shows the app
                    // key field.
                    this.getView().setVisible(Boolean.TRUE, APPKEY);
                } else if ("weixinqy".equalsIgnoreCase(mobileAppType)) {
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAPP, FLEXWELINK);
                    this.getView().setVisible(Boolean.TRUE, FLEXDINGDING);
                    this.getView().setVisible(Boolean.FALSE, APPKEY);
                } else if ("welink".equalsIgnoreCase(mobileAppType)) {
                    // 当选择WeLink时，隐藏掉其他渠道的信息窗口
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAPP, FLEXDINGDING);
                    this.getView().setVisible(Boolean.TRUE, FLEXWELINK);
                    // 显示公众号列表
                    showPubConfigList();
                } else if ("other".equalsIgnoreCase(mobileAppType)) {
                    // The other type hides every type-specific panel.
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAPP, FLEXDINGDING, FLEXWELINK);
                }
                break;
            case CATEGORY_SHORTMSG:
                this.getView().setVisible(Boolean.FALSE, MOBILEAPP);
                this.getView().setVisible(Boolean.FALSE, FLEXPANELAPP, FLEXDINGDING, FLEXWELINK, FLEXPANELEMAIL);
                this.getView().setVisible(Boolean.TRUE, FLEXPANELSMS);
                break;
            case "email":
                this.getView().setVisible(Boolean.FALSE, MOBILEAPP);
                this.getView().setVisible(Boolean.FALSE, FLEXPANELAPP, FLEXDINGDING, FLEXWELINK, FLEXPANELSMS);
                this.getView().setVisible(Boolean.TRUE, FLEXPANELEMAIL);
                break;
            default:
                break;
        }
    }

    /*
     * 在云之家和微联的时候展示公众号配置
     */
    private void showPubConfigList() {
        // Reads the cached config, not the model field. An empty cache leaves the grid and fields
        // untouched.
        String pubConfigData = this.getPageCache().get(MOBILEAPPCONFIG);
        if (!StringUtils.isEmpty(pubConfigData)) {
            String mobileAppType = (String)this.getModel().getValue(MOBILEAPP);
            IDataModel model = getModel();
            Object data = JSON.parse(pubConfigData);
            // The object form is the WeLink config packed in beforeDoOperation. Its fields are
            // copied only if its number equals the mobile app type, ignoring case, for example
            // welink.
            if (data instanceof JSONObject) {
                JSONObject config = JSONObject.parseObject(pubConfigData);
                if (config.getString(NUMBER).equalsIgnoreCase(mobileAppType)) {
                    model.setValue(WLCORPID, config.getString(WLCORPID));
                    model.setValue(WLAPPID, config.getString(WLAPPID));
                    model.setValue(WLAPPSECRET, config.getString(WLAPPSECRET));
                    model.setValue(WLAPPNAME, config.getString(WLAPPNAME));
                    model.setValue(WLPUBACCID, config.getString(WLPUBACCID));
                }

            } else {
                // The array form is the public account list. The grid is emptied first, then one
                // row is created per entry, so row i matches entry i when values are set by index.
                JSONArray publicConfigArray = JSONArray.parseArray(pubConfigData);

                if (model.getEntryRowEntity(PUBACCLIST, 0) != null) {
                    model.deleteEntryData(PUBACCLIST);
                }

                if (publicConfigArray != null && publicConfigArray.size() != 0) {
                    for (int i = 0; i < publicConfigArray.size(); i++) {
                        JSONObject config = publicConfigArray.getJSONObject(i);
                        model.createNewEntryRow(PUBACCLIST);
                        model.setValue(PUBACCNAME, config.getString(PUBACCNAME), i);
                        model.setValue(PUBACCNUMBER, config.getString(PUBACCNUMBER), i);
                        model.setValue("pubaccappid", config.getString(APPID), i);
                        model.setValue("pubaccappkey", config.getString(APPKEY), i);
                        model.setValue(MAINEID, config.getString(MAINEID), i);
                    }
                }
            }

        }
    }

    /*
     * @param mobileApp 移动应用类型 @param operatorKey 进行的操作【新增，修改】 @param pubaccNumber 点击修改进行操作的公众号编码
     */
    private void showFormByMobileApp(String mobileApp, String operatorKey, String pubaccNumber) {
        // Without a mobile app type no dialog is opened.
        if (mobileApp == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        StyleCss sc = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(sc);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // cloudHub opens the Yunzhijia config dialog along with the channel number; wechatWork,
        // dingTalk and other open the generic app config dialog; any other type leaves the form id
        // unset.
        switch (mobileApp) {
            case CLOUDHUB:
                parameter.setCustomParam("channelNumber", getModel().getValue(NUMBER));
                parameter.setFormId(YZJCONFIG);
                break;
            case "wechatWork":
            case "dingTalk":
            case "other":
                parameter.setFormId(APPCONFIG);
                break;
            default:
                break;
        }

        // For a modify, the matching entry's JSON is passed to the dialog, or an empty string if
        // none matches, and its number is cached for the replacement step in closedCallBack.
        if (PUBACCMODIFY.equals(operatorKey)) {
            parameter.setStatus(OperationStatus.EDIT);
            JSONArray configArray = JSONArray.parseArray(this.getPageCache().get(MOBILEAPPCONFIG));
            String config = "";
            if (configArray != null) {
                for (int i = 0; i < configArray.size(); i++) {
                    JSONObject cfg = configArray.getJSONObject(i);
                    if (pubaccNumber.equalsIgnoreCase(cfg.getString(PUBACCNUMBER))) {
                        config = cfg.toJSONString();
                        break;
                    }
                }
            }

            this.getPageCache().put(EDITPUBACC, pubaccNumber);
            parameter.setCustomParam(MOBILEAPPCONFIG, config);
        }
        // The close callback id is the operator key, which tells closedCallBack whether to append
        // or replace.
        parameter.setCloseCallBack(new CloseCallBack(this, operatorKey));
        this.getView().showForm(parameter);
    }

    /**
     * Returns false and shows one error notification that joins both messages when the number or
     * the name breaks its pattern. The number allows only letters, digits and underscore, so sms-1
     * fails. The name also allows Chinese characters, hyphens and parentheses. Empty values pass.
     */
    private boolean isSpecialCharacter(String number, String name) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(number)) {
            if (!PluginUtil.matchPattern("^[\\w]+$", number)) {
                sb.append(ResManager.loadKDString("消息渠道编码请使用字母、数字、下划线的组合方式 ", "MessageChannelPlugin_8", "bos-message-formplugin"));
            }
        }
        if (StringUtils.isNotEmpty(name)) {
            if (!PluginUtil.matchPattern("^[\\w\\u4e00-\\u9fa5-()]+$", name)) {
                sb.append(ResManager.loadKDString("消息渠道名称请使用字母、中文、数字、下划线、括号或横线的组合方式 ", "MessageChannelPlugin_9",
                    "bos-message-formplugin"));
            }
        }
        if (sb.length() > 0) {
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        return true;
    }

    private boolean isUniqueness(String field, String label, String value) {
        QFilter f1 = new QFilter(field, "=", value);
        QFilter[] filters = new QFilter[] {f1};
        // Loads the msg_channel records whose field equals the value; any hit means a duplicate,
        // and the given label is shown. For name, the value compared is the current locale text.
        DynamicObject[] channelObjects = BusinessDataServiceHelper.load(MSG_CHANNEL, field, filters);
        if (channelObjects.length > 0) {
            this.getView().showErrorNotification(label);
            return false;
        }
        return true;
    }

    private void trimChannelPropValue(String channel) {
        // 去掉各渠道属性值的前后空格
        if (MessageChannels.SMS.getNumber().equals(channel)) {
            this.getModel().setValue(PROP_SMSAPIURL, StringUtils.trimToEmpty((String)getModel().getValue(PROP_SMSAPIURL)));
            this.getModel().setValue(PROP_SMSCODE, StringUtils.trimToEmpty((String)getModel().getValue(PROP_SMSCODE)));
            this.getModel().setValue(PROP_CLIENTID, StringUtils.trimToEmpty((String)getModel().getValue(PROP_CLIENTID)));
            this.getModel().setValue(PROP_CLIENTSECRET, StringUtils.trimToEmpty((String)getModel().getValue(PROP_CLIENTSECRET)));
        } else if (MessageChannels.EMAIL.getNumber().equals(channel)) {
            this.getModel().setValue(PROP_SMTPHOST, StringUtils.trimToEmpty((String)getModel().getValue(PROP_SMTPHOST)));
            this.getModel().setValue(PROP_SMTPPORT, StringUtils.trimToEmpty((String)getModel().getValue(PROP_SMTPPORT)));
            this.getModel().setValue(PROP_USERNAME, StringUtils.trimToEmpty((String)getModel().getValue(PROP_USERNAME)));
            this.getModel().setValue(SECRETCODE, StringUtils.trimToEmpty((String)getModel().getValue(SECRETCODE)));
            this.getModel().setValue(PROP_FROMACCOUNT, StringUtils.trimToEmpty((String)getModel().getValue(PROP_FROMACCOUNT)));
            this.getModel().setValue(PROP_DOMAIN, StringUtils.trimToEmpty((String)getModel().getValue(PROP_DOMAIN)));
        }

        else if (MessageChannels.DINGDING.getNumber().equals(channel) || MessageChannels.WEIXINQY.getNumber().equals(channel)) {
            this.getModel().setValue(PROP_CORPID, StringUtils.trimToEmpty((String)getModel().getValue(PROP_CORPID)));
            this.getModel().setValue(PROP_AGENTID, StringUtils.trimToEmpty((String)getModel().getValue(PROP_AGENTID)));
            this.getModel().setValue(PROP_APPSECRET, StringUtils.trimToEmpty((String)getModel().getValue(PROP_APPSECRET)));
            this.getModel().setValue(APPKEY, StringUtils.trimToEmpty((String)getModel().getValue(APPKEY)));
        } else if (MessageChannels.WELINK.getNumber().equals(channel)) {
            this.getModel().setValue(WLCORPID, StringUtils.trimToEmpty((String)getModel().getValue(WLCORPID)));
            this.getModel().setValue(WLAPPID, StringUtils.trimToEmpty((String)getModel().getValue(WLAPPID)));
            this.getModel().setValue(WLAPPSECRET, StringUtils.trimToEmpty((String)getModel().getValue(WLAPPSECRET)));
            this.getModel().setValue(WLPUBACCID, StringUtils.trimToEmpty((String)getModel().getValue(WLPUBACCID)));
        }
    }
}
