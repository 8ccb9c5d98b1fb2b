/*
 * Shows a business bill read-only inside this form and runs workflow actions from its toolbar on
 * the process instance behind the shown row. When the form is created, afterCreateNewData calls
 * implantPage, which decides whether the toolbar stays visible. It then calls openPage to embed
 * the bill, and finally sets the button states. Each toolbar click maps the BillFormId and rowId
 * parameters to a process instance id through getProcInstId and passes it to
 * ProcessInstancePluginUtil. Dialog results return through closedCallBack and confirmCallBack,
 * which share state with itemClick through the page cache, such as the "pk" entry written for a
 * jump.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 处理单据点击操作
 *
 */


public class WorkflowOpenBills extends AbstractWorkflowPlugin implements ItemClickListener {
    // 单据容器
    private static final String BILLSPANEL = "billspanel";
    /**
     * Parent form id that marks an opening from the workflow app home; implantPage treats it the
     * same as a parent whose appType is "wf".
     */
    private static final String WF_APPHOME_NEW = "wf_apphome_new";
    // 操作栏
    private static final String BARITEMAP = "baritemap1";
    // 跳转挂起
    private static final String JUMPSUSPEND = "jumpSuspend";
    // 跳转的参数
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    /**
     * Page cache keys for a pending jump, together with CURSELPROCESSINSTANCEID; closedCallBack
     * writes them before jumpToNode and removes them on success, so after a suspend error they are
     * still there when confirmCallBack hands the cache to skipSuspend.
     */
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    // 流程实例
    private static final String PROCESSINSTANCEBILLFORMID = "wf_execution";
    // 异常流程
    private static final String EXCEPTIONALPROCEDUREBILLFORMID = "wf_deadletterjob";
    // 历史流程
    private static final String HISTORICALPROCESSBILLFORMID = "wf_historicalprocesses";
    /**
     * Toolbar item keys matched in itemClick; ABANDON and BAR_SUSPEND also arrive as callback ids
     * in confirmCallBack.
     */
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    private static final String BAR_SUSPEND = "suspend";
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    private static final String ABANDON = "feiqi";
    private static final String CURTASK = "curtask";
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    private static final String TRANSFERLOG = "transferlog";
    private static final String BARVIEWCHART = "barviewchart";
    private static final String SKIP = "skip";
    private static final String BAR_OPERATIONLOG = "operationlog";
    /**
     * Page cache key of a JSON map from a process instance id string to the page id of the
     * operation log list opened for it, so that a repeated click can activate the open page
     * instead of showing a new one.
     */
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";
    /**
     * Keys of custom parameters read from this form's show parameter; rowId is the primary key of
     * the selected row in whichever list BillFormId names.
     */
    private static final String BILL_FORM_ID = "BillFormId";
    private static final String APP = "appType";
    private static final String PROCINSTID = "procInstId";
    private static final String ROWID = "rowId";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bill is embedded before the button states are set, so the toolbar visibility chosen
        // in implantPage applies first.
        implantPage();
        FormView formView = (FormView) this.getView();
        /* 流程实例的执行列表 */
        List<Long> executionIds = new ArrayList<>();
        // For wf_execution this is the rowId itself; for any other form it is the FEXECUTIONID of
        // the deadletter job row with that fid, or an empty list.
        executionIds = getExecutionIds();
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        /* 按钮操作前的判断和控制 */
        ProcessInstancePluginUtil.buttonAvailable(executionIds, pkId, formView, 1);
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        // Event jobs and event deadletter jobs hide the toolbar even when implantPage left it
        // visible.
        if ("evt_job".equals(billFormId) || "evt_deadletterjob".equals(billFormId)) {
            //异常流程中的事件请求隐藏操作栏
            formView.setVisible(false, BARITEMAP);
        }
    }

    /**
     * Sorts the opening into three cases. Opened from the workflow app home, either by parent form
     * id or by a parent whose appType equals "wf" ignoring case, it calls openPage(false). Opened
     * from bizevent_apphome, it keeps the toolbar and calls openPage(true). Any other opening
     * hides the toolbar and calls openPage(true).
     */
    private void implantPage() {
        String parentId = this.getView().getFormShowParameter().getParentFormId();
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        IFormView parentView = this.getView().getParentView();

        // Without a parent view app stays null, so only the parent form id can select the workflow
        // home case.
        String app = null == parentView ? null : (String) parentView.getFormShowParameter().getCustomParam(APP);
        if (WF_APPHOME_NEW.equals(parentId) || "wf".equalsIgnoreCase(app)) {
            // Historical processes hide the toolbar even inside the workflow home.
            if (HISTORICALPROCESSBILLFORMID.equals(billFormId)) {
                //历史工单不显示操作栏
                this.getView().setVisible(false, BARITEMAP);
            }
            openPage(false);
        } else {
            if("bizevent_apphome".equals(parentId)){
                // 不隐藏操作栏
                openPage(true);
            }else {
                // 隐藏操作栏
                this.getView().setVisible(false, BARITEMAP);
                openPage(true);
            }
        }
    }

    /**
     * Builds a view-only BillShowParameter for the form named by the formId parameter and shows it
     * in the billspanel container of this view; msgCenter adds the process parameters the embedded
     * bill needs when opened from the message center.
     */
    private void openPage(boolean msgCenter) {
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
        String appId = (String) this.getView().getFormShowParameter().getCustomParam("appId");
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        IFormView settingsFormView = this.getView();
        BillShowParameter para_base = new BillShowParameter();
        // pkId may arrive as a Long or a String; any other type, or null, leaves the primary key
        // unset.
        if (this.getView().getFormShowParameter().getCustomParam("pkId") instanceof Long) {
            Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("pkId");
            para_base.setPkId(pkId);
        } else if (this.getView().getFormShowParameter().getCustomParam("pkId") instanceof String) {
            String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
            para_base.setPkId(pkId);
        }
        para_base.setPageId(pageId);
        // ServiceAppId is only passed on when appId is not empty.
        if (WfUtils.isNotEmptyString(appId)) {
            para_base.getCustomParams().put("ServiceAppId", appId);
        }
        // 从消息中心打开时传递流程参数
        if (msgCenter) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object id = customParams.get(PROCINSTID);
            // procInstId may be a Long or a numeric String; a String that is not numeric makes
            // Long.valueOf throw NumberFormatException.
            if (id instanceof Long) {
                para_base.setCustomParam("processInstanceId", id);
            } else if (id instanceof String) {
                para_base.setCustomParam("processInstanceId", Long.valueOf((String)customParams.get(PROCINSTID)));
            }
            para_base.setCustomParam("taskDefinitionKey", customParams.get("taskDefinitionKey"));
            para_base.setCustomParam("formkey", customParams.get("formkey"));
            para_base.setCustomParam("businessKey", customParams.get("businessKey"));
            para_base.setCustomParam("onlyView", Boolean.TRUE);
            para_base.setCustomParam("pcShow", Boolean.TRUE);
            para_base.setCustomParam("istoapplyorapplyed", "toApply".equals(type) || "applyed".equals(type));
            para_base.setCustomParam("showBillBtnsWhenToApplyOrApplyed", "true");
            // With this callback id, closedCallBack closes this view once the embedded bill is
            // closed.
            para_base.setCloseCallBack(new CloseCallBack(this, "istoapplyorapplyed"));
        }
        // 是否从消息中心打开
        para_base.getCustomParams().put("fromMsgCenter", msgCenter);
        // 流程实例Id
        Object procInstId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
        // procInstId is read again here for both modes, so checkRightAppId can be set even when
        // msgCenter is false.
        if (procInstId != null) {
            Long procInstenceId = null;
            if (procInstId instanceof Long) {
                procInstenceId = (Long) procInstId;
            } else if (procInstId instanceof String) {
                procInstenceId = Long.parseLong(procInstId.toString());
            }
            // Guards the case where procInstId was neither Long nor String and procInstenceId
            // stayed null.
            if (WfUtils.isNotEmpty(procInstenceId)) {
                WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
                TaskService taskService = workflowService.getTaskService();
                // The process variable appnumber becomes checkRightAppId; a null lookup result
                // adds nothing.
                String appNumber = taskService.findVariableInstancesByExecutionAndNames(procInstenceId, "appnumber");
                if (appNumber != null) {
                    para_base.getCustomParams().put("checkRightAppId", appNumber);
                }
            }
        }
        para_base.getCustomParams().put("VIEWBILL", Boolean.TRUE);
        para_base.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        para_base.setFormId(formId);
        // Form status and bill status are both VIEW, so the embedded bill opens read-only.
        para_base.setStatus(OperationStatus.VIEW);
        para_base.setBillStatus(BillOperationStatus.VIEW);
        para_base.getOpenStyle().setTargetKey(BILLSPANEL);
        // InContainer with target key billspanel places the bill inside this form rather than in a
        // new tab or window.
        para_base.getOpenStyle().setShowType(ShowType.InContainer);
        para_base.setHasRight(true);
        //设置高级工作流的控制插件
        para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
        logger.info("showForm-parameters:" + para_base);
        // settingsFormView is this view, so the form is shown here and sendFormAction pushes the
        // pending action to the client.
        settingsFormView.showForm(para_base);
        this.getView().sendFormAction(settingsFormView);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is never called for toolbar items.
        addItemClickListeners(BARITEMAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar action stops here when the workflow service check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            return;
        }
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        /* 获取 单据的id */
        Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);
        String key = evt.getItemKey();
        // The list holds at most one id, and it is empty when the row no longer resolves to a
        // process instance.
        List<Long> procInstId = getProcInstId(billFormId, primaryKeyValue);
        // 如果流程实例对象为null或者流程实例的id集合为0，则代表工单已更新，提示至提示框，
        if(procInstId == null || procInstId.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("当前数据已更新，请退出后重试。","WorkflowOpenBills_4", "bos-wf-formplugin"));
        }else{
            switch (key) {
                case BAR_ERROR_MESSAGE:// 执行失败信息
                    ProcessInstancePluginUtil.openErrorMSGList(procInstId, this.getView());
                    break;
                case BAR_SUSPEND:// 挂起（流程实例）
                    ProcessInstancePluginUtil.suspend(this.getView(), procInstId);
                    break;
                case BAR_REVOKE_SUSPEND:// 撤销挂起（流程实例）
                    // After the suspension is revoked, the list view whose page id comes from the
                    // listView parameter is refreshed and notified, that change is sent to the
                    // client, and then this bill form is closed.
                    ProcessInstancePluginUtil.revokeSuspend(this.getView(), procInstId);
                    //撤销挂起成功之后，更新列表页面，
                    String listViewId = (String)this.getView().getFormShowParameter().getCustomParam("listView");
                    ListView view = (ListView)this.getView().getView(listViewId) ;
                    view.updateView();
                    // 在列表视图中提示成功
                    view.showSuccessNotification(ResManager.loadKDString("流程撤销挂起成功","WorkflowOpenBills_1", "bos-wf-formplugin"), 2000);
                    this.getView().sendFormAction(view);
                    // 该场景下单据界面下撤销场起成功时需要将单据也关闭掉
                    this.getView().close();
                    break;
                case DYNAMIC_UPDATE_PROCINST:// 动态更新
                    ProcessInstancePluginUtil.updateProcInst(this.getView(), procInstId);
                    break;
                case ABANDON:// 废弃
                    // Abandon acts only on the first process instance; the confirmation comes back
                    // through confirmCallBack with the ABANDON id.
                    ProcessInstancePluginUtil.abandon(this.getView(), procInstId.get(0), this);
                    break;
                case CURTASK:// 当前任务
                    ProcessInstancePluginUtil.viewCurrentTask(this.getView(), procInstId);
                    break;
                case BAR_PROCESS_SALUTION:// 流程解决方案
                    // The process configuration is shown for the first id only.
                    ProcessInstancePluginUtil.showProcessConfiguration(this.getView(), procInstId.get(0));
                    break;
                case TRANSFERLOG:// 流转日志
                    ProcessInstancePluginUtil.showTransferLog(this.getView(), procInstId);
                    break;
                case BARVIEWCHART:// 流程图
                    viewFlowchart(procInstId);
                    break;
                case SKIP:// 流程跳转
                    if (procInstId != null) {
                        if (procInstId.size() > 0) {
                            // closedCallBack reads this "pk" entry when the wf_skipnode dialog
                            // returns, so it must be written before skip opens that dialog.
                            getPageCache().put("pk", Long.toString(procInstId.get(0)));
                        }
                    }
                    ProcessInstancePluginUtil.skip(this.getView(), procInstId, this);
                    break;
                case BAR_OPERATIONLOG:// 操作日志
                    showOperationLog(procInstId);
                    break;
                default:
                	break;
            }
        }
    }

    /**
     * Maps the shown row to its process instance. For wf_execution the rowId is the instance id,
     * so rowId 100 gives [100]. For wf_deadletterjob the id is FPROCESSINSTANCEID of the
     * deadletter row whose fid equals rowId. For any other form it is FPROCINSTID of the task
     * instance row in t_wf_hitaskinst. The method returns an empty list rather than null when no
     * row matches.
     */
    private List<Long> getProcInstId(String billFormId, Long primaryKeyValue) {
        List<Long> procInstIds = new ArrayList<>(1);
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId)) {
            procInstIds.add(primaryKeyValue);
        } else if (EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)) {
            // 异常流程
            Long procInstId = getExceptionalProcedureProId(primaryKeyValue);
            if (procInstId != null) {
                procInstIds.add(procInstId);
            }
        } else {
            // 任务实例（任务管控表）
            Long procInstId = getMissionControProId(primaryKeyValue);
            if (procInstId != null) {
                procInstIds.add(procInstId);
            }
        }
        return procInstIds;
    }

    /**
     * Opens the flowchart of the first process instance after checking a specific permission of
     * the current user on the wf_execution form; without that permission it only shows a tip.
     */
    private void viewFlowchart(List<Long> procInstIds) {
        // 流程图权限判断
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", PROCESSINSTANCEBILLFORMID, "47150e89000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有查询流程图的权限。",
                    "WorkflowOpenBills_5", "bos-wf-formplugin"));
            return;
        }
        if (!procInstIds.isEmpty()) {
            FormShowParameter parameter = new FormShowParameter();
            // The id is passed as a string, both as a custom parameter and as a client parameter.
            String procInstId = String.valueOf(procInstIds.get(0));
            parameter.setCustomParam("procInstId", procInstId);
            parameter.setClientParam("procInstId", procInstId);
            parameter.setClientParam("showButtons", "true");
            ViewFlowchartUtil.showFlowchart(this.getView(), parameter);
        } else {
            logger.info("The procInstId param is null!");
        }
    }

    /**
     * Opens the operation log list of the first process instance, filtered by procinstid, under
     * the same permission check as the flowchart.
     */
    private void showOperationLog(List<Long> procInstIds) {
        // 操作日志的权限判断
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", PROCESSINSTANCEBILLFORMID, "47150e89000000ac")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("您没有查询操作日志的权限。",
                            "WorkflowOpenBills_6", "bos-wf-formplugin"));
            return;
        }
        if (!procInstIds.isEmpty()) {
            Long procInstId = procInstIds.get(0);
            String ids = getPageCache().get(KEY_OPENED_LOG_LIST_ID);
            // Without a cached map the method starts from an empty one, so the first click always
            // opens a new list.
            Map<String, String> idsMap = ids != null ? SerializationUtils.fromJsonString(ids, Map.class)
                    : new HashMap<String, String>();
            String idStr = String.valueOf(procInstId);
            String pageId = null;

            IFormView openedView = null;
            // The assignments inside the condition fetch the cached page id and its view. Only
            // when both exist is the open page activated and the method left. A page id whose view
            // is gone falls through, and a new list is opened and recorded in its place.
            if ((pageId = idsMap.get(idStr)) != null && (openedView = this.getView().getView(pageId)) != null) {
                openedView.activate();
                this.getView().sendFormAction(openedView);
                return;
            }

            QFilter qFilter = new QFilter("procinstid", "=", procInstId);
            // When there is no tab control view the list opens in a non-modal window instead of a
            // new tab of the main tab.
            IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("wf_operationlog");
            parameter.setFormId("bos_list");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(listFilterParameter);
            if ( settingsFormView != null ) {
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setCustomParam("isOpenNewTab", true);
                settingsFormView.showForm(parameter);
                // 返回给客户端 打开新标签页
                this.getView().sendFormAction(settingsFormView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
            // The page id is read after showForm and stored under the instance id, and the map is
            // then written back as JSON so that it survives to the next request.
            idsMap.put(idStr, parameter.getPageId());
            getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
        } else {
            logger.info("The procInstId param is null!");
        }

    }

    /**
     * 获取执行id
     *
     * @return 执行id的list
     */

    private List<Long> getExecutionIds() {
        // Collects the execution ids used for button availability; the result holds at most one
        // id.
        List<Long> executionIds = new ArrayList<>();

        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);

        if (PROCESSINSTANCEBILLFORMID.equals(billFormId)) {
            executionIds.add(primaryKeyValue);
        } else {
            // Any form other than wf_execution is looked up in the deadletter table by fid, and an
            // unmatched rowId leaves the list empty.
            String sql = "select FEXECUTIONID from t_wf_deadletterjob WHERE fid = " + primaryKeyValue;
            try (DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
                Iterator<Row> iter = ds.iterator();
                // 这里只取第一条数据，因为pk为fid，所以只会有一个
                if (iter.hasNext()) {
                    Row r = iter.next();
                    executionIds.add(r.getLong("FEXECUTIONID"));
                }
            }
        }
        return executionIds;
    }

    /**
     * Returns FPROCESSINSTANCEID of the deadletter job row with the given fid, or null when no row
     * matches.
     */
    private Long getExceptionalProcedureProId(Long pkValue) {
        String sql = "select FPROCESSINSTANCEID from t_wf_deadletterjob WHERE fid =" + pkValue;
        List<Long> processinstanceids = new ArrayList<>(1);
        try (DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row r = iter.next();
                processinstanceids.add(r.getLong("FPROCESSINSTANCEID"));
            }
        }
        if (processinstanceids.size() > 0) {
            return processinstanceids.get(0);
        }
        return null;
    }

    /**
     * Returns FPROCINSTID of the task instance row with the given fid, or null when no row
     * matches.
     */
    private Long getMissionControProId(Long primaryKeyValue) {
        String sql = "select FPROCINSTID from t_wf_hitaskinst WHERE fid =" + primaryKeyValue;
        List<Long> processinstanceids = new ArrayList<>(1);
        try (DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row r = iter.next();
                processinstanceids.add(r.getLong("FPROCINSTID"));
            }
        }
        if (!processinstanceids.isEmpty()) {
            return processinstanceids.get(0);
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // 强制跳转回调
        if ("wf_skipnode".equalsIgnoreCase(e.getActionId())) {
            if (returnData instanceof Map) {
                Map<String, String> ret = (Map<String, String>) returnData;
                if (ret == null || ret.isEmpty())
                    return;
                // The process instance id comes from the "pk" entry that itemClick wrote for the
                // skip action.
                Long pk = Long.valueOf(getPageCache().get("pk"));
                if (pk == null) {
                    return;
                }
                // 跳转任务节点号
                String destId = ret.get("id");
                // 跳转源节点号
                String srcId = ret.get("srcId");

                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                try {
                    // The jump keys are cached before the call because a suspend error leaves them
                    // in place for the confirm dialog and skipSuspend.
                    getPageCache().put(CURSELPROCESSINSTANCEID,
                            String.valueOf(pk));
                    getPageCache().put(DESTNODEID, destId);
                    getPageCache().put(SRCID, srcId);
                    wfService.getManagementService().jumpToNode(pk, destId, srcId);
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                            "跳转成功！", "WorkflowOpenBills_2", "bos-wf-formplugin"), 3000);
                    // On success the cached jump keys are removed before the detail view is closed
                    // and its parent refreshed.
                    getPageCache().remove(CURSELPROCESSINSTANCEID);
                    getPageCache().remove(DESTNODEID);
                    getPageCache().remove(SRCID);
                    // 关闭工单详情，刷新列表
                    ProcessInstancePluginUtil.closeAndRefreshParentView(this.getView());
                } catch (Exception e1) {
                    if (e1 instanceof KDException) {
                        ErrorCode code = ((KDException) e1).getErrorCode();
                        if (code != null) {
                            // A suspended process turns into a Yes/No confirm with the JUMPSUSPEND
                            // callback id, and the cached keys stay in place. Any other error code
                            // shows the message and clears the cached instance and destination id.
                            if (WFErrorCode.processSuspend().equals(code)) {
                                this.getView().showConfirm(e1.getMessage(), MessageBoxOptions.YesNo,
                                        new ConfirmCallBackListener(JUMPSUSPEND));
                            } else {
                                this.getView().showErrorNotification(ResManager.loadKDString(
                                        "跳转失败，失败原因为：", "WorkflowOpenBills_3", "bos-wf-formplugin")
                                        + e1.getMessage());
                                getPageCache().remove(CURSELPROCESSINSTANCEID);
                                getPageCache().remove(DESTNODEID);
                            }
                        }
                    }
                }
            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId())) {
            // The success message for abandoning is shown only when the dialog returned data.
            if (returnData != null) {
                this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
            }
        } else if ("wf_adminabandon_option".equals(e.getActionId())) {
            logger.info("admin abandon opinion callback: " + returnData);
            Object pkId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
            // procInstId is passed as a string here, not the rowId.
            ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), String.valueOf(pkId), returnData);
        }
        // This check is separate from the chain above, so a bill opened from the message center
        // closes this view whatever other branch ran.
        if("istoapplyorapplyed".equals(e.getActionId())){
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer acts; No or any other result does nothing for every callback id.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case ABANDON:// 废弃
                    realAbandon();
                    break;
                case JUMPSUSPEND:// 跳转挂起
                    getPageCache().put("openbill", "true");// 判断跳转是否来源于单据界面
                    // skipSuspend receives the page cache that still holds the jump keys written
                    // in closedCallBack.
                    ProcessInstancePluginUtil.skipSuspend(this.getView(), getPageCache());
                    break;
                case BAR_SUSPEND:// 挂起
                    confirmSuspend();
                    break;
                default:; // 其他的不处理
            }

        }
    }

    /**
     * Resolves the process instance id in the same three ways as getProcInstId, but as a string,
     * and does nothing when none is found.
     */
    private void realAbandon() {
        String id = null;
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId)) {
            id = String.valueOf(primaryKeyValue);
        } else if (EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)) {
            Long procDefId = getExceptionalProcedureProId(primaryKeyValue);
            if (procDefId != null) {
                id = String.valueOf(getExceptionalProcedureProId(primaryKeyValue));
            }
        } else {
            Long missionControProId = getMissionControProId(primaryKeyValue);
            if (WfUtils.isNotEmpty(missionControProId)) {
                id = String.valueOf(missionControProId);
            }
        }
        if (id != null) {
            ProcessInstancePluginUtil.realAbandon(this.getView(), id);
        }
    }

    /**
     * After the suspend is confirmed, button availability is recomputed from the process instance
     * ids, so the toolbar matches the new state without reopening the form.
     */
    private void confirmSuspend() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String billFormId = (String) showParameter.getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);
        List<Long> procInstIds = getProcInstId(billFormId, primaryKeyValue);
        if (!procInstIds.isEmpty()) {
            ProcessInstancePluginUtil.confirmSuspend(this.getView(), procInstIds,false, this);
            // 重新设置一遍按钮状态
            Object pkId = showParameter.getCustomParam("pkId");
            // 按钮操作前的判断和控制
            ProcessInstancePluginUtil.buttonAvailable(procInstIds, pkId, this.getView(), 1);
        }
    }
}
