/*
 * Static helpers shared by workflow approval form plugins. They open mobile forms and close
 * approval pages, with the choice driven by the page's custom parameters. Task withdrawal and
 * reminders go through the TaskService obtained from ServiceFactory. Default toolbar, button and
 * menu controls are hidden by walking the bill's control tree, which sorts them into top-level and
 * card-entry lists. Users picked for coordination are filtered against existing participants,
 * distinct open ids are collected from approval records, and a message is built from operation
 * logs explaining why a task cannot be shown. Apart from the logger and the key constants, no
 * state is shared between calls.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Description 审批流卡片插件公用类
 **/
public class ApprovalPluginUtil {

    /**
     * Shared by every helper here for info, debug and error output; error paths log the full stack
     * trace through WfUtils.
     */
    private static Log logger = LogFactory.getLog(ApprovalPluginUtil.class);

    /**
     * 移动端流程助手待办form
     */
    private static final String WF_MOBILELIST_MOB = "wf_mobilelist_mob";
    /**
     * Custom-parameter key; showAfterClosePage only checks whether it is present, not what its
     * value is.
     */
    public static final String DEVICE = "device";
    /**
     * 来源云之家的标识
     */
    public static final String FROMYZJ = "fromyzj";
    /**
     * Key of the map handed back to the parent page; showAfterClosePage always puts "refresh"
     * under it.
     */
    private static final String OPERATION = "operation";
    /**
     * 以表单全表方式打开时的type值
     */
    public static final String AUDITTYPE_BILLSAVE = "audittype_billsave";

    /**
     * 参数的名称
     */
    public static final String TASKENTITY = "taskEntity";
    /**
     * 只读打开
     */
    public static final String ONLYVIEW = "onlyView";
    /**
     * type参数的统一名称
     */
    public static final String TYPE = "TYPE";
    /**
     * 单据摘要名称
     */
    public static final String BILLSUMMARY = "billSummary";

    /**
     * Key under which getNotRepeatDataForUser reads and writes user ids, held as one
     * comma-separated string.
     */
    public static final String RETURN_DATA_USERID = "returnDataUserId";

    /**
     * Key for user names, comma-separated and kept in the same positions as the ids under
     * RETURN_DATA_USERID.
     */
    public static final String RETURN_DATA_USERNAME = "returnDataUserName";

    public static final String AVATAR = "avatar";

    /**
     * getNotRepeatDataForUser stores the message listing rejected users under this key, or null
     * when none were rejected.
     */
    public static final String ERRORTIPS = "errorTips";

    /**
     * 解析json串，返回以中文逗号分隔的节点名称
     *
     * @param nodeNames nodeNames
     * @return nodeNameBuilder
     */
    public static StringBuilder getAssignNodeNames(String nodeNames) {
        // A blank input returns this empty builder untouched, so callers always get a non-null
        // result.
        StringBuilder nodeNameBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(nodeNames)) {
            // Only the map's values are used and the keys are ignored, so names come out in the
            // map's iteration order.
            Map<String, String> nextNodeObject = SerializationUtils.fromJsonString(nodeNames, Map.class);
            for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
                String nodeName = entry.getValue();
                // Each name is followed by a full-width comma; for values N1 and N2 the builder
                // becomes "N1，N2，" before the final trim.
                nodeNameBuilder.append(nodeName);
                //加上一个中文的 逗号
                nodeNameBuilder.append('，');
            }
            // Drops the trailing comma added after the last name, turning "N1，N2，" into "N1，N2".
            nodeNameBuilder.deleteCharAt(nodeNameBuilder.length() - 1);
        }
        return nodeNameBuilder;
    }

    /**
     * 以点击事件弹出移动端页面 统一方法
     *
     * @param showType     showType
     * @param formId       formId
     * @param customParam  customParam
     * @param captain      captain
     * @param pluginName   pluginName插件全名
     * @param callBackId   callbackID
     * @param formView     formView
     */
    public static void showMobileFormByClickEvent(ShowType showType, String formId, Map<String, Object> customParam,
                                                  String captain, String pluginName, String callBackId, IFormView formView) {
        // A fresh parameter object is built per call, so settings never carry over between popups.
        MobileFormShowParameter para_base = new MobileFormShowParameter();
        para_base.getOpenStyle().setShowType(showType);
        para_base.setFormId(formId);
        // A null customParam, caption or callBackId leaves the parameter's default in place. The
        // close callback is registered only when callBackId is given, and it is routed to
        // pluginName.
        if (null != customParam) {
            para_base.setCustomParams(customParam);
        }
        if (null != captain) {
            para_base.setCaption(captain);
        }
        if (null != callBackId) {
            para_base.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
        }
        formView.showForm(para_base);
    }

    /**
     * 单据界面关闭后，显示其他的界面。
     * 1:非移动端打开的，通知父页面刷新并关闭当前页面
     * 2:如果是从云之家打开的，按配置关闭浏览器窗口或显示流程助手待办列表
     * 3:其他情况，关闭浏览器窗口
     *
     * @param formView
     */
    public static void showAfterClosePage(IFormView formView) {
        // The custom parameters supplied when this page was opened decide which closing path is
        // taken.
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        Object device = customParams.get(DEVICE);
        // With a device entry present, the page either tells the client to close its window or
        // replaces the home page with the to-do list. Without it, the page returns a refresh
        // request to its parent and closes itself.
        if (null != device) {
            Object fromyzj = customParams.get(FROMYZJ);
            //如果是从云之家打开的，判断如果配置了，返回到云之家的待办 点待办。
            if (WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString())) {
                // Only closes the window when both the configuration switch is on and the source
                // parameter equals "phone". Either condition failing opens the process assistant
                // list instead.
                if (WfConfigurationUtil.getReturnToYjzTodo() && "phone".equals(customParams.get("source"))) {
                    //不用做任何操作，关闭界面
                    closeExploreWindow(formView);
                } else {
                    showProcessAssistantPage(formView);
                }
            } else {
                closeExploreWindow(formView);
            }
        } else {
            // The parent receives {operation: refresh}. The data is handed over before close() is
            // called on the view.
            Map map = new HashMap<>();
            map.put(OPERATION, "refresh");
            formView.returnDataToParent(map);
            logger.info("流程助手关闭页面，参数传递map:" + map);
            formView.close();
        }
    }

    /**
     * 关闭浏览器窗口
     *
     * @param formView formView
     */
    public static void closeExploreWindow(IFormView formView) {
        // Nothing is closed on the server side here. A client action named closeExploreWindow is
        // queued, carrying this page's id so the client knows which window to close.
        logger.debug("向客户端发送一个关闭窗口的指令+pageid:" + formView.getPageId());
        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", formView.getPageId());
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeExploreWindow", arg);
    }

    /**
     * 审批操作成功后  先弹出成功提示，等待一秒后关闭当前界面
     *
     * @param successInfo       successInfo
     * @param successDetailInfo successDetailInfo
     * @param formView          formView
     */
    public static void showApprovalMobSuccessPage(String successInfo, String successDetailInfo, IFormView formView) {
        // The notification is shown first. The current thread then sleeps one second before
        // closing, and an interruption is only logged, so close() still runs.
        formView.showSuccessNotification(getSuccessTips(successInfo, successDetailInfo));
        try {
            Thread.currentThread().sleep(1000L);
        } catch (InterruptedException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        formView.close();
    }

    /**
     * getSuccessTips
     *
     * @param successInfo       successInfo
     * @param successDetailInfo successDetailInfo
     * @return String
     */
    public static String getSuccessTips(String successInfo, String successDetailInfo) {
        // With the default resource text, ("审批", empty) gives "审批成功。" and ("审批", "x") gives
        // "审批成功：x". Empty detail ends with a full stop, otherwise a colon precedes the detail.
        return successInfo + ResManager.loadKDString("成功", "ApprovalPluginUtil_3",
                "bos-wf-formplugin") + (WfUtils.isEmptyString(successDetailInfo) ? "。" : "：" + successDetailInfo);
    }

    /**
     * 打开流程助手
     *
     * @param formView formView
     */
    public static void showProcessAssistantPage(IFormView formView) {
        MobileFormShowParameter para_base = new MobileFormShowParameter();
        // ReplaceHomePage swaps the home page for the to-do list form. The caption is sent to the
        // client as a command before the form is shown.
        para_base.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        para_base.setFormId(WF_MOBILELIST_MOB);
        formView.executeClientCommand("setCaption", new Object[] {ResManager.loadKDString("待办任务", "ApprovalPluginUtil_11", "bos-wf-formplugin")});
        formView.showForm(para_base);
    }

    /**
     * 进行当前任务的撤回
     *
     * @param type        type
     * @param taskId      taskId 已办任务撤回时使用
     * @param executionId executionId 如果是在办
     * @param formView    formView
     * @return String提示信息
     */
    public static String showWithdrawFunc(String type, Long taskId, Long executionId, IFormView formView) {
        // Only the types "handled" and "toApply" reach the service; any other type returns null
        // without a call. A KDException is shown as a 3000 ms tip and also yields null, while
        // other exceptions propagate to the caller.
        try {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            if ("handled".equals(type)) {
                logger.info("已办任务的撤回查询的taskId：" + taskId);
                return doWithdrawForHandled(wfService, taskId, formView);
            } else if ("toApply".equals(type)) {
                logger.info("在办申请的撤回获取的executionId：" + executionId);
                return doWithdrawForToApply(wfService, executionId, formView);
            }
        } catch (KDException e) {
            formView.showTipNotification(e.getMessage(), 3000);
        }
        return null;
    }

    /**
     * doWithdrawForToApply 在办的撤回
     * 注意：wfService.getTaskService().withdrawTask(null, executionId);
     *
     * @param wfService   wfService
     * @param executionId executionId
     * @param formView    formView
     * @return 成功提示信息
     */
    private static String doWithdrawForToApply(WorkflowService wfService, Long executionId, IFormView formView) {
        // The task id is passed as null and the execution id is set, which selects the withdrawal
        // of a running application; formView is not used.
        wfService.getTaskService().withdrawTask(null, executionId);
        return ResManager.loadKDString("撤销流程成功。", "ApprovalPluginUtil_6",
                "bos-wf-formplugin");
    }


    /**
     * doWithdrawForHandled 已办的撤回
     * 注意：，wfService.getTaskService().withdrawTask(taskId, null);
     *
     * @param wfService wfService
     * @param taskId    taskId
     * @param formView  formView
     * @return 结果信息。
     */
    private static String doWithdrawForHandled(WorkflowService wfService, Long taskId, IFormView formView) {
        TaskService taskService = wfService.getTaskService();
        // The reverse of the in-progress case: the task id is set and the execution id is null,
        // which selects the withdrawal of a handled task.
        taskService.withdrawTask(taskId, null);
        return ResManager.loadKDString("撤回任务成功。", "ApprovalPluginUtil_12",
                "bos-wf-formplugin");
    }

    /**
     * 隐藏表单工具栏上默认的按钮
     *
     * @param billView billView
     */
    public static void hideBillControls(BillView billView) {
        // Defaults to hiding both top-level buttons and card-entry buttons.
        hideBillControls(billView, false);
    }

    /**
     * 隐藏表单工具栏上默认的按钮
     *
     * @param billView            billView
     * @param isOnleHideEntryBtn  只隐藏分录
     */
    public static void hideBillControls(BillView billView, boolean isOnleHideEntryBtn) {
        //进行隐藏审批界面不需要的按钮
        List<Control> items = billView.getRootControl().getItems();
        // A root with no items leaves the view unchanged.
        if (0 != items.size()) {
            List<Control> controlsForBtn = new ArrayList<>();
            List<Control> controlsForCardEntryBtn = new ArrayList<>();
            // The walk starts outside any card entry with no entry key; the two lists are filled
            // in place by the recursion.
            getAllDefaultHideControlsByView(items, controlsForBtn, controlsForCardEntryBtn, Boolean.FALSE, null);
            // When isOnleHideEntryBtn is true the collected top-level controls stay visible, and
            // only card-entry buttons are hidden.
            if (0 != controlsForBtn.size() && !isOnleHideEntryBtn) {
                //直接进行设置不显示，此处暂时不用收集Key了
                for (Control control : controlsForBtn) {
                    setHideControl(billView, control.getKey());
                }
            }
            if (0 != controlsForCardEntryBtn.size()) {
                for (Control control : controlsForCardEntryBtn) {
                    // Card-entry keys were prefixed during collection as entryKey.controlKey.
                    // Splitting on a literal dot, "entry1.btnnew" gives entry "entry1" and control
                    // "btnnew", and only the first two parts are used.
                    String keys = control.getKey();
                    String[] controlKeys = keys.split("\\.");
                    setControlVisibleForCardEntry(billView, controlKeys[0], false, controlKeys[1]);
                }
            }
        }
    }

    /**
     * 隐藏单据上指定的控件
     *
     * @param billView billView
     * @param key      控件Key
     */
    private static void setHideControl(BillView billView, String key) {
        // Hides a single control by key at the view level, with no per-row handling.
        billView.setVisible(Boolean.FALSE, key);
    }

    /**
     * 设置分录的按钮是否可见。
     *
     * @param view      视图对象
     * @param entryKey  分录Key
     * @param isVisible 是否可见
     * @param ctlKeys   控件Key,可数组方式传入
     */
    public static void setControlVisibleForCardEntry(IFormView view, String entryKey, boolean isVisible, String... ctlKeys) {
        // The control under entryKey is cast to CardEntry, so entryKey must name a card entry. Row
        // count comes from the model, not from the control.
        CardEntry cardEntry = view.getControl(entryKey);
        int rowCount = view.getModel().getEntryRowCount(entryKey);
        if (0 != rowCount) {
            // Each existing row gets its own visibility change for the given child keys; with zero
            // rows this loop is skipped.
            for (int i = 0; i < rowCount; i++) {
                cardEntry.setChildVisible(isVisible, i, ctlKeys);
            }
        }
        // The same keys are also set at the view level, so the view-level call runs even when the
        // entry has no rows.
        view.setVisible(isVisible, ctlKeys);
    }

    /**
     * 根据Item 来判断是否需要默认隐藏。
     *
     * @param item item
     * @return true：需要隐藏；false：不用隐藏
     */
    private static boolean defaultHide(Control item) {
        // Compares exact classes, so only controls whose runtime class is exactly Toolbar, Button
        // or MenuItem match; subclasses of these are not collected.
        Class<?> clazz = item.getClass();
        return Toolbar.class.equals(clazz) || Button.class.equals(clazz) || MenuItem.class.equals(clazz);
    }

    /**
     * 根据现有的视图，获取所有需要默认隐藏的controls
     *
     * @param items 所有的items
     * @param controlsForBtn 需要默认隐藏的按钮Controls
     * @param controlsForCardEntryBtn 需要默认隐藏的分录Controls
     * @param isFromCardEntry 是否是分录的
     * @param entryKeyForCardEntry 如果是，所属分录的key
     */
    private static void getAllDefaultHideControlsByView(List<Control> items, List<Control> controlsForBtn, List<Control> controlsForCardEntryBtn, Boolean isFromCardEntry, String entryKeyForCardEntry) {
        // Reused across loop iterations, each holding the current container and its child list.
        Container container = null;
        List<Control> controlItems = null;
        for (Control control : items) {
            // A Toolbar is collected as a whole and its children are not walked. Other containers
            // are recursed into when they have children, and a container with no children is
            // checked as a leaf.
            if (Container.class.isAssignableFrom(control.getClass())) {
                if (Toolbar.class.isInstance(control)) {
                    setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry, controlsForCardEntryBtn, controlsForBtn);
                } else {
                    container = (Container) control;
                    controlItems = container.getItems();
                    if (0 != controlItems.size()) {
                        //如果控件有子Items
                        if (CardEntry.class.isInstance(control)) {
                            // Only the first card entry met on a path sets the flag and key. A
                            // card entry nested inside another keeps the outer entry's key, as the
                            // inline note requires.
                            if (WfUtils.isEmpty(entryKeyForCardEntry)) {
                                isFromCardEntry = Boolean.TRUE;
                                // 单据会有多个分录的情况，key时不进行覆盖。
                                entryKeyForCardEntry = control.getKey();
                            }
                        }
                        //分录上的按钮，会在每条分录都创建一遍。
                        getAllDefaultHideControlsByView(controlItems, controlsForBtn, controlsForCardEntryBtn, isFromCardEntry, entryKeyForCardEntry);
                    } else {
                        //如果控件无子Items
                        setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry, controlsForCardEntryBtn, controlsForBtn);
                    }
                }
            } else {
                // Non-container controls go straight to the collector, which keeps them only if
                // defaultHide accepts them.
                setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry, controlsForCardEntryBtn, controlsForBtn);
            }
        }
    }

    /**
     * 将需要默认隐藏的控件收集到对应列表，分录内的控件Key加上分录前缀
     *
     * @param isFromCardEntry
     * @param item
     * @param entryKeyForCardEntry
     * @param controlsForCardEntryBtn
     * @param controlsForBtn
     */
    private static void setAllDefaultHideControlsByView(Boolean isFromCardEntry, Control item, String entryKeyForCardEntry, List<Control> controlsForCardEntryBtn, List<Control> controlsForBtn) {
        // Controls of other types are ignored and neither list changes.
        if (defaultHide(item)) {
            if (isFromCardEntry) {
                //加分录前缀
                item.setKey(entryKeyForCardEntry + "." + item.getKey());

                controlsForCardEntryBtn.add(item);
            } else {
                controlsForBtn.add(item);
            }
        }
    }

    /**
     * 获取催办结果
     *
     * @param executionId    执行id
     * @param reminderMsg    催办消息
     * @param type           催办的类型
     * @return
     */
    public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg, String type) {
        // The service is looked up on every call. The returned map is whatever
        // TaskService.taskReminders produces for the execution and type.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        return taskService.taskReminders(executionId, reminderMsg, type);
    }



    /**
     * 获取催办结果
     *
     * @param executionId    执行id
     * @param reminderMsg    催办消息
     * @param type           催办的类型
     * @param taskId         催办的taskid
     * @return
     */
    public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg,String type, Long taskId) {
        // Same lookup as the three-argument overload, but also passes the specific task id to be
        // reminded.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        return taskService.taskReminders(executionId, reminderMsg, type, taskId);
    }

    /**
     * isExistForFormId 判断表单模板是否存在
     *
     * @param formId formId
     * @return
     */
    public static boolean isExistForFormId(String formId) {
        // Pure delegation; the existence check itself lives in BillPagePluginUtil.
        return BillPagePluginUtil.isExistForFormId(formId);
    }

    /**
     * 获取 来源标识。
     *
     * @param customParams customParams
     * @return type
     */
    public static String getTypeFromParams(Map customParams) {
        // A non-empty test parameter overrides the normal type. For example, type "handled" with
        // an empty test value returns "handled", and a missing type with an empty test value
        // returns "".
        Object type = customParams.get("type");
        Object wfUnitTest = customParams.get("WFApprovalPageTestPlugin_Type");
        if (!WfUtils.isEmptyString(wfUnitTest)) {
            type = wfUnitTest;
        } else {
            type = WfUtils.isNotEmptyString(type) ? type : "";
        }
        return type.toString();
    }

    /**
     * 生成唯一pageId
     *
     * @return String
     */
    public static String getBillPageId() {
        // A random UUID with its hyphens removed, giving a 32-character hex string.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * getExistUserIdsForCoordinate 获取当前用户在本任务上已经协办过的人员。
     *
     * @param taskId
     * @return 已协办的人员
     */
    public static List<Long> getExistUserIdsForCoordinate(Long taskId) {
        // Returned empty when there are no coordinate logs for the task.
        List<Long> existUserIds = new ArrayList<>();
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        // Only handle logs of type "coordinate" on this task are read.
        List<TaskHandleLogEntity> entities = taskService.getTaskHandleLogEntitiesByTaskIdAndType(taskId, "coordinate");
        if (null != entities && 0 != entities.size()) {
            // The current user's id string from the request context is parsed to Long, so a
            // non-numeric id throws NumberFormatException.
            Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
            for (TaskHandleLogEntity entity : entities) {
                // 找当前用户发起协办的人
                if (entity.getOwnerId().equals(currentUserId)) {
                    // Collects the assignee of each coordination started by the current user;
                    // duplicate assignees are not removed.
                    existUserIds.add(entity.getAssigneeid());
                }
            }
        }
        return existUserIds;
    }

    /**
     * 选人页面返回后，过滤掉已存在的人员和任务所有者，处理重复数据。
     *
     * @param returnDataList  记录要返回的信息
     * @param existUserIds  已存在的人员
     * @param taskOwnerIds 任务所有者
     * @return Map
     */
    public static Map<String, Object> getNotRepeatDataForUser(List<Map<String, Object>> returnDataList,
                                                              List<Long> existUserIds, List<Long> taskOwnerIds) {
        Map<String, Object> data = new HashMap<>();
        StringBuilder userNames = new StringBuilder();
        StringBuilder userIds = new StringBuilder();
        String errorTips = null;
        StringBuilder userNamesForExist = new StringBuilder();
        Object returnId = null;
        Object returnName = null;
        // The flags record whether each list is non-empty, so the inner loops are skipped when
        // there is nothing to compare against.
        boolean isExist = null == existUserIds || 0 == existUserIds.size() ? false : true;
        boolean isOwner = null == taskOwnerIds || 0 == taskOwnerIds.size() ? false : true;
        Boolean isExistBreak = null;
        Boolean isOwnerBreak = null;
        char comma = ',';
        // Each returned map can carry several comma-separated ids with names in the same
        // positions, and i pairs them by index.
        for (Map<String, Object> returnDataMap : returnDataList) {
            returnId = returnDataMap.get(RETURN_DATA_USERID);
            returnName = returnDataMap.get(RETURN_DATA_USERNAME);
            // An empty id skips filtering, and the raw id and name values are appended as they
            // are.
            if (WfUtils.isNotEmptyString(returnId)) {
                String[] returnUserIds = returnId.toString().split(",");
                String[] returnUserNames = returnName.toString().split(",");
                int i = 0;
                for (String id : returnUserIds) {
                    isExistBreak = Boolean.FALSE;
                    isOwnerBreak = Boolean.FALSE;
                    if (isExist) {
                        for (Long userId : existUserIds) {
                            // Each id is parsed with Long.parseLong, so a non-numeric entry throws
                            // NumberFormatException.
                            if (userId.equals(Long.parseLong(id))) {
                                isExistBreak = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                    if (isOwner) {
                        for (Long userId : taskOwnerIds) {
                            if (userId.equals(Long.parseLong(id))) {
                                isOwnerBreak = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                    // Existing coordinators and task owners are both moved to the rejected-name
                    // list and share one message.
                    if (isExistBreak) {
                        userNamesForExist.append(returnUserNames[i]).append(comma);
                    } else if (isOwnerBreak) {
                        userNamesForExist.append(returnUserNames[i]).append(comma);
                    } else {
                        // Ids and names that pass both checks are kept together, each followed by
                        // a comma.
                        userIds.append(returnUserIds[i]).append(comma);
                        userNames.append(returnUserNames[i]).append(comma);
                    }
                    i++;
                }
            } else {
                userIds.append(returnId).append(comma);
                userNames.append(returnName).append(comma);
            }
        }
        // For ids "1,2,3" with names "A,B,C", existing [2] and owners [3], only 1 and A are kept
        // and the message lists "B,C". With no rejections, errorTips stays null.
        if (0 != userNamesForExist.length()) {
            errorTips = ResManager.loadKDString("其中：", "ApprovalPluginUtil_9",
                    "bos-wf-formplugin") +
                    userNamesForExist.substring(0, userNamesForExist.length() - 1) + ResManager.loadKDString(",为任务的参与人,不能重复设置！", "ApprovalPluginUtil_10",
                    "bos-wf-formplugin");
        }
        data.put(ApprovalPluginUtil.ERRORTIPS, errorTips);
        // The trailing comma is stripped from each kept list; an empty list is stored as "".
        data.put(ApprovalPluginUtil.RETURN_DATA_USERID, WfUtils.isEmptyString(userIds) ?
                "" : userIds.substring(0, userIds.length() - 1));
        data.put(ApprovalPluginUtil.RETURN_DATA_USERNAME, WfUtils.isEmptyString(userNames) ?
                "" : userNames.substring(0, userNames.length() - 1));
        return data;
    }

    /**
     * 清空分录
     *
     * @param model     模型
     * @param entryName 实体名
     * @param view      视图
     */
    public static void showClearEntryEntity(IDataModel model, String entryName, IFormView view) {
        // 获取数据包
        DynamicObject dataEntity = model.getDataEntity(true);
        // 根据分录key获取分录集合
        DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryName);
        // When the entry already has no rows, nothing is cleared and the view is not refreshed.
        if (entrys.size() > 0) {
            entrys.clear();
            // 刷新界面视图，无此句清空后界面数据不更新
            view.updateView(entryName);
        }
    }

    /**
     * 给面板动态设置外边距样式
     *
     * @param view
     * @param panelName
     */
    public static void showMtoolbarStyleForHide(IFormView view, String panelName) {
        // Builds the style as JSON: the margin object sets two of its four entries to 11px and
        // leaves the other two as empty strings.
        JSONObject style = new JSONObject();
        JSONObject margin = new JSONObject();
        margin.put("r", "");
        margin.put("b", "11px");
        margin.put("t", "11px");
        margin.put("l", "");
        style.put("m", margin);
        // The style is wrapped under key "s", with the margin under "m", and sent to the client as
        // a metadata update for panelName.
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("s", style);
        view.updateControlMetadata(panelName, prop);
    }

    /**
     * 获取审批记录
     *
     * @param taskService         taskService
     * @param processInstanceId   processInstanceId
     * @param businesskey         businesskey
     * @param curTaskId           curTaskId
     * @param isNewApprovalRecord isNewApprovalRecord
     * @return List
     */
    public static List<IApprovalRecordGroup> getApprovalRecordItems(TaskService taskService, Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
        // Thin delegation to TaskService.queryApprovalRecord with the same arguments.
        return taskService.queryApprovalRecord(processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
    }

    /**
     * List<IApprovalRecordGroup>中获取所有的openid
     *
     * @param approvalRecordItems approvalRecordItems
     * @return List
     */
    public static List getOpenIdsForApprovalRecord(List<IApprovalRecordGroup> approvalRecordItems) {
        // Keeps first-seen order and skips empty or repeated open ids. The contains check scans
        // the list, so cost grows with the square of the record count.
        List openIds = new ArrayList();
        if (WfUtils.isNotEmptyForCollection(approvalRecordItems)) {
            List<IApprovalRecordItem> children = null;
            Object openId = null;
            for (IApprovalRecordGroup approvalRecordItem : approvalRecordItems) {
                children = approvalRecordItem.getChildren();
                for (IApprovalRecordItem child : children) {
                    openId = child.getOpenId();
                    if (WfUtils.isEmptyString(openId) || openIds.contains(openId)) {
                        continue;
                    }
                    openIds.add(openId);
                }
            }
        }
        return openIds;
    }

    /**
     * 获取所有的openid
     *
     * @param taskService          taskService
     * @param processInstanceId  processInstanceId
     * @param businesskey    businesskey
     * @param curTaskId     curTaskId
     * @param isNewApprovalRecord isNewApprovalRecord
     * @return List
     */
    public static List getOpenIdsForApprovalRecord(TaskService taskService, Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
        // Queries the approval records first, then reduces them to distinct open ids through the
        // list overload.
        List<IApprovalRecordGroup> approvalRecordItems = getApprovalRecordItems(taskService, processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
        return getOpenIdsForApprovalRecord(approvalRecordItems);
    }

    /**
     * 根据父任务获取审批记录列表
     *
     * @param taskService   taskService
     * @param parenttaskid  parenttaskid
     * @return List
     */
    public static List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(TaskService taskService, Long parenttaskid) {
        return taskService.getApprovalRecordItemsByParentTaskId(parenttaskid);
    }

    /**
     * List<Map<String,Object>>中获取所有的openid
     *
     * @param approvalRecordChildren approvalRecordChildren
     * @return List
     */
    private static List getOpenIdsForApprovalRecordReview(List<Map<String, Object>> approvalRecordChildren) {
        // Same de-duplication as the group version, but reads each open id from the "openId" map
        // key.
        List openIds = new ArrayList();
        if (WfUtils.isNotEmptyForCollection(approvalRecordChildren)) {
            Object openId = null;
            for (Map<String, Object> child : approvalRecordChildren) {
                openId = child.get("openId");
                if (WfUtils.isEmptyString(openId) || openIds.contains(openId)) {
                    continue;
                }
                openIds.add(openId);
            }
        }
        return openIds;
    }

    /**
     * 获取所有的openid
     *
     * @param taskService   taskService
     * @param parenttaskid  parenttaskid
     * @return List
     */
    public static List getOpenIdsForApprovalRecordReview(TaskService taskService, Long parenttaskid) {
        // Loads the child records of the parent task, then extracts distinct open ids from them.
        List<Map<String, Object>> approvalRecordChildren = getApprovalRecordItemsByParentTaskId(taskService, parenttaskid);
        return getOpenIdsForApprovalRecordReview(approvalRecordChildren);
    }

    /**
     * 为视图动态添加插件。
     *
     * @param pluginName 插件名称，带包路径
     * @param view
     * @return
     */
    public static boolean addPluginsForView(String pluginName, IFormView view) {
        try {
            // The class must be on the classpath and have a public no-argument constructor. Any
            // failure while loading or creating it is logged, and the method returns false.
            Class pluginClass = Class.forName(pluginName);//获取类的引用
            if (null == pluginClass) {
                return false;
            }
            Object plugin = pluginClass.newInstance();
            // An object that is not an IFormPlugin is not added, and the method returns false.
            if (!(plugin instanceof IFormPlugin)) {
                return false;
            }
            view.addPlugin((IFormPlugin) plugin);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return false;
        }
        return true;
    }

    /**
     * 获取自定义变量的值
     *
     * @param view       view
     * @param customName customName
     * @return
     */
    public static Object getCustomParamFromFormShowParameter(IFormView view, String customName) {
        // A null view or null show parameter yields null rather than an exception.
        if (null != view) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            if (null != formShowParameter) {
                return formShowParameter.getCustomParam(customName);
            }
        }
        return null;
    }

    /**
     * 获取任务的不存在信息。
     * 1：当前用户被禁用。
     * 2：任务不属于当前用户。
     * 3：业务单据被删除。
     * 4：流程被撤回。
     * 5：任务被处理。
     *
     * @param taskIdStr
     * @param processInstanceIdStr
     * @return
     */
    public static String getTaskNotExistInfo(String taskIdStr, String processInstanceIdStr) {
        // 当前用户被禁用，不允许查询。
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        // A disabled current user gets this message at once, before any log lookup.
        if (!userEnable){
            return ResManager.loadKDString("您的账号已被禁用，不能查看。",
                    "ApprovalPluginNew_57", "bos-wf-formplugin");
        }

        String taskNotExistInfo = null;
        // Ownership defaults to false, so when no logs are read the user ends up with the
        // not-a-participant message.
        boolean isTaskBelongtoUser = false; // 任务是否属于当前用户。
        // Logs are queried only when at least one of the two ids is non-empty.
        if (WfUtils.isNotEmpty(taskIdStr) || WfUtils.isNotEmpty(processInstanceIdStr)) {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            StringBuilder selectedFields = new StringBuilder();
            // Produces the field list "taskid,type,procinstid,assigneeid" for the log query.
            selectedFields.append("taskid").append(",").append("type").append(",").append("procinstid").append(",").append("assigneeid");
            String userIdStr = RequestContext.get().getUserId();
            // Both id strings are converted to Long through WfUtils before the query.
            List<OperationLogEntity> operationLogs = wfService.getTaskService().getOperationLogsByTaskIdOrProcessInstanceId(WfUtils.getLongValueFromObj(taskIdStr),
                    WfUtils.getLongValueFromObj(processInstanceIdStr), selectedFields.toString());
            if (WfUtils.isNotEmptyForCollection(operationLogs)) {
                String operationType = null;
                String entitynumber = null;
                String businesskey = null;
                String assigneeId = null;
                for (OperationLogEntity operationLogEntity : operationLogs) {
                    if (null == operationLogEntity) {
                        continue;
                    }
                    // Once any log shows the task belongs to the user, ownership is no longer
                    // checked on later logs. The check is whether the assignee text contains the
                    // user's id string.
                    if (! isTaskBelongtoUser){
                        assigneeId = operationLogEntity.getAssigneeId();
                        if (null != assigneeId){
                            isTaskBelongtoUser = assigneeId.contains(userIdStr);
                        }
                    }
                    operationType = operationLogEntity.getType();
                    // A "terminal_f" log triggers a lookup of the historic process instance for
                    // its entity number and business key, then stops the scan. If the instance is
                    // not found, the scan continues with the next log.
                    if ("terminal_f".equals(operationType)) {
                        Long procInstId = operationLogEntity.getProcInstId();
                        HistoricProcessInstanceEntity hiProcInstEntity = (HistoricProcessInstanceEntity) wfService.getRepositoryService().findEntityById(procInstId,
                                "wf_hiprocinst", String.format("%s,%s", "businessKey", "entitynumber"));
                        if (hiProcInstEntity == null) continue;
                        entitynumber = hiProcInstEntity.getEntitynumber();
                        businesskey = hiProcInstEntity.getBusinessKey();
                        break;
                    } else if ("withdraw".equals(operationType)) {
                        taskNotExistInfo = ResManager.loadKDString("该任务已被撤回。",
                                "ApprovalPluginUtil_13", "bos-wf-formplugin");
                        break;
                    }
                }

                // After the loop, operationType holds the type of the last log examined. The
                // bill's existence is checked only when that type is "terminal_f" and both the
                // entity number and business key are present.
                if ("terminal_f".equals(operationType) && WfUtils.isNotEmpty(entitynumber) && WfUtils.isNotEmpty(businesskey)) {
                    boolean isBillExist = true;
                    try {
                        // A failure inside the existence query is logged and treated as a missing
                        // bill.
                        isBillExist = ORM.create().exists(entitynumber, businesskey);
                    } catch (Exception e) {
                        isBillExist = false;
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                    if (!isBillExist) {
                        taskNotExistInfo = WFMultiLangConstants.getBillNotExistTip();
                    }
                }
            }
        }
        // Not being a participant overrides any earlier message, including the withdrawn and
        // missing-bill messages.
        if (! isTaskBelongtoUser){
            taskNotExistInfo = ResManager.loadKDString("您不是任务的参与人，不能查看。",
                    "ApprovalPluginUtil_58", "bos-wf-formplugin");
        }

        // When no other reason was found, the task is reported as already handled.
        if (WfUtils.isEmpty(taskNotExistInfo)) {
            taskNotExistInfo = ResManager.loadKDString("该任务已被处理。",
                    "ApprovalPluginUtil_14", "bos-wf-formplugin");
        }
        return taskNotExistInfo;
    }
}
