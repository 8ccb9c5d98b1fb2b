/*
 * Drives a workflow task-center list: it builds list columns, enables batch buttons from the
 * states of the selected tasks, and sends each action to the matching workflow form. Those actions
 * are handling, batch approval, transfer, circulation, reminders, bill viewing and operation-log
 * viewing. Multi-step actions span several events: a check either opens a form whose close
 * callback id is dispatched in closedCallBack, or asks a question whose answer returns in
 * confirmCallBack. Between those steps the task ids and batch operation type are parked in the
 * page cache. Most result handlers end in refreshData, which clears the selection, reloads the
 * parent navigation bar and reloads the list. getFilterSql and its helpers separately turn
 * QFilters into a parameterized SQL condition, using a map from form fields to columns.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MulComboListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.MessageCenterPlugin;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * Extends the list plugin and answers confirm dialogs itself. Several string constants below serve
 * at once as page-cache keys, confirm callback ids and close callback ids, so renaming one has to
 * be matched in closedCallBack, confirmCallBack and every getPageCache lookup.
 */
public class WorkflowTCDataPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * SQL fragments used by getFilterSql and analizFilter; the surrounding spaces matter because
     * clauses are concatenated with no other separator.
     */
    private static final String LIKE = " like ";

    private static final String AND = " AND ";

    private static final String SCENES = "scenes";

    private static final String FOLDER_ID = "folderId";

    private static final String ENTITY_NUMBER = "entityNumber";

    /**
     * Close callback id for single-task approval pages; closedCallBack reloads the list when it
     * arrives.
     */
    private static final String APPROVALPAGELISTCALLBACK = "approvalpagelistcallback";

    private static final String WORKFLOW_TC_DATA_PLUGIN_5 = "WorkflowTCDataPlugin_5";

    protected Log logger = LogFactory.getLog(this.getClass());

    private static final String WF_TASKREMINDER = "wf_taskreminder";

    private static final String WF_TRANSFERTOHANDLETASK = "wf_transfertohandletask";

    private static final String EXPORTEXCEL = "exportexcel";

    /**
     * The same text is used in three ways: as the close callback id of the batch approval form, as
     * the confirm callback id of the mixed-task question, and as the page-cache key holding the
     * comma-separated task ids between that question and its answer.
     */
    private static final String APPROVALPAGEFORBATCHCALLBACK = "approvalPageForBatchcallback";

    /**
     * Confirm callback id for the question about unfinished coordinate tasks; confirmCallBack
     * reads the ids back from the page-cache key taskids.
     */
    private static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";

    private static final String TRANSFER = "transfer";
    private static final String DELEGATE = "delegate";

    /**
     * Page-cache key for the batch operation type; beforeShowApprovalPageForBatch compares its
     * value with approve, reject and BTNBATCHHANDLE, and showApprovalPageForBatch passes
     * BTNBATCHHANDLE on as approve.
     */
    protected static final String BTNBATCHOPTYPE = "btnBatchOpType";

    /**
     * Page-cache key for a JSON map from process instance id to the page id of the operation-log
     * list opened for it, so queryAllApprovalRecord can reactivate an open list instead of opening
     * another.
     */
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";

    /**
     * Control keys of the buttons whose enabled or visible state is set in batchOpEnableOrDisable,
     * afterCreateNewData and hideButtons.
     */
    private static final String BTNBATCHAPPROVE = "btnbatchapprove";
    private static final String BTNBATCHREJECT = "btnbatchreject";
    protected static final String BTNBATCHHANDLE = "btnhandle";
    protected static final String BTNDELEGATEHANDLE = "btndelegatehandle";
    protected static final String BTNCOLSE = "btnclose";

    //用于创建特定列的列
    public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths,
                                       String entityNumber) {
        // Builds one list column from a two-element descriptor: arr[0] is the caption and arr[1]
        // is the field name, which also forms the key as key plus field. The flag picks visibility
        // value 0 instead of 13. It is set for the id and active columns, and for entityname only
        // when entityNumber is non-empty. For example, arr {Priority, priorityshow} yields a
        // left-aligned MulComboListColumn with show style 1, key keypriorityshow and visibility
        // 13.
        boolean flag = false;

        //判断当前列是否使用表单实体
        if (WfUtils.isNotEmpty(entityNumber) && ("entityname".equals(arr[1]))) {
            flag = true;
        }

        //当id和active两列
        if ("active".equals(arr[1]) || "id".equalsIgnoreCase(arr[1])) {
            flag = true;
        }

        //创建列对象
        ListColumn listColumn;
        if ("priorityshow".equals(arr[1])) {
            listColumn = new MulComboListColumn();

            ((MulComboListColumn) listColumn).setShowStyle(1);
            listColumn.setTextAlign("left");
        } else {
            listColumn = new ListColumn();
        }

        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setEntityName(entity);
        listColumn.setFieldName(arr[1]);

        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);

        listColumn.setSeq(2);

        //当前列的宽度
        String width = fieldWidths.get(arr[1]);
        // A width is applied only when fieldWidths has a non-empty entry for this field; otherwise
        // no width is set on the column.
        if (WfUtils.isNotEmpty(width)) {
            listColumn.setWidth(new LocaleString(width));
        }

        listColumn.setVisible(flag ? 0 : 13);
        return listColumn;
    }

    //获取上一级页面
    private IFormView getTargetView() {
        // Returns the form that opened this list; showBill opens bills on it when a tab control
        // view is found.
        return this.getView().getParentView();
    }

    //获取选择的哪一行
    public ListSelectedRowCollection getSelectedRow() {
        // Single-row variant of getSelectedRows. It returns null after a tip both when nothing is
        // selected (that tip comes from getSelectedRows) and when more than one row is selected,
        // where the tip shows the count; selecting 3 rows, for example, shows [3]. A non-null
        // result therefore always holds exactly one row.
        ListSelectedRowCollection rows = this.getSelectedRows();

        //如果选择多行提示只能选择一行
        if (null != rows && 1 < rows.size()) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "WorkflowTCDataPlugin_2", "bos-wf-formplugin", new Object[0]),
                            rows.size()));
            rows = null;
        }
        return rows;
    }

    //获取选择的多行
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        // Overrides the base lookup so that a missing or empty selection shows the no-data tip and
        // comes back as null; callers check only for null, never for an empty collection.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
            rows = null;
        }
        return rows;
    }

    //传阅按钮的可用性
    protected void circulateEnableOrDisable(List<Long> taskIds) {
        // Enables the circulate button only when the task service reports that every given task
        // allows circulation.
        if (this.getTaskService().isAllTasksAllowCirculate(taskIds))
            this.getView().setEnable(Boolean.TRUE, new String[]{"btncirculated"});
        else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncirculated"});
        }
    }

    //是否可以批量操作
    protected void batchOpEnableOrDisable(List<Long> taskIds) {
        // Sets the batch button states from the wf_task rows for the given ids. Each non-empty
        // batchop value is read as two dash-separated flags, approve then reject, and a 0 in
        // either place for any task disables that button. For example, tasks with 1-0 and 1-1 keep
        // approve enabled and disable reject. Close stays enabled only if every task has handle
        // state unConverted. When the query returns no rows, no button state changes.
        QFilter q1 = new QFilter("id", "in", taskIds);
        DynamicObjectCollection tasks =
                QueryServiceHelper.query("wf_task", "batchop,handlestate,source", new QFilter[]{q1});
        if ((null != tasks) && (!tasks.isEmpty())) {
            boolean enableBatchApprove = true;
            boolean enableBatchReject = true;
            boolean enableClose = true;
            for (DynamicObject obj : tasks) {
                String batchOp = obj.getString("batchop");
                if (WfUtils.isNotEmpty(batchOp)) {
                    String[] batchOpParts = batchOp.split("-");
                    if ("0".equals(batchOpParts[0])) {
                        enableBatchApprove = false;
                    }
                    if ("0".equals(batchOpParts[1])) {
                        enableBatchReject = false;
                    }
                }
                String handleState = obj.getString("handlestate");
                if (!"unConverted".equals(handleState)) {
                    enableClose = false;
                }
            }
            this.getView().setEnable(Boolean.valueOf(enableBatchApprove), new String[]{BTNBATCHAPPROVE});
            this.getView().setEnable(Boolean.valueOf(enableBatchReject), new String[]{BTNBATCHREJECT});
            this.getView().setEnable(Boolean.valueOf(enableClose), new String[]{BTNCOLSE});

            // One task whose source is not wf (compared ignoring case) marks the selection as
            // custom. That disables the flow graph and overrides the three batch buttons set above
            // to disabled; for an all-wf selection the earlier flags stand.
            boolean isCustomTask = false;
            for (DynamicObject obj : tasks) {
                if (!obj.getString("source").equalsIgnoreCase("wf")) {
                    isCustomTask = true;
                    break;
                }
            }

            if (isCustomTask) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"btnflowgraph"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"btnflowgraph"});
            }
            this.getView().setEnable(Boolean.valueOf((!isCustomTask) && enableBatchApprove), new String[]{BTNBATCHAPPROVE});
            this.getView().setEnable(Boolean.valueOf((!isCustomTask) && enableBatchReject), new String[]{BTNBATCHREJECT});
            this.getView().setEnable(Boolean.valueOf((!isCustomTask) && enableClose), new String[]{BTNCOLSE});
        }
    }

    //显示传阅页面
    protected void showCirculationPage() {
        // Opens the circulation form modally for the one selected task; with zero or several rows
        // getSelectedRow has already shown a tip and nothing opens. The close callback id
        // showCirculationPage makes closedCallBack report success when the form returns data.
        ListSelectedRowCollection rows = getSelectedRow();
        if ((rows != null) && (rows.size() == 1)) {
            Long taskId = (Long) rows.get(0).getPrimaryKeyValue();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("taskid", taskId);
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setFormId("wf_taskcirculation");
            para.setCaption(String.format(ResManager.loadKDString("任务%s", "WorkflowTCDataPlugin_3", "bos-wf-formplugin", new Object[0]),
                    new Object[]{WfConfigurationUtil.getCirculationName()}));
            para.setCustomParams(customParams);
            para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
            para.setHasRight(true);
            para.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
            logger.info("showForm-parameters:" + para);
            this.getView().showForm(para);
        }
    }

    /**
     * Runs the coordinate-record checks before batch approval; primary keys are converted to Long
     * through their string form. A selection containing a coordinate record is refused outright. A
     * selection with unfinished coordinate records asks the user first, parking the ids as JSON in
     * the page cache because the answer arrives later in confirmCallBack. Otherwise the category
     * checks follow directly.
     */
    protected void batchHandleData(ListSelectedRowCollection rows) {
        Object[] primarykeys = rows.getPrimaryKeyValues();
        List<Long> taskIds = new ArrayList(primarykeys.length);
        for (Object primarykey : primarykeys) {
            taskIds.add(Long.valueOf(primarykey.toString()));
        }

        boolean isContainCoordinateRecored = CoordinateRecordUtil.getIsContainCoordinateRecored(taskIds);
        if (isContainCoordinateRecored) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("当前包含%s任务，无法批量审批！", "WorkflowTCDataPlugin_21", "bos-wf-formplugin", new Object[0]), new Object[]{WfConfigurationUtil.getCoordinateName()}),
                    Integer.valueOf(3000));
            return;
        }

        boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskIds);
        if (isExistUndoCoordinateRecord) {
            getPageCache().put("taskids", SerializationUtils.toJsonString(taskIds));
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("当前任务包含未处理的%s任务，是否继续提交？", "WorkflowTCDataPlugin_20", "bos-wf-formplugin", new Object[0]), new Object[]{WfConfigurationUtil.getCoordinateName()}),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_ISCONTAINUNDOCOORDINATE));
            return;
        }

        this.beforeShowApprovalPageForBatch(taskIds);
    }

    /**
     * With more than one row, records BTNBATCHHANDLE as the batch type and goes to
     * batchHandleData. A single row is reloaded from wf_hitaskinst to see whether it still exists.
     * A missing row shows a tip and refreshes; a BillTask is pushed through its processing page;
     * any other category opens the approval page, whose close callback reloads the list.
     */
    public void handleData() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows != null) {
            if (rows.size() > 1) {
                getPageCache().put(BTNBATCHOPTYPE, BTNBATCHHANDLE);
                batchHandleData(rows);
            } else {
                Long taskId = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                if (taskInfo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前这条数据可能被其他人处理，小云为您刷新页面，获取最新数据。", "WorkflowTCDataPlugin_5", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                    refreshData();
                } else if ("BillTask".equals(taskInfo.getString("category"))) {
                    List<Long> taskIds = new ArrayList();
                    taskIds.add(Long.valueOf(taskInfo.getLong("id")));
                    WorkflowTCDataPluginUtil.manualPush(taskIds, taskInfo.getString("processingpage"), this, "btnhandle");

                } else {
                    WorkflowTCDataPluginUtil.showApprovalPage(taskId, getView(), getApprovalCallBack(), "toHandle");
                }

                // Clears the selection after every single-row outcome, including the missing-task
                // case, where refreshData has already cleared it once.
                WorkflowTCDataPluginUtil.clearSelectData(getView());
            }
        }
    }

    /**
     * Sorts the tasks by category into bill, user-only and approval counts and decides which batch
     * path applies. The category query must return one row per id; a null or differently sized
     * result shows a retry tip and stops.
     */
    private void beforeShowApprovalPageForBatch(List<Long> taskIds) {
        int userCount = 0;
        int auditCount = 0;

        int billConnt = 0;

        DynamicObjectCollection collection = getTaskService().findTaskCategorysByTaskIds(taskIds.toArray(new Long[taskIds.size()]));
        if ((null == collection) || (collection.size() != taskIds.size())) {
            this.getView().showTipNotification(ResManager.loadKDString("刷新列表后重试。", "WorkflowTCDataPlugin_29", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
            return;
        }

        Object id = null;
        Object category = null;
        StringBuilder taskids = new StringBuilder();

        boolean isSameBoptTask = true;

        String processingPage = null;
        for (DynamicObject obj : collection) {
            id = obj.get("id");
            category = obj.get("category");

            if (BpmnModelUtil.instanceofBillTask((String) category)) {
                billConnt++;
            } else if (BpmnModelUtil.instanceofUserTaskOnly((String) category)) {
                userCount++;
            } else {
                auditCount++;
            }

            String taskDefKey = obj.getString("taskdefinitionkey");
            Long procInstId = obj.getLong("processinstanceid");
            // A task breaks the same-bopt condition when its non-null definition key differs from
            // the first row's, or when its process instance differs from the first row's. Because
            // && binds tighter than ||, the instance check applies even when the key is null.
            if ((taskDefKey != null)
                    && (!taskDefKey.equals(collection.get(0).getString("taskdefinitionkey")))
                    || (procInstId.longValue() != collection.get(0).getLong("processinstanceid"))) {
                isSameBoptTask = false;
            }
            // Overwritten on each pass, so the push below uses the processing page of the last row
            // returned.
            processingPage = obj.getString("processingpage");

            // Builds a comma-terminated id list; ids 101 and 102, for example, give 101,102, which
            // is the form handed to the batch approval page.
            taskids.append(id).append(',');
        }

        // Bill tasks block batch approve and batch reject. For batch handling they must make up
        // the whole selection and share one process instance and definition key; they are then
        // pushed together. With any other op type, the bill tasks fall through to the approval
        // checks below.
        if (billConnt > 0) {
            String btnBatchOpType = getPageCache().get(BTNBATCHOPTYPE);
            if ("approve".equals(btnBatchOpType)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前包含单据bopt任务，无法批量同意。", "WorkflowTCDataPlugin_24", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }

            if ("reject".equals(btnBatchOpType)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前包含单据bopt任务，无法批量驳回。", "WorkflowTCDataPlugin_26", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }

            if (BTNBATCHHANDLE.equals(btnBatchOpType)) {
                if ((userCount > 0) || (auditCount > 0)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前包含单据bopt任务和非bopt任务，无法批量处理。", "WorkflowTCDataPlugin_27", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                    return;
                }

                if (!isSameBoptTask) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前所选的bopt任务不是源于同一业务流，无法批量处理。", "WorkflowTCDataPlugin_28", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                    return;
                }

                WorkflowTCDataPluginUtil.manualPush(taskIds, processingPage, this, "btnhandle");
                return;
            }
        }

        // Without approval tasks nothing can be batch approved. With a mix, for example 3 approval
        // and 2 user tasks, the question names both counts, and the ids wait in the page cache
        // until a Yes in confirmCallBack opens the batch page. With approval tasks only, the page
        // opens at once.
        if (0 == auditCount) {
            this.getView().showTipNotification(ResManager.loadKDString("当前无审批类任务，无法批量审批。", "WorkflowTCDataPlugin_22", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));

        } else if (0 < userCount) {

            // This literal equals APPROVALPAGEFORBATCHCALLBACK, the key confirmCallBack reads the
            // id string from.
            getPageCache().put("approvalPageForBatchcallback", taskids.toString());
            String message = String.format(ResManager.loadKDString("其中%s条审批类任务，%s条非审批类任务，是否继续？", "WorkflowTCDataPlugin_23", "bos-wf-formplugin", new Object[0]),
                    new Object[]{Integer.valueOf(auditCount), Integer.valueOf(userCount)});
            this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(APPROVALPAGEFORBATCHCALLBACK));
        } else {
            this.showApprovalPageForBatch(taskids.toString());
        }
    }

    /**
     * Opens the batch approval form modally with the comma-separated ids and the cached operation
     * type, passing a batch handle on as approve. On close, closedCallBack hands the returned data
     * to showApprovalBatchResult.
     */
    private void showApprovalPageForBatch(String taskIds) {
        CloseCallBack callBack = new CloseCallBack(this, APPROVALPAGEFORBATCHCALLBACK);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("批量审批", "WorkflowTCDataPlugin_10", "bos-wf-formplugin", new Object[0]));
        parameter.setCustomParam("taskids", taskIds);
        String btnBatchOpType = getPageCache().get(BTNBATCHOPTYPE);
        if (BTNBATCHHANDLE.equals(btnBatchOpType)) {
            btnBatchOpType = "approve";
        }
        parameter.setCustomParam("batchoptype", btnBatchOpType);
        parameter.setFormId("wf_approvalpage_batch");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the operation log for the single selected row, using its primary key as the process
     * instance id. The cached page for that id is reused when the map has it, the page still
     * exists and a tab control view is found: that page is activated and pushed to the client.
     * Otherwise a bos_list of wf_operationlog filtered on procinstid opens. It appears as a new
     * tab under _submaintab_ when a tab control view exists, or as a non-modal window when not.
     */
    public void queryAllApprovalRecord(ListSelectedRowCollection rows) {
        if ((rows == null) || rows.isEmpty()) {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
        } else if (rows.size() != 1) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "WorkflowTCDataPlugin_2", "bos-wf-formplugin", new Object[0]),
                            rows.size()));
        } else {
            IFormView parentView = this.getView();
            IFormView settingsFormView = DesignerModelUtil.getTabControlView(parentView);
            Long procInstId = (Long) rows.get(0).getPrimaryKeyValue();
            String ids = getPageCache().get(KEY_OPENED_LOG_LIST_ID);
            Map<String, String> idsMap =
                    ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class) : new HashMap();
            String idStr = String.valueOf(procInstId);
            String pageId = null;
            IFormView view = null;
            if (((pageId = idsMap.get(idStr)) != null) && ((view = this.getView().getView(pageId)) != null)
                    && (null != settingsFormView)) {
                view.activate();
                this.getView().sendFormAction(view);
            } else {
                QFilter qFilter = new QFilter("procinstid", "=", procInstId);
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("wf_operationlog");
                parameter.setFormId("bos_list");

                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(qFilter);
                parameter.setListFilterParameter(listFilterParameter);

                if (null != settingsFormView) {
                    parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                    parameter.getOpenStyle().setTargetKey("_submaintab_");
                    parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
                    settingsFormView.showForm(parameter);
                    this.getView().sendFormAction(settingsFormView);
                } else {
                    parameter.getOpenStyle().setShowType(ShowType.NonModal);
                    this.getView().showForm(parameter);
                }
                // Recorded in both display modes; the reuse check above also requires a tab
                // control view.
                idsMap.put(idStr, parameter.getPageId());
                getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
            }
        }
    }

    /**
     * Opens the business bill behind the single selected task inside the wf_openbills form; if a
     * tab for this task is already open, the call ends there. Bill data comes from the task
     * service for the given type. A null result or a bill that no longer exists shows a tip and
     * stops.
     */
    public void showBill(String type) {
        ListSelectedRowCollection rows = this.getSelectedRow();
        if (rows != null) {
            Long taskId = (Long) rows.get(0).getPrimaryKeyValue();
            if (WorkflowTCDataPluginUtil.hasCurrentPageTab(taskId, "showBill", this.getView())) {
                return;
            }
            TaskService taskService = this.getTaskService();
            Map<String, String> billInfo = taskService.getBillForTaskCenter(taskId, type);
            String entitynumber = null;
            String businesskey = null;
            String formkey = null;
            String billType = null;
            String procInstId = null;
            String formkeyview = null;
            String taskDefinitionKey = null;
            if (billInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("您要查看的数据已经不存在，请刷新再试", "WorkflowTCDataPlugin_11", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }
            entitynumber = billInfo.get("entitynumber");
            businesskey = billInfo.get("businesskey");
            formkey = billInfo.get("formkey");
            formkeyview = billInfo.get("formkeyview");
            billType = billInfo.get("billtype");
            procInstId = billInfo.get("processinstanceid");
            taskDefinitionKey = billInfo.get("taskDefinitionKey");

            boolean isBillExist = ORM.create().exists(entitynumber, businesskey);
            if (!isBillExist) {
                this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip(), Integer.valueOf(3000));
            } else {
                // The form key falls back in order: formkey if non-blank, then formkeyview, then
                // the entity number. With blank formkey and formkeyview and entity number X, for
                // example, form X opens.
                if ((null == formkey) || (0 == formkey.trim().length())) {
                    if (!WfUtils.isEmptyString(formkeyview))
                        formkey = formkeyview;
                    else {
                        formkey = entitynumber;
                    }
                }
                // An empty form key or business key that is still left after the fallback is
                // treated as stale data: a tip shows and the list reloads.
                if ((WfUtils.isEmpty(formkey)) || (WfUtils.isEmpty(businesskey))) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前这条数据可能被其他人处理，小云为您刷新页面，获取最新数据。", "WorkflowTCDataPlugin_5", "bos-wf-formplugin", new Object[0]),
                            Integer.valueOf(3000));
                    refreshData();
                    return;
                }

                String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                IFormView settingsFormView = this.getTargetView();
                FormShowParameter para_base = new FormShowParameter();
                // Passes the list context so the wrapper form can work with the bill and its task:
                // selected rows, row id, list form id, type, process instance and task ids. pkId
                // is derived by WfUtils from the business key and entity number.
                para_base.getCustomParams().put("source", "taskmonitor");
                para_base.getCustomParams().put("rows", rows);
                para_base.getCustomParams().put("rowId", taskId);
                para_base.getCustomParams().put("pkId", WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
                para_base.getCustomParams().put("BillFormId", billFormId);
                para_base.getCustomParams().put("type", type);
                para_base.getCustomParams().put("procInstId", procInstId);
                para_base.getCustomParams().put("taskId", taskId);
                para_base.setCustomParam("taskDefinitionKey", taskDefinitionKey);
                para_base.setCustomParam("formkey", formkey);
                para_base.setCustomParam("businessKey", businesskey);
                para_base.setCustomParam("entityNumber", entitynumber);

                // ServiceAppId is added only when an app id is found for the entity.
                String appId = WfUtils.getAppIdForEntity(entitynumber);
                if (WfUtils.isNotEmptyString(appId)) {
                    para_base.getCustomParams().put("ServiceAppId", appId);
                }
                para_base.getCustomParams().put("formId", formkey);
                String name = WfUtils.getEntityNameProperty(formkey, billType).getLocaleValue();
                para_base.setCaption(name);
                para_base.setCustomParam("listView", this.getView().getPageId());
                para_base.setFormId("wf_openbills");

                // With a tab control view, the page id is derived from the task id and the
                // showBill key, the same pair given to hasCurrentPageTab above, and the bill opens
                // as a new tab on the parent view. Without one, it opens non-modally from this
                // list.
                IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
                if (null != parentView) {
                    para_base.setPageId(WorkflowTCDataPluginUtil.getPageId(taskId, "showBill", parentView));
                    para_base.getOpenStyle().setTargetKey(WorkflowTCDataPluginUtil.getTargetTab());
                    para_base.getOpenStyle().setShowType(ShowType.NewTabPage);
                    settingsFormView.showForm(para_base);
                    this.getView().sendFormAction(settingsFormView);
                } else {
                    para_base.getOpenStyle().setShowType(ShowType.NonModal);
                    this.getView().showForm(para_base);
                }
            }
        }
    }

    /**
     * Starts a transfer for the selected tasks. Rows are read straight from the list view, so this
     * method shows its own tip instead of the one getSelectedRows would show. Only a single task
     * with a coordinate record opens the coordinate transfer form, closing under
     * coordinateTransfer. Any other selection, including several coordinate tasks, opens the
     * general transfer form with the id list and closes under transfer.
     */
    protected void showTaskTransfer() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if ((rows == null) || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据", "WorkflowTCDataPlugin_12", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
            return;
        }
        List<Long> taskIds = new ArrayList();
        for (ListSelectedRow listSelectedRow : rows) {
            Long taskId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskIds.add(taskId);
        }

        if ((taskIds.size() == 1)
                && (CoordinateRecordUtil.getIsContainCoordinateRecored(taskIds))) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_taskcoordinate");
            parameter.setCaption(String.format(ResManager.loadKDString("%s任务%s", "WorkflowTCDataPlugin_25", "bos-wf-formplugin", new Object[0]),
                    new Object[]{WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()}));
            HashMap customParams = new HashMap();
            customParams.put("taskid", taskIds.get(0));
            customParams.put("is_taskcoordinate", String.valueOf(true));
            parameter.setCustomParams(customParams);
            parameter.setCloseCallBack(new CloseCallBack(this, "coordinateTransfer"));
            this.getView().showForm(parameter);
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(WF_TRANSFERTOHANDLETASK);
            parameter.setCaption(String.format(ResManager.loadKDString("任务%s", "WorkflowTCDataPlugin_3", "bos-wf-formplugin", new Object[0]),
                    new Object[]{WfConfigurationUtil.getTransferName()}));
            parameter.setCustomParam("taskIds", taskIds);
            parameter.setCloseCallBack(new CloseCallBack(this, "transfer"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Clears the selection, refreshes the navigation bar of the parent form when that form has one
     * and sends the parent's actions to the client, then reloads this list.
     */
    public void refreshData() {
        WorkflowTCDataPluginUtil.clearSelectData(this.getView());

        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            WFNavigationBar bar = (WFNavigationBar) parentView.getControl("wfnavigationbarap");
            if (null != bar) {
                bar.refreshData(parentView);
                this.getView().sendFormAction(parentView);
            }
        }
        ((IListView) this.getView()).refresh();
    }

    /**
     * Sends a reminder for the single selected row, whose primary key is used as an execution id.
     * A missing execution shows the may-have-been-handled tip and refreshes the list. Otherwise
     * the reminder check runs in query mode. A non-empty message in its result is shown as is; an
     * empty message opens wf_taskreminder with the execution id and the allUserName text. A null
     * or empty result opens nothing. Any exception is logged with its message only, and nothing is
     * shown to the user.
     */
    public void msgReminders(String type) {
        try {
            ListSelectedRowCollection rows = this.getSelectedRow();
            if (rows == null) {
                return;
            }
            Long executionId = (Long) rows.get(0).getPrimaryKeyValue();
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            ExecutionEntity e = (ExecutionEntity) wfService.getRepositoryService().findEntityById(
                    executionId, "wf_execution");
            if (e != null) {
                Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(
                        executionId, new LocaleString(""), "query");
                if ((null != returnInfo) && (0 != returnInfo.size())) {
                    Object message = returnInfo.get("message");
                    if (!WfUtils.isEmptyString(message)) {
                        this.getView().showMessage(message.toString());
                    } else {
                        HashMap<String, Object> customParams = new HashMap();
                        customParams.put("executionId", executionId);
                        customParams.put("allUserName", returnInfo.get("allUserName").toString());

                        FormShowParameter para = new FormShowParameter();
                        para.getOpenStyle().setShowType(ShowType.Modal);
                        para.setFormId(WF_TASKREMINDER);
                        para.setCaption(String.format(ResManager.loadKDString("消息%s", "WorkflowTCDataPlugin_1", "bos-wf-formplugin", new Object[0]),
                                new Object[]{WfConfigurationUtil.getUrgeName()}));
                        para.setCustomParams(customParams);
                        para.setHasRight(true);
                        this.getView().showForm(para);
                    }
                }
                WorkflowTCDataPluginUtil.clearSelectData(this.getView());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前这条数据可能被其他人处理，小云为您刷新页面，获取最新数据。", "WorkflowTCDataPlugin_5", "bos-wf-formplugin", new Object[0]),
                        Integer.valueOf(3000));
                refreshData();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Shows only a coming-soon message.
     */
    public void viewComments(String type) {
        this.getView().showMessage(ResManager.loadKDString("抱歉，正在紧张建设中，敬请期待", "WorkflowTCDataPlugin_14", "bos-wf-formplugin", new Object[0]), "",
                MessageTypes.ComingSoon);
    }

    /**
     * Same coming-soon message as viewComments.
     */
    public void circulated(String type) {
        this.getView().showMessage(ResManager.loadKDString("抱歉，正在紧张建设中，敬请期待", "WorkflowTCDataPlugin_14", "bos-wf-formplugin", new Object[0]), "",
                MessageTypes.ComingSoon);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the close callback id set when each form was opened; an id not listed does
        // nothing. The circulation case reports success only when the form returned data. It names
        // the circulation term from the config center when one is set, and uses a fixed text
        // otherwise.
        String actionId = e.getActionId();
        switch (actionId) {
            case APPROVALPAGELISTCALLBACK:
                refreshData();
                break;

            case APPROVALPAGEFORBATCHCALLBACK:
                this.showApprovalBatchResult(e.getReturnData());
                break;
            case "transfer":
                this.showTransferBatchResult(e.getReturnData());
                break;

            case "coordinateTransfer":
                this.showCoordinateTransferBatchResult(e.getReturnData());
                break;
            case "showCirculationPage":
                if (e.getReturnData() != null) {
                    String circulationName = WfConfigurationUtil.getCirculationNameFromConfigCenter();
                    if (WfUtils.isNotEmpty(circulationName)) {
                        this.getView()
                                .showSuccessNotification(
                                        String.format(ResManager.loadKDString("%s成功。",
                                                "WorkflowTCDataPlugin_15", "bos-wf-formplugin", new Object[0]),
                                                new Object[]{circulationName}));
                    } else {
                        this.getView()
                                .showSuccessNotification(String.format(ResManager.loadKDString("传阅成功。",
                                        "WorkflowTCDataPlugin_32", "bos-wf-formplugin", new Object[0])));
                    }
                }
                break;

        }

    }

    /**
     * The coordinate transfer form returns a map whose retmsg is shown as a success notification
     * before the list reloads; other return data, including null, is ignored.
     */
    private void showCoordinateTransferBatchResult(Object returnData) {
        if ((returnData instanceof Map)) {
            JSONObject ret = (JSONObject) returnData;
            this.getView().showSuccessNotification(ret.getString("retmsg"));
            refreshData();
        }
    }

    /**
     * The transfer form returns title and details. When details are present they are shown as the
     * second message argument; otherwise the title is shown alone. The list reloads in both cases,
     * and non-map results such as null are ignored.
     */
    private void showTransferBatchResult(Object returnData) {
        if ((returnData instanceof Map)) {
            Map<String, String> message = (Map) returnData;
            String title = message.get("title");
            String details = message.get("details");
            if (!WfUtils.isEmpty(details)) {
                this.getView().showMessage(title, details, null);
            } else {
                this.getView().showMessage(title);
            }
            refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Runs the base handling first; each branch continues only on a Yes result. The mixed-task
        // question reopens the batch page with the cached id string. The coordinate question
        // reloads the cached JSON id list and resumes the category checks that batchHandleData had
        // deferred.
        super.confirmCallBack(e);
        if ((APPROVALPAGEFORBATCHCALLBACK.equals(e.getCallBackId())) && (MessageBoxResult.Yes.equals(e.getResult()))) {
            this.showApprovalPageForBatch(getPageCache().get("approvalPageForBatchcallback"));
        } else if ((CALLBACK_ISCONTAINUNDOCOORDINATE.equals(e.getCallBackId()))
                && (MessageBoxResult.Yes.equals(e.getResult()))) {
            List<Long> taskIds = SerializationUtils.fromJsonString(getPageCache().get("taskids"), List.class);
            this.beforeShowApprovalPageForBatch(taskIds);
        }
    }

    /**
     * Expects the return data to be a JSON string with successCount, failedCount and, on failure,
     * result. The list is refreshed first, then a summary is shown. For example, 4 successes and 1
     * failure give both counts followed by the result text, while 0 failures leave the result text
     * out.
     */
    private void showApprovalBatchResult(Object returnData) {
        if (null != returnData) {
            refreshData();

            JSONObject jb = (JSONObject) JSON.parse((String) returnData);
            int successCount = jb.getIntValue("successCount");
            int failedCount = jb.getIntValue("failedCount");
            String resultMessage = ResManager.loadKDString("成功:", "WorkflowTCDataPlugin_16", "bos-wf-formplugin", new Object[0])
                    + successCount
                    + ResManager.loadKDString("条，失败:", "WorkflowTCDataPlugin_17", "bos-wf-formplugin", new Object[0])
                    + failedCount + ResManager.loadKDString("条", "WorkflowTCDataPlugin_18", "bos-wf-formplugin", new Object[0]);

            if (failedCount > 0) {
                resultMessage = resultMessage + "，" + jb.getString("result");
            }

            this.getView().showMessage(resultMessage);
        }
    }

    /**
     * Copies launch parameters into the page cache so later handlers can read them, and sets
     * button visibility by mode. A transfer parameter takes precedence over delegate: it hides the
     * batch buttons and delegate handling. Delegate hides the batch buttons and transfer
     * withdrawal; with neither, both special buttons are hidden. Nothing happens when the custom
     * parameter map is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!customParams.isEmpty()) {
            if (!WfUtils.isEmptyString(customParams.get(ENTITY_NUMBER))) {
                getPageCache().put(ENTITY_NUMBER, (String) customParams.get(ENTITY_NUMBER));
            }
            if (!WfUtils.isEmptyString(customParams.get(FOLDER_ID))) {
                getPageCache().put(FOLDER_ID, (String) customParams.get(FOLDER_ID));
            }
            if (customParams.get(SCENES) != null) {
                getPageCache().put(SCENES, customParams.get(SCENES).toString());
            }
            if (!WfUtils.isEmptyString(customParams.get(TRANSFER))) {
                getPageCache().put(TRANSFER, customParams.get(TRANSFER).toString());
                hideButtons();
                this.getView().setVisible(Boolean.FALSE, new String[]{BTNDELEGATEHANDLE});
            } else if (!WfUtils.isEmptyString(customParams.get(DELEGATE))) {
                getPageCache().put(DELEGATE, customParams.get(DELEGATE).toString());
                hideButtons();
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnwithdraw_transfer"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnwithdraw_transfer"});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTNDELEGATEHANDLE});
            }
            // Runs after the mode branch, so for the wf_hitaskinst table type the export button
            // hidden by hideButtons in transfer or delegate mode becomes visible again.
            if ((StringUtils.isNotBlank(customParams.get("tabletype"))) && ("wf_hitaskinst".equals(customParams.get("tabletype")))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{EXPORTEXCEL});
            }
        }
    }

    /**
     * Hides the batch, withdraw, export and transfer buttons for the transfer and delegate modes.
     */
    private void hideButtons() {
        this.getView().setVisible(Boolean.FALSE, new String[]{BTNBATCHHANDLE});
        this.getView().setVisible(Boolean.FALSE, new String[]{BTNBATCHAPPROVE});
        this.getView().setVisible(Boolean.FALSE, new String[]{BTNBATCHREJECT});
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnwithdraw"});
        this.getView().setVisible(Boolean.FALSE, new String[]{EXPORTEXCEL});
        this.getView().setVisible(Boolean.FALSE, new String[]{"btntransfer"});
    }

    /**
     * Each service getter looks up WorkflowService from ServiceFactory on every call rather than
     * keeping it in a field.
     */
    public RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    public TaskService getTaskService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }

    public HistoryService getHistoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getHistoryService();
    }

    public RuntimeService getRuntimeService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRuntimeService();
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancels the row double-click event, so tasks are opened only through the buttons and
        // hyperlinks.
        evt.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the withdraw operation triggers a reload here.
        if ("withdraw".equals(afterDoOperationEventArgs.getOperateKey())) {
            refreshData();
        }
    }

    /**
     * Turns list QFilters into one SQL condition string with ? placeholders plus an ordered
     * parameter list, mapping each form field to its column through formFieldMapSQLFiled. Each
     * clause starts with AND, and the result is a one-entry map from that text to its parameters,
     * or an empty map when nothing was produced. Filters whose field has no mapping are skipped,
     * except match and ftlike searches, which map their own field lists. Parameter order must
     * match placeholder order, so each branch adds values in the same order it writes them.
     */
    protected Map<String, List<Object>> getFilterSql(List<QFilter> filters,
                                                     Map<String, String> formFieldMapSQLFiled) {
        List<Object> params = new ArrayList();

        StringBuffer sb = new StringBuffer();

        List<Object> values = new ArrayList();
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            // An empty-value filter is replaced by a filter that matches null, an empty string or
            // a single space on the same property, which then goes through the branches below.
            if ((f.getValue() instanceof QEmptyValue)) {
                String properties = f.getProperty();
                QFilter EmptyFilter = new QFilter(properties, "is null", null).or(properties, "=", "").or(properties, "=", " ");

                f = EmptyFilter;
            }
            List<String> replacedProperty = new ArrayList();
            // Match and full-text searches carry their value as fields#terms; name,number#abc, for
            // example, searches both fields for abc, and a value without # or without a term part
            // adds nothing. Terms separated by the backspace character are chained: the first
            // opens the AND group, middle terms add OR clauses and the last closes the group.
            if (((f.getCP().equals("match")) || (f.getCP().equals("ftlike")))
                    && (WfUtils.isNotEmptyString(f.getValue()))) {
                String value = f.getValue().toString();
                if (value.contains("#") && value.split("#").length > 1) {
                    String like = value.split("#")[1];
                    String fields = value.split("#")[0];
                    if (like.contains("\b")) {
                        String[] items = like.split("\b");
                        for (int i = 0; i < items.length; i++) {
                            if (i == 0) {
                                analizFilter(formFieldMapSQLFiled, params, sb,
                                        items[i], fields, true, false);
                            } else if (i == items.length - 1) {
                                analizFilter(formFieldMapSQLFiled, params, sb,
                                        items[i], fields, false, true);
                            } else {
                                analizFilter(formFieldMapSQLFiled, params, sb,
                                        items[i], fields, false, false);
                            }
                        }
                        continue;
                    }
                    analizFilter(formFieldMapSQLFiled, params, sb, like, fields,
                            true, true);
                }
            } else if ((f.getProperty() != null)
                    && (formFieldMapSQLFiled.get(f.getProperty()) != null)) {
                // A date comparison writes AND (( column op ? ) and then adds the first nested
                // filter, if there is one, joined by AND or OR. The shared closing parenthesis
                // comes from the append after the branches, and nests after the first are not
                // used.
                if ((f.getValue() instanceof Date)) {
                    sb.append(AND).append(" (( ")
                            .append(formFieldMapSQLFiled.get(f.getProperty())).append(" ")
                            .append(f.getCP()).append(" ? ").append(")");
                    params.add(f.getValue());
                    if (f.getNests(true).size() > 0) {
                        QFilter.QFilterNest qFilterNest = f.getNests(true)
                                .get(0);
                        QFilter q = qFilterNest.getFilter();
                        boolean isAnd = qFilterNest.isAnd();

                        sb.append(" ").append(isAnd ? " AND " : "OR").append(" ( ")
                                .append(formFieldMapSQLFiled.get(q.getProperty())).append(" ")
                                .append(q.getCP()).append(" ? ").append(")");
                        params.add(q.getValue());
                    }
                } else {
                    // Null tests bind no parameter: the value is cleared and the filter's own text
                    // is used, with the property name replaced by its column.
                    if ((f.getCP().contains("is null")) || (f.getCP().contains("is not null"))) {
                        f.__setValue(null);
                        String sqlFiter = f.toString().replaceAll(f.getProperty(),
                                formFieldMapSQLFiled.get(f.getProperty()));
                        sb.append(AND).append("( ").append(sqlFiter)
                                .append(' ');
                    } else {
                        // An IN filter becomes the column, the operator and a placeholder list
                        // through wrapFilter, followed by each nested filter joined by AND or OR.
                        // values collects every bound value in order and is copied into params
                        // once the clause is complete.
                        if ((f.getCP().equals("in")) || (f.getCP().equals("IN"))) {
                            values.clear();
                            sb.append(AND).append("( ");
                            sb.append(
                                    wrapFilter(f.getValue(), f, formFieldMapSQLFiled, values,
                                            replacedProperty));

                            List<QFilter.QFilterNest> ret = f.getNests(true);
                            if ((null != ret) && (!ret.isEmpty())) {
                                for (QFilter.QFilterNest qFilterNest : ret) {
                                    if (qFilterNest.isAnd()) {
                                        sb.append(AND);
                                    } else {
                                        sb.append(" OR ");
                                    }

                                    QFilter q = qFilterNest.getFilter();

                                    if (null != q) {
                                        sb.append(wrapFilter(q.getValue(), q, formFieldMapSQLFiled,
                                                values, replacedProperty));
                                    }
                                }
                            }
                            for (Object o : values) {
                                params.add(o);
                            }
                            sb.append(' ');
                        } else {
                            Object value = f.getValue();

                            values.clear();
                            String sqlFiter = f.toString();
                            logger.info("过滤条件：" + sqlFiter);
                            // Group-number filters are written directly as column op ?, with the
                            // value bound unchanged, except that the one fixed long id checked
                            // here is bound as 0.
                            if ((f.getProperty().equalsIgnoreCase("groupnumber"))
                                    || (f.getProperty().equalsIgnoreCase("groupnumber.id"))) {
                                if (((value instanceof Long))
                                        && (((Long) value).longValue() == 945713897455805440L)) {
                                    value = Integer.valueOf(0);
                                }
                                sb.append(AND).append("( ")
                                        .append(formFieldMapSQLFiled.get(f.getProperty())).append(' ')
                                        .append(f.getCP()).append(" ? ");
                                params.add(value);
                            } else {
                                // Other filters reuse QFilter's text: single quotes are stripped
                                // and property names are swapped for columns. Each collected value
                                // then replaces its first literal occurrence with ?; Pattern flag
                                // 16 is LITERAL. For example, text name = abc with name mapped to
                                // fname becomes fname = ? with abc bound.
                                sqlFiter = sqlFiter.replaceAll("'", "");
                                sqlFiter = wrapFailter(sqlFiter, value, f,
                                        formFieldMapSQLFiled, values, replacedProperty);

                                List<QFilter.QFilterNest> ret = f.getNests(true);
                                if ((null != ret) && (!ret.isEmpty())) {
                                    for (QFilter.QFilterNest qFilterNest : ret) {
                                        QFilter q = qFilterNest.getFilter();
                                        if (null != q) {
                                            sqlFiter = wrapFailter(sqlFiter, q.getValue(), q,
                                                    formFieldMapSQLFiled, values, replacedProperty);
                                        }
                                    }
                                }
                                for (Object o : values) {
                                    sqlFiter = Pattern.compile(String.valueOf(o), 16).matcher(sqlFiter).replaceFirst(" ? ");

                                    params.add(o);
                                }
                                sb.append(AND).append("( ")
                                        .append(sqlFiter).append(' ');
                            }
                        }
                    }
                }
                // Closes the group opened by each mapped-field branch.
                sb.append(") ");
            }
        }

        // An empty builder means no filter produced SQL, so callers receive an empty map.
        if (WfUtils.isNotEmpty(sb.toString())) {
            Map<String, List<Object>> result = new HashMap(1);
            result.put(sb.toString(), params);
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Helper for text-based clauses. It swaps the property for its column in sqlFiter once per
     * property, tracked in replacedProperty. It appends the filter's values to values, spreading
     * lists and arrays and stripping quotes from strings. It writes no placeholders; getFilterSql
     * does that afterwards by locating each value in the text.
     */
    private String wrapFailter(String sqlFiter, Object value, QFilter f,
                               Map<String, String> formFieldMapSQLFiled, List<Object> values,
                               List<String> replacedProperty) {
        String fProperty = f.getProperty();

        if (!replacedProperty.contains(fProperty)) {
            sqlFiter = sqlFiter.replaceAll(fProperty, formFieldMapSQLFiled.get(fProperty));

            replacedProperty.add(fProperty);
        }

        if ((value instanceof List)) {
            values.addAll((List) f.getValue());
        } else if ((value instanceof Object[])) {
            values.addAll(Arrays.asList((Object[]) f.getValue()));
        } else if (value != null) {
            List fValue = new ArrayList();
            if ((value instanceof String)) {
                fValue.add(value.toString().replace("'", ""));
            } else if ((value instanceof QEmptyValue)) {
                fValue.add(value.toString());
            } else {
                fValue.add(value);
            }
            values.addAll(fValue);
        }
        return sqlFiter;
    }

    /**
     * Builds the text of one IN-style clause: column and operator for the first filter on a
     * property, then placeholders for its values, which are appended to values in the same order.
     * A list or array of three values gives (?,?,?), a single value gives ?, and null adds no
     * placeholder. A nested filter on a property already written therefore contributes only
     * placeholders.
     */
    private String wrapFilter(Object value, QFilter f,
                              Map<String, String> formFieldMapSQLFiled, List<Object> values,
                              List<String> replacedProperty) {
        String fProperty = f.getProperty();
        StringBuilder sb = new StringBuilder();
        if (!replacedProperty.contains(fProperty)) {
            sb.append(formFieldMapSQLFiled.get(fProperty));
            sb.append(" ");
            sb.append(f.getCP());
            replacedProperty.add(fProperty);
        }
        if ((value instanceof List)) {
            values.addAll((List) f.getValue());
            sb.append(replaceWithQuestionMark(((List) f.getValue()).size()));
        } else if ((value instanceof Object[])) {
            values.addAll(Arrays.asList((Object[]) f.getValue()));
            sb.append(replaceWithQuestionMark(((Object[]) f.getValue()).length));
        } else if (value != null) {
            List fValue = new ArrayList();
            sb.append(" ? ");
            if ((value instanceof String)) {
                fValue.add(value.toString().replace("'", ""));
            } else {
                fValue.add(value);
            }
            values.addAll(fValue);
        }
        return sb.toString();
    }

    /**
     * Returns a parenthesised list of size placeholders; 3 gives (?,?,?), 1 gives (?), and 0 gives
     * an empty string.
     */
    private String replaceWithQuestionMark(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                sb.append(" (");
            }
            if (i != size - 1) {
                sb.append("?").append(",");
            } else {
                sb.append("?").append(") ");
            }
        }
        return sb.toString();
    }

    /**
     * Appends LIKE clauses for one search term to sb and binds %term% once per clause. fields is
     * either one form field or a comma list; fields missing from the map, or an empty term, add
     * nothing. useAnd opens the group with AND (, otherwise the term joins with OR, and useEnd
     * closes the group. For fields a,b mapped to ca,cb, one term t with both flags gives AND (ca
     * like ? OR ( cb like ? ) ), with %t% bound twice.
     */
    private void analizFilter(Map<String, String> formFieldMapSQLFiled, List<Object> params,
                              StringBuffer sb, String like, String fields, boolean useAnd, boolean useEnd) {
        if (fields.contains(",")) {
            String[] fieldArr = fields.split(",");

            StringBuilder tmp = new StringBuilder();
            for (int i = 0; i < fieldArr.length; i++) {
                String field = formFieldMapSQLFiled.get(fieldArr[i]);
                if ((WfUtils.isNotEmpty(field)) && (WfUtils.isNotEmpty(like))) {
                    if ((tmp.length() > 0) && (tmp.toString().endsWith(" OR "))) {
                        tmp.append("( ").append(field).append(' ').append(LIKE)
                                .append(" ? ").append(") OR ");
                        params.add("%" + like + "%");
                    } else {
                        if (useAnd) {
                            tmp.append(" AND (").append(field).append(LIKE)
                                    .append(" ? ").append(" OR ");
                        } else {
                            tmp.append(" OR (").append(field).append(LIKE)
                                    .append(" ? ").append(" ) OR ");
                        }
                        params.add("%" + like + "%");
                    }
                }
            }
            // When a clause was written, the builder ends with OR plus a space; cutting three
            // characters drops the OR and keeps the space before the optional closing parenthesis.
            if ((tmp.length() > 0) && (tmp.toString().endsWith(" OR "))) {
                String end = useEnd ? ")" : "";
                sb.append(tmp.substring(0, tmp.length() - 3)).append(end);
            } else {
                sb.append("");
            }
        } else if (WfUtils.isNotEmpty(formFieldMapSQLFiled.get(fields))) {
            // Single-field form with the same opening and trimming, producing for example AND ( cf
            // like ?, with the closing ) added only when useEnd is set.
            StringBuilder tmp = new StringBuilder();
            if (useAnd) {
                tmp.append(" AND ( ").append(formFieldMapSQLFiled.get(fields))
                        .append(LIKE).append(" ?  ").append(" OR ");
            } else {
                tmp.append(" OR ( ").append(formFieldMapSQLFiled.get(fields))
                        .append(LIKE).append(" ? ) ").append(" OR ");
            }
            params.add("%" + like + "%");
            if ((tmp.length() > 0) && (tmp.toString().endsWith(" OR "))) {
                String end = useEnd ? ")" : "";
                sb.append(tmp.substring(0, tmp.length() - 3)).append(end);
            } else {
                sb.append("");
            }
        }
    }

    /**
     * Close callback for approval pages, bound to a new MessageCenterPlugin with the
     * APPROVALPAGELISTCALLBACK id rather than to this plugin.
     */
    public CloseCallBack getApprovalCallBack() {
        return new CloseCallBack(new MessageCenterPlugin(), APPROVALPAGELISTCALLBACK);
    }

    /**
     * Opens the approval page for the focused row's task id in the given view. When
     * showApprovalPage reports that the task no longer exists, a tip asks for a refresh. The
     * hyperlink's default action is always cancelled.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args, IFormView view, String type) {
        IListView lv = (IListView) this.getView();
        Boolean isTaskExist = WorkflowTCDataPluginUtil.showApprovalPage((Long) lv.getFocusRowPkId(), view,
                this.getApprovalCallBack(), type);
        if (!isTaskExist) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前这条数据可能已经变更，请刷新后再查看", "WorkflowTCDataPlugin_19", "bos-wf-formplugin", new Object[0]),
                    Integer.valueOf(3000));
        }
        args.setCancel(true);
    }
}
