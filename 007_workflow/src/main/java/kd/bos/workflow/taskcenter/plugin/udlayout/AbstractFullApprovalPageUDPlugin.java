/*
 * Runs the PC full-screen approval page. One of three after-create-data handlers (approval,
 * handled, coordinate) stores the task context and flow element in fields. It then embeds the bill
 * page, fills the approval record control, sets toolbar button visibility from the node's
 * properties and adds extension buttons. Toolbar clicks open modal child forms whose close
 * callbacks all return through closedCallBack, and any item key not matched is run as a bill
 * operation on the embedded page. State passes between calls through the page cache under keys
 * such as taskId, billPageId, parentTaskId and is_taskcoordinate.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.YzjChat;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Extends the approval page template and listens to the progress bar, which initialize registers,
 * so onProgress receives its events.
 */
public class AbstractFullApprovalPageUDPlugin extends ApprovalPageTpl implements ProgresssListener {

    /**
     * Form id of the circulation modal opened by showCirculationPage.
     */
    private static final String WF_TASKCIRCULATION = "wf_taskcirculation";
    /**
     * Close-callback action id for the circulation modal, matched in closedCallBack to report how
     * many contacts were reached.
     */
    private static final String SHOWCIRCULATIONPAGE = "showCirculationPage";
    // 协办
    protected static final String BTNCOORDINATE = "btncoordinate";
    // 协办时改为转办
    protected static final String BTNCOTRANSFER = "btnco_transfer";
    /**
     * Form id shared by both the coordinate modal and the coordinate-transfer modal; only the
     * caption and callback id differ.
     */
    private static final String WF_TASKCOORDINATE = "wf_taskcoordinate";
    /**
     * Callback id used when is_taskcoordinate is false; its return data is read as a JSONObject.
     */
    private static final String SHOWCOORDINATEPAGE = "showCoordinate";
    /**
     * Callback id used when is_taskcoordinate is true; closedCallBack handles it exactly like a
     * task transfer result.
     */
    private static final String SHOWCOORDINATETRANSFER = "showCoordinateTransfer";
    protected static final String FLEXPANEL_QUOTEPAGE = "flexpanel_quotepage";// 嵌入单据的容器
    protected static final String TOOLBARAP = "toolbarap1";
    protected static final String BTNWORKFLOW = "btnworkflow";// 流程图按钮
    protected static final String BTNCIRCULATION = "btncirculation";
    protected static final String TASKTRANSFER = "tasktransfer";
    protected static final String BTNCO_TRANSFER = "btnco_transfer";
    // 加签
    protected static final String BTNADDSIGN = "btnaddsign";
    private static final String APPROVALRECORDAP = "approvalrecordap";// 审批记录
    private static final String PROGRESS_FLEXPANELAP = "progress_flexpanelap";// 会签审批进度区
    private static final String PROCESS_LABLE = "process_lable";// 进度标签
    private static final String POSTDISCUSSIONS = "postdiscussions";// 发表评论按钮
    private static final String RUFLEXPANEL = "ruflexpanel";
    private static final String FLOAT_TILEICON = "float_tileicon";
    private static final String TILE_FLOATICON = "tile_floaticon";

    /**
     * Both fields stay null until one of the after-create handlers runs. Each handler sets them
     * first, because the later init steps read this.flowElement.
     */
    protected AgentTaskHandleContext context = null;// 自定义事件里面的参数
    protected FlowElement flowElement = null;// 自定义事件里面的参数


    protected static final String KEY_PROGRESSBAR = "progressbarap";// 进度条控件
    private static final String BTNEXIT = "btnexit";
    /**
     * Key used both in the page cache and as a custom parameter. Its string is parsed as a
     * boolean, so a missing value counts as false.
     */
    private static final String IS_TASKCOORDINATE = "is_taskcoordinate";
    
	/**
	 * Registers clicks for the discussion button and two tile icons; click acts only on the
	 * discussion button. The progress listener is attached only when the layout contains the
	 * progress bar.
	 */
	public void initialize() {
        this.addClickListeners(new String[]{POSTDISCUSSIONS,FLOAT_TILEICON,TILE_FLOATICON});
        ProgressBar progressBar = (ProgressBar) getControl(KEY_PROGRESSBAR);
        if (null != progressBar) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * Approval flow order: cache the event data, embed the bill, set button visibility, fill
     * records, show countersign progress, then add extension buttons.
     */
    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent afterCreatNewDataCustomEvent) {
    	
        this.context = afterCreatNewDataCustomEvent.getContext();
        this.flowElement = afterCreatNewDataCustomEvent.getFlowElement();
        this.initloadBillPage(afterCreatNewDataCustomEvent.getContext());
        this.initAuditToolBarButtonShowAndHidden(this.flowElement);
        this.initApprovalRecords(afterCreatNewDataCustomEvent.getContext());
        this.initYunZhiJiaprogress(this.flowElement); 
        this.initExtendBtns();
    }
    
    @Override
    public void afterCreatNewDataForHandledApprovalCustomEvent( AfterCreatNewDataForHandledCustomEvent e) {
    	// Hides the right panel and the scheme and feedback tabs. It also hides whichever approval
    	// container this layout has: allflexpanelap if present, otherwise flexpanel_tileapproval.
    	if (getView().getControl("allflexpanelap")!=null) {
    		this.getView().setVisible(false, RUFLEXPANEL,"tabpageap_advappscheme","tabpageap_feedback","allflexpanelap");

    	}else {
    		this.getView().setVisible(false, RUFLEXPANEL,"tabpageap_advappscheme","tabpageap_feedback","flexpanel_tileapproval");
    	}
    	
        this.context = e.getContext();
        this.flowElement = e.getFlowElement();
        // Circulation stays available only for a UserTask whose circulate model is set to
        // circulate-when-match; a missing model or any other node type gives false.
        Boolean isCirculateWhenMatch = false;
        if(this.flowElement instanceof UserTask){
            UserTask userTask = (UserTask) this.flowElement;
            CirculateModel circulateModel = userTask.getCirculateModel();
            isCirculateWhenMatch = (null == circulateModel) ? false : circulateModel.isCirculateWhenMatch();
        }
        // A handled task always hides add sign, coordinate and both transfer buttons without going
        // through initAuditToolBarButtonShowAndHidden, and it loads no countersign progress.
        this.getView().setVisible(false,BTNADDSIGN,BTNCOORDINATE,TASKTRANSFER,BTNCO_TRANSFER);
        this.getView().setVisible(isCirculateWhenMatch, BTNCIRCULATION);
        this.initloadBillPage(e.getContext());
        this.initApprovalRecords(e.getContext());
        this.initExtendBtns();
    }
    
    /**
     * Coordinate flow caches the event data the same way, then delegates the page setup to
     * initCoordinateData.
     */
    @Override
    public void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent afterCreatNewDataCustomEvent) {
        this.context = afterCreatNewDataCustomEvent.getContext();
        this.flowElement = afterCreatNewDataCustomEvent.getFlowElement();
        this.initCoordinateData(afterCreatNewDataCustomEvent);
        this.initExtendBtns();
    }



    /**
     * Adds extension and exit buttons unless this load is a reload marked by the loadAgain custom
     * parameter.
     */
    private void initExtendBtns() {
    	
    	boolean isAddItems=true;
    	FormShowParameter parameter = getView().getFormShowParameter();
        if(null!=parameter){
            Object loadAgain=parameter.getCustomParam("loadAgain");
            // Adds buttons when loadAgain is empty or not the string "true". onProgress sets it to
            // "true" before recreating the data, so that reload skips adding.
            isAddItems= WfUtils.isEmptyString(loadAgain)  ||!Boolean.parseBoolean((String)loadAgain);
        }
        
    	if(isAddItems){
	        // Collects controls created here; it only ever receives the exit button, while
	        // addExtendBtns is given the toolbar key directly.
	        ArrayList toolbars = new ArrayList<>();
	        // 添加扩展工具栏按钮
	        this.addExtendBtns(TOOLBARAP);
	        OpenStyle openStyle = this.getView().getFormShowParameter().getOpenStyle();
	        // The exit button is added only when the page opened as a new tab page targeting
	        // "_submaintab_"; modal or other openings get none.
	        if (null != openStyle && ShowType.NewTabPage.equals(openStyle.getShowType()) && "_submaintab_".equals(openStyle.getTargetKey())) {
	            this.addExitBtn(toolbars);
	        }
	        Toolbar toolbar = (Toolbar) this.getControl(TOOLBARAP);
	        toolbar.addControls(toolbars);
        }
	}
    
    /**
     * Builds the exit bar item with BTNEXIT as both key and operation, so itemClick routes it to
     * showClosePageNormal.
     */
    private void addExitBtn(ArrayList toolbarap) {
        BarItemAp itemAp = null;
        itemAp = getBarItemAp(ResManager.loadKDString("退出","ApprovalPagePluginNew_10","bos-wf-formplugin",new Object[0]),BTNEXIT,BTNEXIT);
        toolbarap.add(itemAp.createControl());
    }
    
    /**
     * Hides the progress area and right panel, which only initYunZhiJiaprogress would show, then
     * runs the same bill, toolbar and record steps as the approval flow.
     */
    private void initCoordinateData(AfterCreatNewDataForCoordinateCustomEvent afterCreatNewDataCustomEventArgs) {
        this.getView().setVisible(false, PROGRESS_FLEXPANELAP,RUFLEXPANEL);
        this.initloadBillPage(afterCreatNewDataCustomEventArgs.getContext());
        this.initAuditToolBarButtonShowAndHidden(this.flowElement);
        this.initApprovalRecords(afterCreatNewDataCustomEventArgs.getContext());
        
    }

    /**
     * @Description 根据节点属性设置审批页面工具栏按钮的显示或隐藏
     */
    private void initAuditToolBarButtonShowAndHidden(FlowElement flowElement) {

        // 接收协办得时候直接取缓存中转办的值
        String isTaskcoordinateStr = this.getPageCache().get(IS_TASKCOORDINATE);
        // Requires a numeric taskId in the page cache; Long.valueOf throws NumberFormatException
        // when it is absent or not a number.
        Long taskId = Long.valueOf(this.getPageCache().get("taskId"));
        // When the current user holds the task as a delegate, add sign, coordinate and transfer
        // are hidden regardless of node settings.
        Boolean isDelegateTask = TaskDelegateUtil.isDelegateTask(taskId, Long.valueOf(RequestContext.get().getUserId()));
        Boolean isTaskcoordinate = Boolean.valueOf(isTaskcoordinateStr);
        
        Boolean isAllowTransfer = false;
        Boolean isCirculateWhenMatch = false;
        Boolean isAllowCoordinate = false;
        Boolean isCountersigned = false;

        if (flowElement instanceof UserTask) {
            UserTask userTask = (UserTask) flowElement;
            isAllowCoordinate = userTask.isAllowCoordinate();
            isAllowTransfer = userTask.isAllowTransfer();
            CirculateModel circulateModel = userTask.getCirculateModel();
            isCirculateWhenMatch = (null == circulateModel) ? false : circulateModel.isCirculateWhenMatch();
        }
        // The countersign flag is read only for an AuditTask outside coordinate mode, so in
        // coordinate mode add sign stays hidden.
        if (flowElement instanceof AuditTask && !isTaskcoordinate) {
            AuditTask auditTask = (AuditTask) flowElement;
            isCountersigned = auditTask.isCountersigned();
        }
        // Example: a UserTask allowing coordinate and transfer, not in coordinate mode and not
        // delegated, shows BTNCOORDINATE and TASKTRANSFER. In coordinate mode the same node shows
        // only BTNCO_TRANSFER, and the delegate check does not apply to it.
        this.getView().setVisible(!isTaskcoordinate && isCountersigned && !isDelegateTask, BTNADDSIGN);
        this.getView().setVisible(!isTaskcoordinate && isAllowCoordinate && !isDelegateTask, BTNCOORDINATE);
        this.getView().setVisible(!isTaskcoordinate && isAllowTransfer && !isDelegateTask, TASKTRANSFER);
        this.getView().setVisible(isTaskcoordinate && isAllowTransfer, BTNCO_TRANSFER);
        this.getView().setVisible(isCirculateWhenMatch, BTNCIRCULATION);
    }

    /**
     * @Description 加载云之家会签进度
     */
    private void initYunZhiJiaprogress(FlowElement flowElement) {
        // Only yunzhijia tasks have countersign progress; any other node leaves the progress area
        // as the layout defines it.
        if (!(flowElement instanceof YunzhijiaTask)) {
            return;
        }
        YunzhijiaTask yzjTask = (YunzhijiaTask) flowElement;
        // Back-to-back voting hides progress, so the panels are not made visible.
        if (yzjTask.getBackToBackVote()) {
            return;// 不显示背对背投票
        }

        this.getView().setVisible(true, PROGRESS_FLEXPANELAP,RUFLEXPANEL);
        // 进度标签
        Label label = (Label) this.getControl(PROCESS_LABLE);
        String taskIdString = this.getPageCache().get("taskId");
        // When taskId is not cached, the parent id stays 0 and the counts are still queried for 0.
        Long parentTaskId = 0L;
        if (WfUtils.isNotEmpty(taskIdString)) {
            Task task = this.getTaskService().getTask(Long.valueOf(taskIdString));
            parentTaskId = task.getParentTaskId();
        }
        // 获取会签参与者
        Map<String, Integer> participantAndApproverCount = this.getTaskService().getSignParticipantAndApproverCount(parentTaskId);
        // The counts query runs before this check, so a layout without the label still costs one
        // service call.
        if (label == null) {
            return;
        }
        // The map must contain "approver" (and "participant" in the else branch); a missing key
        // throws NullPointerException on unboxing. Example: approver 2 and participant 5 give the
        // progress text ending "2/5", while approver 0 shows the first-approver message instead.
        int approvaledUserCount = participantAndApproverCount.get("approver");
        if (approvaledUserCount == 0) {
            label.setText(ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23", "bos-wf-formplugin", new Object[0]));
        } else {
            int yzjParticipantCount = participantAndApproverCount.get("participant");
            String text = ResManager.loadKDString("会审进度：","ApprovalPluginNew_24",  "bos-wf-formplugin", new Object[0])+ approvaledUserCount + "/" + yzjParticipantCount;
            label.setText(text);
        }
    }
    
    /**
     * Checks canDoOperation with false before any key, so a user who cannot act gets no discussion
     * group. Only POSTDISCUSSIONS has a handler; the tile icon clicks end here.
     */
    public void click(EventObject evt) {
        if (!this.canDoOperation("wf_participant", false)) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if (POSTDISCUSSIONS.equals(key)) {
            this.postDiscussions();
        }
    }
    
    private void postDiscussions() {
        String businesskey = this.getPageCache().get("businessKey");
        // normalizeId converts the cached string; the same id is passed to the chat control as a
        // string.
        Long taskid = WfUtils.normalizeId(this.getPageCache().get("taskId"));
        YzjChat yzjChat = (YzjChat) this.getControl("yzjchatap");
        yzjChat.setYzjParameter(businesskey, String.valueOf(taskid), "wf_taskCenter");
        Long currentId = Long.parseLong(RequestContext.get().getUserId());
        // parentTaskId must be cached as a number; parseLong throws otherwise.
        List<HistoricIdentityLinkEntity> entitys = this.getTaskService().getHiParticipantByParentTaskId(Long.parseLong(this.getPageCache().get("parentTaskId")));
        boolean canPostDiscussions = false;
        if (WfUtils.isNotEmptyForCollection(entitys)) {
            List<Long> userIds = new ArrayList<>(entitys.size());
            for (HistoricIdentityLinkEntity entity : entitys) {
                userIds.add(entity.getUserId());
            }
            // currentId is a Long, so remove(Object) is chosen rather than remove(int). It drops
            // only the first matching entry.
            if (userIds.contains(currentId)) {
                userIds.remove(currentId);
            }
            // Example: participants [A, B, current] become [A, B]. Their open ids are then looked
            // up and a chat opens for them, while [current] alone leads to the tip below.
            if (!userIds.isEmpty()) {
                List<String> openIdsList = this.getTaskService().getUserOpenIdsByIds(userIds);
                if (openIdsList != null && !openIdsList.isEmpty()) {
                    canPostDiscussions = true;
                    yzjChat.openChat(openIdsList.toArray(new String[openIdsList.size()]), ResManager.loadKDString("会审讨论组","ApprovalPagePluginNew_11", "bos-wf-formplugin", new Object[0]));
                }
            }
        }

        // Reached when there are no other participants or none of them has an open id.
        if (!canPostDiscussions) {
            this.getView().showTipNotification(ResManager.loadKDString("当前节点参与人只有本人，不能创建讨论组","ApprovalPagePluginNew_12", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
        }
    }
 

    /**
     * Transfer, add sign and both coordinate keys are gated by canDoOperation with true.
     * Flowchart, circulation and exit are not gated, and every other key is treated as an
     * extension button.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTNWORKFLOW:
                this.showViewFlowchart();
                break;
            case BTNCIRCULATION:
                this.showCirculationPage();
                break;
            case TASKTRANSFER:
                if (!this.canDoOperation("wf_participant", true)) {
                    return;
                }
                this.showTaskTransfer();
                break;
            case BTNADDSIGN:
                if (!this.canDoOperation("wf_participant", true)) {
                    return;
                }
                this.showAddSignPage("addsign");
                break;
            case BTNCOORDINATE:
            case BTNCO_TRANSFER:
                if (!this.canDoOperation("wf_participant", true)) {
                    return;
                }
                this.showCoordinatePage();
                break;
            case BTNEXIT:
                this.showClosePageNormal(null);
                break;
            default:
                this.showExtenBtns(key);
                break;
        }
    }

    /**
     * Runs an extension button as an operation on the embedded bill page, falling back to a page
     * id prepared by the bill summary.
     */
    private void showExtenBtns(String operation) {
        try {
            String billPageId = this.getPageCache().get("billPageId");
            if (WfUtils.isEmpty(billPageId)) {
                //尝试拿详情校验前是否准备好了的pageid
                billPageId = this.getPageCache().get("billSummmaryForExtendBtn");
                if(WfUtils.isEmpty(billPageId)){
                    this.getView().showErrorNotification(ResManager.loadKDString("缺少pageId，请确保该单据或基础资料是否存在移动表单。","ApprovalPluginNew_53", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }
            // 46 is the '.' character, so the operation is the text after the last dot. For
            // example "ext.audit" gives "audit", and a key with no dot gives lastIndexOf -1, so
            // substring(0) keeps the whole key.
            invokeBillOperationForExtenBtns(operation.substring(operation.lastIndexOf(46) + 1), billPageId, null);
        } catch (Exception e) {
            // Any failure is logged and wrapped with the operation's localized name and the
            // original message. It is then passed to dealWithException instead of propagating.
            logger.info(WfUtils.getExceptionStacktrace(e));
            Exception bizOperationException = new WFBizOperationException((Throwable) e, WFErrorCode.businessOperationError(), new Object[]{WfUtils.getOperationLocaleName(this.getPageCache().get("entityNumber"), operation).getLocaleValue(), e.getMessage()});
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * @Description 显示流程图
     * 
     */
    public void showViewFlowchart() {
        // Puts the process instance id on this page's show parameter before asking the workflow
        // helper to show the flowchart for this page.
        this.getView().getFormShowParameter().setCustomParam("procInstId", this.getPageCache().get("processInstanceId"));
		WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getPageCache().get("businesskey"));
    }

    /**
     * @Description 显示传阅
     * 
     */
    public void showCirculationPage() {
        // The task id goes in as a Long under "taskid". The caption uses the configured
        // circulation name, and closing reports back under SHOWCIRCULATIONPAGE.
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", Long.parseLong(this.getPageCache().get("taskId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId(WF_TASKCIRCULATION);
        para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this, SHOWCIRCULATIONPAGE));
        this.showForm(para);
    }
    
    /**
	 *  转办
	 */
	protected void showTaskTransfer() {
		// The transfer form takes a list of task ids; this page always sends a single one.
		List<Long> taskIds = new ArrayList<Long>();
		taskIds.add(Long.parseLong(this.getPageCache().get("taskId")));
		// 弹出窗口
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_transfertohandletask");
		parameter.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
		parameter.setCustomParam("taskIds", taskIds);
		// "tasktransfercallback" is matched in closedCallBack together with
		// SHOWCOORDINATETRANSFER.
		parameter.setCloseCallBack(new CloseCallBack(this, "tasktransfercallback"));
		this.showForm(parameter);
	}

    /**
     * @Description 显示协办
     * 
     */
    public void showCoordinatePage() {
    	
        // The id is parsed before the existence check, so a missing or non-numeric cache value
        // throws before any tip is shown.
        Long taskId = Long.valueOf(this.getPageCache().get("taskId"));
        boolean exists= WfUtils.exist("wf_task",this.getPageCache().get("taskId"));

        if(!exists){
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！","ApprovalPagePluginNew_18","bos-wf-formplugin", new Object[0]));
            return;
        }
        // A suspended task blocks both coordinate and coordinate-transfer; the message fills in
        // the coordinate name twice and the transfer name once.
        if (TaskUtils.isTaskSuspended(taskId)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s或%s%s，请稍后再试或联系管理员解决。","ApprovalPagePluginNew_26", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
            return;
        }
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", taskId);
        customParams.put(IS_TASKCOORDINATE, this.getPageCache().get(IS_TASKCOORDINATE));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId(WF_TASKCOORDINATE);
        // Coordinate-transfer mode changes only the caption and callback id; the is_taskcoordinate
        // value is also passed on so the modal knows the mode.
        if(Boolean.parseBoolean(this.getPageCache().get(IS_TASKCOORDINATE))){
            para.setCaption(String.format(ResManager.loadKDString("%s任务%s", "ApprovalPagePluginNew_23", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getTransferName()));
            para.setCloseCallBack(new CloseCallBack(this, SHOWCOORDINATETRANSFER));// 协办时改为转办
        } else {
            para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName()));
            para.setCloseCallBack(new CloseCallBack(this, SHOWCOORDINATEPAGE));// 协办
        }
        
        para.setCustomParams(customParams);
        this.showForm(para);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A modal closed without return data triggers nothing, whatever its action id.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        switch (closedCallBackEvent.getActionId()) {
            case "tasktransfercallback":
            case SHOWCOORDINATETRANSFER:
            	setCloseTransferPageData(returnData);
                break;
            case SHOWCIRCULATIONPAGE:
                // The circulation modal returns a count, which is placed between the two localized
                // message parts.
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功%s至 -- ", "ApprovalPagePluginNew_13", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()) + returnData  + ResManager.loadKDString("名联系人！", "ApprovalPagePluginNew_17", "bos-wf-formplugin", new Object[0]));
                break;
            case SHOWCOORDINATEPAGE:
            	setCloseCoordinatePageData(returnData);
                break;
            // Matches the action id string that itemClick passes to showAddSignPage.
            case "addsign":
                this.getAddSignPageCallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }
    
    /**
     * Only JSONObject results are shown: their retmsg appears as a success message, and other
     * types are ignored.
     */
    private void setCloseCoordinatePageData(Object returnData) {
        if (returnData instanceof JSONObject) {
            JSONObject ret = (JSONObject) returnData;
            this.getView().showSuccessNotification(ret.getString("retmsg"));
        }
    }

    /**
     * A non-blank "details" entry is shown as an error and the page stays open. Otherwise retmsg,
     * or title when retmsg is empty, is passed to showClosePage. Example: {retmsg:"",
     * title:"Done"} closes with "Done".
     */
    private void setCloseTransferPageData(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, String> returnDataMap = (Map) returnData;
            String details = returnDataMap.get("details");
            if (StringUtils.isNotBlank(details)){
                this.getView().showErrorNotification(details);
            }else {
                String message = WfUtils.isEmpty(returnDataMap.get("retmsg")) ? returnDataMap.get("title") : returnDataMap.get("retmsg");
                this.showClosePage(message);
            }
        }
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // This page always passes true, meaning the PC display.
        this.setPreOpenForm(e,true);
    }
    
    /**
     * Overrides the caption only when the template yields a non-empty localized value, and sets
     * app id "wf" when none is given.
     */
    public void setPreOpenForm(PreOpenFormEventArgs e,Boolean isPCShow) {
    	FormShowParameter parameter = (FormShowParameter) e.getSource();
        ILocaleString captain = this.getCaptainForInitial(parameter.getCustomParams(),isPCShow);
        if (captain != null && !WfUtils.isEmpty(captain.getLocaleValue())) {
            parameter.setCaption(captain.getLocaleValue());
        }
        if (parameter.getAppId() == null) {
            // 未指定应用时默认为wf
            parameter.setAppId("wf");
        }
    }

    /**
     * 加载单据 在FLEXPANEL_QUOTEPAGE入口
     * 
     */
    public void initloadBillPage(AgentTaskHandleContext context) {

        // The empty parameter is replaced by the template's embedded page parameter. A failure
        // there is rethrown as WFTaskException, which stops the whole after-create sequence.
        FormShowParameter paraBase = new FormShowParameter();
        try {
            paraBase = getEmbeddedPageParameter();
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            String errormsg = ResManager.loadKDString("加载单据失败。", "AbstractFullApprovalPageUDPlugin_AAA", "bos-wf-formplugin",
                    new Object[0]);
            ErrorCode errorCode = new ErrorCode("bos.wf.AbstractFullApprovalPageUDPlugin", errormsg);
            throw new WFTaskException(e, errorCode, new Object[]{e.getMessage()});
        }
        // The embedded bill opens read-only inside FLEXPANEL_QUOTEPAGE with the task id, and the
        // no-bill label is hidden because a bill is being shown.
        paraBase.setCustomParam("taskid", context.getTaskId());
        paraBase.setStatus(OperationStatus.VIEW);
        paraBase.getOpenStyle().setShowType(ShowType.InContainer);
        paraBase.getOpenStyle().setTargetKey(FLEXPANEL_QUOTEPAGE);
        this.getView().setVisible(false, new String[]{"nobilllabelap"});
        this.showForm(paraBase);
    }

    /**
     * 加载审批记录
     * 
     */
    public void initApprovalRecords(AgentTaskHandleContext context) {
        // A missing task leaves the record control empty and shows a tip instead of throwing.
        if (!context.getTaskExist()) {
            this.getView().showTipNotification(ResManager.loadKDString("加载审批记录时任务不存在，请检查", "AbstractFullApprovalPageUDPlugin_2", "bos-wf-formplugin", new Object[0]));
            return;
        }
        TaskInfo taskInfo = context.getTask();
        Long processInstanceId = taskInfo.getProcessInstanceId(); 
        String businesskey = taskInfo.getBusinessKey(); 
        String curTaskId = String.valueOf(context.getTaskId());
        List<IApprovalRecordGroup> approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(this.getTaskService(), processInstanceId, businesskey, curTaskId, false);
        ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl(APPROVALRECORDAP);
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        // The page id comes from the cache at call time and is null when no bill page id has been
        // stored yet. isPC is passed as the string "true", not a boolean.
        Map<String, Object> parameters = new HashMap(16);
        String billPageId = this.getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);
        parameters.put("procInstId", processInstanceId);
        parameters.put("approvalIsNew", Boolean.valueOf(false));
        parameters.put("isPC", "true");
        approvalRecord.setParameters(parameters);
        approvalRecord.setArData(approvalRecordItems);
    }

    /**
     * Acts only when a taskId is cached and canDoOperation reports the user can no longer act. It
     * stops the bar, shows the cached success message, marks the show parameter as an only-view
     * handled reload, and rebuilds the data and view.
     */
    public void onProgress(ProgressEvent progressEvent) {
        String taskId = this.getPageCache().get("taskId");
        if (WfUtils.isNotEmpty(taskId) && !this.canDoOperation("wf_participant",false)) {
            ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
            if (null != progressBar) {
                progressBar.stop();
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            this.getView().showSuccessNotification(this.getPageCache().get("successMsg"));
            // These parameters are set before createNewData so that the recreation sees them;
            // loadAgain also stops initExtendBtns from adding buttons again.
            parameter.setCustomParam("onlyView", Boolean.valueOf(true));
            // 区分是正常加载
            parameter.setCustomParam("loadAgain", "true");
            parameter.setCustomParam("type", "handled");
            getModel().createNewData();
            getView().updateView();
        }
    }
    


	/**
	 * Returns this approval view's own page id, whereas getBillPageId returns the embedded bill's
	 * id from the cache.
	 */
	@Override
	public String getApprovalPageId() {
		return this.getView().getPageId();
	}
   
	@Override
	public String getBillPageId() {
        return this.getPageCache().get("billPageId");
	}

	/**
	 * Always true; this plugin serves only the PC layout.
	 */
	@Override
	public boolean isPCShow() {
		return true;
	}
	
}
