/*
 * Builds the workflow operation log list. Before the grid is created, it adds eight columns. It
 * then swaps in a data provider whose getData turns the grid's form-field sort and filter into SQL
 * on the log tables and fetches one page of log rows through the repository service. That provider
 * then rewrites each row's owner text to say who delegated, transferred, requested or replied to
 * coordination, or circulated to whom. Each getData call replaces the provider's stored
 * QueryResult, which holds that page and its total count.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;

/**
 * 操作日志列表插件
 */

public class WorkflowOperateLogPlugin extends WorkflowTCDataPlugin{
    /**
     * 节点名称
     */
    private static final String ACTIVITYNAME= "activityname";
    /**
     * 操作
     */
    private static final String TYPE = "type";
    /**
     * 操作时间
     */
    private static final String CREATEDATE = "createdate";
    /**
     * 处理意见
     */
    private static final String OPINION = "opinion";
    /**
     * 终端
     */
    private static final String TERMINALWAY = "terminalway";
    /**
     * 备注
     */
    private static final String NOTE = "note";
    /**
     * 节点ID
     */
    private static final String ACTIVITYID = "activityid";
    /**
     * 接收人
     */
    private static final String ASSIGNEE = "assignee";
    /**
     * 持有人
     */
    private static final String OWNER = "owner";

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this plugin.
     */
    private static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Each pair holds a localized caption, then a field key. The field key also becomes the
        // list field key and the column key (as "key" plus the field).
        String[][] fields = {
                {ResManager.loadKDString("节点名称", "WorkflowOperateLogPlugin_0", BOS_WF_FORMPLUGIN, new Object[0]), ACTIVITYNAME},
                {ResManager.loadKDString("操作人", "WorkflowOperateLogPlugin_1", BOS_WF_FORMPLUGIN, new Object[0]), OWNER},
                {ResManager.loadKDString("操作", "WorkflowOperateLogPlugin_2", BOS_WF_FORMPLUGIN, new Object[0]), TYPE},
                {ResManager.loadKDString("操作时间", "WorkflowOperateLogPlugin_3", BOS_WF_FORMPLUGIN, new Object[0]), CREATEDATE},
                {ResManager.loadKDString("处理意见", "WorkflowOperateLogPlugin_4", BOS_WF_FORMPLUGIN, new Object[0]), OPINION},
                {ResManager.loadKDString("终端", "WorkflowOperateLogPlugin_5", BOS_WF_FORMPLUGIN, new Object[0]), TERMINALWAY},
                {ResManager.loadKDString("备注", "WorkflowOperateLogPlugin_6", BOS_WF_FORMPLUGIN, new Object[0]), NOTE},
                {ResManager.loadKDString("节点编码", "WorkflowOperateLogPlugin_7", BOS_WF_FORMPLUGIN, new Object[0]), ACTIVITYID}
        };
        // Columns attach to the first ListGridView among the source container's items; if there is
        // none, they attach to the source container itself.
        Container parent = (Container) args.getSource();
        for (Control control : parent.getItems()) {
            if (control instanceof ListGridView) {
                parent = (Container) control;
                break;
            }
        }
        ListColumn listColumn;
        for (String[] arr : fields) {
            listColumn = new ListColumn();
            listColumn.setCaption(new LocaleString(arr[0]));
            listColumn.setClassName("className");
            listColumn.setEntityName("wf_operationlog");
            listColumn.setFieldName(arr[1]);
            listColumn.setKey("key" + arr[1]);
            listColumn.setListFieldKey(arr[1]);
            listColumn.setSeq(2);
            listColumn.setWidth(new LocaleString(arr[1]));
            listColumn.setParentViewKey(parent.getKey());
            // The owner column cannot be sorted or filtered. Its displayed text is built by
            // createDescription after the query, and neither the sort mapping nor the filter
            // mapping has an owner entry.
            if(OWNER.equals(arr[1])){
                listColumn.setColumnOrderAndFilter(false);
                listColumn.setBlankFieldCanOrderAndFilter(false);
            }else{
                listColumn.setColumnOrderAndFilter(true);
                listColumn.setBlankFieldCanOrderAndFilter(true);
            }
            // Columns are appended in the array's order, so that order is the grid's column order.
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.add(listColumn);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The parent's setup runs first, and then its provider is replaced by the operation log
        // provider.
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new OperationLogListDataProvider());
    }

    /**
     * Inner class, so it reads the plugin's field constants and resource project name directly.
     */
    class OperationLogListDataProvider extends ListDataProvider{
        /**
         * Result of the most recent getData call, or null before the first one.
         */
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The form-level order expression, for example "createdate desc,type asc", is
            // rewritten below into SQL column names.
            String orderBy = getOrderByExpr();
            // 根据表单字段来构建SQL字段来构建SQL排序语句
            orderBy = buildOrderByCondition(orderBy);
            Map<String, List<Object>> filterSqlAndParams = buildFilter(getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            // Only the first map entry is used: its key is the SQL where fragment and its value is
            // the bound parameter list. An empty map leaves an empty fragment and no parameters.
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            // A fresh QueryResult is built on every page fetch, so the count and collection never
            // carry over from an earlier call.
            queryResult = new QueryResult();
            DynamicObjectCollection data = getRepositoryService().getOperationLogList(start, limit, filterSql, params, orderBy);
            if(WfUtils.isNotEmptyForCollection(data)) {
                // The data count is the total number of log rows matching the same filter, so the
                // pager reaches every page. An empty or null page leaves the count unset.
                queryResult.setDataCount(getRepositoryService().getOperationLogList(0, Integer.MAX_VALUE, filterSql, params, orderBy).size());
                // Rows are rewritten in place before they are stored and returned, so the grid
                // shows the composed owner text.
                for (DynamicObject row : data) {
                    createDescription(row);
                }
            }
            queryResult.setCollection(data);
            return data;
        }

        /**
         * 构建SQL排序语句
         *
         * @param orderBy 表单字段排序语句
         * @return 数据库字段排序语句 如: A.KK1 DESC, A.KK2 ASC
         */
        private String buildOrderByCondition(String orderBy) {
            // With no order from the grid, rows come back by step, ascending.
            if (WfUtils.isEmpty(orderBy)) {
                return "a.fstep asc";
            }
            Map<String, String> formFieldMapSQLFiled = new HashMap<>();
            formFieldMapSQLFiled.put(ACTIVITYNAME, "b.factivityname");
            formFieldMapSQLFiled.put(TYPE, "a.ftype");
            formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
            formFieldMapSQLFiled.put(OPINION, "b.fopinion");
            formFieldMapSQLFiled.put(TERMINALWAY, "a.fterminalway");
            formFieldMapSQLFiled.put(NOTE, "b.fnote");
            formFieldMapSQLFiled.put(ACTIVITYID, "a.factivityid");
            formFieldMapSQLFiled.put("id", "a.fid");
            // Trace: "createdate desc,type asc" splits into "createdate desc" and "type asc".
            // These map to "a.fcreatedate desc" and "a.ftype asc", which gives " a.fcreatedate
            // desc,a.ftype asc". A part with a leading space, such as " type asc", splits into
            // three pieces and is dropped.
            String[] sqlFiledArray = orderBy.split(",");
            String result = "";
            StringBuilder resultSB = new StringBuilder(" ");
            for (int i = 0; i < sqlFiledArray.length; i++) {
                String[] sqlFileds = sqlFiledArray[i].split(" ");
                // Only parts that are exactly "field direction" with a valid direction are kept.
                // Other parts are silently skipped.
                if (sqlFileds.length == 2 && isSortDirection(sqlFileds[1])){
                    String ob = formFieldMapSQLFiled.get(sqlFileds[0]) + " " + sqlFileds[1];
                    resultSB.append(ob).append(',');
                }
            }
            // Drops the trailing comma. If no part qualified, the builder holds only its leading
            // space, and the result is an empty string.
            result =  resultSB.substring(0,resultSB.length()-1);
            return result;
        }

        /**
         * The direction check ignores case, so "ASC" and "Desc" both pass.
         */
        private boolean isSortDirection(String direction) {
            return "asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction);
        }

        /**
         * 转换查询条件
         *
         * @param filters 查询条件，表单字段
         * @return 数据库字段查询语句
         */
        private Map<String, List<Object>> buildFilter(List<QFilter> filters) {
            // Unlike the sort mapping, this one has procinstid and no id. A process instance can
            // be filtered on but not sorted by, and id can be sorted by but not filtered on.
            Map<String, String> formFieldMapSQLFiled = new HashMap<>();
            formFieldMapSQLFiled.put("procinstid", "a.fprocinstid");
            formFieldMapSQLFiled.put(ACTIVITYNAME, "b.factivityname");
            formFieldMapSQLFiled.put(TYPE, "a.ftype");
            formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
            formFieldMapSQLFiled.put(OPINION, "b.fopinion");
            formFieldMapSQLFiled.put(TERMINALWAY, "a.fterminalway");
            formFieldMapSQLFiled.put(NOTE, "b.fnote");
            formFieldMapSQLFiled.put(ACTIVITYID, "a.factivityid");
            return getFilterSql(filters, formFieldMapSQLFiled);
        }

        /**
         * 根据操作类型生成对应的描述
         *
         * @param row 日志数据行
         */
        private void createDescription(DynamicObject row) {
            // Null rows are left as they are.
            if (null ==row) {
                return;
            }
            String type = (String) row.get(TYPE);
            String owner = (String) row.get(OWNER);
            String assignee = (String) row.get(ASSIGNEE);
            // A null type would throw NullPointerException here, because switching on a null
            // String throws, so each row needs a type value.
            switch (type) {
                case "delegate":
                    // The format takes owner first and assignee second. For a delegate row with
                    // owner "A" and assignee "B", the cell becomes "A [委托给] B".
                    row.set(OWNER, String.format(ResManager.loadKDString("%s [委托给] %s", "WorkflowOperateLogPlugin_8", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee));
                    break;
                case "transfer":
                    row.set(OWNER, String.format(ResManager.loadKDString("%s [转交给] %s", "WorkflowOperateLogPlugin_9", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee));
                    break;
                case "coordinateRequest":
                    // Coordination wraps the assignee in the text too: a request reads "A [请求] B
                    // [协办]".
                    row.set(OWNER, String.format(ResManager.loadKDString("%s [请求] %s [协办]", "WorkflowOperateLogPlugin_10", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee));
                    break;
                case "coordinateReply":
                    row.set(OWNER, String.format(ResManager.loadKDString("%s [回复了] %s [的协办]", "WorkflowOperateLogPlugin_11", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee));
                    break;
                case "circulation":
                    row.set(OWNER, String.format(ResManager.loadKDString("%s [传阅给] %s", "WorkflowOperateLogPlugin_12", BOS_WF_FORMPLUGIN, new Object[0]), owner, assignee));
                    break;
                default:
                    // Any other type shows the owner if it is non-empty, and otherwise the
                    // assignee. No linking text is added.
                    row.set(OWNER, WfUtils.isNotEmpty(owner) ? owner : assignee);
            }
        }

    }
}
