package kd.bos.message.monitor.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.constants.PluginConstants;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingProcessInstanceUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.message.service.utils.TodoResult;
import kd.bos.message.service.utils.TodoStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkflowDealDingTodoPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(WorkflowDealDingTodoPlugin.class);

    private static final String DINGDIGNTODO = "wf_msg_dingtodo";

    private static final String BTN_DEAL = "dealtodo";
    private static final String BTN_GETSTATE = "gettodo";
    private static final String BTN_DELETE = "deletetodo";

    private static final String DEALCONTENT = "dealcontent";
    private static final String USERID = "userid";
    private static final String TASK = "task";
    private static final String PROCESS = "process";
    private static final String AGENTID = "agentid";
    private static final String APPKEY = "appkey";
    private static final String APPSCRET = "appscret";
    private static final String TYPE_TASK = "1";
    private static final String TYPE_PROCESS = "2";

    private static final String TOHANDLE = "tohandle";
    private static final String HANDLED = "handled";
    private static final String INCOMPLETE = "incomplete";
    private static final String COMPLETE = "complete";

    private static final String RESULT = "result";

    /**
     * Key of the label control that shows the raw API text, whereas APIRESULT is the map key that
     * carries that text to analyResult.
     */
    private static final String API_RESULT = "apiret";

    private static final String APIRESULT = "apiResult";
    private static final String RET_PANEL = "retpanel";
    private static final String TASKID = "taskid";
    private static final String INSTSTATE = "inststate";
    private static final String RESULTTEXT = "resultText";
    private static final String ERRCODE = "errcode";
    private static final String PROCINSTID = "procinstid";

    private static final String ERRORMSG = "errmsg";
    private static final String WORKFLOWDEALDINGTODOPLUGIN_7 = "WorkflowDealDingTodoPlugin_7";
    private static final String WORKFLOWDEALDINGTODOPLUGIN_15 = "WorkflowDealDingTodoPlugin_15";
    private static final String WORKFLOWDEALDINGTODOPLUGIN_SUCCESS = "WorkflowDealDingTodoPlugin_success";
    private static final String WORKFLOWDEALDINGTODOPLUGIN_11 = "WorkflowDealDingTodoPlugin_11";
    private static final String TODOSTATE = "todostate";
    /**
     * Default texts for loadKDString, shared by the state query and the deal paths when no
     * tracking row exists or its state is blank.
     */
    private static final String PROCNOTCREATE = "流程实例未生成或者已经处理完成。";
    private static final String TASKNOTCREATE = "待办未生成或者已处理完成。";

    /**
     * Registers one click listener for all three buttons and hooks the user picker once, when the
     * form's listeners are set up.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_DEAL, BTN_GETSTATE, BTN_DELETE);

        showUsersAddCustomParam();
    }


    /**
     * Before the user picker opens, adds the isIncludeAllSub and externalUserType custom
     * parameters to its show parameter; the listener is registered once and applies to every later
     * opening.
     */
    private void showUsersAddCustomParam() {
        final BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(USERID);
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            parameter.setCustomParam("externalUserType", "all");
        });
    }


    /**
     * Narrows the task picker to tasks whose assigneeid is the chosen user and the process picker
     * to instances whose startuserid is that user. Example: user id 42 gives the filters
     * assigneeid = 42 and startuserid = 42. With no user, both filter lists are replaced by empty
     * ones, which removes the earlier filters.
     */
    private void addFilterToBasedataEdit() {
        Object user = this.getModel().getValue(USERID);
        BasedataEdit taskF7 = (BasedataEdit) this.getControl(TASK);
        BasedataEdit processF7 = (BasedataEdit) this.getControl(PROCESS);
        if (StringUtils.isNotBlank(user)) {
            Long userId = ((DynamicObject) user).getLong("id");
            QFilter taskfFilter = new QFilter("assigneeid", "=", userId);
            taskF7.setQFilter(taskfFilter);
            QFilter processFilter = new QFilter("startuserid", "=", userId);
            processF7.setQFilter(processFilter);
        } else {
            taskF7.setQFilters(new ArrayList<>());
            processF7.setQFilters(new ArrayList<>());
        }
    }

    /**
     * Copies the agent id, app key and app secret from the cached dingding channel into the form.
     * When the channel is missing, it only shows a tip and returns, so the fields stay blank and
     * check later rejects every action.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel("dingding");
        if (dingCacheInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未配置钉钉服务，请在系统管理-消息平台检查", "WorkflowDealDingTodoPlugin_0", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]));
            return;
        }
        this.getModel().setValue(AGENTID, dingCacheInfo.getAgentid());
        this.getModel().setValue(APPKEY, dingCacheInfo.getAppkey());
        this.getModel().setValue(APPSCRET, dingCacheInfo.getAppsecret());
        super.afterCreateNewData(e);
    }

    /**
     * Keeps the result panel from showing stale output: any change to mode, task, process or user
     * hides it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        if (DEALCONTENT.equals(prop)) {
            this.getModel().setValue(TASK, "");
            this.getModel().setValue(PROCESS, "");
            this.getModel().setValue(USERID, "");
            this.getView().setVisible(Boolean.FALSE, RET_PANEL);
            if (TYPE_TASK.equals(this.getModel().getValue(DEALCONTENT))) {
                this.getView().setEnable(Boolean.TRUE, BTN_DELETE);
            } else {
                this.getView().setEnable(Boolean.FALSE, BTN_DELETE);
            }
        } else if (TASK.equals(prop) || PROCESS.equals(prop)) {
            this.getView().setVisible(Boolean.FALSE, RET_PANEL);
        } else if (USERID.equals(prop)) {
            this.getView().setVisible(Boolean.FALSE, RET_PANEL);
            // The user also scopes the task and process pickers, so their filters are rebuilt from
            // the new value.
            addFilterToBasedataEdit();
        }
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Deal and delete share one path; the button key is passed on so dealDingTodo can choose a
        // completed or a cancelled status.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_GETSTATE.equals(key)) {
            getState();
        } else if (BTN_DEAL.equals(key)) {
            deal(BTN_DEAL);
        } else if (BTN_DELETE.equals(key)) {
            deal(BTN_DELETE);
        }

    }

    /**
     * Reports only the state recorded in the local tracking table; no DingTalk call is made. A
     * validation message stops here as a tip instead of filling the result panel.
     */
    private void getState() {
        String checkRes = check();
        if (StringUtils.isNotBlank(checkRes)) {
            this.getView().showTipNotification(checkRes);
            return;
        }
        String type = (String) this.getModel().getValue(DEALCONTENT);
        Map<String, String> result = new HashMap<>();
        if (TYPE_TASK.equals(type)) {
            result = getDingTodoState();
        } else if (TYPE_PROCESS.equals(type)) {
            result = getDingProcessInstState();
        }
        analyResult(result);
    }

    /**
     * A missing row and a blank inststate give the same message.
     */
    private Map<String, String> getDingProcessInstState() {
        DynamicObject process = (DynamicObject) this.getModel().getValue(PROCESS);
        long processInstId = process.getLong("id");
        QFilter filter = new QFilter(PROCINSTID, "=", processInstId);
        // loadSingle picks one row for the instance. A state other than incomplete or complete
        // leaves the text empty, and analyResult then keeps the result label's previous text.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDIGNTODO, INSTSTATE, new QFilter[]{filter});
        String resultText = "";
        if (obj == null) {
            resultText = ResManager.loadKDString(PROCNOTCREATE, WORKFLOWDEALDINGTODOPLUGIN_11, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
        } else {
            String processState = obj.getString(INSTSTATE);
            if (StringUtils.isBlank(processState)) {
                resultText = ResManager.loadKDString(PROCNOTCREATE, WORKFLOWDEALDINGTODOPLUGIN_11, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
            } else {
                if (INCOMPLETE.equals(processState)) {
                    resultText = ResManager.loadKDString("流程实例未完成。", "WorkflowDealDingTodoPlugin_13", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                } else if (COMPLETE.equals(processState)) {
                    resultText = ResManager.loadKDString("流程实例已完成。", "WorkflowDealDingTodoPlugin_14", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                }
            }
        }

        Map<String, String> map = new HashMap<>();
        map.put(RESULTTEXT, resultText);
        return map;
    }


    private Map<String, String> getDingTodoState() {
        DynamicObject task = (DynamicObject) this.getModel().getValue(TASK);
        long sourcesId = task.getLong("id");
        QFilter filter = new QFilter(TASKID, "=", sourcesId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDIGNTODO, TODOSTATE, new QFilter[]{filter});
        String resultText = "";
        if (obj == null) {
            resultText = ResManager.loadKDString(TASKNOTCREATE, WORKFLOWDEALDINGTODOPLUGIN_7, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
        } else {
            String taskState = obj.getString(TODOSTATE);
            if (StringUtils.isBlank(taskState)) {
                resultText = ResManager.loadKDString(TASKNOTCREATE, WORKFLOWDEALDINGTODOPLUGIN_7, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
            } else {
                if (TOHANDLE.equals(taskState)) {
                    resultText = ResManager.loadKDString("待办已生成，待处理。", "WorkflowDealDingTodoPlugin_9", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                } else if (HANDLED.equals(taskState)) {
                    resultText = ResManager.loadKDString("待办已处理完成。", "WorkflowDealDingTodoPlugin_10", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                }
            }
        }

        Map<String, String> map = new HashMap<>(1);
        map.put(RESULTTEXT, resultText);
        return map;
    }


    /**
     * Runs the same validation as getState and passes dealType through to the task path only. The
     * process path always completes the instance, and propertyChanged enables the delete button
     * only in task mode.
     */
    private void deal(String dealType) {
        String checkRes = check();
        if (StringUtils.isNotBlank(checkRes)) {
            this.getView().showTipNotification(checkRes);
            return;
        }
        String type = (String) this.getModel().getValue(DEALCONTENT);
        Map<String, String> result = new HashMap<>();
        if (TYPE_TASK.equals(type)) {
            result = dealDingTodo(dealType);
        } else if (TYPE_PROCESS.equals(type)) {
            result = dealDingProcessInst();
        }
        analyResult(result);
    }


    /**
     * Completes a whole process instance in DingTalk. It needs a tracking row for the instance,
     * gets an access token from the form's app key and secret, and sends status COMPLETED with
     * result AGREE for the row's dprocinstid.
     */
    private Map<String, String> dealDingProcessInst() {
        DynamicObject process = (DynamicObject) this.getModel().getValue(PROCESS);
        long processInstanceId = process.getLong("id");
        QFilter filter = new QFilter(PROCINSTID, "=", processInstanceId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDIGNTODO, "inststate, dprocinstid, dtodoid", new QFilter[]{filter});
        String resultText = null;
        String apiResult = null;
        if (obj == null) {
            resultText = ResManager.loadKDString(PROCNOTCREATE, WORKFLOWDEALDINGTODOPLUGIN_11, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
        } else {
            String appKey = (String) this.getModel().getValue(APPKEY);
            String appSecret = (String) this.getModel().getValue(APPSCRET);
            JSONObject tokenResult = AccessTokenUtils.getDingdingAccessToken(appKey, appSecret);
            try {
                // A non-zero errcode from the token request ends here, with the whole token
                // response as the API text. Anything thrown inside this block, such as a
                // NumberFormatException when the agent id is not numeric, is turned into the same
                // failure text by the catch.
                if (tokenResult.getInteger(ERRCODE) != 0) {
                    logger.info("获取token失败：" + tokenResult.getString(ERRORMSG));
                    resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                    apiResult = tokenResult.toJSONString();
                } else {
                    String dProcessInstanceId = obj.getString("dprocinstid");
                    String accessToken = tokenResult.getString("access_token");
                    String agentId = (String) this.getModel().getValue(AGENTID);
                    String status = TodoStatus.COMPLETED.getNumber();
                    String result = TodoResult.AGREE.getNumber();
                    JSONObject reqResult = DingdingProcessInstanceUtils.updateProcessInstanceStatus(Long.valueOf(agentId), accessToken, dProcessInstanceId, status, result);
                    if (reqResult.getInteger(ERRCODE) != 0) {
                        logger.info("update todo is error, errorinfo is:" + reqResult.getString(ERRORMSG));
                        resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                        apiResult = reqResult.getString(ERRORMSG);
                    } else {
                        // Success text uses its own resource key, separate from the failure text.
                        resultText = ResManager.loadKDString("处理成功", WORKFLOWDEALDINGTODOPLUGIN_SUCCESS, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                        // Local rows are touched only after DingTalk reports success. Every row of
                        // the instance is first marked complete, then every row with that
                        // procinstid is deleted, so none remain.
                        updateDingProcess(processInstanceId);
                        deleteupdateDingProcess(processInstanceId);
                    }
                }
            } catch (Exception e) {
                resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                // The exception message becomes the API text, so the operator can see the cause in
                // the panel.
                apiResult = e.getMessage();
                logger.info("deal dingtodo is error, errorinfo is :" + e.getMessage());
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put(RESULTTEXT, resultText);
        map.put(APIRESULT, apiResult);
        return map;
    }


    private Map<String, String> dealDingTodo(String dealType) {
        DynamicObject task = (DynamicObject) this.getModel().getValue(TASK);
        long taskId = task.getLong("id");
        QFilter filter = new QFilter(TASKID, "=", taskId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDIGNTODO, "procinstid, todostate, inststate, dprocinstid, dtodoid", new QFilter[]{filter});
        String resultText = null;
        String apiResult = null;
        if (obj == null) {
            resultText = ResManager.loadKDString(TASKNOTCREATE, WORKFLOWDEALDINGTODOPLUGIN_7, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
        } else {
            String appKey = (String) this.getModel().getValue(APPKEY);
            String appSecret = (String) this.getModel().getValue(APPSCRET);
            JSONObject tokenResult = AccessTokenUtils.getDingdingAccessToken(appKey, appSecret);
            try {
                if (tokenResult.getInteger(ERRCODE) != 0) {
                    logger.info("获取token失败：" + tokenResult.getString(ERRORMSG));
                    resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                    apiResult = tokenResult.toJSONString();
                } else {
                    String dProcessInstanceId = obj.getString("dprocinstid");
                    String dTodoId = obj.getString("dtodoid");
                    String accessToken = tokenResult.getString("access_token");
                    String agentId = (String) this.getModel().getValue(AGENTID);
                    String status;
                    if (BTN_DEAL.equals(dealType)) {
                        status = TodoStatus.COMPLETED.getNumber();
                    } else {
                        status = TodoStatus.CANCELED.getNumber();
                    }
                    String result = TodoResult.AGREE.getNumber();
                    // dtodoid is parsed as a long here, so a blank or non-numeric value throws and
                    // is reported as a failure through the catch.
                    JSONObject reqResult = DingdingTodoUtils.updateTodoStatus(Long.valueOf(agentId), accessToken, dProcessInstanceId, Long.valueOf(dTodoId), status, result);
                    if (reqResult.getInteger(ERRCODE) != 0) {
                        logger.info("update todo is error, errorinfo is:" + reqResult.getString(ERRORMSG));
                        resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                        apiResult = reqResult.getString(ERRORMSG);
                    } else {
                        resultText = ResManager.loadKDString("处理成功", WORKFLOWDEALDINGTODOPLUGIN_SUCCESS, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                        if (COMPLETE.equals(obj.getString(INSTSTATE))) {
                            deleteTodoInfo(taskId);
                        } else {
                            updateDingTodo(taskId);
                        }
                    }
                }
            } catch (Exception e) {
                resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15, PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                apiResult = e.getMessage();
                logger.info("deal dingtodo is error, errorinfo is :" + e.getMessage());
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put(RESULTTEXT, resultText);
        map.put(APIRESULT, apiResult);
        return map;
    }

    /**
     * Deletes every tracking row with this taskid.
     */
    private void deleteTodoInfo(Long taskId) {
        QFilter[] filters = {new QFilter(TASKID, "=", taskId)};
        DeleteServiceHelper.delete(DINGDIGNTODO, filters);
    }

    /**
     * Deletes every tracking row of the process instance; dealDingProcessInst calls it after
     * updateDingProcess once DingTalk confirms completion.
     */
    public static void deleteupdateDingProcess(Long processInstanceId) {
        QFilter[] filters = {new QFilter(PROCINSTID, "=", processInstanceId)};
        DeleteServiceHelper.delete(DINGDIGNTODO, filters);
    }

    /**
     * Marks one task's row as handled. It expects the row to exist, since loadSingle returns null
     * otherwise; dealDingTodo calls it only after loading that same row.
     */
    public static void updateDingTodo(Long taskId) {
        QFilter[] filters = {new QFilter(TASKID, "=", taskId)};
        DynamicObject dingTodo = BusinessDataServiceHelper.loadSingle(DINGDIGNTODO, TODOSTATE, filters);
        dingTodo.set(TODOSTATE, HANDLED);
        SaveServiceHelper.update(dingTodo);
    }

    /**
     * Sets inststate to complete on every row of the instance and saves them in one batch update.
     */
    public static void updateDingProcess(Long processInstanceId) {
        QFilter[] filters = {new QFilter(PROCINSTID, "=", processInstanceId)};
        DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDIGNTODO, INSTSTATE, filters);
        for (int i = 0; i < dingTodoList.length; ++i) {
            dingTodoList[i].set(INSTSTATE, COMPLETE);
        }
        SaveServiceHelper.update(dingTodoList);
    }

    /**
     * Returns the first validation message in this order: user, then task or process for the
     * current mode, then agent id, app key and secret; null means the form may call DingTalk.
     * Example: task mode with a user but no task yields the task message even if the credentials
     * are blank.
     */
    private String check() {
        String type = (String) this.getModel().getValue(DEALCONTENT);
        DynamicObject user = (DynamicObject) this.getModel().getValue(USERID);
        if (user == null) {
            return ResManager.loadKDString("请选择用户。", "WorkflowDealDingTodoPlugin_1", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
        } else {
            if (TYPE_TASK.equals(type)) {
                DynamicObject task = (DynamicObject) this.getModel().getValue(TASK);
                if (task == null) {
                    return ResManager.loadKDString("请选择任务。", "WorkflowDealDingTodoPlugin_2", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                }
            }

            if (TYPE_PROCESS.equals(type)) {
                DynamicObject process = (DynamicObject) this.getModel().getValue(PROCESS);
                if (process == null) {
                    return ResManager.loadKDString("请选择流程实例。", "WorkflowDealDingTodoPlugin_3", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
                }
            }

            if (StringUtils.isBlank(this.getModel().getValue(AGENTID))) {
                return ResManager.loadKDString("请设置应用ID。", "WorkflowDealDingTodoPlugin_4", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
            } else if (StringUtils.isBlank(this.getModel().getValue(APPKEY))) {
                return ResManager.loadKDString("请设置应用Key。", "WorkflowDealDingTodoPlugin_5", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
            } else if (StringUtils.isBlank(this.getModel().getValue(APPSCRET))) {
                return ResManager.loadKDString("请设置应用秘钥。", "WorkflowDealDingTodoPlugin_6", PluginConstants.BOSMESSAGEFORMPLUGIN, new Object[0]);
            } else {
                return null;
            }
        }
    }


    /**
     * Writes each non-blank text into its label and leaves a label unchanged when its text is
     * blank or null. For example, a successful deal carries no API text, so the API label keeps
     * whatever an earlier action wrote. Every caller passes a non-null map, so the panel is shown
     * after each action that passed check.
     */
    private void analyResult(Map<String, String> result) {
        if (result != null) {
            String resultText = result.get(RESULTTEXT);
            if (StringUtils.isNotBlank(resultText)) {
                Label resultLable = (Label) this.getControl(RESULT);
                resultLable.setText(resultText);
            }
            String apiResText = result.get(APIRESULT);
            if (StringUtils.isNotBlank(apiResText)) {
                Label apiResult = (Label) this.getControl(API_RESULT);
                apiResult.setText(apiResText);
            }
            this.getView().setVisible(Boolean.TRUE, RET_PANEL);
        }
    }
}
