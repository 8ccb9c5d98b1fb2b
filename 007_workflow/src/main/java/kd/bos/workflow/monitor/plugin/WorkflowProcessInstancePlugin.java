/*
 * Manages audit-flow process instances in a list form. The list shows only rows with scope "1" of
 * the audit-flow type. Toolbar clicks are routed by item key to actions on the selected rows, and
 * most of the work is handed to ProcessInstancePluginUtil. Actions that need a confirmation or a
 * child form store the target instance id or node ids in the page cache first. They finish later
 * in confirmCallBack or closedCallBack, which read those entries and remove them. Toolbar clicks,
 * row clicks and operations all first check that workflow is in service, and several actions also
 * check a specific permission of the current user on wf_execution.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * 流程实例管理(新) 表单插件.
 */
public class WorkflowProcessInstancePlugin extends WorkflowTCDataPlugin {

  public final static String HIDDEN_DEAD_LETTER_JOB_FILTER = "hiddenDeadLetterJobFilter";

  private static final String BTN_TRANSFER = "transfer";
  /**
   * Page cache key for the instance chosen for abandoning. abandon writes it for non-business
   * flows, abandonConfirm reads it, and the wf_adminabandon_option branch of closedCallBack reads
   * it and then removes it.
   */
  private String CURRENT_PROCESSINSTANCE_ID = "current_processInstance_id";

  /**
   * 抛错信息.
   */
  private static final String BAR_ERROR_MESSAGE = "barerrormessage";
  /**
   * 撤销挂起.
   */
  private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
  /**
   * 流程实例挂起.
   */
  private static final String BAR_SUSPEND = "suspend";
  /**
   * 刷新.
   */
  private static final String BARREFRESH = "barrefresh";
  /**
   * 跳过.
   */
  private static final String BAR_SKIP = "skip";
  /**
   * 废弃.
   */
  private static final String BAR_FORCETERMINATE = "feiqi";

  /**
   * 查看转办日志
   */
  private static final String TRANSFERLOG = "transferlog";

  /**
   * 查看单据
   */
  private static final String BTNBILL = "btnbill";

  /**
   * 查看当前任务
   */
  private static final String CURTASK = "curtask";

  /**
   * 查看审批流配置
   */
  private static final String BAR_PROCESS_SALUTION = "barprocesssalution";

  /**
   * 跳过挂起
   */
  private static final String JUMPSUSPEND = "jumpSuspend";

  /**
   * 跳过页面缓存-流程实例ID
   */
  private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
  /**
   * 跳过页面缓存-目标节点id
   */
  private static final String DESTNODEID = "DESTNODEID";
  /**
   * 跳过页面缓存-原始节点id
   */
  private static final String SRCID = "SRCID";
  /**
   * 拉取流程实例
   */
  private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
  /**
   * 操作日志
   */
  private static final String BAR_OPERATELOG = "baroperatelog";

  @Override
  public void initialize() {
    // The base plugin initializes first, and only then is the list filter fixed on the billlistap
    // control.
    super.initialize();
    BillList list = (BillList) getView().getControl("billlistap");
    // Keeps the list to rows whose scope is "1" and whose processtype equals the AuditFlow enum
    // name. For example, a row with processtype "BizFlow" is never listed here.
    QFilter filter = new QFilter("scope", "=", "1").and("processtype", "=",
        ModelType.AuditFlow.name());
    list.setFilter(filter);
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    // The organization filter is added only when WfAdminUtil says data must be filtered. It is
    // applied after the base plugin has handled the event.
    if (WfAdminUtil.needFilterData()) {
      WfAdminUtil.addWfOrgFilter(e, "wf_execution");
    }
  }

  /**
   * Nothing happens unless workflow is in service. The selection is read once before the switch,
   * and most handlers get these same rows. transfer and confirmSuspend read the selection again
   * themselves. Item keys that match no case are ignored.
   */
  public void itemClick(final ItemClickEvent evt) {
    // 入口检查当前应用的工作流是否为在服务状态
    if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
      return;
    }
    String key = evt.getItemKey();

    IListView view = ((IListView) this.getView());
    final ListSelectedRowCollection rows = view.getSelectedRows();
    switch (key) {
      case BARREFRESH:
        refresh();
        break;
      case BAR_ERROR_MESSAGE:
        // 打开抛错信息列表
        openErrorMSGList(rows);
        break;
      case BAR_SUSPEND:
        // 挂起
        suspend(rows);
        break;
      case BAR_REVOKE_SUSPEND:
        // 解挂
        revokeSuspend(rows);
        break;
      case BTN_TRANSFER:
        transfer();
        break;
      case BAR_SKIP:
        // 跳过
        skip(rows);
        break;
      case BAR_FORCETERMINATE:// 废弃
        abandon(rows);
        break;
      case TRANSFERLOG:
        showTransferLog(rows);
        break;
      case BTNBILL:
        // The same permission check guards both viewing the bill and the operation log. If it
        // fails, a tip is shown and the method returns before anything opens.
        boolean hasRights =
            PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
              "a479ec06000000ac", "wf_execution", "47150e89000000ac");
        if (hasRights == false) {
          this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。",
              "WorkflowTCDataPlugin_30", "bos-wf-formplugin", new Object[0]));
          return;
        }
        showBill("toApply");
        break;
      case DYNAMIC_UPDATE_PROCINST:
        updateProcInst(rows);
        break;
      case CURTASK:
        viewCurrentTask(rows);
        break;
      case BAR_PROCESS_SALUTION:
        showProcessConfiguration(rows);
        break;
      case BAR_OPERATELOG:
        hasRights =  PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
            "a479ec06000000ac", "wf_execution", "47150e89000000ac");
        if (hasRights == false) {
          this.getView().showTipNotification(ResManager.loadKDString("您没有查询操作日志的权限。",
              "WorkflowTCDataPlugin_31", "bos-wf-formplugin", new Object[0]));
          return;
        }
        queryAllApprovalRecord(rows);
        break;
      default:
    }
  }

  /**
   * Requires the permission and exactly one selected row. For example, selecting 3 rows shows a
   * tip containing "[3]" for 3000 ms.
   */
  private void showProcessConfiguration(ListSelectedRowCollection rows) {
    // 流程管理员权限，否则无法查看流程配置
    boolean hasRights =  PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        "a479ec06000000ac", "wf_execution", "47150e89000000ac");
    if (hasRights == false) {
      this.getView().showTipNotification(ResManager.loadKDString("您没有查看流程配置的权限。",
          "WorkflowProcessInstancePlugin_1", "bos-wf-formplugin", new Object[0]));
      return;
    }
    if (1 != rows.size()) {
      this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。",
          "WorkflowProcessInstancePlugin_2", "bos-wf-formplugin", new Object[0]), rows.size()),
          3000);
      return;
    }
    // The pk comes from the list's focus row, not from the selected row collection.
    Long pkId = (Long) ((ListView) this.getView()).getFocusRowPkId();
    // 显示审批流配置弹窗
    ProcessInstancePluginUtil.showProcessConfiguration(this.getView(), pkId);
  }

  // 查看当前任务
  private void viewCurrentTask(final ListSelectedRowCollection list) {
    // Each selected key is treated as an execution id and resolved through the runtime service to
    // its process instance id. Rows with no execution entity are skipped. A null or empty
    // selection still calls the util, with an empty list.
    List<Long> procInstIds = new ArrayList<>();
    if (list != null && list.size() > 0) {
      final WorkflowService wfService =
          ServiceFactory.getService(WorkflowService.class);
      for (ListSelectedRow listSelectedRow : list) {
        final Long excutionId = (Long) listSelectedRow.getPrimaryKeyValue();
        final ExecutionEntity excutionEntity =
            wfService.getRuntimeService().getProcessInstance(excutionId);
        if (excutionEntity != null) {
          procInstIds.add(excutionEntity.getProcessInstanceId());
        }
      }
    }
    ProcessInstancePluginUtil.viewCurrentTask((FormView) this.getView(), procInstIds);
  }
  /**
   * 动态更新流程实例状态字段
   * @param rows
   */
  private void updateProcInst(ListSelectedRowCollection rows) {
    // Copies the selected primary keys in selection order before handing them to the util.
    List<Long> procInstIds = new ArrayList<>(rows.size());
    for (int i = 0; i < rows.size(); i++) {
      procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());
    }
    ProcessInstancePluginUtil.updateProcInst((FormView) this.getView(), procInstIds);
  }

  private void showTransferLog(final ListSelectedRowCollection rows) {
    List<Long> list = new ArrayList<>(rows.size());
    for (int i = 0; i < rows.size(); i++) {
      list.add((Long) rows.get(i).getPrimaryKeyValue());
    }
    ProcessInstancePluginUtil.showTransferLog((FormView) this.getView(), list);
  }

  /**
   * Checks the terminate permission first. It then requires exactly one row and that canContinue
   * allows the instance. Business flows open the modal wf_abandon form, and its close callback id
   * is "wf_abandon". Other flow types cache the id and show a confirmation instead. With a null
   * selection, the count in the tip reads 0.
   */
  private void abandon(final ListSelectedRowCollection rows) {

    boolean hasRights =  PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        "a479ec06000000ac", "wf_execution", "/8M3RG6213GO");
    if (hasRights == false) {
      this.getView().showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限。",
          "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin", new Object[0]));
      return;
    }

    if (rows != null && rows.size() == 1) {
      final Long pk = (Long) rows.get(0).getPrimaryKeyValue();
      if (!ProcessInstancePluginUtil.canContinue(pk, this.getView())) {
        return;
      }
      // 判定流程类型，如业务流程则打开废弃页面
      final String workFlowType = ViewFlowchartUtil.getWorkFlowType(pk);
      if (ProcessType.BizFlow.name().equals(workFlowType)) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_abandon");
        parameter.setCustomParam("permission", "wfexecution");
        parameter.setCustomParam("processInstanceId", pk);
        parameter.setCloseCallBack(new CloseCallBack(this, "wf_abandon"));
        this.getView().showForm(parameter);
      } else {
        // The page cache stores strings, so the id is saved as text. It is read back later when
        // the confirmation or the option form returns.
        getPageCache().put(CURRENT_PROCESSINSTANCE_ID, String.valueOf(pk));
        ProcessInstancePluginUtil.abandonConfirm(this, this.getView());
      }
    } else {
      this.getView()
          .showTipNotification(ResManager.loadKDString("请选择一条流程实例，您选择了",
              "WorkflowProcessInstancePlugin_11", "bos-wf-formplugin", new Object[0]) +
              (rows != null ? rows.size() : 0)
              + ResManager.loadKDString("条！", "WorkflowProcessInstancePlugin_12",
                  "bos-wf-formplugin", new Object[0]));
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    // The base plugin handles the event first. Here only a Yes answer leads to any action, and the
    // callback id chooses which one.
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();

    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
      switch (callBackId) {
        /**
         * 废弃
         */
        case BAR_FORCETERMINATE:
          // 判断废弃权限
          boolean hasRights =  PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
              "a479ec06000000ac", "wf_execution", "/8M3RG6213GO");
          if (hasRights == false) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限。",
                "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin", new Object[0]));
            return;
          }
          abandonConfirm();
          break;
        case JUMPSUSPEND:
          skipSuspend();
          break;
        case BAR_SUSPEND:
          confirmSuspend();
          break;
        default:

      }
    }
  }

  /**
   * 确认废弃（自定义废弃）.
   */
  private void abandonConfirm() {
    // Reads the id cached by abandon. This method does not remove the entry.
    String id = getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
    ProcessInstancePluginUtil.realAbandon(this.getView(), id);
  }

  /**
   * 流程实例跳过挂起后再跳转，区别于跳过函数，这里不需要再showForm
   */
  private void skipSuspend() {
    // Retries a jump that failed because the instance was suspended. It reuses the instance id,
    // target node and source node cached in closedCallBack. The finally block clears the instance
    // and target entries whether or not the jump succeeds. If the id entry is absent, Long.valueOf
    // throws, and the entries are still cleared.
    try {
      Long pk = Long.valueOf(getPageCache().get(CURSELPROCESSINSTANCEID));
      String destId = getPageCache().get(DESTNODEID);
      String srcId = getPageCache().get(SRCID);
      WorkflowService wfService =
          ServiceFactory.getService(WorkflowService.class);
      // Calls the overload that takes an extra true flag, unlike the three-argument jumpToNode
      // call in closedCallBack.
      wfService.getManagementService().jumpToNode(pk, destId, true, srcId);
      ((IListView) this.getView()).clearSelection();
      this.getView().showSuccessNotification(ResManager.loadKDString("跳转成功！",
          "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin", new Object[0]), 3000);
      refresh();
    } finally {
      getPageCache().remove(CURSELPROCESSINSTANCEID);
      getPageCache().remove(DESTNODEID);
    }
  }

  /**
   * 流程实例挂起
   */
  private void confirmSuspend() {
    // 判断挂起流程实例权限
    boolean hasRights =  PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        "a479ec06000000ac", "wf_execution", "0YS1GTBP53D6");
    if (hasRights == false) {
      this.getView().showTipNotification(ResManager.loadKDString("您没有挂起流程实例的权限！",
          "WorkflowProcessInstancePlugin_46", "bos-wf-formplugin", new Object[0]));
      return;
    }
    // Reads the selection again at confirm time, so it uses the rows selected when the user
    // answers.
    ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

    List<Long> pkValues = new ArrayList<>(rows.size());
    for (ListSelectedRow row : rows) {
      pkValues.add((Long) row.getPrimaryKeyValue());
    }
    ProcessInstancePluginUtil.confirmSuspend(this.getView(), pkValues, true, this);
  }

  /*
   * 跳过
   */
  private void skip(final ListSelectedRowCollection rows) {
    List<Long> procInstIds = new ArrayList<>(rows.size());
    for (int i = 0; i < rows.size(); i++) {
      procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());
    }

    // Passes this plugin along with the ids, so the util can route later callbacks back into this
    // class.
    ProcessInstancePluginUtil.skip((FormView) this.getView(), procInstIds, this);
  }

  private void openErrorMSGList(final ListSelectedRowCollection rows) {
    List<Long> list = new ArrayList<>(rows.size());
    for (int i = 0; i < rows.size(); i++) {
      list.add((Long) rows.get(i).getPrimaryKeyValue());
    }
    // The selected keys are passed in selection order.
    ProcessInstancePluginUtil.openErrorMSGList(list, this.getView());
  }

  private void suspend(ListSelectedRowCollection rows) {
    List<Long> pkValues = new ArrayList<>(rows.size());
    for (ListSelectedRow row : rows) {
      pkValues.add((Long) row.getPrimaryKeyValue());
    }
    // Collects the selected keys and delegates. Unlike revokeSuspend, there is no early return for
    // an empty selection.
    ProcessInstancePluginUtil.suspend(this.getView(), pkValues);
  }

  private void revokeSuspend(final ListSelectedRowCollection rows) {
    // A null or empty selection returns without calling the util.
    if (rows == null || rows.isEmpty()) {
      return;
    }
    List<Long> pkValue = new ArrayList<>(rows.size());
    for (ListSelectedRow row : rows) {
      pkValue.add((Long) row.getPrimaryKeyValue());
    }
    ProcessInstancePluginUtil.revokeSuspend(getView(), pkValue);
  }

  private void transfer() {
    // 判断转办权限
    if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        "a479ec06000000ac", "wf_execution", "/AGOO46A0IE8")) {
      // The name of the transfer action comes from configuration and is formatted into the
      // message's %s placeholder.
      final String tipmsg = String.format(ResManager.loadKDString("您没有%s任务的权限。",
          "WorkflowProcessInstancePlugin_39", "bos-wf-formplugin", new Object[0]),
          WfConfigurationUtil.getTransferName());
      this.getView().showTipNotification(tipmsg);
      return;
    }

    ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
    // Requires exactly one selected row. The tip reports the actual count, or 0 when the selection
    // is null.
    if (rows != null && rows.size() == 1) {

      FormShowParameter parameter = new FormShowParameter();
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setFormId("wf_transfertask");
      StringBuilder taskIds = new StringBuilder();
      // Joins the ids of all tasks of the selected instance, and each id is followed by a comma.
      // For example, tasks 11 and 12 give "11,12,". No tasks give an empty string.
      for (TaskEntity task : getTaskService().getTasksByProcessInstanceId((Long) rows.get(0).getPrimaryKeyValue())) {
        taskIds.append(task.getId()).append(',');
      }
      parameter.setCustomParam("taskId", taskIds.toString());
      // The callback id is the form id "wf_transfertask", which closedCallBack matches to show the
      // text the form returns.
      parameter.setCloseCallBack(new CloseCallBack(this, parameter.getFormId()));
      this.getView().showForm(parameter);
    } else {
      this.getView()
          .showTipNotification(ResManager.loadKDString("请选择一条流程实例，您选择了",
              "WorkflowProcessInstancePlugin_11", "bos-wf-formplugin", new Object[0]) +
              (rows != null ? rows.size() : 0)
              + ResManager.loadKDString("条！", "WorkflowProcessInstancePlugin_12",
                  "bos-wf-formplugin", new Object[0]));
    }
  }

  public void listRowDoubleClick(ListRowClickEvent evt) {
    // 入口检查当前应用的工作流是否为在服务状态
    if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
      return;
    }
    // Lets the base plugin handle the double click and refreshes button availability. It then
    // cancels the event so the default detail view does not open.
    super.listRowDoubleClick(evt);
    respondListRowClick();
    // 取消双击查看流程详情
    evt.setCancel(true);
  }

  public void listRowClick(ListRowClickEvent evt) {
    // 入口检查当前应用的工作流是否为在服务状态
    if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
      return;
    }
    // Recomputes which buttons are available after every single click.
    respondListRowClick();
  }

  /**
   * 响应listview行点击事件
   */
  private void respondListRowClick() {
    // Passes all selected ids, the focus row pk and the selection count, so the util can enable
    // buttons for the current selection.
    ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
    Long pkid = getFocusRowPKID();
    FormView formView = (FormView) this.getView();
    List<Long> executionIds = new ArrayList<>();
    for (ListSelectedRow s : rows) {
      executionIds.add((Long) s.getPrimaryKeyValue());
    }
    ProcessInstancePluginUtil.buttonAvailable(executionIds, pkid, formView, rows.size());
  }


  /**
   * 获取列表视图的当前行的主键id
   *
   * @return 表单主键ID
   */
  private Long getFocusRowPKID() {
    // With exactly one selected row, returns its key when that key is a Long, and otherwise 0.
    // With any other count, returns the key of the selected row whose row key equals the focus row
    // index. For example, with rows 2 and 5 selected and focus on 5, it returns row 5's key. With
    // focus on 3, or with no selection, it returns 0.
    Long pkValue = 0L;
    ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
    // 选中不是1行时，按焦点行查找
    if (selectedRows.size() != 1) {
      final int rowInd = ((ListView) this.getView()).getFocusRow();
      for (ListSelectedRow row : selectedRows) {
        if (rowInd == row.getRowKey()) {
          pkValue = (Long) row.getPrimaryKeyValue();
          return pkValue;
        }
      }
    } else {
      Object obj = selectedRows.get(0).getPrimaryKeyValue();
      if (obj instanceof Long) {
        pkValue = (Long) obj;
      }
    }
    return pkValue;
  }

  @Override
  public void closedCallBack(final ClosedCallBackEvent e) {
    super.closedCallBack(e);
    Object returnData = e.getReturnData();
    final ListSelectedRowCollection rows;
    // The transfer form's action id is compared ignoring case. A returned String is shown as a
    // tip, and anything else is ignored.
    if ("wf_transfertask".equalsIgnoreCase(e.getActionId())) {
      if (returnData instanceof String) {
        this.getView().showTipNotification((String) returnData);
      }
    } else if ("wf_skipnode".equalsIgnoreCase(e.getActionId())) {
      // The skip-node form returns a map whose "id" is the target node and whose "srcId" is the
      // source node. An empty map, or a selection that is not exactly one row, ends the callback.
      if (returnData instanceof Map) {
        final Map<String, String> ret = (Map<String, String>) returnData;
        if (ret == null || ret.isEmpty()) {
          return;
        }
        rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() != 1) {
          return;
        }
        final Long pk = (Long) rows.get(0).getPrimaryKeyValue();
        final String destId = ret.get("id");
        final String srcId = ret.get("srcId");
        final WorkflowService wfService =
            ServiceFactory.getService(WorkflowService.class);
        try {
          // 先在页面缓存存入执行实例id和节点id，挂起时确认后再跳转
          getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
          getPageCache().put(DESTNODEID, destId);
          getPageCache().put(SRCID, srcId);
          wfService.getManagementService().jumpToNode(pk, destId, srcId);
          ((IListView) this.getView()).clearSelection();
          this.getView().showSuccessNotification(ResManager.loadKDString("跳转成功！",
              "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin", new Object[0]), 3000);
          // After a successful jump the selection is cleared and the list reloaded, then all three
          // cache entries are removed.
          refresh();
          getPageCache().remove(CURSELPROCESSINSTANCEID);
          getPageCache().remove(DESTNODEID);
          getPageCache().remove(SRCID);
        } catch (final Exception e1) {
          if (e1 instanceof KDException) {
            ErrorCode code = ((KDException) e1).getErrorCode();
            if (code != null) {
              // A suspended-instance error keeps the cached ids and asks a Yes/No question, so a
              // Yes leads to skipSuspend. Other failures show the message and clear the instance
              // and target entries.
              if (WFErrorCode.processSuspend().equals(code)) {
                this.getView().showConfirm(e1.getMessage(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(JUMPSUSPEND));
              } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("跳转失败，失败原因为：",
                        "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin", new Object[0])
                        + e1.getMessage());
                getPageCache().remove(CURSELPROCESSINSTANCEID);
                getPageCache().remove(DESTNODEID);
              }
            }
          } else {
            this.getView().showErrorNotification(
                ResManager.loadKDString("跳转失败，失败原因为：",
                    "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin", new Object[0])
                    + e1.getMessage());
            getPageCache().remove(CURSELPROCESSINSTANCEID);
            getPageCache().remove(DESTNODEID);
          }
        }
      }
    } else if ("wf_adminabandon_option".equals(e.getActionId())) {
      // 强制终止回调处理
      String id = getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
      ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), id, returnData);
      getPageCache().remove(CURRENT_PROCESSINSTANCE_ID);
    }
  }

  /**
   * 刷新.
   */
  private void refresh() {
    // 刷新前统一清空勾选数据
    WorkflowTCDataPluginUtil.clearSelectData(this.getView());
    IListView listView = (IListView) this.getView();
    // The list reloads with the current filters, including the audit-flow filter set in
    // initialize.
    listView.refresh();
  }

  public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
    // 入口检查当前应用的工作流是否为在服务状态
    if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
      // Cancelling here stops every list operation while workflow is out of service. Otherwise the
      // arguments are left unchanged.
      args.setCancel(true);
      return;
    }
  }

  @Override
  public void afterCreateNewData(final EventObject e) {
    // 隐藏退出按钮
    PluginUtil.setControlInvisible(this.getView(), "exit");
  }
}
