/*
 * Drives a workflow process-instance list view. It swaps the list's default data source for an
 * inner provider that runs hand-built SQL over the execution table joined to its localized rows,
 * and it limits which columns can be sorted and filtered. The provider builds its SQL once and
 * collects bind parameters in that same call, so the page query in getData and the count query in
 * getRealCount share one text and one parameter list. Each fetched page has its names indented by
 * nesting depth, which is found by following superexec links up to rows whose superexec is zero. A
 * toolbar item opens the bill relation graph for exactly one selected instance.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class WorkflowProcessInstancePluginNew extends WorkflowTCDataPlugin {

	// 查看单据关系
	private static final String VIEWBILLRELATION = "viewbillrelation";
	
	/**
	 * Only the column keys listed here stay sortable and filterable in beforeCreateListColumns;
	 * every other column has both turned off.
	 */
	private static final String ENTRABILLNAME = "entrabillname";
	private static final String BILLNO = "billno";
	private static final String  NAME = "name";
	private static final String  SUBJECT = "subject";
	private static final String  SUSPENSIONSTATE = "suspensionstate";
	private static final String  ACTIVITYNAME = "activityname";
	private static final String  MODIFYDATE = "modifydate";
	private static final String  CREATEDATE = "createdate";
	private static final String  PROCESSTYPE = "processtype";


	@Override
	public void itemClick(ItemClickEvent evt) {
		// When the workflow service check returns false, all toolbar handling stops before any
		// item key is examined.
		if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
			return;
		}

		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection rows = listView.getSelectedRows();
		if (VIEWBILLRELATION.equals(evt.getItemKey())) {
			viewBillRelation(rows);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The organization filter on wf_execution is added only when WfAdminUtil reports that
		// filtering is needed; otherwise the superclass filter stands unchanged.
		if (WfAdminUtil.needFilterData()) {
			WfAdminUtil.addWfOrgFilter(e, "wf_execution");
		}
	}

	private void viewBillRelation(ListSelectedRowCollection rows) {
		// Exactly one selected row is required; a null, empty or multi-row selection shows a tip
		// and opens nothing.
		if (rows == null || rows.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "WorkflowProcessInstancePluginNew_1",
					"bos-wf-formplugin", new Object[] {}));
			return;
		}
		Long instanceId = (Long) rows.get(0).getPrimaryKeyValue();

		BizFlowPluginUtil.openBillRelationGraph(instanceId, this.getView());

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
	    Container parent = (Container) args.getSource();
	    Iterator itemIterator;
	    // Searches the source container's children for the first ListGridView; if none is found,
	    // parent stays the source container, and its key is set on every column.
	    for (itemIterator = parent.getItems().iterator(); itemIterator.hasNext();) {
	       Control control = (Control) itemIterator.next();
	       if ((control instanceof ListGridView)) {
	         parent = (Container) control;
	         break;
	       }
	    }
	    
	    for (IListColumn listColumn : listColumns) {
	    	listColumn.setBlankFieldCanOrderAndFilter(true);
	    	listColumn.setParentViewKey(parent.getKey());
	    	    	
	    	// Columns are matched by their toString() value, so a column whose string is billno
	    	// keeps ordering and filtering, while one that is businessid loses both.
	    	String column = listColumn.toString();
			if (ENTRABILLNAME.equals(column) || BILLNO.equals(column) || NAME.equals(column)
					|| SUBJECT.equals(column) || SUSPENSIONSTATE.equals(column) || ACTIVITYNAME.equals(column)
					|| MODIFYDATE.equals(column) || CREATEDATE.equals(column) || PROCESSTYPE.equals(column)) {
				listColumn.setColumnOrderAndFilter(true);
			} else {
				listColumn.setColumnOrderAndFilter(false);
			}	    
	    }
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The framework's data provider is replaced so that list pages come from the custom SQL
		// below instead of the default entity query.
		args.setListDataProvider(new ToApplyListDataProvider());

	}

	/**
	 * Holds per-provider state: the last QueryResult, the SQL text built on first use, and the
	 * bind values gathered while building it. getData and getRealCount both pass the whole params
	 * list to the database, so only that first build may fill it.
	 */
	class ToApplyListDataProvider extends ListDataProvider {
		private QueryResult queryResult = null;
		private String querySql;
		private List<Object> params = new ArrayList<>();

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Each page request gets a fresh QueryResult holding the indented page and the full
			// row count.
			queryResult = new QueryResult();
			DataSet dataSet = DB.queryDataSet("wf_workflowInstanceNew", DBRoute.workflow, getQuerySql(), params.toArray());
			// The page is cut by start and limit while the DataSet is turned into plain objects,
			// not inside the SQL itself.
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
			// Names are indented in place before the collection is stored, so the view receives
			// the indented text.
			transferInstanceList(ret);
			queryResult.setCollection(ret);
			// The total comes from a second query over the same SQL and parameters, not from the
			// page size.
			queryResult.setDataCount(getRealCount());
			return ret;
		}

		public String getQuerySql() {
			// From the second call on, the cached text is returned, which also stops
			// transferFilterSql from appending its bind values to params again.
			if (querySql != null) {
				return querySql;
			}
			// 获取排序并设置默认排序规则
			String orderBy = getOrderByExpr();
			if (StringUtils.isBlank(orderBy)) {
				// With no user sort, rows from the most recently modified process tree come first.
				// Within a tree, rows are grouped by root id and then by parent execution
				// ascending, so rows with superexec zero precede their children.
				orderBy = " ORDER BY maxdate DESC, rootprocinstid ASC, superexec ASC";
			} else {
				orderBy = " ORDER BY " + orderBy;
			}
			// The filter clauses start with AND because the inner WHERE begins with 1 = 1.
			String filterSql = transferFilterSql(params);
			// Each localized column falls back to the base execution value when the localized one
			// is null or a single space. maxdate is the latest modify date of all executions that
			// share the row's root instance, joined in from the grouped subquery.
			querySql = " "
					+ "SELECT id, biztraceno,  processtype,  entrabillname, superexec, rootprocinstid, billno, modifydate, name, activityname, suspensionstate, subject, businessid, maxdate "
					+ "FROM  (  SELECT   a.fid id,   a.fbiztraceno biztraceno,   a.fprocesstype processtype,   CASE  WHEN b.fentrabillname IS NULL  OR b.fentrabillname = ' ' THEN   a.fentrabillname  ELSE   b.fentrabillname  END entrabillname,   a.fsuperexec superexec,   a.FROOTPROCINSTID rootprocinstid,   a.fbillno billno,   a.fbusinessid businessid,   a.FMODIFYDATE modifydate,   CASE  WHEN b.fname IS NULL  OR b.fname = ' ' THEN   a.fname  ELSE   b.fname  END name,  "
					+ "CASE WHEN b.factivityname IS NULL OR b.factivityname = ' ' THEN  a.factivityname ELSE  b.factivityname END activityname, "
					+ "CASE WHEN b.fsubject IS NULL OR b.fsubject = ' ' THEN a.fsubject ELSE b.fsubject END subject, "
					+ "a.fsuspensionstate suspensionstate "
					+ "FROM t_wf_execution a "
					+ "LEFT JOIN t_wf_execution_l b "
					+ "ON a.FID = b.FID "
					+ "WHERE 1 = 1" + filterSql
					+ " ) t_temp "
					+ "LEFT JOIN ( "
					+ "SELECT  max(FMODIFYDATE) maxdate,  frootprocinstid frootprocinstid1 "
					+ "FROM  t_wf_execution "
					+ "GROUP BY  frootprocinstid ) t_maxModifydate "
					+ "ON t_temp.rootprocinstid = t_maxModifydate.frootprocinstid1" + orderBy;
			return querySql;
		}
		

		public int getRealCount() {
			// The page SQL, including its ORDER BY, is wrapped in a count query that reuses params
			// in the same order.
			String countSql = "select count(1) count from (" + getQuerySql() + ") temp_table";
			Integer count = 0;
			try (DataSet ds = DB.queryDataSet("wf_workflowInstanceNewCount", DBRoute.workflow, countSql, params.toArray())) {
				// Only the first row is read; if no row comes back, zero is returned.
				for (Row row : ds) {
					count = row.getInteger("count");
					break;
				}
			}
			return count;
		}

		private String transferFilterSql(List<Object> params) {
			List<QFilter> filters = getQFilters();
			StringBuilder filterSql = new StringBuilder();
			// The locale and scope conditions are always emitted first, and their values go into
			// params in the same order as their placeholders. A row without a localized entry for
			// the current language is excluded, because the b.FLOCALEID test cannot match the null
			// side of the left join.
			filterSql.append(" AND b.FLOCALEID = ? ");
			params.add(RequestContext.get().getLang().toString());
			filterSql.append(" AND a.FISSCOPE = ? ");
			params.add("1");
			// With no view filters, only these two conditions remain.
			if (CollectionUtil.isEmpty(filters)) {
				return filterSql.toString();
			}

			// Scope filters from the view are dropped because the scope condition above is already
			// fixed to 1.
			removeFilters(filters);
			Map<String, List<Object>> filterSqlAndParams = buildFilter(filters);
			// Only the first map entry is used: its key is appended as SQL and its values as bind
			// parameters, which keeps placeholders and values aligned.
			if (!filterSqlAndParams.isEmpty()) {
				Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
				filterSql.append(entry.getKey());
				params.addAll(entry.getValue());
			}
			return filterSql.toString();
		}

		private void removeFilters(List<QFilter> filters) {
			// Removing through the iterator changes the list in place without breaking the loop,
			// and every filter whose property is scope is removed.
			Iterator<QFilter> iterator = filters.iterator();
			while (iterator.hasNext()) {
				QFilter qFilter = iterator.next();
				String property = qFilter.getProperty();
				if ("scope".equals(property)) {
					iterator.remove();
				}
			}
		}

		private Map<String, List<Object>> buildFilter(List<QFilter> filters) {
			// Maps list field keys to qualified columns, with a. for base execution columns and b.
			// for the localized table; the outer plugin's getFilterSql turns the filters into SQL
			// with this mapping.
			Map<String, String> formFieldMapSQLFiled = new HashMap<>();
			formFieldMapSQLFiled.put("scope", "a.fisscope");
			formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
			formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");
			formFieldMapSQLFiled.put("batchnumber", "a.fbatchnumber");
			formFieldMapSQLFiled.put("biztraceno", "a.fbiztraceno");
			formFieldMapSQLFiled.put("entrabillname", "b.fentrabillname");
			formFieldMapSQLFiled.put("name", "b.fname");
			formFieldMapSQLFiled.put("subject", "b.fsubject");
			formFieldMapSQLFiled.put("activityname", "b.factivityname");
			formFieldMapSQLFiled.put("modifydate", "a.fmodifydate");
			formFieldMapSQLFiled.put("billno", "a.fbillno");
			formFieldMapSQLFiled.put("businessid", "a.fbusinessid");
			formFieldMapSQLFiled.put("mainorgid", "a.fmainorgid");
			formFieldMapSQLFiled.put("processtype", "a.fprocesstype");
			return WorkflowProcessInstancePluginNew.this.getFilterSql(filters, formFieldMapSQLFiled);
		}

		private DynamicObjectCollection transferInstanceList(DynamicObjectCollection collection) {
			if (collection == null || collection.isEmpty()) {
				return collection;
			}
			// Gives each row a depth in levelMap. Roots, whose superexec is zero, get 0, and a row
			// whose parent is already mapped gets the parent's depth plus one, so a root, its
			// child and its grandchild in page order get 0, 1 and 2.
			Iterator<DynamicObject> iterator = collection.iterator();
			// 存储每条流程的层级关系
			HashMap<Long, Integer> levelMap = new HashMap<>();
			while (iterator.hasNext()) {
				DynamicObject dynObject = iterator.next();
				Long superexec = (Long) dynObject.get("superexec");
				Long id = (Long) dynObject.get("id");
				Long rootprocinstid = (Long) dynObject.get("rootprocinstid");
				if (NumberUtils.LONG_ZERO.equals(superexec)) {
					levelMap.put(id, 0);
                    continue;
                }
                Boolean hasFatherNode = levelMap.containsKey(superexec);
                if (hasFatherNode) {
                    levelMap.put(id, levelMap.get(superexec) + 1);

                } else {
                    // If the parent has not been seen in this page, the row's whole tree is loaded
                    // by root id to fill in depths.
                    findRootNode(levelMap, rootprocinstid);
                }
            }

            dealDataForLevel(collection, levelMap);

            return collection;

        }

        private void dealDataForLevel(DynamicObjectCollection collection, HashMap<Long, Integer> levelMap) {
            Iterator<DynamicObject> iter = collection.iterator();
            while (iter.hasNext()) {
                DynamicObject dynObject = iter.next();
                Long id = (Long) dynObject.get("id");
                String name = String.valueOf(dynObject.get("name"));
                Integer level = levelMap.get(id);
                // Rows at depth 0 keep their name; a row at depth 2 gets two blocks of five
                // spaces, ten spaces in all, before its name.
                if (!NumberUtils.INTEGER_ZERO.equals(level)) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= level; i++) {
                        sb.append("     ");
                    }
                    sb.append(name);
                    dynObject.set("name", sb.toString());
                }
            }
        }

        private void findRootNode(HashMap<Long, Integer> levelMap, Long rootprocinstid) {
            // Loads every execution under the root ordered by superexec ascending, so rows with
            // zero come first.
            String levelQuerySQL = "SELECT fid id, fbusinesskey businesskey, fsuperexec superexec FROM t_wf_execution WHERE frootprocinstid = ?  ORDER BY fsuperexec ASC ";
            DataSet dataSet = DB.queryDataSet("wf_workflowInstanceNew.levelQuery", DBRoute.workflow, levelQuerySQL, new Object[]{
                    rootprocinstid});
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection (dataSet);
            Iterator<DynamicObject> it = ret.iterator();
            while (it.hasNext()) {
                DynamicObject dynamic = it.next();
                Long subSuperexec = (Long) dynamic.get("superexec");
                Long subId = (Long) dynamic.get("id");
                // Ids already mapped from the page keep their existing depth.
                if (levelMap.containsKey(subId)) {
                    continue;
                }
                if (NumberUtils.LONG_ZERO.equals(subSuperexec)) {
                    levelMap.put(subId, 0);
                    continue;
                }
                // A parent not yet mapped counts as depth 0, so its child gets 1; the child of a
                // mapped depth-1 parent gets 2.
                Integer subLevel = levelMap.get(subSuperexec) == null ? 0 : levelMap.get(subSuperexec);
                levelMap.put(subId, subLevel + 1);
            }
        }

    }
}
