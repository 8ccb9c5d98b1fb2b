/*
 * Backs a form that draws one workflow process instance in the workflow designer control and
 * offers a toolbar of administrative actions on it. getDesignerInitData is the entry point: it
 * resolves the instance id from the instance id, a bill id, or, failing both, a process definition
 * for a trial run. It stores that id as a string in the model field procinstid, sets toolbar
 * visibility and enablement, and returns the map the designer renders. Toolbar clicks and dialog
 * callbacks read procinstid back from the model, and either reload through refreshPage or delegate
 * to ProcessInstancePluginUtil. The page cache carries state between requests: the admin-button
 * flag, opened operation-log page ids, node-jump ids and designer variables pushed by
 * updateProcInstId.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.ViewBizFlowChartUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFPreComputorException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * <p>
 * 查看流程节点
 * </p>
 *
 */
@SuppressWarnings({"unchecked"})
public class WorkflowViewFlowchartPlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner {

    // Used only to record exception stack traces next to the notifications shown to the user.
    private Log log = LogFactory.getLog(this.getClass());
    private static final String WF_APPHOME_NEW = "wf_apphome_new";
    // Page-cache keys for a node jump. closedCallBack writes them before calling jumpToNode and
    // removes them on success. On a suspended-process error they stay cached, so the JUMPSUSPEND
    // confirmation can hand the page cache to ProcessInstancePluginUtil.skipSuspend.
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    // Callback id of the Yes/No confirmation shown when a jump fails because the process is
    // suspended.
    private static final String JUMPSUSPEND = "jumpSuspend";

    // Toolbar item keys; BAR_SUSPEND and ABANDON also serve as confirmation callback ids in
    // confirmCallBack.
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    private static final String BAR_SUSPEND = "suspend";
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    private static final String ABANDON = "feiqi";
    private static final String CURTASK = "curtask";
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    private static final String TRANSFERLOG = "transferlog";
    private static final String SKIP = "skip";
    private static final String BTNBILL = "btnbill";
    protected static final String BTNPRECOMPUTATOR = "barprecomputator";
    private static final String BTNIMMEDIATE = "immediate";
    private static final String BTNOPERATELOG = "baroperatelog";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_CLOSE = "close";
    private static final String TOOLBAR = "toolbarap";
    private static final String WORKFLOW_DESIGNER = "workflowdesigner";
    // Model field holding the current instance id as a string; every handler parses it with
    // Long.valueOf, so it must hold a numeric id once the flowchart is loaded.
    protected static final String PROCINSTID = "procinstid";

    // Custom-parameter keys on the form's show parameter; set by toolbar clicks and read back by
    // getDesignerInitData during refreshPage.
    private static final String ISPRECOMPUTATOR = "isPreComputator";
    private static final String ISIMMEDIATE = "isImmediate";
    private static final String PROCDEFID = "procDefId";

    // Cache key for a JSON map from instance id string to the page id of the operation-log list
    // opened for it.
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";
    // Cache key for the JSON form of the designer data last passed to updateProcInstId;
    // refreshPage merges it into fresh init data.
    private static final String VARIABLES = "variables";

    private static final String BACKTOPARENTPROCESS = "backtoparentprocess";
    // Cache flag holding the string "true" when the form was opened with showButtons;
    // switchButtonVisibility only toggles BUTTONS while it is set.
    protected static final String SHOWADMINBUTTONS = "showAdminButtons";

    // Buttons that switchButtonVisibility shows or hides as one set; refresh, close, the
    // precompute buttons and the back-to-parent button are not in it.
    protected static String[] BUTTONS = {BAR_ERROR_MESSAGE, BAR_SUSPEND, BAR_REVOKE_SUSPEND, DYNAMIC_UPDATE_PROCINST,
            ABANDON, CURTASK, BAR_PROCESS_SALUTION, TRANSFERLOG, SKIP, BTNOPERATELOG};

    @Override
    public void initialize() {
        // Listeners must be registered here, otherwise itemClick is never called for toolbar
        // items.
        super.initialize();
        // 注册工具栏点击监听
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    // Every branch works on the instance id held in the model, so nothing runs when that field is
    // empty.
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Several utility calls take a list of ids; here the list always holds exactly the one
        // current instance.
        List<Long> procInstIds = new ArrayList<Long>(1);
        if (WfUtils.isEmpty((String) this.getModel().getValue(PROCINSTID))) {// 被删除时出现的情况
            return;
        }
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
        procInstIds.add(procInstId);
        switch (key) {
            case BTNPRECOMPUTATOR:
                // Precompute mode: the flags live on the show parameter, and refreshPage's call to
                // getDesignerInitData reads them; BTNIMMEDIATE differs only by setting ISIMMEDIATE
                // to TRUE.
                getView().getFormShowParameter().setCustomParam(ISPRECOMPUTATOR, Boolean.TRUE);
                getView().getFormShowParameter().setCustomParam(ISIMMEDIATE, Boolean.FALSE);
                this.refreshPage();
                break;
            case BTNIMMEDIATE:
                getView().getFormShowParameter().setCustomParam(ISPRECOMPUTATOR, Boolean.TRUE);
                getView().getFormShowParameter().setCustomParam(ISIMMEDIATE, Boolean.TRUE);
                this.refreshPage();
                break;
            case BTN_REFRESH:
                // Refresh switches precompute off but leaves ISIMMEDIATE at whatever a previous
                // click set.
                getView().getFormShowParameter().setCustomParam(ISPRECOMPUTATOR, Boolean.FALSE);
                this.refreshPage();
                break;
            case BAR_ERROR_MESSAGE:
                ProcessInstancePluginUtil.openErrorMSGList(procInstIds, this.getView());
                break;
            case BAR_SUSPEND:
                ProcessInstancePluginUtil.suspend(this.getView(), procInstIds);
                break;
            case BAR_REVOKE_SUSPEND:
                ProcessInstancePluginUtil.revokeSuspend(this.getView(), procInstIds);
                break;
            case DYNAMIC_UPDATE_PROCINST:
                ProcessInstancePluginUtil.updateProcInst(this.getView(), procInstIds);
                break;
            case ABANDON:
                ProcessInstancePluginUtil.abandon(this.getView(), procInstId, this);
                break;
            case CURTASK:
                ProcessInstancePluginUtil.viewCurrentTask(this.getView(), procInstIds);
                break;
            case BAR_PROCESS_SALUTION:
                ProcessInstancePluginUtil.showProcessConfiguration(this.getView(), procInstId);
                break;
            case TRANSFERLOG:
                ProcessInstancePluginUtil.showTransferLog(this.getView(), procInstIds);
                break;
            case SKIP:
                ProcessInstancePluginUtil.skip(this.getView(), procInstIds, this);
                break;
            // Handled locally, since switching to the parent also replaces the model id and
            // redraws the designer.
            case BACKTOPARENTPROCESS:
                gobackToParentProcess();
                break;
            case BTNOPERATELOG:
                this.showOperateLog();
                break;
            default:
                break;
        }
    }

    // Opens, or brings forward, the operation-log list filtered to the current instance, after
    // checking the same permission item used for the error-message and transfer-log buttons.
    private void showOperateLog() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", "wf_execution", "47150e89000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有查询操作日志的权限。", "WorkflowTCDataPlugin_31",
                    "bos-wf-formplugin", new Object[] {}));
            return;
        }
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
        String ids = this.getPageCache().get(KEY_OPENED_LOG_LIST_ID);
        // No cached entry yet means no log list has been opened from this page, so an empty map is
        // started.
        Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<String, String>();
        String idStr = String.valueOf(procInstId);
        String pageId = null;
        IFormView openedView = null;
        // 已打开过该流程实例的操作日志时直接激活
        if ((pageId = idsMap.get(idStr)) != null && (openedView = getView().getView(pageId)) != null) {
            openedView.activate();
            // Pushes the activation to the client; without it the already-open page would not come
            // to the front.
            getView().sendFormAction(openedView);
            return;
        }
        QFilter qFilter = new QFilter("procinstid", "=", procInstId);
        // When a tab container view exists, the list opens there as a new tab; otherwise it opens
        // as a non-modal window over this form.
        IFormView settingsFormView = DesignerModelUtil.getTabControlView(getView());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("wf_operationlog");
        parameter.setFormId("bos_list");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        if (settingsFormView != null) {
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);// 在appHome打开一个新的TAB
            settingsFormView.showForm(parameter);
            getView().sendFormAction(settingsFormView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            getView().showForm(parameter);
        }
        // The page id is recorded under the instance id, e.g. {"123":"<pageId>"}, so a second
        // click for instance 123 takes the activation path above.
        idsMap.put(idStr, parameter.getPageId());
        this.getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
    }

    /**
     * 返回父流程
     */
    private void gobackToParentProcess() {
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
        DynamicObject parentDynamicObject = BusinessDataServiceHelper.loadSingle(procInstId,
                "wf_historicalprocesses");
        // Parent instance id read from the current instance's historical record; the button is
        // only visible when this is non-empty and not "0".
        Long parentProcInstId = parentDynamicObject.getLong("superProcessInstanceId");
        // Button visibility and the model value switch to the parent only after the flowchart data
        // has loaded and is not empty.
        Map<String, Object> data = null;
        try {
            data = ViewFlowchartUtil.getFlowchartInitData(parentProcInstId);
            if (data == null || data.isEmpty()) {
                this.getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
                return;
            }
            this.switchButtonVisibility(parentProcInstId);
            this.getModel().setValue(PROCINSTID, parentProcInstId);
            // 判断父流程Id 是否存在，是否显示返回父流程按钮
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentProcInstId,
                    "wf_historicalprocesses");
            String superProcInstId = dynamicObject.getString("superProcessInstanceId");

            // An empty or "0" parent id is normalised to null before it goes into the designer
            // data, and the back button is hidden because the parent has no parent of its own.
            if (WfUtils.isEmpty(superProcInstId) || "0".equals(superProcInstId)) {
                superProcInstId = null;
                this.getView().setVisible(Boolean.FALSE, BACKTOPARENTPROCESS);
            } else {
                this.getView().setVisible(Boolean.TRUE, BACKTOPARENTPROCESS);
            }
            // These keys accompany the parent's flowchart data; procInstId is passed as a string.
            data.put("updateProcInstId", Boolean.TRUE);
            data.put("superProcInstId", superProcInstId);
            data.put("procInstId", String.valueOf(parentProcInstId));

            ViewBizFlowChartUtil.initFloatLayerCellIds(data, parentProcInstId);

            WorkflowDesigner designer = (WorkflowDesigner) this.getControl(WORKFLOW_DESIGNER);
            designer.open("WorkflowModel", data);
        } catch (Exception e) {
            this.getView()
                    .showErrorNotification(
                            String.format(WFMultiLangConstants.getViewFlowChartErrorInfo(), e.getMessage()));
            log.error(WfUtils.getExceptionStacktrace(e));
        }

    }

    // Resolves which instance to show and builds the designer's data. An explicit procInstId wins;
    // otherwise billId is mapped to an instance through the runtime service. With neither, the
    // trial-run path needs a procDefId. Returning null leaves the designer without data.
    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        Object id = params.get("procInstId");
        Long procDefId = null;
        // Optional; only the trial-run branch uses it.
        if (params.get(PROCDEFID) != null) {
            procDefId = Long.valueOf(params.get(PROCDEFID).toString());
        }

        Long procInstId = null;
        Map<String, Object> data = null;
        // 未传流程实例id时按单据id查找
        if (id == null) {
            id = params.get("billId");
            // A bill with no running process yields an empty procInstId, which sends control into
            // the trial-run branch below.
            if (WfUtils.isNotEmptyString(id)) {
                procInstId = this.getRuntimeService().getProcInstIdByBusKey(id.toString());
            }
        } else {
            procInstId = Long.valueOf(id.toString());
        }

        if (WfUtils.isEmpty(procInstId)) { // 流程试算，打开表单时走此流程
            // Without an instance, a definition id is required; null or 0 shows the "not in a
            // process" tip and returns null.
            if (procDefId == null || procDefId == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该单据不在流程中!", "WorkflowViewFlowchartPlugin_2",
                                "bos-wf-formplugin", new Object[] {}));
                return null;
            }
            try {
                // A trial run has no instance hierarchy, so the back-to-parent button is hidden.
                this.getView().setVisible(Boolean.FALSE, BACKTOPARENTPROCESS);
                this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
                FormShowParameter parameter = this.getView().getFormShowParameter();
                String entityName = (String) parameter.getCustomParam("entityname");
                // A missing billno leaves billNo null. Long.valueOf throws if it is not numeric.
                // That error is caught by the generic handler below, and the method returns null data.
                Object billNoParam = parameter.getCustomParam("billno");
                Long billNo = WfUtils.isNotEmptyString(billNoParam) ? Long.valueOf(billNoParam.toString()) : null;

                DynamicObject billObj = null;
                // The bill is fetched by billno and entityname when both are given; otherwise the
                // data entity of a parent bill form is used, and any other parent leaves billObj
                // null.
                if (WfUtils.isNotEmpty(billNo) && WfUtils.isNotEmpty(entityName)) {
                    billObj = WfUtils.findBusinessObject(String.valueOf(billNo), entityName);
                } else {
                    try {
                        IFormView parentView = this.getView().getParentView();
                        if (parentView instanceof IBillView) {
                            billObj = parentView.getModel().getDataEntity();
                        }
                    } catch (KDException e) {// 未保存新单据打开试算
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请先保存", "WorkflowViewFlowchartPlugin_8", "bos-wf-formplugin",
                                        new Object[] {}), 3000); // 3秒后自动关闭
                    }
                }
                // Computes the trial flowchart from the definition and the bill, which may be
                // null; a "tips" entry in the result is shown as a three-second tip.
                data = ViewFlowchartUtil.getFlowchartInitDataByprocDefId(procDefId, billObj);
                if (data.get("tips") != null) {
                    this.getView().showTipNotification(String.valueOf(data.get("tips")), 3000); // 3秒后自动关闭
                }
            } catch (WFPreComputorException e) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("预计算运行失败，原因：%s", "WorkflowViewFlowchartPlugin_9", "bos-wf-formplugin",
                                new Object[] {}),
                        e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
                // A precompute failure still yields a flowchart: the definition-only overload is
                // returned instead of the bill-based one.
                return ViewFlowchartUtil.getFlowchartInitDataByprocDefId(procDefId);
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("查看流程图出错：%s", "WorkflowViewFlowchartPlugin_4", "bos-wf-formplugin",
                                new Object[] {}),
                        e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            // After a generic error this is still null if the failure came before the assignment
            // above.
            return data;
        }
        // 根据参数决定管理按钮是否可见
        if ("true".equals(params.get("showButtons"))) {
            showButton(procInstId);
            this.getPageCache().put(SHOWADMINBUTTONS, "true");
        }
        this.getView().setVisible(Boolean.TRUE, BTN_REFRESH, BTN_CLOSE);
        // 切换按钮可见性
        this.switchButtonVisibility(procInstId);
        // The id must be in the model before changeButtonState and showBackToParentProcessButton,
        // which both read it from there.
        this.getModel().setValue(PROCINSTID, procInstId);
        changeButtonState();// 挂起和解挂按钮激活状态控制
        List<Long> procInstIds = new ArrayList<Long>(1);
        procInstIds.add(procInstId);
        // Runs after changeButtonState, so for such instances these four buttons end up disabled
        // whatever state that method chose.
        if (ProcessInstancePluginUtil.isAdministratorOperability(procInstIds)) {
            getView().setEnable(Boolean.FALSE, BAR_SUSPEND, BAR_REVOKE_SUSPEND, SKIP, ABANDON);
        }
        // 判断父流程Id 是否存在，是否显示返回父流程按钮
        this.showBackToParentProcessButton();
        try {
            // ISPRECOMPUTATOR defaults to FALSE when absent; ISIMMEDIATE is passed as is and may
            // be null.
            Boolean isPreComputator = getView().getFormShowParameter().getCustomParam(ISPRECOMPUTATOR) == null ? Boolean.FALSE : (Boolean) getView().getFormShowParameter().getCustomParam(ISPRECOMPUTATOR);
            Boolean isImmediate = (Boolean) getView().getFormShowParameter().getCustomParam(ISIMMEDIATE);
            data = ViewFlowchartUtil.getFlowchartInitData(procInstId, isPreComputator, isImmediate);
            // An instance with no flow records gets a tip and null, and procinstid and flowType
            // are not added.
            if (data == null || data.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该单据所在流程没有节点流转信息!", "WorkflowViewFlowchartPlugin_3",
                                "bos-wf-formplugin", new Object[] {}));
                return null;
            } else {
                if (data.get("tips") != null) {
                    this.getView().showTipNotification((String) data.get("tips"), 3000); // 3秒后自动关闭
                }
                // 存在父流程时记录父流程Id
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId,
                        "wf_historicalprocesses");
                String superProcInstId = dynamicObject.getString("superProcessInstanceId");
                // The parent id is added only when it is non-empty and not "0", which lets the
                // designer tell top-level instances apart.
                if (WfUtils.isNotEmpty(superProcInstId) && !"0".equals(superProcInstId)) {
                    data.put("superProcInstId", superProcInstId);
                }
            }
        } catch (WFPreComputorException e) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("预计算运行失败，原因：%s", "WorkflowViewFlowchartPlugin_9", "bos-wf-formplugin",
                            new Object[] {}),
                    e.getMessage()));
            log.error(WfUtils.getExceptionStacktrace(e));
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("查看流程图出错：%s", "WorkflowViewFlowchartPlugin_4", "bos-wf-formplugin",
                            new Object[] {}),
                    e.getMessage()));
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        // After either catch, data may still be null; otherwise the instance id and workflow type
        // are attached for the designer.
        if (data != null) {
            data.put("procinstid", procInstId);
            data.put("flowType", ViewFlowchartUtil.getWorkFlowType(procInstId));
        }
        return data;
    }

    // Shows the back-to-parent button only when the instance in the model has a parent id that is
    // neither empty nor "0"; e.g. a stored "0" hides it.
    private void showBackToParentProcessButton() {
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId,
                "wf_historicalprocesses");
        String superProcInstId = dynamicObject.getString("superProcessInstanceId");
        if (WfUtils.isEmpty(superProcInstId) || "0".equals(superProcInstId)) {
            this.getView().setVisible(Boolean.FALSE, BACKTOPARENTPROCESS);
        } else {
            this.getView().setVisible(Boolean.TRUE, BACKTOPARENTPROCESS);
        }
    }

    /**
     * 根据挂起得状态来控制按钮的激活或未激活状态
     */
    private void changeButtonState() {
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));

        QFilter f1 = new QFilter("id", "=", procInstId);
        QFilter f2 = new QFilter("suspensionState", "=", ManagementConstants.SUSPENDED.getStateCode());
        QFilter f3 = new QFilter("scope", "=", Boolean.TRUE);
        QFilter[] filters = {f1, f2, f3};
        Long count = this.getRepositoryService().getEntityCountByFilter("wf_execution",
                filters);
        // Not suspended: error messages, revoke-suspend and update stay disabled; precompute,
        // immediate and suspend are enabled.
        if (count == 0L) {
            getView().setEnable(Boolean.FALSE, BAR_ERROR_MESSAGE, BAR_REVOKE_SUSPEND, DYNAMIC_UPDATE_PROCINST);
            getView().setEnable(Boolean.TRUE, BTNPRECOMPUTATOR, BTNIMMEDIATE, BAR_SUSPEND);
        } else {
            // 查询异常消息集合
            QFilter qFProcInstId = new QFilter("processInstanceId", "=", procInstId);
            // Suspended: the error-message button is enabled only when the instance has
            // dead-letter jobs.
            Long deadLetterJobs = this.getRepositoryService()
                    .getEntityCountByFilter("wf_deadletterjob", new QFilter[] {qFProcInstId});
            if (deadLetterJobs == 0L) {
                this.getView().setEnable(Boolean.FALSE, BAR_ERROR_MESSAGE);
            } else {
                this.getView().setEnable(Boolean.TRUE, BAR_ERROR_MESSAGE);
            }
            getView().setEnable(Boolean.TRUE, BAR_REVOKE_SUSPEND);
            QFilter qFilter1 = new QFilter("processinstanceid", "=", procInstId);
            QFilter qFilter2 = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
            // An open manual suspension is a MANUALSUSPEND duration record with no undo time;
            // while one exists, updating the instance is disabled. For example, a suspended
            // instance with 2 dead-letter jobs and one open manual record gets error messages and
            // revoke enabled and update disabled.
            QFilter qFilter3 = new QFilter("undosuspendtime", "is null", null);
            Long durations = this.getRepositoryService()
                    .getEntityCountByFilter("wf_durationdetail",
                            new QFilter[] {qFilter1, qFilter2, qFilter3});
            if (durations == 0L) {
                getView().setEnable(Boolean.TRUE, DYNAMIC_UPDATE_PROCINST);
            } else {
                getView().setEnable(Boolean.FALSE, DYNAMIC_UPDATE_PROCINST);
            }
            getView().setEnable(Boolean.FALSE, BTNPRECOMPUTATOR, BTNIMMEDIATE, BAR_SUSPEND);
        }
        List<Long> procInstIds = new ArrayList<Long>(1);
        procInstIds.add(procInstId);
        // Checked in both branches; when it returns true, update ends up disabled even if the step
        // above enabled it.
        if (ProcessInstancePluginUtil.isSuspendParticipantAvailable(procInstIds)) {
            getView().setEnable(Boolean.FALSE, DYNAMIC_UPDATE_PROCINST);
        }
    }

    /**
     * 按钮权限控制
     *
     * @param procInstId 流程实例id
     */
    private void showButton(Long procInstId) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "47150e89000000ac"),
                BAR_ERROR_MESSAGE);
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "0YS1GTBP53D6"),
                BAR_SUSPEND);
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "/8M3MNJNJZE5"),
                BAR_REVOKE_SUSPEND);
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "018KF2ZNSR7J"),
                DYNAMIC_UPDATE_PROCINST);
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "/8M3RG6213GO"),
                ABANDON);
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "05VKOWGDW44="),
                CURTASK);

        boolean hasPermision = PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                "wf_execution", "/ENE0FKRAB0O");
        if (hasPermision) {
            this.getView().setVisible(Boolean.TRUE, BAR_PROCESS_SALUTION);
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            HistoricProcessInstanceEntity processInstance = wfService.getHistoryService()
                    .getHistoricProcessInstance(procInstId);
            // Configuration stays visible but is disabled when the definition id equals the fixed
            // id below or the instance is an auto-test version.
            Long procDefId = processInstance.getProcessDefinitionId();
            if (!"886006942529487872".equals(String.valueOf(procDefId))
                    && !ViewFlowchartUtil.isAutoTestVersion(procInstId)) {
                this.getView().setEnable(Boolean.TRUE, BAR_PROCESS_SALUTION);
            } else {
                this.getView().setEnable(Boolean.FALSE, BAR_PROCESS_SALUTION);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, BAR_PROCESS_SALUTION);
        }

        // Shares the permission item used for the error-message button and the operation-log
        // check.
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "47150e89000000ac"),
                TRANSFERLOG);
        this.getView().setVisible(
                PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac",
                        "wf_execution", "/8M3P61RNHXZ"),
                SKIP);
    }

    // Reloads the flowchart for the id in the model. It first confirms the instance still exists
    // in history and shows "process deleted" otherwise. getDesignerInitData is rerun, so all
    // button state is recomputed too.
    public void refreshPage() {
        Long procInstId = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        HistoricProcessInstanceEntity processInstance = wfService.getHistoryService()
                .getHistoricProcessInstance(procInstId);
        if (null == processInstance) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("流程已删除。 ", "WorkflowViewFlowchartPlugin_7", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        this.getView().updateView();
        WorkflowDesigner designer = (WorkflowDesigner) this.getControl(WORKFLOW_DESIGNER);
        Map<String, Object> params = new HashMap<>();
        params.put("procInstId", this.getModel().getValue(PROCINSTID));// 要查看的流程实例id
        try {
            // Clears the designer's recorded state before the new data is opened.
            designer.cleanRecordsState();
            // 加载流程图和流转信息
            Map<String, Object> initData = getDesignerInitData(params);
            if (initData != null) {
                // 更新流程节点背景时使用
                String variables = this.getPageCache().get(VARIABLES);
                // The map from updateProcInstId is merged over the fresh data, then procInstId is
                // put back, so the model's current id wins over any procInstId key in the cached
                // map.
                if (WfUtils.isNotEmpty(variables)) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(variables, Map.class);
                    initData.putAll(data);
                    initData.put("procInstId", this.getModel().getValue(PROCINSTID));
                }
                designer.open("WorkflowModel", initData);
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("获取流程流转信息出错! ", "WorkflowViewFlowchartPlugin_1",
                                    "bos-wf-formplugin", new Object[] {}) + e.getMessage());
        }
    }

    // Handles results of dialogs opened by the toolbar. The skip-node dialog returns the target
    // node id under "id" and the source under "srcId". The abandon dialogs only report or pass on
    // their result.
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && returnData instanceof Map) { // 接收id返回值
            Map<String, String> ret = (Map<String, String>) returnData;
            if (ret == null || ret.isEmpty()) {
                return;
            }
            Long pk = Long.valueOf((String) this.getModel().getValue(PROCINSTID));
            if (pk == null) {
                return;
            }

            String destId = ret.get("id");
            String srcId = ret.get("srcId");
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            try {
                // The ids are cached before the jump, because the suspended-process path below
                // leaves them there for skipSuspend.
                this.getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
                this.getPageCache().put(DESTNODEID, destId);
                this.getPageCache().put(SRCID, srcId);
                wfService.getManagementService().jumpToNode(pk, destId, srcId);
                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("跳转成功！", "WorkflowViewFlowchartPlugin_5", "bos-wf-formplugin",
                                        new Object[] {}),
                                3000);
                this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                this.getPageCache().remove(DESTNODEID);
                this.getPageCache().remove(SRCID);
            } catch (Exception ex) {
                // Every failure other than a suspended process is reported and logged, and the
                // cached node ids are cleared.
                ErrorCode code = ex instanceof KDException ? ((KDException) ex).getErrorCode() : null;
                // Only a KDException carrying the processSuspend code leads to the confirmation;
                // everything else takes the error branch.
                if (code != null && WFErrorCode.processSuspend().equals(code)) {
                    this.getView().showConfirm(ex.getMessage(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(JUMPSUSPEND));
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("跳转失败，失败原因为：", "WorkflowViewFlowchartPlugin_6",
                                    "bos-wf-formplugin", new Object[] {}) + ex.getMessage());
                    log.error(WfUtils.getExceptionStacktrace(ex));
                    this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                    this.getPageCache().remove(DESTNODEID);
                }
            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {// 废弃
            this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
        } else if ("wf_adminabandon_option".equals(e.getActionId())) {// 管理员废弃选择弹框
            // Passes the id string as stored in the model, together with the option chosen in the
            // admin abandon dialog.
            String id = (String) this.getModel().getValue(PROCINSTID);
            ProcessInstancePluginUtil.adminAbandonOpionCallback(getView(), id, returnData);
        }
    }

    // Acts only when the user answered Yes; other answers do nothing.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = (String) this.getModel().getValue(PROCINSTID);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case JUMPSUSPEND:
                    // The page cache still holds the instance, target and source ids written
                    // before the failed jump.
                    ProcessInstancePluginUtil.skipSuspend(this.getView(), this.getPageCache());
                    break;
                case BAR_SUSPEND:
                    // Suspension is confirmed only when an id is present, wrapping it in a
                    // one-element list with the flag false.
                    if (!WfUtils.isEmpty(id)) {
                        List<Long> pkValues = new ArrayList<>();
                        pkValues.add(Long.valueOf(id));
                        ProcessInstancePluginUtil.confirmSuspend(this.getView(), pkValues, false, this);
                    }
                    break;
                case ABANDON:
                    // Unlike suspension, the id is passed without an emptiness check.
                    ProcessInstancePluginUtil.realAbandon(this.getView(), id);
                    break;
                default:
                    break;
            }
        }
    }

    // Called from the designer side with a new instance id and its data. The data is kept as JSON
    // so later refreshes can merge it. The id is stored first, because the button checks that
    // follow read it from the model.
    @Override
    public void updateProcInstId(String procInstId, Map<String, Object> data) {

        this.getModel().setValue(PROCINSTID, procInstId);
        this.getPageCache().put(VARIABLES, SerializationUtils.toJsonString(data));
        // 判断父流程Id 是否存在，是否显示返回父流程按钮
        this.showBackToParentProcessButton();
        this.switchButtonVisibility(Long.valueOf(procInstId));
        changeButtonState();// 挂起和解挂按钮激活状态控制
    }

    // Hides the precompute button for auto-test instances, terminated instances and the BizFlow
    // process type, and shows it otherwise; the immediate button is not touched here.
    private void showPrecomputatorButton(Long procInstId) {
        if (ViewFlowchartUtil.isAutoTest(procInstId) || ViewFlowchartUtil.isTerminate(procInstId)
                || ProcessType.BizFlow.name().equals(ViewFlowchartUtil.getWorkFlowType(procInstId))) {
            this.getView().setVisible(Boolean.FALSE, BTNPRECOMPUTATOR);
        } else {
            this.getView().setVisible(Boolean.TRUE, BTNPRECOMPUTATOR);
        }
    }

    // Precompute visibility is always refreshed. Without the cached admin flag, BUTTONS keep
    // whatever visibility they had. With it, a terminated instance hides the whole set and any
    // other instance shows the whole set.
    protected void switchButtonVisibility(Long procInstId) {
        this.showPrecomputatorButton(procInstId);
        if ("true".equals(this.getPageCache().get(SHOWADMINBUTTONS))) {
            if (ViewFlowchartUtil.isTerminate(procInstId)) {
                this.getView().setVisible(Boolean.FALSE, BUTTONS);
            } else {
                this.getView().setVisible(Boolean.TRUE, BUTTONS);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the admin flag from the page cache when the form closes.
        this.getPageCache().remove(SHOWADMINBUTTONS);
    }

}
