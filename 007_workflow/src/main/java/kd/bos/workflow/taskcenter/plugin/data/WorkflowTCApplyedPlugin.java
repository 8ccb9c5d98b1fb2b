/*
 * Builds the task-center list for type "applyed" over wf_hiprocinst records and loads its rows
 * from TaskService rather than from the list's own query. beforeCreateListColumns creates a fixed
 * set of columns once. beforeCreateListDataProvider installs an inner provider bound to the
 * current user id and the cached "entityNumber". That provider turns list filters and sort
 * expressions into SQL fragments through buildFilter and getOrderByStr, which map list field keys
 * to table columns. Toolbar clicks dispatch to refresh, bill, circulate and comment actions.
 * Clicking a subject hyperlink opens the approval page, but only when the business bill still
 * exists.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * 已发表单业务插件
 */
public class WorkflowTCApplyedPlugin extends WorkflowTCDataPlugin {

	private static final String B_FENTRABILLNAME = "b.fentrabillname";

	private static final String B_FSUBJECT = "b.FSUBJECT";
	private static final String PROANDVERSION = "proandversion";
	private static final String CREATEDATE = "createdate";

	private static final String SUBJECTSHOW = "subjectshow";
	private static final String ENTRABILLNAMESHOW = "entrabillnameshow";
	private static final String ENDTIME = "endtime";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// wf_hiprocinst
		String[][] arrays = new String[][] { { "Id", "id" },
				{ ResManager.loadKDString("单据", "WorkflowTCApplyedPlugin_1", "bos-wf-formplugin", new Object[0]),
						"entrabillnameshow" },
				{ ResManager.loadKDString("主题", "WorkflowTCApplyedPlugin_2", "bos-wf-formplugin", new Object[0]),
						"subjectshow" },
				{ ResManager.loadKDString("开始时间", "WorkflowTCApplyedPlugin_3", "bos-wf-formplugin", new Object[0]),
						"createdate" },
				{ ResManager.loadKDString("结束时间", "WorkflowTCApplyedPlugin_6", "bos-wf-formplugin", new Object[0]),
						"endtime" },
				{ ResManager.loadKDString("处理时间（小时）", "WorkflowTCApplyedPlugin_4", "bos-wf-formplugin",
						new Object[0]), "handletime" },
				{ ResManager.loadKDString("处理总时间（小时）", "WorkflowTCApplyedPlugin_7", "bos-wf-formplugin",
						new Object[0]), "totalhandleduration" },
				{ ResManager.loadKDString("单据编码/流程/版本/方案名称", "WorkflowTCApplyedPlugin_5",
						"bos-wf-formplugin", new Object[0]), "proandversion" } };
		// The map stays empty, so createListColumn never sets a width from this method.
		Map<String, String> fieldWidths = new HashMap<>();
		List<IListColumn> listColumns = args.getListColumns();
		String entityNumber = this.getPageCache().get("entityNumber");
		Container parent = (Container) args.getSource();
		// The first ListGridView child becomes the parent; if there is none, the event source
		// container is used.
		for (Control control : parent.getItems()) {
			if (control instanceof ListGridView) {
				parent = (Container) control;
				break;
			}
		}

		// 已有列时不再重复创建
		if (!listColumns.isEmpty()) {
			// The parent search above has already run, but its result is unused when this returns
			// early.
			return;
		}

		for (String[] arr : arrays) {
			IListColumn listColumn = createListColumn(arr, "wf_hiprocinst", fieldWidths, entityNumber);
			listColumn.setParentViewKey(parent.getKey());
			listColumn.setBlankFieldCanOrderAndFilter(true);
			if (SUBJECTSHOW.equals(arr[1])) {
				// The subject column is the only hyperlink and leads to billListHyperLinkClick.
				listColumn.setHyperlink(true);
			}
			// 主题，单据，开始结束 允许排序
			if (ENTRABILLNAMESHOW.equals(arr[1]) || SUBJECTSHOW.equals(arr[1]) || CREATEDATE.equals(arr[1])
					|| ENDTIME.equals(arr[1])) {
				listColumn.setColumnOrderAndFilter(true);
			} else {
				// 其余列不允许过滤排序
				listColumn.setColumnOrderAndFilter(false);
			}

			listColumns.add(listColumn);
		}
	}

	@Override
	public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths,
			String entityNumber) {
		// A column is hidden when it is id or totalhandleduration, or when it is the bill-name
		// column and a specific entityNumber is cached.
		boolean flag = false;
		// 指定了单据时隐藏单据列
		if (WfUtils.isNotEmpty(entityNumber) && ENTRABILLNAMESHOW.equals(arr[1])) {
			flag = true;
		}
		// 隐藏id和处理总时间列
		if ("id".equalsIgnoreCase(arr[1]) || "totalhandleduration".equals(arr[1])) {
			flag = true;
		}
		ListColumn listColumn = new ListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
		listColumn.setClassName("className");
		listColumn.setEntityName(entity);
		listColumn.setFieldName(arr[1]);
		// Column keys carry a "key" prefix, for example "keysubjectshow", while field and
		// list-field keys stay unprefixed.
		listColumn.setKey("key" + arr[1]);
		listColumn.setListFieldKey(arr[1]);
		listColumn.setSeq(2);
		String width = fieldWidths.get(arr[1]);
		if (StringUtils.isNotBlank(width)) {
			listColumn.setWidth(new LocaleString(width));
		}
		listColumn.setVisible(flag ? 0 : 13);
		return listColumn;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		String userId = RequestContext.get().getUserId();
		// The provider keeps the user id and entityNumber taken at this moment; later changes to
		// the page cache do not reach it.
		args.setListDataProvider(new ApplyedListDataProvider(userId, this.getPageCache().get("entityNumber")));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "btnrefresh":
			refreshData();
			break;
		case "btnbill":
			String appNum = getView().getFormShowParameter().getAppId();
			// The permission check applies only when the app id is "wf", ignoring case; pages
			// opened under any other app go straight to showBill.
			if (StringUtils.isNotBlank(appNum) && "wf".equals(appNum.toLowerCase())
					&& !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
							"a479ec06000000ac", "wf_historicalprocesses", "47150e89000000ac")) {
				getView().showTipNotification(ResManager.loadKDString("您没有查询的权限！", "WorkflowTCDataPlugin_30",
						"bos-wf-formplugin", new Object[0]));
				return;
			}
			showBill("applyed");
			break;
		case "circulated":
			circulated("applyed");
			break;
		case "viewComments":
			viewComments("applyed");
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the default query: getData and getRealCount build the same filter from the list's
	 * QFilters and pass it to TaskService with type "applyed".
	 */
	class ApplyedListDataProvider extends ListDataProvider {
		/**
		 * Replaced on every getData call, so it holds only the last page fetched.
		 */
		private QueryResult queryResult = null;
		private String userId;
		private String entityNumber;

		public QueryResult getQueryResult() {
			return this.queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		public ApplyedListDataProvider(String userId, String entityNumber) {
			this.userId = userId;
			this.entityNumber = entityNumber;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			String orderBy = this.getOrderByExpr();
			orderBy = WorkflowTCApplyedPlugin.this.getOrderByStr(orderBy);
			Map<String, List<Object>> filterSqlAndParams = WorkflowTCApplyedPlugin.this.buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<>();
			if (!filterSqlAndParams.isEmpty()) {
				// Only the first entry the iterator yields is used as the SQL fragment and its
				// parameters; an empty map leaves the filter as "" with no parameters.
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}
			queryResult = new QueryResult();
			TaskService taskService = WorkflowTCApplyedPlugin.this.getTaskService();
			DynamicObjectCollection data = taskService.getTaskCenterData(start, limit, userId, null, entityNumber,
					"applyed", filterSql, params, orderBy);
			this.queryResult.setCollection(data);
			return data;
		}

		public int getRealCount() {
			Map<String, List<Object>> filterSqlAndParams = WorkflowTCApplyedPlugin.this.buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}
			TaskService taskService = WorkflowTCApplyedPlugin.this.getTaskService();
			// The long count is narrowed to int.
			return (int) taskService.getTaskCenterDataCount(this.userId, "applyed", this.entityNumber, filterSql,
					params);
		}
	}

	/**
	 * 过滤字段映射
	 */
	public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
		// Both the display keys and the plain keys, for example subjectshow and subject, map to
		// the same column; handletime has a sort mapping but no filter mapping.
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();// 过滤字段映射关系
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
		formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put(SUBJECTSHOW, B_FSUBJECT);
		formFieldMapSQLFiled.put("subject", B_FSUBJECT);
		formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
		formFieldMapSQLFiled.put("entrabillname", B_FENTRABILLNAME);
		formFieldMapSQLFiled.put(PROANDVERSION, "b.FNAME");
		return getFilterSql(filters, formFieldMapSQLFiled);
	}

	/**
	 * 排序字段映射
	 */
	public String getOrderByStr(String orderBy) {
		if (WfUtils.isEmpty(orderBy)) {
			// A null or empty expression is returned unchanged.
			return orderBy;
		}

		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();// 排序字段映射关系
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
		formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put(SUBJECTSHOW, B_FSUBJECT);
		formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, B_FENTRABILLNAME);
		formFieldMapSQLFiled.put("handletime", "a.fduration");
		formFieldMapSQLFiled.put(PROANDVERSION, "b.FNAME");

		// Example: "createdate desc,subjectshow asc" becomes " a.fcreatedate desc,b.FSUBJECT asc".
		// Parts that are not exactly a field and asc or desc are skipped.
		String[] sqlFiledArray = orderBy.split(",");
		String result = "";
		StringBuilder resultSB = new StringBuilder(" ");

		for (int i = 0; i < sqlFiledArray.length; i++) {
			String[] os = sqlFiledArray[i].split(" ");
			if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))) {
				String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
				resultSB.append(ob).append(',');
			}
		}
		// Removes the trailing comma; if no part was kept, " " becomes "".
		result = resultSB.substring(0, resultSB.length() - 1);
		return result;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Routes to the three-argument overload with type "applyed".
		super.billListHyperLinkClick(args, getView(), "applyed");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args, IFormView view, String type) {
		IListView lv = (IListView) getView();

		// The list's primary key is the process instance id.
		Long procInstId = (Long) lv.getFocusRowPkId();

		// Loads only the businessKey and entitynumber fields, which are enough for the existence
		// check.
		HistoricProcessInstanceEntity hiProcInstEntity = (HistoricProcessInstanceEntity) this.getRepositoryService()
				.findEntityById(procInstId, "wf_hiprocinst",
						String.format("%s,%s", new Object[] { "businessKey", "entitynumber" }));
		String entitynumber = hiProcInstEntity.getEntitynumber();
		String businesskey = hiProcInstEntity.getBusinessKey();
		// The approval page is opened only when the business bill still exists; otherwise a tip
		// shows for 3000 ms.
		boolean isBillExist = ORM.create().exists(entitynumber, businesskey);
		if (!isBillExist) { // 单据不存在
			this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip(), 3000);
		} else {
			Boolean isTaskExist = WorkflowTCDataPluginUtil.showApprovalPage((Long) lv.getFocusRowPkId(), view,
					this.getApprovalCallBack(), type);
			// A false result from showApprovalPage is treated as a changed or missing task, and
			// the user is asked to refresh.
			if (!isTaskExist) { // 任务不存在
				this.getView().showTipNotification(
						ResManager.loadKDString("当前这条数据可能已经变更，请刷新后再查看", "WorkflowTCDataPlugin_19",
								"bos-wf-formplugin", new Object[0]),
						3000);
			}
		}
		// Cancelled on every path, so the list's default hyperlink handling never runs after this.
		args.setCancel(true);
	}
}
