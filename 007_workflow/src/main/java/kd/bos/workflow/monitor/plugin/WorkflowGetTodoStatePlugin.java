/*
 * Form plugin that lets a user pick a workflow task, one of its participants and a light-app id,
 * then query or change that participant's to-do state on the Yunzhijia channel. After new data is
 * created, the appid combo is filled with the current flow-assist app id, followed by earlier app
 * ids stored in the configuration center for the active channel type. Choosing a task fills the
 * user field with its first historic participant. The query, deal and delete buttons all run
 * validate() and check that the user is a participant of the task. They then turn the chosen app
 * id into an id/secret pair, call YunzhijiaCommonUtil and write the outcome into two labels on a
 * result panel, which is hidden again whenever the task or user changes.
 */
package kd.bos.workflow.monitor.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;

public class WorkflowGetTodoStatePlugin extends AbstractWorkflowPlugin {

    private final static String BTN_SELECT = "btnok";
    private final static String BTN_DEAL = "dealtodo";
    private final static String BTN_DELETE = "deletetodo";

    private final static String FIELD_TASK = "task";
    private final static String FIELD_USERID = "userid";
    private final static String APPID = "appid";
    private final static String RESULT = "result";
    private final static String API_RESULT = "apiret";
    private final static String PANEL_RESULT = "retpanel";

    /**
     * Scene name passed to WfConfigurationUtil to look up the light app id and secret currently in
     * use.
     */
    private final static String FLOWASSIST="flowassist";

    /**
     * Key of the wf_confcenter record whose value is a JSON array of earlier app entries, each
     * read for appId, appSecret, channelNumber and switchDate.
     */
    private final static String CONFCENTERKEY = "msg.channel.yzjappidchange";

    private final static String CONFCENTER = "wf_confcenter";

    private final static String APP_ID = "appId";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { BTN_SELECT , BTN_DEAL , BTN_DELETE });

        // The F7 listener is added here, with the other listeners, so it is in place before the
        // user field is first opened.
        showUsersAddCustomParam();
    }

    /**
     * 控制全员查询功能，userid F7 设置自定义参数
     */
    private void showUsersAddCustomParam(){
        BasedataEdit bosUserF7 =  (BasedataEdit)this.getControl(FIELD_USERID);
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            // Runs each time the user F7 opens and sets this parameter on that opening's show
            // parameter.
            parameter.setCustomParam("externalUserType", "all" );
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String type = getChanelType();
        // The same lookup is repeated inside getFilterAppInfos, which drops this id from the
        // history so it appears only once in the combo.
        String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);

        Map<String, JSONObject> appInfos = getFilterAppInfos(type);
        List<ComboItem> appIdItems = new ArrayList<>(appInfos.size() + 1);
        // The current app id is always the first combo item, so the list holds appInfos.size() + 1
        // entries.
        appIdItems.add(new ComboItem(new LocaleString(appId), appId));
        for (Map.Entry<String, JSONObject> entry : appInfos.entrySet()) {
            JSONObject appInfo = entry.getValue();
            String infoAppId = appInfo.getString(APP_ID);
            appIdItems.add(new ComboItem(new LocaleString(infoAppId), infoAppId));
        }
        ComboEdit appIdCombo = (ComboEdit)this.getControl(APPID);
        appIdCombo.setComboItems(appIdItems);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        // Only these three keys are handled; clicks on other controls do nothing beyond the
        // superclass handling.
        if (BTN_SELECT.equals(ctrl.getKey())) {
            getTodoState();
        } else if (BTN_DEAL.equals(ctrl.getKey())) {
            dealTodo(YzjToDoState.DEAL);
        } else if (BTN_DELETE.equals(ctrl.getKey())) {
            dealTodo(YzjToDoState.DELETE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Changes to other fields, including appid, leave the result panel as it is.
        if (!FIELD_TASK.equals(propName) && !FIELD_USERID.equals(propName)) {
            return;
        }

        ChangeData[] changeData = e.getChangeSet();
        // Both fields hold a single value, so only the first change row is read.
        Object newValue = changeData[0].getNewValue();

        // Hidden before any lookup so that an earlier result is not shown against a new task or
        // user.
        this.getView().setVisible(Boolean.FALSE, PANEL_RESULT);

        if (FIELD_TASK.equals(propName)) {
            DynamicObject newTask = (DynamicObject) newValue;
            // 任务被清空时无需查找参与人
            if (newTask == null) {
                return;
            }
            // The first participant is taken: for participants [1001, 1002], userid becomes 1001.
            // That setValue raises propertyChanged again for userid, which only hides the panel.
            List<Long> participants = getParticipantsByTaskId((Long)newTask.getLong("id"));
            if (participants != null && !participants.isEmpty()) {
                this.getModel().setValue(FIELD_USERID, participants.get(0));
            } else {
                // The user is cleared so that a previously chosen user is not left paired with a
                // task that has no participants.
                this.getModel().setValue(FIELD_USERID, null);
                this.getView().showTipNotification(ResManager.loadKDString("所选任务没有参与人！", "WorkflowGetTodoStatePlugin_1", "bos-wf-formplugin"));
            }
        }
    }

    /**
     * Returns user ids in the order the task service gives them, with duplicates kept; a null or
     * empty result from the service yields an empty list rather than null.
     */
    private List<Long> getParticipantsByTaskId(Long taskId) {
        List<Long> participants = new ArrayList<>();

        TaskService taskService = getTaskService();

        List<HistoricIdentityLinkEntity> entities = taskService.getHiParticipantByTaskId(taskId);
        if (entities != null && !entities.isEmpty()) {
            for (HistoricIdentityLinkEntity entity : entities) {
                participants.add(entity.getUserId());
            }
        }

        return participants;
    }


    private void dealTodo(YzjToDoState todoState){
        String tip = validate();
        if (tip != null) {
            this.getView().showTipNotification(tip);
            return;
        }

        DynamicObject user = (DynamicObject) this.getModel().getValue(FIELD_USERID);
        DynamicObject task = (DynamicObject) this.getModel().getValue(FIELD_TASK);

        // Participants are read again at click time because the user field may have been edited by
        // hand after the task was chosen.
        List<Long> participants = getParticipantsByTaskId((Long) task.getPkValue());

        if (participants.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选任务没有参与人！", "WorkflowGetTodoStatePlugin_1", "bos-wf-formplugin"));
            return;
        } else {
            // The selected user's primary key must appear among the task's historic participant
            // ids.
            if (!participants.contains(user.getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("该用户不是所选任务的参与人！", "WorkflowGetTodoStatePlugin_2", "bos-wf-formplugin"));
                return;
            }
        }

        this.getView().setVisible(Boolean.TRUE, PANEL_RESULT);

        // Element 0 is the app id and element 1 is its secret; the secret is null when the id is
        // neither the current one nor in the stored history.
        String[] appInfo = getAppInfo((String)this.getModel().getValue(APPID));

        // The argument order differs from getCheckTodoResult: here the app id and secret come
        // first, then task id, open id, target state and channel type.
        JSONObject res = YunzhijiaCommonUtil.updateToDoState(appInfo[0], appInfo[1], String.valueOf(task.getLong("id")),
                (String) user.get("useropenid"), todoState ,getChanelType());

        String retStr = null;
        if(res.getBoolean("success")){
            retStr = ResManager.loadKDString("处理待办成功！", "WorkflowGetTodoStatePlugin_13", "bos-wf-formplugin");
            // The success log records the app id, while the failure log below leaves it out.
            WfUtils.addLog("wf_task", String.format( ResManager.loadKDString("用户%s处理待办成功", "WorkflowGetTodoStatePlugin_15", "bos-wf-formplugin"),user.getString("name")),
                    String.format("TaskId: %s appId: %s  OpenId: %s  operateType: %s", task.getString("id"), appInfo[0], user.getString("useropenid"),todoState ));
        }else{
            retStr = ResManager.loadKDString("处理待办失败！", "WorkflowGetTodoStatePlugin_14", "bos-wf-formplugin");
            WfUtils.addLog("wf_task", String.format(ResManager.loadKDString("用户%s处理待办失败", "WorkflowGetTodoStatePlugin_16", "bos-wf-formplugin"),user.getString("name")),
                        String.format("TaskId: %s  OpenId: %s  operateType: %s", task.getString("id"), user.getString("useropenid"),todoState));
        }

        Label result = (Label) this.getControl(RESULT);
        result.setText(String.format(ResManager.loadKDString("用户 %s 的 %s 任务状态： %s", "WorkflowGetTodoStatePlugin_8", "bos-wf-formplugin"), user.get("name"), task.getString("name"), retStr));

        Label apiResult = (Label) this.getControl(API_RESULT);
        // The full API response is shown as is, so that a failure can be diagnosed from the raw
        // fields.
        apiResult.setText(String.format("%s", res.toJSONString()));
    }

    /**
     * Follows the same validation and participant checks as dealTodo, but calls the check API and
     * branches on its data.check flag.
     */
    private void getTodoState() {
        String tip = validate();
        if (tip != null) {
            this.getView().showTipNotification(tip);
            return;
        }

        DynamicObject user = (DynamicObject) this.getModel().getValue(FIELD_USERID);
        DynamicObject task = (DynamicObject) this.getModel().getValue(FIELD_TASK);

        List<Long> participants = getParticipantsByTaskId((Long)task.getPkValue());

        if (participants.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选任务没有参与人！", "WorkflowGetTodoStatePlugin_1", "bos-wf-formplugin"));
            return;
        } else {
            if (!participants.contains(user.getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("该用户不是所选任务的参与人！", "WorkflowGetTodoStatePlugin_2", "bos-wf-formplugin"));
                return;
            }
        }

        this.getView().setVisible(Boolean.TRUE, PANEL_RESULT);

        String[] appInfo = getAppInfo((String)this.getModel().getValue(APPID));

        JSONObject result = YunzhijiaCommonUtil.getCheckTodoResult(String.valueOf(task.getLong("id")),
                (String) user.get("useropenid"),appInfo[0],appInfo[1] ,getChanelType());

        // A response without a data object ends in an error notification that carries the whole
        // response text.
        JSONObject data = (JSONObject)result.get("data");

        if (data != null) {
            boolean check = data.getBoolean("check");
            if (check) {
                checkSuccessed(data, user, task);
            } else {
                checkFailed(data);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("调用接口返回数据错误！", "WorkflowGetTodoStatePlugin_3", "bos-wf-formplugin" ) + result);
        }
    }

    /**
     * check接口成功的情况
     * @param data
     */
    private void checkSuccessed(JSONObject data, DynamicObject user, DynamicObject task) {
        String retStr = ResManager.loadKDString("状态未知。", "WorkflowGetTodoStatePlugin_4", "bos-wf-formplugin");

        // getIntValue gives 0 for a missing key, so a response with neither count is read as 0/0
        // and reported as not generated.
        int dealCount = data.getIntValue("dealCount");
        int undelCount = data.getIntValue("undelCount");
        // Only three pairs are recognised: 0/0 means not generated, 0/1 means generated but not
        // handled, and 1/0 means moved to done. Any other pair, such as 1/1 or 2/0, keeps the
        // unknown-state text.
        if (dealCount == 0 && undelCount == 0) {
            retStr = ResManager.loadKDString("待办生成失败或未生成。", "WorkflowGetTodoStatePlugin_5", "bos-wf-formplugin");
        } else if (dealCount == 0 && undelCount == 1) {
            retStr = ResManager.loadKDString("待办已生成，还未处理。", "WorkflowGetTodoStatePlugin_6", "bos-wf-formplugin");
        } else if (dealCount == 1 && undelCount == 0) {
            retStr = ResManager.loadKDString("待办已变为已办。", "WorkflowGetTodoStatePlugin_7", "bos-wf-formplugin");
        }

        Label result = (Label) this.getControl(RESULT);
        result.setText(String.format(ResManager.loadKDString("用户 %s 的 %s 任务状态： %s", "WorkflowGetTodoStatePlugin_8", "bos-wf-formplugin"), user.get("name"), task.getString("name"), retStr));

        Label apiResult = (Label) this.getControl(API_RESULT);
        // Only the data part of the response is shown here, unlike dealTodo, which shows the whole
        // response.
        apiResult.setText(String.format("%s", data.toJSONString()));
    }

    /**
     * check接口失败情况
     * @param data
     */
    private void checkFailed(JSONObject data) {
        // If the response has no errormsg, String.format writes the text null into the message.
        String errorMsg = data.getString("errormsg");
        Label result = (Label) this.getControl(RESULT);
        result.setText(String.format(ResManager.loadKDString("状态查询失败！原因：%s", "WorkflowGetTodoStatePlugin_9", "bos-wf-formplugin"), errorMsg));

        Label apiResult = (Label) this.getControl(API_RESULT);
        apiResult.setText(data.toJSONString());
    }

    /**
     * Checks task, user, the user's open id and the app id, in that order. It returns the message
     * for the first one that fails, or null when all are present.
     */
    private String validate() {
        DynamicObject task = (DynamicObject) this.getModel().getValue(FIELD_TASK);
        if (task == null) {
            return ResManager.loadKDString("请选择任务！", "WorkflowGetTodoStatePlugin_10", "bos-wf-formplugin");
        }

        DynamicObject user = (DynamicObject) this.getModel().getValue(FIELD_USERID);
        if (user == null) {
            return ResManager.loadKDString("请选择用户！", "WorkflowGetTodoStatePlugin_11", "bos-wf-formplugin");
        }
        String openId = (String) user.get("useropenid");

        if (WfUtils.isEmpty(openId)) {
            // Only the missing-open-id case hides the result panel; the other failures leave it as
            // it is.
            this.getView().setVisible(Boolean.FALSE, PANEL_RESULT);
            return ResManager.loadKDString("所选用户没有OpenId，查询失败！", "WorkflowGetTodoStatePlugin_12", "bos-wf-formplugin");
        }

        String appInfo = (String) this.getModel().getValue(APPID);
        if (WfUtils.isEmpty(appInfo)) {
            return ResManager.loadKDString("请选择轻应用ID！", "WorkflowGetTodoStatePlugin_17", "bos-wf-formplugin");
        }
        return null;
    }


    /**
     *  根据当前渠道类型，从系统配置取出历史切换的appid列表
     * @return Map<应用ID ， appid中的事项信息>
     */
    private Map<String,JSONObject> getFilterAppInfos(String type) {
        String lightAppId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
        Map<String,JSONObject> map = new HashMap<>();

        QFilter filter = new QFilter("key", "=",CONFCENTERKEY);
        DynamicObject channelAppInfo = BusinessDataServiceHelper.loadSingle(CONFCENTER,"value", new QFilter[]{filter});
        // A missing record or an empty value gives an empty map, and the combo then lists only the
        // current app id.
        if(channelAppInfo == null || (channelAppInfo != null  && channelAppInfo.getString("value").isEmpty())){
            return map;
        }
        String value = channelAppInfo.getString("value");
        JSONArray appInfos = JSONArray.parseArray(value);

        for(int i = 0 ; i < appInfos.size(); i++){
            JSONObject appInfo = appInfos.getJSONObject(i);
            String channelNumber = appInfo.getString("channelNumber");
            String appId = appInfo.getString(APP_ID);
            // Entries without channelNumber belong to plain yunzhijia only, while entries with
            // channelNumber must match the type exactly. For example, with type yunzhijiaeco an
            // entry lacking channelNumber is skipped.
            if ((WfUtils.isEmpty(channelNumber) && "yunzhijia".equals(type))
                    || (WfUtils.isNotEmpty(channelNumber) && type.equals(channelNumber))) {
                // 去除当前正在使用的appid
                if(lightAppId.equals(appId)) continue;

                JSONObject obj = map.get(appId);
                // Because the map is keyed by appId, the appId comparison always holds for a
                // stored entry, so for repeated ids the entry with the later switchDate wins in
                // any order. For example, switchDate 100 and then 200 keeps the entry with 200.
                if(obj == null || (appId.equals(obj.getString("appId")) && obj.getLong("switchDate") < appInfo.getLong("switchDate"))){
                    map.put(appId,appInfo);
                }
            }
        }
        return map;
    }

    /**
     * The current app id takes its secret from configuration, while any other id takes appSecret
     * from its stored history entry. The history is reloaded from the configuration center on
     * every call.
     */
    private String[] getAppInfo(String appId) {
        String type = getChanelType();
        String secret;
        if (appId.equals(WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null))) {
            secret = WfConfigurationUtil.getLightAppSecret(type, FLOWASSIST, null);
        } else {
            JSONObject info = getFilterAppInfos(type).get(appId);
            secret = info == null ? null : info.getString("appSecret");
        }
        return new String[] { appId, secret };
    }

    /**
     * The eco flag picks the channel type used both for app id and secret lookup and for every
     * Yunzhijia API call in this plugin.
     */
    private String getChanelType(){
        if(WfConfigurationUtil.isYunzhijiaECO()){
            return "yunzhijiaeco";
        }
        return "yunzhijia";
    }
}
