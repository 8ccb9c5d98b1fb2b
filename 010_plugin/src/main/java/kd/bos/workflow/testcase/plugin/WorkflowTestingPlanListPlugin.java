/*
 * Backs the list page of workflow testing plans, where itemClick sends each toolbar button to a
 * handler that works on the rows selected in the list. Delete and "run with extracted process"
 * only ask a Yes/No question here; confirmCallBack picks the real work by callback id and reads
 * the selection again at that moment. listRowClick switches the abort, view-result and show-error
 * buttons on or off from the selected plan's state and error info, and other events switch them
 * off again. Result pages open in a tab of the tab control view if one is found, otherwise in a
 * new window. Their page ids are kept in the page cache so a second request brings the open page
 * forward instead of opening another.
 */
package kd.bos.workflow.testcase.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.unittest.util.TestingPlanUtil;
import kd.bos.workflow.validation.validator.util.BpmnNodeValidateUtil;

/**
 * 测试计划列表插件
 */
public class WorkflowTestingPlanListPlugin extends AbstractListPlugin {
	/**
	 * Used at info level to log the stack trace when running or deleting fails.
	 */
	protected static Log logger = LogFactory.getLog(WorkflowTestingPlanListPlugin.class);

	private static final String BTN_ADDNEW = "btnaddnew";
	private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DELETE = "btndelete";
    private static final String COLUMN_NUMBER = "number";
    /**
     * 运行测试计划
     */
    private static final String BTN_RUNTESTPLAN = "runtestingplan";
    /**
     * 重新导入流程及方案，运行测试计划
     */
    private static final String BTN_RUNWITHEXTRACTED = "runwithextracted";
    /**
     * 查看测试结果
     */
    private static final String BTN_VIEW_TESTINGPLAN_RESULT = "viewtestingplanresult";
    /**
     * 查看错误信息
     */
    private static final String BTN_SHOWERROR = "btnshowerror";
    /**
     * 终止运行
     */
    private static final String BTN_ABORT = "btnabort";
	/**
	 * 标记通过
	 */
    private static final String BTN_MARK = "btnmark";
    
    
    /**
     * Action id of the close callback set on the edit form; closedCallBack refreshes the list when
     * it sees this id.
     */
    private static final String KEY_TESTING_PLAN = "testing_plan";
    /**
     * Callback ids passed with the confirm dialogs; confirmCallBack compares them to choose
     * between deleting and running with republish.
     */
    private static final String CONFIRM_CALLBACK_DELETE = "delete_confirm";
    private static final String CONFIRM_CALLBACK_REPUBLISH = "republish_confirm";
    
    /**
     * Page-cache key whose value is a JSON map from a plan id string to the page id of the result
     * form opened for it.
     */
    private static final String OPENED_RECORD_IDS = "record_ids";

    /**
     * Shared repository access for lookups in this plugin; delete() fetches its own instance.
     */
    WorkflowService service = ServiceFactory.getService(WorkflowService.class);

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The selection is read once, before the switch; addNew does not use it.
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		switch (key) {
			case BTN_ADDNEW:
				this.addNew();
				break;
			case BTN_EDIT:
				this.edit(rows);
				break;
			case BTN_DELETE:
				this.delete(rows);
                break;
            case BTN_MARK:
                this.markPassed(rows);
                break;
            case BTN_ABORT:
                this.abortRunningPlan(rows);
                break;
            case BTN_RUNTESTPLAN:
                this.runTestingPlan(rows);
                break;
            case BTN_RUNWITHEXTRACTED:
                this.runTestPlanWithExtractedProc(rows);
                break;
			case BTN_VIEW_TESTINGPLAN_RESULT:
				// A null pkId makes viewTestingPlanResult use the first selected row.
				this.viewTestingPlanResult(rows,null);
				break;
            case BTN_SHOWERROR:
                this.showErrorPage(rows);
                break;
			default:
				break;
		}
	}
	
    public void afterCreateNewData(EventObject e) {
        // These three buttons start disabled and stay so until listRowClick finds exactly one
        // selected plan that qualifies.
        this.getView().setEnable(false, new String[]{BTN_ABORT, BTN_VIEW_TESTINGPLAN_RESULT, BTN_SHOWERROR});
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// After any operation the three state-dependent buttons are disabled again, because the
		// selection they were judged on may have changed.
		this.getView().setEnable(false, new String[]{BTN_ABORT, BTN_VIEW_TESTINGPLAN_RESULT, BTN_SHOWERROR});
	}

    /**
     * Only checks the selection and asks for confirmation; the deletion itself happens in delete()
     * after a Yes.
     */
    private void delete(ListSelectedRowCollection rows) {
        if (null == rows || rows.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "WorkflowTestingPlanListPlugin_10", "bos-wf-unittest"));
            return;
        }

        getView().showConfirm(
                ResManager.loadKDString("确定要删除选中的测试计划？", "WorkflowTestingPlanListPlugin_0", "bos-wf-unittest"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE));

    }
    
	/**
	 * Marks each selected plan as passed in turn; at the first plan that no longer exists it shows
	 * a tip and stops, and the plans before it stay marked, with no list refresh.
	 */
	private void markPassed(ListSelectedRowCollection rows) {
        if (null == rows) {
            return;
        }
        for (ListSelectedRow row : rows) {
            Long id = (Long) row.getPrimaryKeyValue();
            TestingPlanEntity testingPlanEntity = this.checkTestingPlanExist(id, true);
            if (null == testingPlanEntity) {
                return;
            }
            BpmnNodeValidateUtil.markTestingPlanPassed(id, null);
        }
    }


    /**
     * Terminates each selected plan in turn; a missing plan stops the loop, and then the refresh
     * and success message are skipped as well.
     */
    private void abortRunningPlan(ListSelectedRowCollection rows) {
        if (null == rows) {
            return;
        }
        for (ListSelectedRow row : rows) {
            Long id = (Long) row.getPrimaryKeyValue();
            TestingPlanEntity testingPlanEntity = this.checkTestingPlanExist(id, true);
            if (null == testingPlanEntity) {
                return;
            }
            BpmnNodeValidateUtil.markTestingPlanTerminated(id);
        }
        ((IListView) getView()).refresh();
        getView().showSuccessNotification(
                ResManager.loadKDString("操作成功。", "WorkflowTestingPlanListPlugin_9", "bos-wf-unittest"));
	}
	
	/**
	 * pkId comes from the number hyperlink; when it is null the first selected row supplies the
	 * id.
	 */
	private void viewTestingPlanResult(ListSelectedRowCollection rows,Long pkId) {
		Long testingPlanId = (null == pkId ? (Long) rows.get(0).getPrimaryKeyValue() : pkId);
		//查询已经打开的表单
		String ids = this.getPageCache().get(OPENED_RECORD_IDS);
		Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<>();
		String idStr = String.valueOf(testingPlanId);
		String pageId = null;
		IFormView openedView = null;
		// Reuses a page only if the cache holds a page id for this plan and the view can still
		// resolve that id; sendFormAction pushes the activation to the client.
		if ((pageId = idsMap.get(idStr)) != null && (openedView = this.getView().getView(pageId)) != null) {
			openedView.activate();
			this.getView().sendFormAction(openedView);
			return;
		}

        QFilter[] filters = new QFilter[]{new QFilter("id", "=", testingPlanId)};
        // Only the two fields that decide which form to open are queried.
        DynamicObject testPlan = QueryServiceHelper.queryOne("wf_testingplan", "newbusinesskey,autotest",
                filters);
        if (null == testPlan) {
            getView().showTipNotification(
                    ResManager.loadKDString("数据不存在或已被删除。", "WorkflowTestingPlanListPlugin_11", "bos-wf-unittest"));
            return;
        }
        Object autoTest = testPlan.get("autotest");
        // Auto-test plans open the record form directly, with no check for a business key or for
        // process history.
        if (null != autoTest && (Boolean) autoTest) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("wf_testingplanrecord");
            parameter.setCustomParam("testingPlanId", testingPlanId.toString());
            parameter.setClientParam("testingPlanId", testingPlanId.toString());
            // As in the branch below, a new window is used when no tab control view is
            // found.
            IFormView tabView = DesignerModelUtil.getTabControlView(this.getView());
            if (tabView != null) {
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                tabView.showForm(parameter);
                this.getView().sendFormAction(tabView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(parameter);
            }

            // The page id is stored after showForm, so clicking plan 1001 again finds {"1001":
            // pageId} and activates that page.
            idsMap.put(idStr, parameter.getPageId());
            this.getPageCache().put(OPENED_RECORD_IDS, SerializationUtils.toJsonString(idsMap));
        } else {
            // Other plans need a business key left by a run and at least one historical process
            // instance before the result form can be shown.
            String businessKey = testPlan.getString("newbusinesskey");
            if (WfUtils.isEmpty(businessKey)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先运行该测试计划。", "WorkflowTestingPlanListPlugin_1", "bos-wf-unittest"), 3000);
                return;
            }

            if (service.getRepositoryService().countHisActivitiInstanceByBusinessKey(businessKey) <= 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("流程数据还未生成，请稍后再试。", "WorkflowTestingPlanListPlugin_2", "bos-wf-unittest"));
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            IFormView tabView = null;
            parameter.setFormId("wf_testingplanresult");
            parameter.setCustomParam("testingPlanId", testingPlanId.toString());
            parameter.setClientParam("testingPlanId", testingPlanId.toString());
            if ((tabView = DesignerModelUtil.getTabControlView(this.getView())) != null) {
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                tabView.showForm(parameter);
                this.getView().sendFormAction(tabView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(parameter);
            }

            idsMap.put(idStr, parameter.getPageId());
            this.getPageCache().put(OPENED_RECORD_IDS, SerializationUtils.toJsonString(idsMap));
        }
    }

    /**
     * 查看错误信息
     */
    private void showErrorPage(ListSelectedRowCollection rows) {
        if (rows != null) {
			Long planId = (Long) rows.get(0).getPrimaryKeyValue();
			TestingPlanEntity testingPlanEntity = (TestingPlanEntity) service.getRepositoryService().findEntityById(planId, "wf_testingplan");
			// 查询流程异常详细信息
			FormShowParameter parameter = new FormShowParameter();

			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("wf_testingplan_error");
			parameter.setCustomParam("testingPlanError", testingPlanEntity.getErrorInfo());
			this.getView().showForm(parameter);
        }
    }
	
	/**
	 * 修改
	 * @param rows
	 */
	private void edit(ListSelectedRowCollection rows) {
		// Editing needs exactly one selected row; its primary key is passed to the edit form.
		if (validateSelectOneItem(rows)) {
			Long id = (Long) rows.get(0).getPrimaryKeyValue();
			this.showTestingPlanPage(id);
		}
	}
	
	/**
	 * 新增
	 */
	private void addNew() {
		// A null id leaves out the id and op parameters, so the edit form opens for a new plan.
		this.showTestingPlanPage(null);
	}
	
	/**
	 * 显示测试计划页面
	 */
	private void showTestingPlanPage(Long id) {
		// EDIT status is set only when the form opens in a tab; in the new-window branch the
		// parameter's default status applies.
		IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());

		FormShowParameter parameter = this.getFormShowParameter(id);
		if (null != parentView) {
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.setStatus(OperationStatus.EDIT);
			parentView.showForm(parameter);
			this.getView().sendFormAction(parentView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			this.getView().showForm(parameter);
		}
	}
	
	/**
	 * 运行测试计划
	 * @param rows
	 */
	private void runTestingPlan(ListSelectedRowCollection rows) {
		// Starts the plans with their current processes; republish is false.
		this.runTestingPlan(rows, false);
	}

    /**
     * Only asks for confirmation; the republishing run starts from confirmCallBack.
     */
    private void runTestPlanWithExtractedProc(ListSelectedRowCollection rows) {
        if (validateSelectOneItem(rows)) {
            getView().showConfirm(ResManager.loadKDString("以提取时的流程运行测试计划会重新导入提取的流程和方案，是否继续？",
                    "WorkflowTestingPlanListPlugin_3", "bos-wf-unittest"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CONFIRM_CALLBACK_REPUBLISH));
        }
    }
	
	 /**
	  * 运行
	  * @param rows
	  * @param republish 是否重新发布流程
	  */
	private void runTestingPlan(ListSelectedRowCollection rows, boolean republish) {
        // Plans are started one by one; an exception from any of them is shown as an error, and
        // the plans started before it are not undone.
        try {
            if (null == rows || rows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                        "WorkflowTestingPlanListPlugin_10", "bos-wf-unittest"));
                return;
            }
            for (ListSelectedRow row : rows) {
                Long testingPlanId = (Long) row.getPrimaryKeyValue();
                TestingPlanEntity testingPlanEntity = this.checkTestingPlanExist(testingPlanId, true);
                // A plan that no longer exists stops the loop after the tip, and no success
                // message is shown.
                if (null == testingPlanEntity) {
                    return;
                }
                TestingPlanUtil.runTestingPlan(testingPlanId, republish);
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("启动成功。", "WorkflowTestingPlanListPlugin_4", "bos-wf-unittest"), 3000);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
	}

    private boolean validateSelectOneItem(ListSelectedRowCollection rows) {
        // Both an empty selection and a selection of two or more rows show the tip and return
        // false.
        if (rows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条测试计划。",
                    "WorkflowTestingPlanListPlugin_6", "bos-wf-unittest"));
            return false;
        }
        return true;
	}
	
	private TestingPlanEntity checkTestingPlanExist(Long testingPlanId, boolean showTip) {
        // Loads only the id field, which is enough to test whether the plan exists; showTip is
        // false when called from listRowClick, so a missing plan there stays silent.
        TestingPlanEntity testingPlanEntity = (TestingPlanEntity) service.getRepositoryService().findEntityById(
                testingPlanId.longValue(), "wf_testingplan", "id");
        if (null == testingPlanEntity && showTip) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据不存在或已被删除。", "WorkflowTestingPlanListPlugin_11", "bos-wf-unittest"));
        }
        return testingPlanEntity;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // No and closing the box both end here without doing anything.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        String callBackId = evt.getCallBackId();
        if (CONFIRM_CALLBACK_DELETE.equals(callBackId)) {
            // The list is refreshed after deletion so the deleted rows disappear.
            this.delete();
            ((IListView) getView()).refresh();
        } else if (CONFIRM_CALLBACK_REPUBLISH.equals(callBackId)) {
            // The selection is read again when the user confirms, and the plans run with republish
            // set to true.
            this.runTestingPlan(((IListView) getView()).getSelectedRows(), true);
        }
    }

    /**
     * Deletes the selected plans one by one; a missing plan stops the loop before clearSelection
     * and the success message, and plans deleted before it stay deleted.
     */
    private void delete() {
        try {
            ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
            if (null != rows && !rows.isEmpty()) {
                for (ListSelectedRow row : rows) {
                    Long testingPlanId = (Long) row.getPrimaryKeyValue();
                    TestingPlanEntity testingPlanEntity = this.checkTestingPlanExist(testingPlanId, true);
                    if (null == testingPlanEntity) {
                        return;
                    }
                    WorkflowService service = ServiceFactory.getService(WorkflowService.class);
                    // A plan's running data is removed before the plan entity itself.
                    service.getRepositoryService().deleteAllTestingPlanRunningDatasByTestingPlanId(testingPlanId);
                    service.getRepositoryService().deleteEntity(testingPlanId, "wf_testingplan");
                }
            }
            ((IListView) getView()).clearSelection();
            getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "WorkflowTestingPlanListPlugin_7", "bos-wf-unittest"), 3000);
        } catch (Exception e) {
            // The exception message is placed into the localized failure text through its %s.
            getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败，原因：%s", "WorkflowTestingPlanListPlugin_8", "bos-wf-unittest"), e.getMessage()));
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
    }
	
	/**
	 * With an id the form gets "id" and op "save" as custom parameters to edit that plan; the
	 * close callback to this plugin lets closedCallBack refresh the list.
	 */
	private FormShowParameter getFormShowParameter(Long id) {
		FormShowParameter parameter = new FormShowParameter();
        if (id != null) {
        	parameter.setCustomParam("id", id);
        	//修改
        	parameter.setCustomParam("op", "save");
        }
		parameter.setFormId("wf_testingplan_edit");
		parameter.setCloseCallBack(new CloseCallBack(this, KEY_TESTING_PLAN));
		return parameter;
	}

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        // Clicking the number column opens the focused row's result view, and setting cancel stops
        // the default link action; other columns keep it.
        if (COLUMN_NUMBER.equals(evt.getFieldName())) {
            this.viewTestingPlanResult(null, (Long) ((IListView) getView()).getFocusRowPkId());
            args.setCancel(true);
        } else {
            super.billListHyperLinkClick(args);
        }
    }

	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case KEY_TESTING_PLAN:
                ((IListView) this.getView()).refresh();
                break;
            default:
                break;
        }
    }

    /**
     * All three buttons are disabled first, then switched on only for a single selected plan that
     * still exists.
     */
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        this.getView().setEnable(false, new String[]{BTN_ABORT, BTN_VIEW_TESTINGPLAN_RESULT, BTN_SHOWERROR});
        if (rows == null || rows.size() != 1) {
            return;
        }
        // View-result is enabled as soon as exactly one row is selected, before the plan's state
        // is checked.
        this.getView().setEnable(true, new String[]{BTN_VIEW_TESTINGPLAN_RESULT});
        Long planId = (Long) rows.get(0).getPrimaryKeyValue();
        TestingPlanEntity testingPlanEntity = this.checkTestingPlanExist(planId, false);
        if (null == testingPlanEntity) {
            return;
        }
        // Loaded again in full because checkTestingPlanExist reads only the id, while state and
        // error info are needed here.
        testingPlanEntity = (TestingPlanEntity) service.getRepositoryService().findEntityById(planId, "wf_testingplan");
        // Abort is available only while the state is "running".
        if ("running".equals(testingPlanEntity.getState())) {
            this.getView().setEnable(true, new String[]{BTN_ABORT});
        }
        if (WfUtils.isNotEmpty(testingPlanEntity.getErrorInfo())) {
            this.getView().setEnable(true, new String[]{BTN_SHOWERROR});
        }
        if (!"notrunning".equals(testingPlanEntity.getState())) {
            this.getView().setEnable(true, new String[]{BTN_VIEW_TESTINGPLAN_RESULT});
        }
    }
    
}
