/*
 * Drives the form for editing one event subscription, where the user picks an event and a service
 * and the plugin derives the subscription number and name by joining the event and service values
 * with a dot. The event and service numbers and names are kept in the page cache: afterBindData
 * fills it from the loaded record and propertyChanged reads it, so a change to one field can be
 * combined with the other's earlier value. Clicks open modal dialogs for service configuration,
 * trigger condition, failure notification and executor, and closedCallBack writes each dialog's
 * result back into the model by action id. On save, beforeDoOperation checks the number's format,
 * length and uniqueness. After a successful save, afterDoOperation adds the saved event numbers to
 * a distributed cache, grouped by prefix.
 */
package kd.bos.bec.subscription.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this same instance to the
 * service field's F7 list.
 */
public class BusinessSubscriptionModelPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Custom-parameter key under which the current service configuration is handed to the
     * failure-notification form.
     */
    public static final String SERVICEARGS_PARAMS = "params";

    public static final String ENTITYNUMBER_PARAMS = "entityNumber";

    public static final String SERVICECONFIG = "serviceconfig"; //服务配置项key

    public static final String SERVICE = "service"; //服务项

    public static final String EVENT = "event"; //事件项

    public static final String CONDITION = "condition"; //触发条件

    public static final String REALCONDITION = "realcondition"; //真实触发条件

    public static final String ENTITY = "entity";

    public static final String NUMBER = "number"; //订阅编号

    public static final String NAME = "name"; //订阅名称

    public static final String EVENTNUMBER = "eventnumber"; //事件编号

    /**
     * Used only as a page-cache key, never as a model field, unlike the other number and name
     * keys.
     */
    public static final String EVENTNAME = "eventName"; //事件名称

    public static final String SERVICENUMBER = "servicenumber"; //服务编号

    public static final String SERVICENAME = "servicename"; //服务名称

    /**
     * Example: event number "ord.audit" and service number "sendmsg" give the subscription number
     * "ord.audit.sendmsg".
     */
    public static final String FORMAT = "%s.%s"; //通过.拼接事件+服务结果

    /**
     * Passed to the condition editor as both the context property and the node item id.
     */
    public static final String EVENTCONFIG = "EventConfig";

    public static final String CONFIG = "config";

    public static final String ERRORNOTIFY = "errornotify"; //失败通知配置

    public static final String EXECUTOR = "executor"; //执行人

    /**
     * Holds the receivervalue returned by the executor dialog, while EXECUTOR holds only its
     * displayed receiver.
     */
    public static final String EXECUTORVALUE = "executorvalue";

    public static final String EVENTTYPE = "type"; //事件类型

    public static final String EVENTTYPE_COSMIC = "cosmic"; //事件类型-cosmic

    /**
     * Shows the receiver of the failure-notification setup; the full setup JSON is stored under
     * ERRORNOTIFY.
     */
    public static final String NOTIFYTEXT = "notifytext";


    public static final String RECEIVER = "receiver";
    public static final String ERRORSTRATEGY = "errorstrategy";

    /**
     * Entity of subscription records, used for the preset-data check, the duplicate-number lookup
     * and the reload after save.
     */
    public static final String EVT_SUBSCRIPTION = "evt_subscription";

    public static final String BTNSAVE = "btnsave";

    /**
     * Must start with a letter, followed by letters, digits, underscores or dots; the ^ and $
     * anchors make find() in matchPattern test the whole string, so "Evt.svc_1" passes while
     * "1abc" and "a-b" fail.
     */
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The event source is cast to FormShowParameter, so the caption is set before the form is
        // shown.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("订阅事件", "BusinessSubscriptionModelPlugin_0", "bos-bec-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        //注册点击事件
        this.addClickListeners(SERVICECONFIG, SERVICE, EVENT, CONDITION, NOTIFYTEXT, EXECUTOR);
        //注册基础资料字段前置事件
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(SERVICE);
        // The cast requires the service control to be a basedata edit; without this listener
        // beforeF7Select would never fire.
        fieldEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        // Seeds the page cache from the bound record, so a later change to only the service (or
        // only the event) can still build the combined number and name.
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        if (event != null) {
            String eventNumber = event.getString(NUMBER);
            String eventName = event.getString(NAME);
            this.getPageCache().put(EVENTNUMBER, eventNumber);
            this.getPageCache().put(EVENTNAME, eventName);

        }
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        if (service != null) {
            String serviceNumber = service.getString(NUMBER);
            String serviceName = service.getString(NAME);
            this.getPageCache().put(SERVICENUMBER, serviceNumber);
            this.getPageCache().put(SERVICENAME, serviceName);
            // Keeps the required flag on the service configuration in step with the loaded
            // service.
            this.setMustInput(service);
        }

        // The primary key comes from the show parameter; the enable rule below is applied only
        // when one is present.
        Object id = getPKID(this.getView());

        if (id != null) {
            // The boolean returned by PluginUtil.judgePreinsData decides whether all these fields
            // and the save button are editable.
            this.getView().setEnable(PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, id), EVENT, SERVICE, SERVICECONFIG, NUMBER, NAME, CONDITION, EXECUTOR, ERRORSTRATEGY, NOTIFYTEXT, BTNSAVE);
        }

    }

    /**
     * The service configuration is required only when a service is chosen and that service has a
     * config form; a null service clears the requirement.
     */
    private void setMustInput(DynamicObject service) {
        if (service != null && service.get(CONFIG) != null) {
            FieldEdit operationField = (FieldEdit) this.getControl(SERVICECONFIG);
            operationField.setMustInput(Boolean.TRUE);
        } else {
            FieldEdit operationField = (FieldEdit) this.getControl(SERVICECONFIG);
            operationField.setMustInput(Boolean.FALSE);
        }
    }

    @Override
    public void click(EventObject evt) {
        //根据事件字段，拿到事件实体
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        // Every clickable field here depends on the chosen event, so without one only a tip is
        // shown and no dialog opens.
        if (event == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要订阅的事件。", "BusinessSubscriptionModelPlugin_1", "bos-bec-formplugin"), 3000);
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if (SERVICECONFIG.equals(key)) {
            DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
            if (service == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            } else {
                //跳转服务对应的服务配置页面
                DynamicObject config = service.getDynamicObject(CONFIG);
                // The config reference's number is used as the form id of the dialog to open.
                if (config != null) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(config.getString(NUMBER));
                    String eventType = event.getString(EVENTTYPE);
                    // For cosmic events the entity's id and number are read without a null check,
                    // so such events are expected to carry an entity.
                    if (EVENTTYPE_COSMIC.equals(eventType)) {
                        parameter.setCustomParam(ENTITY, event.getDynamicObject(ENTITY).get("id"));
                        parameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getDynamicObject(ENTITY).get(NUMBER));
                    }
                    parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
                    parameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
                    // The current configuration is passed in, so the dialog can show the existing
                    // values; its result comes back through configCloseCallBack.
                    parameter.setCustomParam(CONFIG, this.getModel().getValue(SERVICECONFIG));
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCloseCallBack(new CloseCallBack(this, "configCloseCallBack"));
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("还没有设置服务配置页面，请在“服务目录”中设置相应属性的信息。", "BusinessSubscriptionModelPlugin_11", "bos-bec-formplugin"), 3000);
                }
            }
        } else if (CONDITION.equals(key)) {
            // The action id "condition" is the one matched by the CONDITION branch of
            // closedCallBack.
            openConditionalRule(this.getView(), EVENTCONFIG, CONDITION);
        } else if (NOTIFYTEXT.equals(key)) {
            // Opens the failure-notification form with the existing ERRORNOTIFY as its config; its
            // result comes back through notifyCloseCallBack.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_automsg");
            parameter.setCaption(ResManager.loadKDString("失败通知", "BusinessSubscriptionModelPlugin_3", "bos-bec-formplugin"));
            parameter.setCustomParam(SERVICEARGS_PARAMS, this.getModel().getValue(SERVICECONFIG));
            // Here the entity is optional, unlike in the cosmic branch above, so entity parameters
            // are sent only when one is set.
            DynamicObject entity = event.getDynamicObject(ENTITY);
            if (entity != null) {
                parameter.setCustomParam(ENTITY, entity.get("id"));
                parameter.setCustomParam(ENTITYNUMBER_PARAMS, entity.get(NUMBER));
            }
            parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
            parameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
            parameter.setCustomParam(CONFIG, this.getModel().getValue(ERRORNOTIFY));
            parameter.setCustomParam("notify", true);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "notifyCloseCallBack"));
            this.getView().showForm(parameter);
        } else if (EXECUTOR.equals(key)) {
            // The executor dialog receives the stored EXECUTORVALUE as its current receiver and
            // reports back through participantCloseCallBack.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_participantplugin");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "participantCloseCallBack"));
            parameter.setCaption(ResManager.loadKDString("设置操作执行人", "BusinessSubscriptionModelPlugin_4", "bos-bec-formplugin"));
            parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
            // Reads the entity number through the dotted property path rather than by loading the
            // entity object.
            parameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getString("entity.number"));
            parameter.setCustomParam(EVENTTYPE, event.getString(EVENTTYPE));
            parameter.setCustomParam(RECEIVER, this.getModel().getValue(EXECUTORVALUE));
            this.getView().showForm(parameter);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //根据字段标识，判断是哪个字段需要进行过滤设置
        String fieldKey = evt.getProperty().getName();
        if (SERVICE.equals(fieldKey)) {
            //根据事件字段，拿到事件实体
            DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
            // Stops the service list from opening until an event is chosen.
            if (event == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选取事件。", "BusinessSubscriptionModelPlugin_9", "bos-bec-formplugin"), 3000);
                //未选事件时阻止F7弹出
                evt.setCancel(true);
                return;
            }
            // The list filter is set to null, so the service list is not narrowed by the chosen
            // event.
            QFilter qFilter = null;
            ListShowParameter showParameter = evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Opens the condition-rule editor primed with the saved rule and returns the page id of the
     * opened form.
     */
    public String openConditionalRule(IFormView view, String type, String actionId) {
        // REALCONDITION holds the JSON map saved by closedCallBack; when it is empty, "value" is
        // sent as null and the editor starts with no rule.
        String value = (String) this.getModel().getValue(REALCONDITION);
        JSONObject conditionRule = null;
        if (StringUtils.isNotEmpty(value)) {
            conditionRule = SerializationUtils.fromJsonString(value, JSONObject.class);
        }
        // The context tells the editor that it is editing an execution condition rule for the
        // EventConfig property.
        Map<String, Object> context = new HashMap<>();
        context.put("type", "exeConditionRule");
        context.put("model", new JSONObject());
        context.put("property", EVENTCONFIG);
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("itemId", EVENTCONFIG);
        context.put("nodeProperties", nodeProperties);

        Map<String, Object> params = new HashMap<>();
        params.put("context", context);
        params.put("value", conditionRule != null ? conditionRule.toJSONString() : null);

        String typeName = ResManager.loadKDString("执行条件", "BusinessSubscriptionModelPlugin_5", "bos-bec-formplugin");
        FormShowParameter parameter = getFormShowParameter(view, "wf_conditionrule_update", actionId);
        parameter.setShowTitle(false);
        parameter.setCaption(typeName);
        parameter.setCustomParams(params);
        parameter.setCustomParam("openType", "subscription");
        // The event is non-null here because click returns early when no event is chosen.
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        parameter.setCustomParam("entityId", event.getString("id"));
        DynamicObject entity = event.getDynamicObject(ENTITY);
        if (entity != null) {
            parameter.setCustomParam(ENTITYNUMBER_PARAMS, entity.getString(NUMBER));
        }
        parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        parameter.setHasRight(true);
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * The close callback is bound to the view's first plugin, not necessarily to this one, and
     * carries the caller's action id.
     */
    private static FormShowParameter getFormShowParameter(IFormView view, String formId, String actionId) {
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        IFormPlugin plugin = pluginProxy.getPlugIns().get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The cached values are read before the branches below, so the field that did not change
        // still contributes its last known number and name.
        String eventNumber = getPageCache().get(EVENTNUMBER);
        String serviceNumber = getPageCache().get(SERVICENUMBER);
        String eventName = getPageCache().get(EVENTNAME);
        String serviceName = getPageCache().get(SERVICENAME);
        if (EVENT.equals(propName)) {
            this.getModel().getDataEntity();
            DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
            // Clearing the event also blanks the event number and the derived subscription number
            // and name.
            if (event == null) {
                getModel().setValue(EVENTNUMBER, "");
                getPageCache().put(EVENTNUMBER, "");
                getPageCache().put(EVENTNAME, "");
                getModel().setValue(NUMBER, "");
                getModel().setValue(NAME, "");
            } else {
                eventNumber = event.getString(NUMBER);
                eventName = event.getString(NAME);
                getPageCache().put(EVENTNUMBER, eventNumber);
                getPageCache().put(EVENTNAME, eventName);
                getModel().setValue(EVENTNUMBER, eventNumber);
                // The number and name are rebuilt only when both the cached service number and
                // name are non-blank, so the isEmpty checks inside always take the format branch.
                if (!isEmpty(serviceNumber) && !isEmpty(serviceName)) {
                    String number = StringUtils.isEmpty(serviceNumber) ? eventNumber : String.format(FORMAT, new Object[]{eventNumber, serviceNumber});
                    String name = StringUtils.isEmpty(serviceName) ? eventName : String.format(FORMAT, new Object[]{eventName, serviceName});
                    getModel().setValue(NUMBER, number);
                    getModel().setValue(NAME, name);
                }
            }
            // A new event invalidates the condition, service configuration and failure
            // notification, because each of these dialogs was opened with the previous event's
            // parameters.
            getModel().setValue(CONDITION, "");
            getModel().setValue(REALCONDITION, "");
            getModel().setValue(SERVICECONFIG, "");
            getModel().setValue(NOTIFYTEXT, "");
            getModel().setValue(ERRORNOTIFY, "");
        } else if (SERVICE.equals(propName)) {
            DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
            // Runs before the null check, so clearing the service also drops the required flag.
            setMustInput(service);
            if (service != null) {
                serviceNumber = service.getString(NUMBER);
                serviceName = service.getString(NAME);
                getPageCache().put(SERVICENUMBER, serviceNumber);
                getPageCache().put(SERVICENAME, serviceName);
                getModel().setValue(SERVICENUMBER, serviceNumber);
                if (!isEmpty(eventNumber) && !isEmpty(eventName)) {
                    String number = StringUtils.isEmpty(eventNumber) ? serviceNumber : String.format(FORMAT, new Object[]{eventNumber, serviceNumber});
                    String name = StringUtils.isEmpty(eventName) ? serviceName : String.format(FORMAT, new Object[]{eventName, serviceName});
                    getModel().setValue(NUMBER, number);
                    getModel().setValue(NAME, name);
                }
            } else {
                getPageCache().put(SERVICENUMBER, "");
                getPageCache().put(SERVICENAME, "");
                getModel().setValue(NUMBER, "");
                getModel().setValue(NAME, "");
            }
            // The service configuration is cleared because each service opens its own config form.
            getModel().setValue(SERVICECONFIG, "");
        } else if (CONDITION.equals(propName)) {
            // Clearing the displayed condition also drops the stored rule JSON, so the editor
            // opens empty next time.
            if (StringUtils.isEmpty(getModel().getValue(CONDITION).toString())) {
                getModel().setValue(REALCONDITION, "");
            }
        } else if (EXECUTOR.equals(propName)) {
            // Clearing the executor clears its stored value too, keeping the two fields in step.
            if (StringUtils.isEmpty(getModel().getValue(EXECUTOR).toString())) {
                getModel().setValue(EXECUTOR, "");
                getModel().setValue(EXECUTORVALUE, "");
            }
        }
    }

    /**
     * Treats null, "" and whitespace-only text as empty, based on toString().
     */
    private boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Action ids match those set in click and in openConditionalRule; null return data leaves
        // the model unchanged.
        String actionId = event.getActionId();
        if ("configCloseCallBack".equals(actionId)) {
            JSONObject ret = (JSONObject) event.getReturnData();
            if (ret != null) {
                this.getModel().setValue(SERVICECONFIG, event.getReturnData());
            }
        } else if (CONDITION.equals(actionId)) {
            Map<String, String> ret = (Map<String, String>) event.getReturnData();
            if (ret != null) {
                // The expression is kept for display, and the whole returned map is serialized
                // into REALCONDITION so that openConditionalRule can load it again.
                this.getModel().setValue(CONDITION, ret.get("expression"));
                this.getModel().setValue(REALCONDITION, SerializationUtils.toJsonString(ret));
                this.getPageCache().put("value", SerializationUtils.toJsonString(ret));
            }
        } else if ("notifyCloseCallBack".equals(actionId)) {
            JSONObject ret = (JSONObject) event.getReturnData();
            if (ret != null) {
                // The full notification JSON is stored, and only its receiver is shown in the text
                // field.
                this.getModel().setValue(ERRORNOTIFY, event.getReturnData());
                this.getModel().setValue(NOTIFYTEXT, ret.get("receiver"));
            }
        } else if ("participantCloseCallBack".equals(actionId)) {
            JSONObject returnData = (JSONObject) event.getReturnData();
            if (returnData != null) {
                // The display receiver and the receiver value are stored in separate fields,
                // matching what the executor dialog was given.
                this.getModel().setValue(EXECUTOR, returnData.get("receiver"));
                this.getModel().setValue(EXECUTORVALUE, returnData.get("receivervalue"));
            }
        }
    }

    /**
     * Compiles the pattern on every call and uses find(), so an unanchored pattern would accept a
     * match anywhere in the value.
     */
    public boolean matchPattern(String patternStr, String value) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only save operations are checked; any failed check cancels the save with a tip.
        if (args.getSource() instanceof Save) {
            Object id = getPKID(this.getView());
            //校验编码字段是否符合规范
            String number = this.getModel().getValue(NUMBER) == null ? null : this.getModel().getValue(NUMBER).toString();
            // A null or badly formed number fails the format check; a well-formed number longer
            // than 80 characters (for example 81) fails the length check instead.
            if (null != number && matchPattern(PROCESS_NUMBER_REGULAR, number)) {
                if (number.length() > 80) {
                    this.getView().showTipNotification(ResManager.loadKDString("订阅编码长度不能超过80个字符。", "BusinessSubscriptionModelPlugin_7", "bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("订阅编码请使用字母、数字、下划线或点的组合方式，且必须以字母开头。", "BusinessSubscriptionModelPlugin_6", "bos-bec-formplugin"));
                args.setCancel(Boolean.TRUE);
            }
            // The duplicate check runs even when a format check has already cancelled, so two tips
            // may appear; a null number is looked up as the string "null".
            QFilter qFilter = new QFilter(NUMBER, "=", String.valueOf(this.getModel().getValue(NUMBER)));
            DynamicObject querySub = BusinessDataServiceHelper.loadSingle(EVT_SUBSCRIPTION, "id", new QFilter[]{qFilter});
            // A record with the same number counts as a duplicate unless it is this record;
            // Long.equals matches only when the page's pk id is a Long of the same value.
            if (null != querySub && !Long.valueOf(querySub.getLong("id")).equals(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "BusinessSubscriptionModelPlugin_8", "bos-bec-formplugin"));
                args.setCancel(true);
            }
        }
    }


    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        // Runs only for the "save" operate key and uses only the primary keys that saved
        // successfully.
        if ("save".equals(key)) {
            List<Object> savedPks = evt.getOperationResult().getSuccessPkIds();
            DynamicObject[] savedSubscriptions = BusinessDataServiceHelper.load(savedPks.toArray(),
                    MetadataServiceHelper.getDataEntityType(EVT_SUBSCRIPTION));
            Map<String, List<String>> needCachedEvtNums = new HashMap<>();
            for (DynamicObject o : savedSubscriptions) {
                String evtNumber = o.getString(EVENTNUMBER);
                String groupNumber;
                // The group is the text before the first dot, so "ord.audit" goes to group "ord";
                // a number with no dot goes to "defaultGroup".
                if (evtNumber.contains(".")) {
                    groupNumber = evtNumber.split("\\.")[0];
                } else {
                    groupNumber = "defaultGroup";
                }
                List<String> needRemovedEvent = needCachedEvtNums.get(groupNumber);
                if (needRemovedEvent == null) {
                    needRemovedEvent = new ArrayList<>();
                    needCachedEvtNums.put(groupNumber, needRemovedEvent);
                }
                needRemovedEvent.add(evtNumber);
            }
            //按事件分组把已保存的事件编号加入缓存集合
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow");
            // Builds the prefix "<accountId>.evt.cacheEvent", and each group name is appended
            // after a further dot, for example "<accountId>.evt.cacheEvent.ord".
            StringBuilder sb = new StringBuilder();
            sb.append(RequestContext.get().getAccountId()).append(".").append("evt").append(".").append("cacheEvent");
            Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNums.entrySet();
            for (Map.Entry<String, List<String>> entry : entrySet) {
                String deleteKey = String.format("%s.%s", sb, entry.getKey());
                // Adds the group's event numbers to the set under that key in the "workflow"
                // cache, with Integer.MAX_VALUE as the timeout argument.
                cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Casts the view's show parameter to BaseShowParameter and returns the primary key the form
     * was opened with.
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }
}
