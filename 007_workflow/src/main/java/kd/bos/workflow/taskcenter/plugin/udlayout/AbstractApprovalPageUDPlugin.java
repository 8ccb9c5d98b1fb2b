/*
 * Drives a workflow approval page. On page creation it loads the task, caches its ids and decision
 * options in the page cache, and routes to a handled, coordinate or audit layout, firing a custom
 * event for each so other form plugins can extend it. Submission runs through handleTask: it
 * builds variables from the chosen decision and the entered opinion, checks them, and fires a
 * before-submit custom event that may add variables or cancel. It may then show a confirm box,
 * after which performTask completes the task and closes the page. Many methods read shared state
 * from the page cache rather than from fields, so setNeedPageCache must have run first.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

import org.jsoup.Jsoup;

/**
 * description:统一处理器中公共事件处理基类
 */
public class AbstractApprovalPageUDPlugin extends ApprovalPageTpl {

    /**
     * 填加驳回时使用 ，判断动态驳回面板是否显示
     */
    protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";

    /**
     * 确定弹框,流程实例撤回,任务转审，任务加签提交,流程实例终止弹框的callbackId
     */
    protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";

    /**
     * 转审、加签、任务转审,流程实例终止 弹框填写的 审批意见 填写框 控件名
     */
    protected static final String CONTENT_COORDINATE = "content_coordinate";

    /**
     * 转审、加签、任务加签对应的 提交按钮
     */
    protected static final String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";

    /**
     * 任务转审、流程实例终止 对应的 提交按钮
     */
    protected static final String MBTNSUBMIT_TASKCOORDINATE = "mbtnsubmit_taskcoordinate";

    /**
     * 选中常用意见时 在表单中保存该 TextEdit 的 Key[为防止覆盖审批意见 使用另外一个字段保存常用意见的值(TextEdit)]
     */
    protected static final String COMMONAUDITCOMMENT = "commonauditcomment";

    /**
     * 审批时 保存 审批意见 填写框 控件名(StringProp)
     */
    protected static final String MSG_APPROVAL = "msg_approval";

    /**
     * 审批时(配置 使用富文本) 填写审批意见 控件名(RichTextEditor)
     */
    protected static final String RICH_MSG_APPROVAL = "rich_msg_approval";

    /**
     * 审批时(单据代办页面 使用多行文本框而非单行文本框) 填写审批意见 控件名(MultiLineTextEdit)
     */
    protected static final String MULTILINE_MSG_APPROVAL = "multiline_msg_approval";

    /**
     * 驳回选择时 选择驳回到哪个节点的下拉框
     */
    protected static final String REJECTBACKTONODE = "rejectbacktonode";

    /**
     * 填写审批意见的 填写框 Map的key
     */
    protected static final String AUDITMESSAGE = "auditMessage";

    /**
     * 弹框提醒的Key
     */
    protected static final String CONFIRMTIPS = "confirmTips";

    /**
     * 富文本框填写的审批意见 MAP的key
     */
    protected static final String RICHTEXTMESSAGE = "richTextMessage";

    /**
     * 打开关注弹出的panel
     */
    protected static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";

    /**
     * 关注复选框
     */
    protected static final String SUBSCRIBESIGN = "subscribe";

    /**
     * 存放下一节点文本的key
     */
    protected static final String NEXTNODETEXT = "nextNodeText";

    /**
     * 工具栏
     */
    protected static final String TOOLBARAP = "toolbarap1";

    /**
     * 任务是否存在的缓存key
     */
    protected static final String ISTASKEXIST = "isTaskExist";

    /**
     * Task handling context filled by dataQueryAndStorage from the show parameters; it reports
     * whether the task exists, whether it is a transfer or countersign, and the bill view.
     */
    protected AgentTaskHandleContext context = null;

    /**
     * Node of the current task; set during initialization and otherwise rebuilt on demand by
     * getFlowElement from cached ids.
     */
    protected FlowElement flowElement = null;

    /**
     * Decision options of the node; set by setNeedPageCache and reloaded from the cached JSON by
     * getDecisionOptionList when null or empty.
     */
    protected List<DecisionOption> decisionOptionList = null;

    /***
     * description:参数初始化 编辑状态
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Every initialization failure ends here and is shown as a tip instead of breaking page
        // creation, including the WFTaskException thrown when the node has no decision options.
        try {
            // 数据初始化
            boolean isStop = this.dataQueryAndStorage();
            // True means the task or its instance is missing; a confirm box was already shown and
            // the toolbar hidden, so no layout is built.
            if (isStop) {
                return;
            }
            // Runs only after dataQueryAndStorage, because the layout steps below read the
            // context, flowElement and page cache that it fills.
            initCommonPanelShow();

            Boolean isTaskCoordinateStr = context.getTaskCoordinate();
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            // Handled entries and users without the wf_participant permission both get the handled
            // layout. This is checked before the coordinate flag, so a coordinate task opened as
            // handled still goes here.
            if ("handled".equals(type) || !canDoOperation("wf_participant", false)) {// 已处理或无参与人权限的单据入口
                initHandledPage();
            } else if (isTaskCoordinateStr) {// 转办、加签任务的单据入口
                initCoordinatePage();
            } else {// 审批任务的单据入口
                initAuditTaskPage();
            }
        } catch (Exception exception) {
            // The message joins a localized prefix with the exception text, while the full stack
            // trace goes only to the log.
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(ResManager.loadKDString("初始化失败，原因：",
                    "AbstractApprovalPageUDPlugin_1", "bos-wf-formplugin", new Object[0]));
            errorMessage.append(exception.getMessage());
            logger.info(WfUtils.getExceptionStacktrace(exception));
            this.getView().showTipNotification(errorMessage.toString());
        }
    }

    /**
     * description: 初始化已处理单据
     */
    private void initHandledPage() {
        // Hands the view, context and node to any listening plugin through a custom event; this
        // class itself sets up nothing else for handled tasks.
        AfterCreatNewDataForHandledCustomEvent args = new AfterCreatNewDataForHandledCustomEvent(getView(), "keyForHandledAfterCreatNewData",
                "afterCreatNewDataForHandledCustomEvent", null, context, flowElement);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * description:初始化基本数据
     *
     * @return:boolean 是否停止初始化页面 true:停止，false: 不停止
     */
    private boolean dataQueryAndStorage() {
        // 取得传入参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Converts the custom show parameters into task handle parameters, from which getTaskInfo
        // builds the context shared by later steps.
        TashHandleParam param = getTaskHandleParam(customParams);
        this.context = getTaskInfo(param);

        // 任务不存在
        if (!context.getTaskExist()) {
            String taskIdStr = null;
            // The task id goes into the message only when present; otherwise the message builder
            // gets null.
            if (!WfUtils.isEmpty(this.context.getTaskId())) {
                taskIdStr = String.valueOf(this.context.getTaskId());
            }
            // Callback id CALLBACK_WITHDRAW makes confirmCallBack close the page whichever button
            // is pressed.
            this.getView().showConfirm(ApprovalPluginUtil.getTaskNotExistInfo(taskIdStr, null), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_WITHDRAW));
            this.getView().setVisible(Boolean.FALSE, new String[]{TOOLBARAP});
            return true;
        }

        // 抽取重复的查询 流程实例不存在的判断
        TaskInfo taskInfo = this.context.getTask();
        // Second guard covers a context that reports the task as existing but holds no task
        // record; it reacts exactly like the first.
        if (taskInfo == null) {
            String taskIdStr = null;
            if (!WfUtils.isEmpty(this.context.getTaskId())) {
                taskIdStr = String.valueOf(this.context.getTaskId());
            }
            this.getView().showConfirm(ApprovalPluginUtil.getTaskNotExistInfo(taskIdStr, null), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_WITHDRAW));
            this.getView().setVisible(Boolean.FALSE, new String[]{TOOLBARAP});
            return true;
        }

        // 流程实例存在
        this.flowElement = this.getFlowElement(taskInfo.getProcessDefinitionId(), taskInfo.getProcessInstanceId(),
                taskInfo.getTaskDefinitionKey());
        // 缓存基本信息
        setNeedPageCache(taskInfo);
        // False lets afterCreateNewData continue to panel setup and routing; flowElement was just
        // resolved from the definition id, instance id and task definition key.
        return false;
    }

    /**
     * description: 缓存基本信息
     *
     * @param taskInfo
     */
    protected void setNeedPageCache(TaskInfo taskInfo) {
        // Every value is stored as a string, so readers such as getFlowElement and
        // getAuditNameByNumber parse ids back with Long.valueOf.
        Map<String, String> pageCacheMap = new HashMap<>();
        pageCacheMap.put("processInstanceId", String.valueOf(taskInfo.getProcessInstanceId()));
        pageCacheMap.put("processDefinitionId", String.valueOf(taskInfo.getProcessDefinitionId()));
        pageCacheMap.put("taskDefinitionKey", String.valueOf(taskInfo.getTaskDefinitionKey()));
        pageCacheMap.put("taskId", String.valueOf(taskInfo.getId()));
        pageCacheMap.put("businesskey", taskInfo.getBusinessKey());
        pageCacheMap.put("BILLNO", taskInfo.getBillNo());
        pageCacheMap.put("formKey", taskInfo.getFormKey());
        pageCacheMap.put("entitynumber", taskInfo.getEntityNumber());
        pageCacheMap.put("nodeId", taskInfo.getTaskDefinitionKey());
        // The bill view is stored through toString, so later code sees it only in textual form.
        pageCacheMap.put("billView", this.context.getBillView().toString());

        // 过滤决策选项
        decisionOptionList = getDecisionOptions(this.flowElement);
        // The field is assigned before this test, so the list is usable in this request without
        // the cache. The page cache is written only in this branch; with no options nothing is
        // cached and the exception aborts initialization.
        if (decisionOptionList != null && !decisionOptionList.isEmpty()) {
            pageCacheMap.put("decisionOptionList", SerializationUtils.toJsonString(decisionOptionList));
            // The back-to-back vote flag is cached only for YunzhijiaTask nodes; getVariables
            // parses both flags and treats missing keys as false.
            if (this.flowElement instanceof YunzhijiaTask) {
                pageCacheMap.put("isYunzhijiaTask", "true");
                YunzhijiaTask task = (YunzhijiaTask) this.flowElement;
                pageCacheMap.put("isBackToBackVote", String.valueOf(task.getBackToBackVote()));
            }
            // 是否是转办、加签或转审
            Boolean isTaskCoordinate = this.context.getTaskCoordinate();
            pageCacheMap.put("is_taskcoordinate", String.valueOf(isTaskCoordinate));

            // 判断单行多行控件是否存在
            RichTextEditor richText = (RichTextEditor) this.getControl(RICH_MSG_APPROVAL);
            // isMultiLine is cached as true only when the rich text editor is absent;
            // getAuditMessage and initCoordinateData read a missing key as false and use the rich
            // editor.
            if (richText == null) {
                pageCacheMap.put("isMultiLine", String.valueOf(true));
            }
            // Marks the task as existing under ISTASKEXIST, written only on this successful path.
            pageCacheMap.put(ISTASKEXIST, "true");
            this.getPageCache().put(pageCacheMap);
        } else {
            throw new WFTaskException(WFErrorCode.decisionOptionsNotExist(), new Object[0]);
        }

    }

    /**
     * description:处理控件的显示 只控制公共面板的显示，与子类无关的
     */
    protected void initCommonPanelShow() {
    }

    /**
     * Coordinate layout runs in a fixed order: hide controls, fill saved opinions, then fire the
     * custom event so listeners see the filled model.
     */
    protected void initCoordinatePage() {
        // 初始化按钮和文本框显示
        this.coordinateTaskShowAndHideen();
        // 初始化数据
        this.initCoordinateData();
        // 初始化附加插件
        this.initCoordinateExtraPlugins();
    }

    /**
     * The common opinion control is hidden for transfer and countersign handling.
     */
    protected void coordinateTaskShowAndHideen() {
        // 隐藏常用意见
        this.getView().setVisible(Boolean.FALSE, new String[]{COMMONAUDITCOMMENT});
    }

    /**
     * description:初始化转办加签转审数据
     */
    protected void initCoordinateData() {

        // Looks up the current user's identity links on the cached task id, filtered by the
        // strings "coordinate" and "transferopinion".
        List<IdentityLinkEntity> identityLinkEntities = this.getTaskService().getIdentityLinkEntitiesByTaskIdUserIdType(
                Long.valueOf(Long.parseLong(this.getPageCache().get("taskId"))),
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), "coordinate", "transferopinion");
        IDataModel model = this.getModel();

        // 取出填写的转办加签意见
        if (identityLinkEntities != null && !identityLinkEntities.isEmpty() && identityLinkEntities.get(0) != null
                && WfUtils.isNotEmpty(identityLinkEntities.get(0).getTransferOpinion())) {
            // Only the first link's opinion is used, taken in the current locale.
            String identityLinkMessage = identityLinkEntities.get(0).getTransferOpinion().getLocaleValue();
            model.setValue(CONTENT_COORDINATE, identityLinkMessage);
        }

        // 取出填写的审批意见
        String coordinateMsg = CoordinateRecordUtil.getCoordinateMsg(this.getPageCache().get("taskId"),
                RequestContext.get().getUserId(), "coordinate");
        // A previously saved coordinate message for this task and user is restored into the
        // opinion fields.
        if (WfUtils.isNotEmpty(coordinateMsg)) {
            // Saved line breaks become spaces, e.g. "agree<br>see notes" becomes "agree see notes"
            // before it is set on the single-line field.
            coordinateMsg = coordinateMsg.replace("<br>", " ");
            // 设置 文本内容
            model.setValue(MSG_APPROVAL, coordinateMsg);
            Boolean isMultiLine = Boolean.valueOf(this.getPageCache().get("isMultiLine"));

            // 是单据代办目前还使用的是多行文本框做填写审批意见
            if (this.getControl(MULTILINE_MSG_APPROVAL) != null || this.getControl(RICH_MSG_APPROVAL) != null) {
                // The extra fill applies only when a multiline or rich editor exists; the cached
                // isMultiLine flag chooses which one receives the text.
                if (isMultiLine) {
                    model.setValue(MULTILINE_MSG_APPROVAL, coordinateMsg);
                } else {
                    // Reached only when isMultiLine is false, which setNeedPageCache leaves unset
                    // only when the rich editor was found.
                    RichTextEditor richText = (RichTextEditor) this.getControl(RICH_MSG_APPROVAL);
                    richText.setText(coordinateMsg);
                }
            }
        }
    }

    /**
     * description:初始化转办加签转审附加插件
     */
    protected void initCoordinateExtraPlugins() {
        // Fired last, so listeners see the values set by initCoordinateData.
        AfterCreatNewDataForCoordinateCustomEvent args = new AfterCreatNewDataForCoordinateCustomEvent(getView(),
                "keyForCoordinateAfterCreatNewData", "afterCreatNewDataForCoordinateCustomEvent", null, this.context, this.flowElement);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * Audit layout steps run in this order; the middle three are empty hooks here that subclasses
     * fill, and the custom event fires last.
     */
    protected void initAuditTaskPage() {
        // 初始化 面板、按钮、下一节点、意见显示
        this.auditTaskShowAndHideen();
        // 初始化决策
        this.initApprovalDecision();
        // 初始化附件和常用意见
        this.initApproveProcessAttachment();
        // 初始化下一节点
        this.initNextNode();
        // 初始化附加插件
        this.initApproveExtraPlugins();
    }

    /**
     * 隐藏 加签 转办 转审面板及其提交按钮
     */
    protected void auditTaskShowAndHideen() {
        // 设置 加签 转办 转审面板、弹框确定按钮 不显示
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTENT_COORDINATE, BTNSUBMIT_TASKCOORDINATE, MBTNSUBMIT_TASKCOORDINATE});
    }

    /**
     * description:审批工具栏设置显示
     */
    protected void initApprovalDecision() {
        // 更多任务处理插件继承该类并在该方法实现
    }

    /**
     * description: 初始化附件和常用意见
     */
    protected void initApproveProcessAttachment() {
        // 更多任务处理插件继承该类并在该方法实现
    }

    /**
     * description:初始化下一节点
     */
    protected void initNextNode() {
        // 更多任务处理插件继承该类并在该方法实现
    }

    /**
     * Returns one map per next-node entry, with the node id under "nextNodId" and display text
     * under NEXTNODETEXT, and caches the node ids as JSON under "nextNodeIds".
     */
    protected List<Map<String, String>> getNextNodeInfo(String auditType, String auditNumber) {
        List<Map<String, Object>> nextNodeList = new ArrayList<>();
        final IPageCache pageCache = this.getPageCache();
        try {
            // Errors while computing next participants are logged and rethrown as WFTaskException
            // whose message carries the current node id.
            nextNodeList = getNextUserTaskNode(auditType, auditNumber, getFlowElement(), pageCache.get("businesskey"),
                    Long.valueOf(pageCache.get("taskId")));
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("计算下一步 参与人异常，节点Id : %s",
                    "AbstractApprovalPageUDPlugin_3", "bos-wf-formplugin", new Object[0]),
                    this.getPageCache().get("taskDefinitionKey"));
            ErrorCode errorCode = new ErrorCode("bos.wf.getNextNodeErrorProcessDesigenEr", message);
            logger.info(WfUtils.getExceptionStacktrace(e));
            throw new WFTaskException(e, errorCode, new Object[]{e.getMessage()});
        }

        List<Map<String, String>> nextNodeIdAndTextList = new ArrayList<>(nextNodeList.size());
        List<String> nextNodeIdList = new ArrayList<>(nextNodeList.size());

        // With no reachable node, the result is a single placeholder entry without an id, and
        // nextNodeIds is not written.
        if (nextNodeList.isEmpty()) {
            String nextNodeText = ResManager.loadKDString("待定（无下一步节点）",
                    "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin", new Object[0]);
            Map<String, String> nextNodeIdAndText = new HashMap<>(1);
            nextNodeIdAndText.put(NEXTNODETEXT, nextNodeText);
            nextNodeIdAndTextList.add(nextNodeIdAndText);
            return nextNodeIdAndTextList;
        }

        String taskId = this.getPageCache().get("taskId");
        for (Map<String, Object> nextNodeMap : nextNodeList) {
            String nextNodeText = null;
            Map<String, String> nextNodeIdAndTextMap = new HashMap<>(2);
            FlowElement nextNodeFlowelement = (FlowElement) nextNodeMap.get("nextNode");
            String reason = (String) nextNodeMap.get("reason");
            // An entry without a node but with a reason gets only the placeholder text. One with
            // neither becomes an empty map, which is still added, so the output holds one map per
            // input entry.
            if (nextNodeFlowelement != null) {
                String nextNodId = nextNodeFlowelement.getId();
                nextNodeIdList.add(nextNodId);
                nextNodeText = this.getNextNodeText(nextNodeMap, Long.parseLong(taskId));
                nextNodeIdAndTextMap.put("nextNodId", nextNodId);
                nextNodeIdAndTextMap.put(NEXTNODETEXT, nextNodeText);
            } else if (!WfUtils.isEmpty(reason)) {
                nextNodeText = ResManager.loadKDString("待定（无下一步节点）",
                        "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin", new Object[0]);
                nextNodeIdAndTextMap.put(NEXTNODETEXT, nextNodeText);
            }
            nextNodeIdAndTextList.add(nextNodeIdAndTextMap);
        }
        // Only entries with a node contribute ids, e.g. two nodes plus one reason-only entry yield
        // three maps but two cached ids.
        this.getPageCache().put("nextNodeIds", SerializationUtils.toJsonString(nextNodeIdList));
        return nextNodeIdAndTextList;
    }

    /**
     * description:加载用户附加插件
     */
    protected void initApproveExtraPlugins() {
        // Passes the decision options and node through the getters, which reload them from the
        // page cache if the fields are empty.
        AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(getView(),
                "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, this.context,
                getDecisionOptionList(), getFlowElement());
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * Matches the clicked key against decision numbers ignoring case; when nothing matches it
     * returns a new empty DecisionOption, never null.
     */
    protected DecisionOption getClickDecisionOption(String key) {
        DecisionOption decisionOption = new DecisionOption();
        for (DecisionOption decisionOptionOne : this.getDecisionOptionList()) {
            if (key.equalsIgnoreCase(decisionOptionOne.getNumber())) {
                decisionOption = decisionOptionOne;
                break;
            }
        }
        return decisionOption;
    }

    /**
     * description:实例化任务节点
     *
     * @return:kd.bos.workflow.bpmn.model.FlowElement
     */
    public FlowElement getFlowElement() {
        // Rebuilds the node from the ids that setNeedPageCache cached, so those keys must be
        // present for the parse to succeed.
        if (this.flowElement == null) {
            IPageCache pageCache = this.getPageCache();
            Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
            Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
            String taskDefinitionKey = pageCache.get("taskDefinitionKey");
            this.flowElement = this.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        }
        return this.flowElement;
    }

    /**
     * 获取决策项
     *
     * @return
     */
    protected List<DecisionOption> getDecisionOptionList() {
        // 过滤决策选项
        if (this.decisionOptionList == null || this.decisionOptionList.isEmpty()) {
            // An empty list in the field also triggers a reload from the cached JSON.
            String decisionOptions = this.getPageCache().get("decisionOptionList");
            this.decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
        }
        return this.decisionOptionList;
    }

    /**
     * 执行人工选择退回节点参数设置
     *
     * @param auditType
     * @return
     */
    protected Boolean showRejectBackToNode(String auditType) {

        FlowElement flowNode = getFlowElement();
        boolean isDynamicReject = ((AuditTask) flowNode).isDynamicReject();
        // With dynamic reject switched off, the method returns false at once and leaves the panel
        // visibility as it was.
        if (!isDynamicReject) {
            return Boolean.FALSE;
        }

        // The panel shows only for a non-YunzhijiaTask audit node that allows reject-and-go-back,
        // and only for the "reject" audit type; every other case hides it.
        Boolean showRejectBackToNode = Boolean.FALSE;
        FlowElement auditTask = getFlowElement();
        if (auditTask instanceof AuditTask) {
            // 允许驳回 且 上个节点可选
            if (!(auditTask instanceof YunzhijiaTask)) {
                if (((AuditTask) auditTask).isAllowRejectAndGoBack()) {
                    if ("reject".equals(auditType)) {
                        showRejectBackToNode = Boolean.TRUE;
                    }
                }
            }
        }
        // 配置驳回到哪一个节点（可以执行者选择，可以固定节点）
        this.getView().setVisible(showRejectBackToNode, new String[]{FLEXPANEL_BACKTONODE});
        // Returns the same value that set the panel visibility, so callers can branch on it.
        return showRejectBackToNode;
    }

    /**
     * 根据决策选项创建工具栏项
     *
     * @param decisions
     * @param btnKeys
     * @param approvalToolBar description:
     */
    protected void creatDecisionToolbar(List<DecisionOption> decisions, StringBuilder btnKeys, String approvalToolBar) {
        // Null or empty decisions add nothing to the toolbar and leave btnKeys unchanged.
        if (decisions == null || decisions.isEmpty()) {
            return;
        }

        List<Map<String, Object>> items = new ArrayList<>();
        DecisionOption decisionFirst = decisions.get(0);
        // The first decision becomes the main button, and its number serves as both key and
        // operation key.
        BarItemAp itemAp = getBarItemAp(decisionFirst.getName(), decisionFirst.getNumber(), decisionFirst.getNumber());
        // Each decision number is appended with a trailing comma, e.g. options agree, reject and
        // back give "agree,reject,back,".
        btnKeys.append(decisionFirst.getNumber()).append(',');
        if (decisions.size() > 1) {
            // The remaining options become dropdown items under the main button, e.g. three
            // options yield one split button with two dropdown entries.
            itemAp.setOperationStyle(1);// 操作样式为split，才能分裂出下拉框
            for (int i = 1; i < decisions.size(); i++) {
                DecisionOption decision = decisions.get(i);
                DropdownItem item = new DropdownItem();
                item.setKey(decision.getNumber());
                item.setTitle(new LocaleString(decision.getName()));
                btnKeys.append(decision.getNumber()).append(',');
                itemAp.getDropdownItems().add(item);
            }
        }
        // Creates one control and adds it to the toolbar named by approvalToolBar, cast as a
        // Toolbar.
        items.add(itemAp.createControl());
        Toolbar toolbar = (Toolbar) this.getControl(approvalToolBar);
        toolbar.addControls(items);
    }

    /**
     * description: 获取控件
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Runtime-added buttons have no control of their own, so a Button with click and
        // item-click listeners is supplied for keys found in the cached "btnKeys" string.
        String btnkeys = this.getPageCache().get("btnKeys");
        // contains is a substring test, so a key counts when it appears anywhere in the
        // comma-separated list.
        if (btnkeys != null && btnkeys.contains(e.getKey())) {
            Button btn = new Button();
            btn.setKey(e.getKey());
            btn.addClickListener(this);
            btn.addItemClickListener(this);
            e.setControl(btn);
        }
        // The superclass handler still runs after a button has been supplied for the key.
        super.onGetControl(e);
    }

    /**
     * 根据决策项 动态模拟生成 按钮可单选的单选组件
     *
     * @param decisionOptions
     * @param flexPanelKey
     * @param radioGroupKey
     * @return description:
     */
    protected FlexPanelAp creatDecisionRadios(List<DecisionOption> decisionOptions, String flexPanelKey, String radioGroupKey) {
        // Builds a flex panel holding one radio per decision plus a group field; all radios share
        // radioGroupKey, so picking one clears the others.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(flexPanelKey);
        // 1.创建单选框
        // 2.将单选框放到 一个容器中
        for (DecisionOption decisionOption : decisionOptions) {
            String radioId = decisionOption.getNumber();
            String radioName = decisionOption.getName();
            FieldAp radioAp = new FieldAp();
            // The id and key of each radio are the decision number, so its value-change events
            // arrive with that number as the field key.
            radioAp.setId(radioId);
            radioAp.setKey(radioId);

            // 设置样式
            Margin margin = new Margin();
            margin.setRight("14px");
            margin.setBottom("5px");
            Style style = new Style();
            style.setMargin(margin);
            radioAp.setStyle(style);
            // Auto width lets each radio size to its label, and the margins above space the radios
            // 14px apart with 5px below.
            radioAp.setWidth(new LocaleString("auto"));
            radioAp.setName(new LocaleString(radioName));

            // 值改变是否刷新页面属性
            radioAp.setFireUpdEvt(true);
            // setFireUpdEvt(true) on the radio makes a change trigger an update event, so plugins
            // can react to the chosen decision at once.
            RadioField radiofield = new RadioField();
            radiofield.setId(radioId);
            radiofield.setKey(radioId);
            radiofield.setName(new LocaleString(radioName));
            // The radio's item value is its own decision number.
            radiofield.setItems(radioId);
            radiofield.setGroup(radioGroupKey);// 目地放在一组实现单选
            radioAp.setField((Field) radiofield);
            headPanelAp.getItems().add(radioAp);
        }

        // 3.隐藏的文本
        FieldAp groupAp = new FieldAp();
        groupAp.setKey(radioGroupKey);
        // fieldStyle 0 on the RadioGroupField bound to radioGroupKey forms the group that ties the
        // radios together.
        groupAp.setFieldStyle(0);
        RadioGroupField groupField = new RadioGroupField();
        groupField.setKey(radioGroupKey);
        groupAp.setField((Field) groupField);
        headPanelAp.getItems().add(groupAp);
        // Only builds the metadata; the caller must place the returned panel into the form.
        return headPanelAp;
    }

    /**
     * description:统一处理任务调用底层
     *
     * @param decisionOption
     */
    public void handleTask(DecisionOption decisionOption, String scene) {
        // Any exception, from building variables to completing the task, is logged and shown as a
        // submit failure rather than rethrown.
        try {
            // 获取基本参数
            Map<String, Object> variables = this.getVariables(decisionOption);

            // 验证基本参数是否满足提交
            Boolean isSubmit = true;
            // Basic checks run before listeners are asked: opinion present and within 2000
            // characters, reject allowed within forks, task not suspended.
            isSubmit = this.verifiedBasalCanSubmit(variables);
            if (!isSubmit) {
                return;
            }

            // 获取前后端除基础外的必须参数
            BeforeSubmitCustomEvent extraVariablesResult = this.getExtraVariablesBeforeSubmit(variables, decisionOption, scene);
            // Listeners of the before-submit event may cancel, replace variables or request a
            // confirm tip.
            boolean isCancel = extraVariablesResult.isCancel();// 取消提交
            // 获取后续的参数和数据
            variables = extraVariablesResult.getVariables();
            // Variables were taken back from the event, so listener additions reach performTask. A
            // cancel stops here, showing the listeners' message as an error when one was given.
            isSubmit = this.verifiedExtraCanSubmit(isCancel, extraVariablesResult.getVerifyInformation());
            if (!isSubmit) {
                return;
            }

            // 是否提交前弹框
            boolean confirmResult = this.verifiedConfirm(variables, extraVariablesResult.isShowConfirmTips(), extraVariablesResult.getConfirmTips());
            // True means no confirm box was needed, so the task is completed now.
            if (confirmResult) {
                performTask(decisionOption, variables);
            } else {
                // Otherwise the decision and variables are cached as JSON, and confirmCallBack
                // completes the task only after the user confirms.
                Map<String, String> confirmMap = new HashMap<>(2);
                confirmMap.put("decisionOption", SerializationUtils.toJsonString(decisionOption));
                confirmMap.put("variables", SerializationUtils.toJsonString(variables));
                this.getPageCache().put(confirmMap);
            }
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(ResManager.loadKDString("提交失败，原因：",
                    "AbstractApprovalPageUDPlugin_12", "bos-wf-formplugin", new Object[0]) + e.getMessage());
        }
    }

    /**
     * description:验证是否需要弹出提示框
     *
     * @param variables
     * @param isShowConfirmTips 是否提示
     * @param confirmTips       提示语
     * @return:boolean true:不显示提示框 false：显示提示框
     */
    private boolean verifiedConfirm(Map<String, Object> variables, boolean isShowConfirmTips, String confirmTips) {
        // Builds one message from up to three parts and shows it as a single OK/Cancel box with
        // callback id CONFIRMTIPS; false means the box was shown.
        String taskId = this.getPageCache().get("taskId");
        boolean isStop = false;
        StringBuilder tipsMessage = new StringBuilder();

        // 协办提示信息
        boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
        // Unprocessed coordinate records on this task add a warning naming the configured
        // coordinate term.
        if (isExistUndoCoordinateRecord) {
            tipsMessage.append(String.format(ResManager.loadKDString("该任务包含未处理的%s任务，是否继续提交？",
                    "ApprovalPagePluginNew_19", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName())).append("\n\r");
            isStop = true;
        }

        // 下一节点无参与人提示
        String dynParticipant = (String) variables.get("dynParticipant");
        StringBuilder participantResult = new StringBuilder();
        participantResult.append(ResManager.loadKDString("节点", "AbstractApprovalPageUDPlugin_7", "bos-wf-formplugin", new Object[0]));
        List<Map<String, Object>> dynParticipantList = new ArrayList<>();
        // Participants chosen for next nodes come as JSON under "dynParticipant"; without them the
        // next nodes are computed from the flow using auditType and auditNumber.
        if (WfUtils.isNotEmpty(dynParticipant)) {
            dynParticipantList = SerializationUtils.fromJsonStringToList(dynParticipant, Map.class);
        }
        if (dynParticipantList == null || dynParticipantList.isEmpty()) {
            dynParticipantList = getNextUserTaskNode((String) variables.get("auditType"), (String) variables.get("auditNumber"),
                    this.getFlowElement(), this.getPageCache().get("businesskey"), Long.valueOf(this.getPageCache().get("taskId")));
        }
        // 如果是驳回操作，只存在一条路驳回指定节点
        if ("reject".equals(variables.get("auditType"))) {
            // For a reject, entries leading to nodes other than the chosen nextNodeId are dropped,
            // while entries with no node are kept.
            String rejectNodeId = (String) variables.get("nextNodeId");
            Iterator<Map<String, Object>> dynParticipantIterator = dynParticipantList.iterator();
            while (dynParticipantIterator.hasNext()) {
                Map<String, Object> dynParticipantMap = dynParticipantIterator.next();
                FlowElement nextNode = (FlowElement) dynParticipantMap.get("nextNode");
                if (nextNode != null && !nextNode.getId().equals(rejectNodeId)) {
                    dynParticipantIterator.remove();
                }
            }
        }
        boolean isShow = false;
        // Only audit-type nodes count, and the first one with no users ends the loop, so the
        // warning names a single node.
        for (Map<String, Object> map : dynParticipantList) {
            FlowElement nextNode = (FlowElement) map.get("nextNode");
            if (nextNode == null || !WfUtils.isAuditTypeNode(nextNode.getType())) {
                continue;
            }
            UserTask userTask = (UserTask) nextNode;
            String taskName = userTask.getName();
            DynamicObjectCollection users = (DynamicObjectCollection) map.get("users");
            if (users == null || users.isEmpty()) {
                participantResult.append(taskName);
                isShow = true;
                break;
            }
        }
        participantResult.append(
                ResManager.loadKDString("无参与人，是否提交?", "AbstractApprovalPageUDPlugin_8", "bos-wf-formplugin", new Object[0]));
        //提交事件忽略无参与人校验
        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
        if (isShow && !ignoreNextNode) {
            tipsMessage.append(participantResult).append("\n");
            isStop = true;
        }

        // 自定义提示信息
        if (isShowConfirmTips) {
            // Listener-supplied tips are appended as given.
            tipsMessage.append(confirmTips);
            isStop = true;
        }

        // A box shows only when some part set isStop and the combined text is non-empty, e.g. an
        // empty custom tip on its own lets submission proceed.
        if (isStop && WfUtils.isNotEmpty(tipsMessage.toString())) {
            this.getView().showConfirm(tipsMessage.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMTIPS));
            return false;
        }
        return true;
    }

    /**
     * description:确认框返回结果处理
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes and OK both count as confirmation.
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        Boolean isConfirm = (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result));
        // Restores the decision and variables cached by handleTask; after the JSON round trip,
        // values such as the audit message may come back as plain maps, which performTask accepts.
        if (isConfirm && CONFIRMTIPS.equals(messageBoxClosedEvent.getCallBackId())) {
            String confirmCallBackDecisionOption = this.getPageCache().get("decisionOption");
            String confirmCallBackVariables = this.getPageCache().get("variables");

            DecisionOption decisionOption = SerializationUtils.fromJsonString(confirmCallBackDecisionOption,
                    DecisionOption.class);
            Map<String, Object> variables = (Map<String, Object>) SerializationUtils.fromJsonString(confirmCallBackVariables, Map.class);
            // Exceptions from performTask are not caught on this path, unlike in handleTask, so
            // they leave this callback.
            performTask(decisionOption, variables);
        } else if (CALLBACK_WITHDRAW.equals(messageBoxClosedEvent.getCallBackId())) {
            // This branch does not check the result, so Cancel also closes the page; closeType
            // "closeWin" is set on the show parameters first.
            this.getView().getFormShowParameter().setCustomParam("closeType", "closeWin");
            showClosePage(null);
        }
    }

    /**
     * description:执行tashTask命令
     *
     * @param decisionOption 决策项
     * @param variables      提交任务的参数
     */
    private void performTask(DecisionOption decisionOption, Map<String, Object> variables) {
        String taskId = this.getPageCache().get("taskId");
        try {
            // The audit message may arrive as an ILocaleString, as a map from language to text, or
            // as a plain string, and is normalized to ILocaleString.
            ILocaleString auditMessage = new LocaleString();
            Object auditMessageForVariables = variables.get(AUDITMESSAGE);
            if (auditMessageForVariables instanceof ILocaleString) {
                auditMessage = (ILocaleString) auditMessageForVariables;
            } else if (auditMessageForVariables instanceof Map) {
                Map auditMessageForMap = (Map<String, String>) auditMessageForVariables;
                // Copies one entry per supported language; languages missing from the map get
                // null.
                for (Lang lang : WfUtils.getSupportLangs()) {
                    auditMessage.put(lang.toString(), (String) auditMessageForMap.get(lang.toString()));
                }
            } else {
                auditMessage = WfUtils.getMultiLangValue((String) auditMessageForVariables);
            }
            // Only the current-locale value of the message is passed to completeTask, together
            // with the full variables map.
            this.completeTask(Long.valueOf(taskId), decisionOption.getNumber(), auditMessage.getLocaleValue(), variables);
            // 提交成功后关闭页面
            showClosePage(null);
        } catch (WFBizOperationException e) {
            // Business errors are shown, not rethrown: as a red error only when the second
            // argument is ErrorLevel.FatalError, otherwise as a tip.
            String tips = e.getMessage();
            Object[] args = e.getArgs();
            boolean isRedError = false;
            if (null != args && args.length > 1 && args[1] instanceof ErrorLevel) {
                isRedError = ErrorLevel.FatalError.equals((ErrorLevel) args[1]);
            }
            if (isRedError) {
                this.getView().showErrorNotification(tips);
            } else {
                this.getView().showTipNotification(tips);
            }
        } catch (final WFTaskException e) {
            // A WFTaskException with an empty localized message is wrapped and rethrown, while one
            // with a message is shown as a tip.
            if (!WfUtils.isNotEmpty(e.getLocalizedMessage())) {
                logger.info(WfUtils.getExceptionStacktrace(e));
                ErrorCode errorCode = new ErrorCode("bos.wf.AbstractApprovalPageUDPlugin", e.getLocalizedMessage());
                throw new WFTaskException(e, errorCode, new Object[]{e.getMessage()});
            }
            logger.info(WfUtils.getExceptionStacktrace(e));
            this.getView().showTipNotification(e.getLocalizedMessage());
        } catch (Exception e) {
            // Any other failure is wrapped in WFTaskException; when called from handleTask it ends
            // up as a submit-failure notification.
            logger.info(WfUtils.getExceptionStacktrace(e));
            ErrorCode errorCode = new ErrorCode("bos.wf.AbstractApprovalPageUDPlugin", e.getLocalizedMessage());
            throw new WFTaskException(e, errorCode, new Object[]{e.getMessage()});
        }
    }

    /**
     * description:验证前后端除基础参数外是否满足命令提交
     *
     * @param isCancel
     * @param verifyInformation
     * @return:java.lang.Boolean
     */
    private Boolean verifiedExtraCanSubmit(boolean isCancel, String verifyInformation) {
        // 除基础外，前后端方法处理结果
        if (isCancel) {
            // A cancel without a message stops submission silently.
            if (WfUtils.isNotEmpty(verifyInformation)) {
                this.getView().showErrorNotification(verifyInformation);
            }
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * description:验证基础参数是否满足命令提交
     *
     * @param variables
     * @return:java.lang.Boolean
     */
    private Boolean verifiedBasalCanSubmit(Map<String, Object> variables) {
        // 审批内容是否填写
        ILocaleString auditMessage = (ILocaleString) variables.get(AUDITMESSAGE);
        // The missing-opinion check fails only when the ILocaleString is present but empty and no
        // rich text was given; a null auditMessage skips both text checks.
        String richAuditMessage = (String) variables.get(RICHTEXTMESSAGE);
        if (auditMessage != null && WfUtils.isEmpty(auditMessage.getLocaleValue()) && WfUtils.isEmpty(richAuditMessage)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写审批意见。",
                    "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        // 审批内容是否超过2000字符
        if (auditMessage != null && auditMessage.getLocaleValue().length() > 2000) {
            // The limit counts characters of the current-locale value: 2000 passes and 2001 fails.
            this.getView().showTipNotification(
                    ResManager.loadKDString("您输入的意见超过上限2000字符，请修改", "AbstractApprovalPageUDPlugin_13", "bos-wf-formplugin",
                            new Object[0]));
            return Boolean.FALSE;
        }

        // 是否为上一节点驳回
        String auditType = (String) variables.get("auditType");
        // For a reject with a known instance, the task service decides whether another fork branch
        // already rejected, and if so this reject is blocked.
        if (WfUtils.isNotEmpty(auditType) && auditType.equals("reject")) {
            Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
            if (WfUtils.isNotEmpty(processInstanceId)) {
                String taskdefinitionkey = this.getPageCache().get("taskDefinitionKey");
                // 任务是否可驳回 所有分支节点不允许其他分支节点驳回和驳回再提交
                boolean removeReject = getTaskService().judgeForkTaskCanReject(processInstanceId, taskdefinitionkey);
                if (removeReject) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回！",
                                    "ApprovalPagePluginNew_22", "bos-wf-formplugin", new Object[0]), 3000);
                    return Boolean.FALSE;
                }
            }
        }

        // 验证任务是否是挂起状态
        String taskId = this.getPageCache().get("taskId");
        // Suspension is checked last through TaskUtils with the cached task id, not through the
        // cached SUSPENSIONSTATE that isManualSuspend reads.
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
                            "ApprovalPagePluginNew_25", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * description:获取基础参数信息及公共参数信息
     *
     * @param decisionOption
     * @return:Map<String, Object> 提交任务时需要的变量 key：auditNumber 决策编码； auditName 决策名称；
     * auditType 决策类型；procAttachInfos 上传的附件信息；auditMessage 审批（填写）的信息
     */
    protected Map<String, Object> getVariables(DecisionOption decisionOption) {
        // Keys filled: auditNumber, auditName, auditType, auditMessage, richTextMessage,
        // procAttachInfos, subscribeSign, plus dynType for reject or terminate.
        final Map<String, Object> variablesMap = new HashMap<>();
        this.handleDecisionVariables(decisionOption, variablesMap);
        this.handleAuditMessage(variablesMap);

        // Attachment info stays as the cached JSON string, or null if nothing was cached.
        String attachmentInfoListStr = this.getPageCache().get("attachmentInfoList");
        variablesMap.put("procAttachInfos", attachmentInfoListStr);

        String auditType = decisionOption.getAuditType();
        Boolean isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
        boolean subscribeSign = false;
        // The subscribe checkbox is read only for a YunzhijiaTask without back-to-back vote;
        // otherwise subscribeSign is false.
        if (!isBackToBackVote && isYunzhijiaTask) {
            subscribeSign = (Boolean) this.getModel().getValue(AbstractApprovalPageUDPlugin.SUBSCRIBESIGN);
        }
        variablesMap.put("subscribeSign", subscribeSign);

        if ("reject".equals(auditType)) {
            setRejectVariables(variablesMap);
        } else if ("terminate".equals(auditType)) {
            // Terminate sets dynType to "auditAbort"; other non-reject types add no dynType.
            variablesMap.put("dynType", "auditAbort");
        }

        return variablesMap;
    }

    /**
     * description: 设置驳回的参数
     *
     * @param variablesMap
     */
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        // dynType is set even when the node is not an audit task, in which case nothing else is
        // added.
        variablesMap.put("dynType", "dynReject");
        final AuditTask auditTask = this.getAuditTaskElements();
        if (auditTask instanceof AuditTask) {
            if (!(auditTask instanceof YunzhijiaTask)) {
                variablesMap.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));

                // 审批页面配置驳回节点
                if (this.getControl(FLEXPANEL_BACKTONODE) != null) {
                    // A configured back-to-node panel takes precedence; its dropdown value is
                    // stored through String.valueOf, so a null value becomes "null".
                    variablesMap.put("rejectBackToNode", String.valueOf(this.getModel().getValue(REJECTBACKTONODE)));
                } else if (WfUtils.isNotEmpty(this.getPageCache().get("showRejectBackToNode"))) {
                    variablesMap.put("rejectBackToNode", this.getPageCache().get("showRejectBackToNode"));
                }
            }
        }
    }

    private void handleAuditMessage(Map<String, Object> variablesMap) {
        // Copies the opinion and rich text from getAuditMessage into the submit variables; missing
        // entries are stored as null.
        Map<String, Object> auditMessageMap = getAuditMessage();
        if (auditMessageMap != null) {
            ILocaleString auditMessage = (ILocaleString) auditMessageMap.get(AUDITMESSAGE);
            String richTextMessage = (String) auditMessageMap.get("richTextMessage");
            variablesMap.put(AUDITMESSAGE, auditMessage);
            variablesMap.put("richTextMessage", richTextMessage);
        }
    }

    /**
     * description:处理决策变量
     *
     * @param decisionOption
     * @param variablesMap
     */
    private void handleDecisionVariables(DecisionOption decisionOption, Map<String, Object> variablesMap) {
        // auditNumber and auditType also feed the next-node computation in verifiedConfirm.
        variablesMap.put("auditNumber", decisionOption.getNumber());
        variablesMap.put("auditName", getAuditNameByNumber(decisionOption));
        String auditType = decisionOption.getAuditType();
        variablesMap.put("auditType", auditType);
    }

    /**
     * description:获取决策名称
     *
     * @param decisionOption
     * @return:ILocaleString
     */
    private ILocaleString getAuditNameByNumber(DecisionOption decisionOption) {
        // The name is looked up in the instance's multi-language values, under a key built from
        // node id and decision id, with the option's own name passed as the default.
        String decisionId = decisionOption.getId();
        IPageCache pageCache = this.getPageCache();
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String nodeId = pageCache.get("taskDefinitionKey");

        String multiKey = BpmnModelUtil.getDecisionNameMultiKey(nodeId, decisionId);
        return BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decisionOption.getName());
    }

    /**
     * description:任务处理前的自定义动作
     *
     * @param variables      附加
     * @param decisionOption 决策选项
     * @return: 自定义事件参数，包含是否取消提交及提交变量
     */
    protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables, DecisionOption decisionOption, String scene) {
        // Listeners receive the variables, scene and decision; the same event object is returned,
        // so handleTask reads what they set on it.
        BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(getView(), "keyForAppointBeforeSubmit", "beforeSubmitCustomEvent",
                null, variables, scene, decisionOption);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }

    /**
     * description:获取填写的审批内容
     *
     * @return:Map<String, Object>
     */
    protected Map<String, Object> getAuditMessage() {
        // Chooses between the single-line field and the multiline or rich editor; the larger
        // editor wins when it holds text beyond "<br>" tags.
        Map<String, Object> resultMap = new HashMap<>(2);
        ILocaleString singleMessage = (ILocaleString) this.getModel().getValue(MSG_APPROVAL);
        Boolean isMultiLine = Boolean.valueOf(this.getPageCache().get("isMultiLine"));
        ILocaleString multilineMessage = null;
        if (this.getControl(MULTILINE_MSG_APPROVAL) != null || this.getControl(RICH_MSG_APPROVAL) != null) {
            // 多行文本框
            if (isMultiLine) {
                multilineMessage = (ILocaleString) this.getModel().getValue(MULTILINE_MSG_APPROVAL);
            } else {
                RichTextEditor richText = (RichTextEditor) this.getControl(RICH_MSG_APPROVAL);
                String richTextMessage = richText.getText();
                resultMap.put(RICHTEXTMESSAGE, richTextMessage);
                // Rich text is reduced to plain text by getText for the choice below, while the
                // raw HTML is kept under RICHTEXTMESSAGE.
                multilineMessage = new LocaleString(this.getText(richTextMessage));
            }
        }

        ILocaleString auditMessage = null;
        // 优先获取多行文本
        if (multilineMessage != null && !multilineMessage.isEmpty()
                && WfUtils.isNotEmpty(multilineMessage.getLocaleValue())
                && WfUtils.isNotEmpty(multilineMessage.getLocaleValue().replace("<br>", ""))) {
            // Otherwise the single-line value is used, e.g. a rich editor containing only "<br>"
            // falls back to it.
            auditMessage = multilineMessage;
        } else {
            auditMessage = singleMessage;
        }

        resultMap.put(AUDITMESSAGE, auditMessage);
        return resultMap;
    }

    /**
     * Converts editor HTML to plain text with "<br>" marking paragraph ends, and returns null for
     * blank content.
     */
    protected String getText(String richTextMessage) {
        String result = null;
        if (WfUtils.isNotEmpty(richTextMessage)) {
            // Line breaks are removed first so the table pattern, whose dot does not match line
            // terminators, can span a whole table.
            String richTextRemoveNR = richTextMessage.replaceAll("\\n|\\r", "");
            // Inserts the literal two-character marker backslash-n before each closing paragraph
            // tag, because Jsoup text() collapses real whitespace.
            String richTextRemove = richTextRemoveNR.replace("</p>", "\\n</p>");
            // Tables are removed with their content; the lazy match lets text between two tables
            // survive.
            String reg = "<table.+?</table>";
            String text = Jsoup.parse(richTextRemove.replaceAll(reg, "")).text();
            // For the blank test only, the markers and non-breaking spaces are stripped.
            String removeText = text.replace("\\n", "").replaceAll("\\u00a0", "");
            if (StringUtils.isNotBlank(removeText)) {
                // The returned text keeps non-breaking spaces and turns each marker into "<br>".
                result = text.replace("\\n", "<br>");
            }
        }
        return result;
    }

    /**
     * description:判断任务是否是挂起
     *
     * @return:boolean
     */
    protected boolean isManualSuspend() {
        // True only when the cached SUSPENSIONSTATE equals the suspended state code; a missing key
        // gives false.
        boolean isManualSuspend = false;
        String suspensionState = this.getPageCache().get("SUSPENSIONSTATE");
        if (WfUtils.isNotEmpty(suspensionState) && ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
            isManualSuspend = true;
        }
        return isManualSuspend;
    }

    /**
     * The approval page id is this form's own page id.
     */
    @Override
    public String getApprovalPageId() {
        return this.getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // The bill page id is whatever was cached under "billPageId", or null.
        return this.getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        // Always reports the PC layout.
        return true;
    }
}
