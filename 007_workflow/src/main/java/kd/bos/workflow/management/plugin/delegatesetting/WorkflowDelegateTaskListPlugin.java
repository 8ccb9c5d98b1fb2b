/*
 * Builds a read-only list of delegated workflow tasks, defining its columns and supplying its rows
 * through a custom data provider that queries the task service directly. Before columns are
 * created, nine fixed columns are added under the list grid. Before the data provider is created,
 * an inner provider replaces the default one. On each page load that provider turns the grid's
 * sort expression and QFilters into SQL fragments, then counts the matching rows and fetches one
 * page, both through the inherited task service; toolbar clicks refresh or close the list view.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;

public class WorkflowDelegateTaskListPlugin extends WorkflowTCDataPlugin {

	private static final String BILLNO = "billno";
	private static final String ENTITYNAME = "entityname";
	private static final String STARTNAME = "startname";
	private static final String SUBJECT = "subject";
	private static final String HANDLESTATE = "handlestate";
	private static final String NAME = "name";
	private static final String SENDERNAME = "sendername";
	private static final String CREATEDATE = "createdate";
	private static final String DELEGATEID = "delegateid";
	private static final String REFRESH = "refresh";
	private static final String CLOSE = "close";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Each pair holds the column caption, localized through ResManager except for the id
		// column, and the matching field key of the wf_delegatetask entity.
		String[][] fields = {
				{ "Id", "id" },
				{ ResManager.loadKDString("单据编码", "WorkflowDelegateTaskListPlugin_0", "bos-wf-formplugin", new Object[0]), "billno" },
				{ ResManager.loadKDString("单据", "WorkflowDelegateTaskListPlugin_1", "bos-wf-formplugin", new Object[0]), "entityname" },
				{ ResManager.loadKDString("发起人", "WorkflowDelegateTaskListPlugin_2", "bos-wf-formplugin", new Object[0]), "startname" },
				{ ResManager.loadKDString("主题", "WorkflowDelegateTaskListPlugin_3", "bos-wf-formplugin", new Object[0]), "subject" },
				{ ResManager.loadKDString("状态", "WorkflowDelegateTaskListPlugin_4", "bos-wf-formplugin", new Object[0]), "handlestate" },
				{ ResManager.loadKDString("当前节点", "WorkflowDelegateTaskListPlugin_5", "bos-wf-formplugin", new Object[0]), "name" },
				{ ResManager.loadKDString("上一步处理人", "WorkflowDelegateTaskListPlugin_6", "bos-wf-formplugin", new Object[0]), "sendername" },
				{ ResManager.loadKDString("创建时间", "WorkflowDelegateTaskListPlugin_7", "bos-wf-formplugin", new Object[0]), "createdate" } };

		// Starts from the event's source container and switches to the first ListGridView among
		// its direct children; if there is none, the source container's own key becomes the parent
		// view key.
		Container parent = (Container) args.getSource();
		for (Control control : parent.getItems()) {
			if ((control instanceof ListGridView)) {
				parent = (Container) control;
				break;
			}
		}
		// One shared, initially empty width map is passed for every column.
		Map<String, String> fieldWidths = new HashMap<>();
		for (String[] arr : fields) {
			IListColumn listColumn = createListColumn(arr, "wf_delegatetask", fieldWidths, null);
			listColumn.setBlankFieldCanOrderAndFilter(true);
			listColumn.setParentViewKey(parent.getKey());

			// Seven of the nine columns can be sorted and filtered; id and sendername are created
			// with ordering and filtering turned off.
			if (("startname".equals(arr[1])) || ("entityname".equals(arr[1])) || ("subject".equals(arr[1]))|| ("name".equals(arr[1]))
					|| ("billno".equals(arr[1])) || ("createdate".equals(arr[1])) || ("handlestate".equals(arr[1]))) {
				listColumn.setColumnOrderAndFilter(true);
			} else {
				listColumn.setColumnOrderAndFilter(false);
			}
			List<IListColumn> listColumns = args.getListColumns();
			listColumns.add(listColumn);
		}
	}

	/**
	 * The base handler runs first so its setup still happens, then the provider it may have set is
	 * replaced by the delegate-task provider.
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new DelegateTaskListDataProvider());
	}

	/**
	 * Ignores the default entity query and reads pages and totals from the task service, using SQL
	 * built from the grid state; the result of the most recent page request is kept in
	 * queryResult.
	 */
	class DelegateTaskListDataProvider extends ListDataProvider {
		private QueryResult queryResult = null;

		DelegateTaskListDataProvider() {
		}

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		public DynamicObjectCollection getData(int start, int limit) {
			// The sort expression is rewritten into plain column names before it reaches the
			// service.
			String orderBy = getOrderByExpr();
			orderBy = buildOrderByCondition(orderBy);

			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList();
			// Only the first entry of the built map is used: its key is the SQL filter text and
			// its value the bound parameters. An empty map means no filter and an empty parameter
			// list.
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams
						.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = (List) entry.getValue();
			}
			// A new QueryResult is created for every page request, so the count and the collection
			// always describe the latest call.
			queryResult = new QueryResult();
			// getRealCount rebuilds the filter on its own and runs a separate count query with the
			// same conditions.
			queryResult.setDataCount(getRealCount());

			DynamicObjectCollection data = WorkflowDelegateTaskListPlugin.this.getTaskService()
					.getDelegateTaskData(start, limit, filterSql, params, orderBy);
			queryResult.setCollection(data);
			return data;
		}

		/**
		 * Takes a comma-separated expression of "field direction" pairs and maps each field
		 * through a table whose keys and values are equal; any part that does not split into
		 * exactly two space-separated words is dropped.
		 */
		private String buildOrderByCondition(String orderBy) {
			if (WfUtils.isEmpty(orderBy)) {
				return orderBy;
			}
			Map<String, String> formFieldMapSQLFiled = new HashMap();
			formFieldMapSQLFiled.put("id", "id");
			formFieldMapSQLFiled.put("createdate", "createdate");
			formFieldMapSQLFiled.put("billno", "billno");
			formFieldMapSQLFiled.put("subject", "subject");
			formFieldMapSQLFiled.put("entityname", "entityname");
			formFieldMapSQLFiled.put("startname", "startname");
			formFieldMapSQLFiled.put("handlestate", "handlestate");
			formFieldMapSQLFiled.put("sendername", "sendername");
			formFieldMapSQLFiled.put("name", "name");
			formFieldMapSQLFiled.put("delegateid", "delegateid");

			String[] sqlFiledArray = orderBy.split(",");
			String result = "";
			StringBuilder resultSB = new StringBuilder(" ");
			for (int i = 0; i < sqlFiledArray.length; i++) {
				String[] sqlFileds = sqlFiledArray[i].split(" ");
				if (sqlFileds.length == 2) {
					String ob = formFieldMapSQLFiled.get(sqlFileds[0]) + " " + sqlFileds[1];
					resultSB.append(ob).append(',');
				}
			}
			// Removes the trailing comma. For "createdate desc,billno asc" the result is "
			// createdate desc,billno asc", keeping the leading space; if no part qualified, only
			// the space is cut and the result is an empty string.
			result = resultSB.substring(0, resultSB.length() - 1);
			return result;
		}

		/**
		 * Returns the total match count for the current filters, narrowed to int, which the grid
		 * uses as its data count for paging.
		 */
		public int getRealCount() {
			Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
			String filterSql = "";
			List<Object> params = new ArrayList();
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams
						.entrySet().iterator().next();
				filterSql = entry.getKey();
				params = (List) entry.getValue();
			}
			return (int) WorkflowDelegateTaskListPlugin.this.getTaskService().getDelegateTaskDataCount(filterSql,
					params);
		}

		/**
		 * Maps list field keys to qualified SQL columns across the table aliases a, b and c, and
		 * lets the inherited getFilterSql translate the QFilters using that map.
		 */
		private Map<String, List<Object>> buildFilter(List<QFilter> filters) {
			Map<String, String> formFieldMapSQLFiled = new HashMap();
			formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
			formFieldMapSQLFiled.put("billno", "a.fbillno");
			formFieldMapSQLFiled.put("subject", "b.fsubject");
			formFieldMapSQLFiled.put("entityname", "b.fentityname");
			formFieldMapSQLFiled.put("startname", "b.fstartname");
			formFieldMapSQLFiled.put("handlestate", "a.fhandlestate");
			formFieldMapSQLFiled.put("sendername", "b.fsendername");
			formFieldMapSQLFiled.put("name", "b.fname");
			formFieldMapSQLFiled.put("delegateid", "c.fdelegateid");
			return WorkflowDelegateTaskListPlugin.this.getFilterSql(filters, formFieldMapSQLFiled);
		}
	}

	/**
	 * Base handling runs first; the refresh and close keys then act on the list view itself.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (REFRESH.equals(key)) {
			((IListView) getView()).refresh();
		} else if (CLOSE.equals(key)) {
			((IListView) getView()).close();
		}
	}
}
