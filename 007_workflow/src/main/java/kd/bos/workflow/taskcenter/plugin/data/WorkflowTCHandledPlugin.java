/*
 * Drives a task-center list of tasks in the "handled" state: it builds the grid columns, picks a
 * data provider, turns list filters and sort keys into SQL column names, and handles toolbar
 * clicks such as withdraw. The page cache keys folderId, transfer, delegate and entityNumber
 * decide which columns and which provider are used. Each provider asks the task service for one
 * page of rows and a total count. buildFilter and getOrderByStr map form field keys to the same
 * a./b. table aliases. Row clicks turn the withdraw and flow-graph buttons on or off from the
 * selected tasks' source.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class WorkflowTCHandledPlugin extends WorkflowTCDataPlugin {

	/**
	 * Field keys shared by the column list, the filter SQL map and the order-by map, so a key
	 * renamed here must still match all three.
	 */
	private static final String ENDTIME = "endtime";
	private static final String CREATEDATE = "createdate";
	private static final String SENDERNAME = "sendername";
	private static final String HANDLESTATE = "handlestate";
	private static final String SUBJECT = "subject";
	private static final String STARTNAME = "startname";
	private static final String ENTITYNAME = "entityname";
	private static final String BILLNO = "billno";
	private static final String PRESENTASSIGNEE = "presentassignee";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Read from the page cache and passed to every createListColumn call; the same key also
		// feeds HandledListDataProvider.
		String entityNumber = this.getPageCache().get("entityNumber");

		// Each row is {caption, field key}, giving eleven columns in display order; index 9 is the
		// createdate (send time) entry.
		String[][] arrays = {{"Id", "id"},
                {ResManager.loadKDString("单据编码", "WorkflowTCHandledPlugin_1", "bos-wf-formplugin", new Object[0]), BILLNO},
                {ResManager.loadKDString("单据", "WorkflowTCHandledPlugin_2", "bos-wf-formplugin", new Object[0]), ENTITYNAME},
                {ResManager.loadKDString("发起人", "WorkflowTCHandledPlugin_3", "bos-wf-formplugin", new Object[0]), STARTNAME},
                {ResManager.loadKDString("主题", "WorkflowTCHandledPlugin_4", "bos-wf-formplugin", new Object[0]), SUBJECT},
                {ResManager.loadKDString("状态", "WorkflowTCHandledPlugin_5", "bos-wf-formplugin", new Object[0]), HANDLESTATE},
                {ResManager.loadKDString("任务节点", "WorkflowTCHandledPlugin_6", "bos-wf-formplugin", new Object[0]), "name"},
				{ResManager.loadKDString("上一步处理人", "WorkflowTCHandledPlugin_7", "bos-wf-formplugin", new Object[0]), SENDERNAME},
                {ResManager.loadKDString("当前处理人", "WorkflowTCHandledPlugin_17", "bos-wf-formplugin", new Object[0]), PRESENTASSIGNEE},
				{ResManager.loadKDString("发送时间", "WorkflowTCHandledPlugin_8", "bos-wf-formplugin", new Object[0]), CREATEDATE},
                {ResManager.loadKDString("处理时间", "WorkflowTCHandledPlugin_9", "bos-wf-formplugin", new Object[0]), ENDTIME}};
		// In delegate mode the send-time column at index 9 is replaced by a trustee column, so the
		// grid still has eleven columns.
		String delegate = this.getPageCache().get("delegate");
		if (!WfUtils.isEmpty(delegate)) {
			arrays[9] = new String[] { ResManager.loadKDString("受托人", "WorkflowTCHandledPlugin_16", "bos-wf-formplugin", new Object[0]), "trustee" };
		}
		Map<String, String> fieldWidths = new HashMap<String, String>();

		List<IListColumn> listColumns = args.getListColumns();

		// Columns attach to the event source unless one of its direct items is a ListGridView, in
		// which case the first such grid becomes their parent.
		Container parent = (Container) args.getSource();
		for (Control control : parent.getItems()) {
			if (control instanceof ListGridView) {
				parent = (Container) control;
				break;
			}
		}
		// If the event already carries columns, none are added, so no column appears twice.
		if (!listColumns.isEmpty()) {
			return;
		}

		for (final String[] arr : arrays) {
			IListColumn listColumn = this.createListColumn(arr, "wf_hitaskinst", fieldWidths, entityNumber);

			// Lets blank values take part in sorting and filtering for every generated column.
			listColumn.setBlankFieldCanOrderAndFilter(true);

			listColumn.setParent(parent);
			listColumn.setParentViewKey(parent.getKey());
			// Only the subject column is a hyperlink; its clicks reach billListHyperLinkClick.
			if ("subject".equals(arr[1])) {
				listColumn.setHyperlink(true);
			}
			// The ten named keys can be sorted and filtered; only id, and trustee in delegate
			// mode, fall into the false branch.
			if ((!("startname".equals(arr[1]))) && (!("entityname".equals(arr[1]))) && (!("subject".equals(arr[1])))
					&& (!("name".equals(arr[1]))) && (!("billno".equals(arr[1]))) && (!("createdate".equals(arr[1])))
					&& (!("endtime".equals(arr[1]))) && (!("handlestate".equals(arr[1]))) && (!("sendername".equals(arr[1])))
					&& (!(PRESENTASSIGNEE.equals(arr[1])))) {
				listColumn.setColumnOrderAndFilter(false);
			} else {
				listColumn.setColumnOrderAndFilter(true);
			}
			listColumns.add(listColumn);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The parent's setup runs first; the provider set below then replaces whatever it chose.
		super.beforeCreateListDataProvider(args);

		String userId = RequestContext.get().getUserId();

		String folderIdstr = getPageCache().get("folderId");
		String transfer = getPageCache().get("transfer");
		String delegate = getPageCache().get("delegate");

		// Precedence is folderId, then transfer, then delegate, then the default list, so a page
		// with both folderId and delegate cached gets the folder provider.
		if (WfUtils.isNotEmpty(folderIdstr)) {
			// A folder id that is not a whole number makes parseLong throw NumberFormatException.
			long folderId = Long.parseLong(folderIdstr);

			args.setListDataProvider(new CustomListDataProviderImpl(folderId));
		}
		// 获取已处理转交工作流列表数据
		else if (WfUtils.isNotEmpty(transfer)) {
			args.setListDataProvider(new TransferListDataProviderImpl(userId));
		}
		// 获取已处理委托工作流列表数据
		else if (WfUtils.isNotEmpty(delegate)) {
			args.setListDataProvider(new DelegateListDataProviderImpl(userId));
		} else {
			args.setListDataProvider(new HandledListDataProvider(userId,
					getPageCache().get("entityNumber")));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Export is cancelled when getSelectedRows returns null; any other operation, or an export
		// with a result, goes on.
		if ((args.getSource() instanceof ExportList) && (getSelectedRows() == null)) {
			args.setCancel(true);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Item keys not listed here are ignored; view comments, circulate and show bill all pass
		// "handled" as the list type.
		switch (key) {
			case "btnrefresh":
				refreshData();
				break;
			case "btnbill":
				showBill("handled");
				break;
			case "circulated":
				this.circulated("handled");
				break;
			case "btncirculated":
				showCirculationPage();
				break;
			case "viewComments":
				viewComments("handled");
				break;
			case "btnwithdraw":
				withdraw();
				break;
		}
	}

	/**
	 * 撤回
	 */
	public void withdraw() {

		// Only the first selected row is withdrawn; nothing happens when getSelectedRow returns
		// null.
		ListSelectedRowCollection rows = getSelectedRow();
		if (rows != null) {
			Long historicTaskId = (Long) rows.get(0).getPrimaryKeyValue();
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicTaskId, "wf_hitaskinst");
			// Tasks of category BillTask are refused before any coordinate check runs.
			if (dynamicObject != null && "BillTask".equals(dynamicObject.get("category"))) {
				this.getView().showTipNotification(ResManager.loadKDString("撤回失败，原因：单据botp任务不支持撤回。", "WorkflowTCHandledPlugin_15", "bos-wf-engine", new Object[0]));
				return;
			}


			// Coordinate records take the checked path below; every other task goes straight to
			// ApprovalPluginUtil.showWithdrawFunc.
			boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(historicTaskId, RequestContext.get().getUserId());//协调任务已办
			String successMsg;
			if (isCoordianteRecored) {//协调任务已办的撤回操作

				// The handled task id is looked up in wf_task; if no pending task has that id, the
				// coordinate checks further down are skipped.
				boolean exist = QueryServiceHelper.exists("wf_task", historicTaskId);  //直接用已办id校验代办是否已经不存在

				if (!exist) { //协调已办，当前处理人已不是被协调人，sys处理


					// A user still recorded as a historic "participant" gets the ordinary withdraw
					// and the method returns whether or not a message came back; anyone else only
					// sees a tip.
					if (CoordinateRecordUtil.isHiparticipant(historicTaskId, RequestContext.get().getUserId(), "participant")) {//协调已办，sys自动处理
						String successMsg1 = ApprovalPluginUtil.showWithdrawFunc("handled", historicTaskId, null, this.getView());
						if (WfUtils.isNotEmpty(successMsg1)) {
							this.getView().showSuccessNotification(successMsg1, 3000);
							refreshData();
						}
						return;
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。", "WorkflowTCHandledPlugin_10", "bos-wf-engine", new Object[0]));
						return;
					}
				}
				// While coordinate records for this task remain open the withdraw is refused,
				// since their completion will overwrite the result.
				exist = CoordinateRecordUtil.coordinateRecoredIsExist(historicTaskId);
				if (exist) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("还有未完成的%s任务，无需撤回，%s完成后直接覆盖。", "WorkflowTCHandledPlugin_11", "bos-wf-engine", new Object[0]),
							WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
					return;
				}

				// The checks that follow run in a fixed order and each returns with its own tip,
				// so only the first failing rule is reported.
				boolean isParticipant = CoordinateRecordUtil.isParticipant(historicTaskId, RequestContext.get().getUserId(), "participant");
				if (isParticipant) { //协调已办，已经是审批人
					this.getView().showTipNotification(String.format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。", "WorkflowTCHandledPlugin_12", "bos-wf-engine", new Object[0]),
							WfConfigurationUtil.getCoordinateName()));
					return;
				}


				Boolean isTransfered = CoordinateRecordUtil.isTransfered(historicTaskId, RequestContext.get().getUserId());
				if (isTransfered) {//协调已办，已转交给他人
					this.getView().showTipNotification(String.format(ResManager.loadKDString("您已经将任务%s给其他人，%s任务不能撤回。", "WorkflowTCHandledPlugin_13", "bos-wf-engine", new Object[0]),
							WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
					return;
				}
				//************已办为协办节点 并且 已办节点请求人 = 当前登录人 才能够进行撤回************
				boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(historicTaskId, RequestContext.get().getUserId(), "coordinate");
				// Reaching the coordinate withdraw needs the user to be a historic participant of
				// type "coordinate" on this task.
				if (!isHiparticipant) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("可能任务有%s过给您又被撤回的相关操作，%s任务不能撤回。", "WorkflowTCHandledPlugin_14","bos-wf-engine", new Object[0]),
							WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getCoordinateName()));
					return;
				}
				WorkflowService wfService = ServiceFactory
						.getService(WorkflowService.class);

				// The task service performs the coordinate withdraw and returns the message to
				// show.
				successMsg = wfService.getTaskService().taskCoordinateWithdraw(historicTaskId);

			} else {//非协调任务已办的撤回操作
				successMsg = ApprovalPluginUtil.showWithdrawFunc("handled", historicTaskId, null, this.getView());
			}

			// A non-empty message is shown for 3000 ms and the list is refreshed; an empty or null
			// one leaves the list as it is.
			if (WfUtils.isNotEmpty(successMsg)) {
				this.getView().showSuccessNotification(successMsg, 3000);

				refreshData();
			}
		}

	}


	/**
	 * 自定义文件夹列表数据自定义过滤排序查询
	 *
	 */
	class CustomListDataProviderImpl extends ListDataProvider {
		/**
		 * Replaced by a new result on each getData call, so it holds only the most recently loaded
		 * page.
		 */
		private QueryResult queryResult = null;
		/**
		 * Custom folder whose handled tasks this provider lists.
		 */
		private long folderId;

		public CustomListDataProviderImpl(long folderId) {
			this.folderId = folderId;
		}

		public QueryResult getQueryResult() {
			return this.queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// The grid's sort expression is rewritten into SQL column names before the query.
			String orderBy = getOrderByExpr();
			orderBy = getOrderByStr(orderBy);

			queryResult = new QueryResult();
			TaskService service = getTaskService();

			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			// Only the first entry of the filter map is used; an empty map means no SQL condition
			// and an empty parameter list.
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}
			DynamicObjectCollection c = service.getTaskCenterCustomData(start, limit, folderId, "handled", filterSql,
					params, orderBy);

			queryResult.setCollection(c);
			return c;
		}

		/**
		 * Builds the same filter as getData so the total count matches the paged rows; the long
		 * count is cast to int.
		 */
		public int getRealCount() {
			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}

			TaskService service = getTaskService();
			return (int) service.getTaskCenterCustomCount(folderId, "handled", filterSql, params);
		}
	}

	/**
	 * 我已处理列表数据自定义过滤排序查询
	 *
	 */
	class HandledListDataProvider extends ListDataProvider {
		/**
		 * Holds only the page from the latest getData call.
		 */
		private QueryResult queryResult = null;
		private String userId;
		/**
		 * Entity number from the page cache; it narrows the list to that entity and may be null
		 * when none was cached.
		 */
		private String entityNumber;

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		public HandledListDataProvider(String userId, String entityNumber) {
			this.userId = userId;
			this.entityNumber = entityNumber;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			String orderBy = getOrderByExpr();
			orderBy = getOrderByStr(orderBy);

			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}

			queryResult = new QueryResult();
			TaskService taskService = getTaskService();
			// Rows come from getTaskCenterData for the current user with the type "handled", the
			// cached entity number and the rewritten filter and order.
			DynamicObjectCollection data = taskService.getTaskCenterData(start, limit, this.userId, null,
					this.entityNumber, "handled", filterSql, params, orderBy);
			queryResult.setCollection(data);
			return data;
		}

		public int getRealCount() {
			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}

			TaskService taskService = getTaskService();
			// The count call takes "handled" before the entity number, the reverse of getData's
			// order, so the two calls must not be aligned by copying.
			return (int) taskService.getTaskCenterDataCount(this.userId, "handled", this.entityNumber, filterSql,
					params);
		}
	}

	/**
	 * 我已处理转交数据自定义过滤排序查询
	 */
	class TransferListDataProviderImpl extends ListDataProvider {
		/**
		 * Holds only the page from the latest getData call.
		 */
		private QueryResult queryResult = null;
		/**
		 * Current user's id, supplied from the request context when the provider is chosen.
		 */
		private String uid;

		public TransferListDataProviderImpl(String uid) {
			this.uid = uid;
		}

		public QueryResult getQueryResult() {
			return this.queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			String orderBy = getOrderByExpr();
			orderBy = getOrderByStr(orderBy);

			// A fresh QueryResult is created before the filter is built, so even a failed query
			// clears the previous page.
			queryResult = new QueryResult();
			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}

			TaskService service = getTaskService();
			DynamicObjectCollection data = service.getTaskCenterTransferData(start, limit, this.uid, "handled",
					filterSql, params, orderBy);

			queryResult.setCollection(data);
			return data;
		}

		public int getRealCount() {
			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList<Object>();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = entry.getValue();
			}

			TaskService service = getTaskService();
			// The transfer count already comes back as an int, so it is returned without a cast.
			return service.getTaskCenterTransferCount(this.uid, "handled", filterSql, params);
		}
	}

	/**
	 * 我已处理委托数据自定义过滤排序查询
	 */
	class DelegateListDataProviderImpl extends ListDataProvider {
		/**
		 * Holds only the page from the latest getData call.
		 */
		private QueryResult queryResult = null;
		private String userId;

		public DelegateListDataProviderImpl(String userId) {
			this.userId = userId;
		}

		public QueryResult getQueryResult() {
			return this.queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Unlike the other providers, delegate data takes the QFilter list and the raw sort
			// expression, not rewritten SQL, after wrapQFilters has adjusted that list.
			wrapQFilters();
			queryResult = new QueryResult();

			DynamicObjectCollection data = getTaskService().getTaskCenterDelegateData(start, limit, "handled",
					getQFilters(), getOrderByExpr());

			queryResult.setCollection(data);

			return data;
		}

		public int getRealCount() {
			// Runs wrapQFilters again so the count uses the same owner and fast-query filters as
			// the rows.
			wrapQFilters();
			int size = getTaskService().getTaskCenterDelegateCount("handled", getQFilters());
			return size;
		}

		/**
		 * 委托列表数据过滤时 包装一下 拼上当前用户
		 */
		private void wrapQFilters() {
			// Set when an owner filter equal to the one built below is already in the list.
			boolean isExistUserFilter = Boolean.FALSE;

			List<QFilter> qFilters = getQFilters();
			QFilter fastQueryFilter = null;
			QFilter fastQueryFilterAfterAnalyze = null;
			// The userId must be numeric here, otherwise parseLong throws before any filter
			// changes.
			QFilter userFilter = new QFilter("ownerid", "=", Long.parseLong(userId));

			for (QFilter qFilter : qFilters) {
				// Owner filters are compared by their string form, ignoring case, so a repeat call
				// does not add a second ownerid condition.
				if (qFilter.toString().equalsIgnoreCase(userFilter.toString())) {
					isExistUserFilter = Boolean.TRUE;
				} else if ((qFilter.getCP().equals("match") || qFilter.getCP().equals("ftlike"))
						&& WfUtils.isNotEmptyString(qFilter.getValue())) {

					// A match or ftlike filter with a non-empty string value is picked up; if
					// several exist, only the last one found is replaced.
					fastQueryFilter = qFilter;
					fastQueryFilterAfterAnalyze = analyzeFastQueryFilter((String) qFilter.getValue(), Boolean.FALSE);
				}

			}
			// The owner filter is added only after the loop, so the list is not changed while it
			// is being iterated.
			if (!isExistUserFilter)
				qFilters.add(userFilter);
			// The fast-query filter is removed; if its value could not be parsed, nothing takes
			// its place and the search text is dropped.
			if (fastQueryFilter != null) {
				qFilters.remove(fastQueryFilter);
				if (fastQueryFilterAfterAnalyze != null)
					qFilters.add(fastQueryFilterAfterAnalyze);
			}

		}
	}

	/**
	 * match类型的条件解析
	 */
	private QFilter analyzeFastQueryFilter(String value, boolean useAnd) {
		// The value must look like "fields#text"; without '#' or with nothing after it, null is
		// returned, and text after a second '#' is ignored.
		QFilter filter = null;
		if (value.contains("#") && value.split("#").length > 1) {
			String likeValue = value.split("#")[1];
			String fields = value.split("#")[0];
			// Text split on the backspace character gives several terms, each joined to the same
			// filter through wrapFilter.
			if (likeValue.contains("\b")) {
				String[] items = likeValue.split("\b");
				for (int i = 0; i < items.length; i++) {
					filter = wrapFilter(filter, fields, items[i]);
				}
			} else
				filter = wrapFilter(filter, fields, likeValue);
		}
		return filter;
	}

	/**
	 * For "billno,subject" and "ab" this makes billno like %ab% or subject like %ab%; a filter
	 * passed in gets each new condition through or.
	 */
	private QFilter wrapFilter(QFilter filter, String fields, String value) {
		String[] fs = fields.split(",");
		for (int i = 0; i < fs.length; i++) {
			if (filter == null) {
				filter = new QFilter(fs[i], "like", "%" + value + "%");
			} else
				filter.or(new QFilter(fs[i], "like", "%" + value + "%"));
		}
		return filter;
	}

	/**
	 * 自定义封装SQL过滤
	 * 
	 * @param filters:qfilters
	 */
	public Map<String, List<Object>> buildFilter(List<QFilter> filters) {
		// Maps form field keys to a./b. table columns for the SQL filter; getFilterSql returns it
		// as a map whose first entry holds the SQL and its parameters.
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
		formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
		formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");

		formFieldMapSQLFiled.put(SUBJECT, "b.FSUBJECT");
		formFieldMapSQLFiled.put(ENTITYNAME, "b.FENTITYNAME");
		formFieldMapSQLFiled.put(STARTNAME, "b.FSTARTNAME");
		formFieldMapSQLFiled.put(HANDLESTATE, "a.fhandlestate");
		formFieldMapSQLFiled.put(SENDERNAME, "b.fsendername");
		formFieldMapSQLFiled.put("name", "b.fname");
		formFieldMapSQLFiled.put(PRESENTASSIGNEE, "a.fpresentassignee");
		return getFilterSql(filters, formFieldMapSQLFiled);
	}

	/**
	 * 自定义排序规则
	 */
	public String getOrderByStr(String orderBy) {
		// A null or empty expression is returned unchanged, so no ORDER BY is rewritten.
		if (WfUtils.isEmpty(orderBy)) {
			return orderBy;
		}
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
		formFieldMapSQLFiled.put(ENDTIME, "a.fendtime");
		formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");

		// Unlike buildFilter, these five keys map to bare names rather than b. columns, so sorting
		// on them depends on the query exposing those names.
		formFieldMapSQLFiled.put(SUBJECT, SUBJECT);
		formFieldMapSQLFiled.put(ENTITYNAME, ENTITYNAME);
		formFieldMapSQLFiled.put(STARTNAME, STARTNAME);
		formFieldMapSQLFiled.put(HANDLESTATE, "a.fhandlestate");
		formFieldMapSQLFiled.put(SENDERNAME, SENDERNAME);
		formFieldMapSQLFiled.put("name", "name");
		formFieldMapSQLFiled.put(PRESENTASSIGNEE, "a.fpresentassignee");

		// Each comma part must be exactly "field direction"; parts with other spacing are dropped,
		// so "createdate desc,subject asc" gives " a.fcreatedate desc,subject asc".
		String[] sqlFiledArray = orderBy.split(",");
		String result = "";

		StringBuilder resultSB = new StringBuilder(" ");
		for (int i = 0; i < sqlFiledArray.length; i++) {
			String[] os = sqlFiledArray[i].split(" ");
			if (os.length == 2) {
				String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
				resultSB.append(ob).append(',');
			}

		}
		// Cutting the last character removes the trailing comma; when no part qualified, it
		// removes the leading space and returns an empty string.
		result = resultSB.substring(0, resultSB.length() - 1);
		return result;
	}

	@Override
	public void billListHyperLinkClick(final HyperLinkClickArgs args) {
		// Hyperlink handling is delegated to the parent with the list type "handled".
		super.billListHyperLinkClick(args, this.getView(), "handled");
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// Button states are left as they are when the workflow service check fails.
		if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		List<Long> taskIds = new ArrayList<>();
		// With no selected rows neither the circulate nor the withdraw buttons are changed.
		if (rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				taskIds.add((Long) row.getPrimaryKeyValue());
			}
			circulateEnableOrDisable(taskIds);

			withdrawTaskEnable(taskIds);
		}
	}

	private void withdrawTaskEnable(List<Long> taskIds) {
		// The flow-graph and withdraw buttons are always switched together: both off if any
		// selected task is custom, both on otherwise.
		if (isCustomTask(taskIds)) {
			getView().setEnable(Boolean.FALSE, new String[]{"btnflowgraph"});
			getView().setEnable(Boolean.FALSE, new String[]{"btnwithdraw"});
		} else {
			getView().setEnable(Boolean.TRUE, new String[]{"btnflowgraph"});
			getView().setEnable(Boolean.TRUE, new String[]{"btnwithdraw"});
		}
	}

	private boolean isCustomTask(List<Long> taskIds) {
		QFilter[] fitlers = new QFilter[1];
		fitlers[0] = new QFilter("id", "in", taskIds);
		// Selected ids missing from wf_hitaskinst return no row and so never count as custom.
		DynamicObjectCollection tasks = QueryServiceHelper.query("wf_hitaskinst", "id,source", fitlers);
		boolean isCustomTask = Boolean.FALSE;
		for (DynamicObject task : tasks) {
			// Any task whose source is not "wf", ignoring case, makes the selection custom, and
			// the loop stops at the first one.
			if (!task.getString("source").equalsIgnoreCase("wf")) {
				isCustomTask = Boolean.TRUE;
				break;
			}
		}
		return isCustomTask;
	}

}
