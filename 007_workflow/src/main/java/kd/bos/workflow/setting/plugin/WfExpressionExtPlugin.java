/*
 * Backs a list of workflow expression extension records (entity wf_expressionext) with create,
 * update and delete toolbar actions. Each action first checks the current user's specific
 * permission and shows a tip when it is missing. Create and update open the edit page, and closing
 * any child form refreshes the list. Delete goes through a Yes/No confirmation whose callback
 * re-reads the selected row, deletes it, writes a log, clears the extension-property cache and
 * refreshes. A nested data provider hides rows whose entity number is "process" or whose type is
 * "function", and takes the total row count from a direct SQL query.
 */
package kd.bos.workflow.setting.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class WfExpressionExtPlugin extends AbstractWorkflowListPlugin implements ClickListener, IConfirmCallBack {

    private static final String CREATENEW = "createnew";

    private static final String UPDATE = "update";

    private static final String DELETE = "delete";

    /**
     * Custom-parameter key that carries the selected row's primary key to the edit page, so the
     * page opens the existing record instead of a new one.
     */
    protected static final String PK = "pk";

    /**
     * Callback id that ties the delete confirmation dialog to the handling in confirmCallBack.
     */
    private static final String DELETE_CALL_BACK = "deleteCallback";

    private static final String EDIT_PAGE = "wf_expressionext_edit";

    /**
     * 创建list数据提供器
     * 
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so that every page of list data passes through the
        // filtering and counting in ExtListDataProviderImpl.
        args.setListDataProvider(new ExtListDataProviderImpl());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		try {
			ListSelectedRow selectedRow = null;
			switch (key) {
                case CREATENEW:
                    // Create passes no primary key, so the edit page opens with an empty record.
                    if (hasPermission("47156aff000000ac",
                            ResManager.loadKDString("您没有对象扩展属性新增的权限！", "WfExpressionExtPlugin_1",
                                    "bos-wf-formplugin", new Object[0])))
                        this.showForm(this.getShowParameter(CREATENEW, EDIT_PAGE));
                    break;
                case UPDATE:
                    if (hasPermission("4715a0df000000ac",
                            ResManager.loadKDString("您没有对象扩展属性修改的权限！", "WfExpressionExtPlugin_2",
                                    "bos-wf-formplugin", new Object[0]))) {
                        Map<String, Object> m = new HashMap<>();
                        selectedRow = this.getSelectedRow();
                        // A null row means zero or several rows were selected; getSelectedRow has
                        // already shown the tip.
                        if (null != selectedRow) {
                            m.put(PK, selectedRow.getPrimaryKeyValue());
                            this.showForm(this.getShowParameter(UPDATE, EDIT_PAGE, m));
                        }
                    }
                    break;
                case DELETE:
                    if (hasPermission("4715e1f1000000ac",
                            ResManager.loadKDString("您没有对象扩展属性删除的权限！", "WfExpressionExtPlugin_3",
                                    "bos-wf-formplugin", new Object[0]))) {
                        selectedRow = this.getSelectedRow();
                        if (null != selectedRow) {
                            // The entity is loaded with only the ispreinsdata field, which is
                            // enough to refuse deletion of preset records.
                            Long id = (Long)selectedRow.getPrimaryKeyValue();
                            ExpressionExtEntity entity = (ExpressionExtEntity)getRepositoryService().findEntityById(id, "wf_expressionext", "ispreinsdata");
                            if (entity.getIsPreinsData()){
                                this.getView().showErrorNotification(ResManager.loadKDString("预置数据不允许删除", "WfExpressionExtPlugin_4",
                                        "bos-wf-formplugin", new Object[0]));
                            }else {
                                // The actual deletion is deferred to confirmCallBack, which
                                // matches this dialog by DELETE_CALL_BACK and runs only when the
                                // user answers Yes.
                                this.getView()
                                        .showConfirm(
                                                ResManager.loadKDString("删除当前记录后，将无法恢复，可能会对流程造成影响，确认要删除当前记录吗？", "WfExpressionExtPlugin_5",
                                                        "bos-wf-formplugin", new Object[0]),
                                                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CALL_BACK));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (KDException e) {
            // An engine-not-configured error is shown to the user as a message; any other
            // KDException is rethrown unchanged.
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                this.getView().showMessage(e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Asks PermissionServiceHelper whether the current user holds the given permission item on
     * wf_expressionext. It returns true if so; otherwise it shows the caller's localized message
     * as a tip and returns false.
     */
    private boolean hasPermission(String permItemId, String message) {
        boolean hasSpecificPerm = true;
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", "wf_expressionext", permItemId)) {
            this.getView().showTipNotification(message);
            hasSpecificPerm = false;
        }
        return hasSpecificPerm;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Other dialogs and a No answer fall through with no effect.
        if (DELETE_CALL_BACK.equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The selection is read again when the dialog closes, not carried over from itemClick.
            Long id = (Long)this.getSelectedRow().getPrimaryKeyValue();
            QFilter f = new QFilter("id", "=", id);
            DynamicObject[] dyo =
                    BusinessDataServiceHelper.load("wf_expressionext", "name,number", new QFilter[] {f});
            // The load confirms that the record still exists and supplies name and number for the
            // log text. If it does not find exactly one match, a tip is shown for 3000 ms instead.
            if (dyo.length == 1) {
                getRepositoryService().deleteEntity(id, "wf_expressionext");
                // The log is keyed by the id as a string and formats the localized template with
                // the record's name and number.
                WfUtils.addLog(id+"", ResManager.loadKDString("删除扩展对象", "WfExpressionExtPlugin_6",
                        "bos-wf-formplugin", new Object[0]), String.format(
                        ResManager.loadKDString("删除 扩展对象：%s [%s]", "WfExpressionExtPlugin_7",
                                "bos-wf-formplugin", new Object[0]),
                        dyo[0].get("name"), dyo[0].get("number")));
                //清空缓存
                WfCacheHelper.removeAllExtExpressionProps();
                ((ListView)this.getView()).refresh();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("对不起找不到当前数据了",
                        "WfExpressionExtPlugin_8", "bos-wf-formplugin", new Object[0]), 3000);
            }
        }
    }

    /**
     * Runs after any child form closes, including the edit page opened by create or update, so
     * saved changes appear in the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        ((ListView)this.getView()).refresh();
    }

    /**
     * Returns the row only when exactly one is selected; with none, several or a null collection
     * it shows a tip and returns null, which callers must check.
     */
    public ListSelectedRow getSelectedRow() {
        /* 获取列表中选择行信息 */
        ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
        if (rows != null && rows.size() != 0 && rows.size() <= 1) {
            return rows.get(0);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行任务！", "WfExpressionExtPlugin_9",
                    "bos-wf-formplugin", new Object[0]));
            return null;
        }
    }

    /**
     * Applies the list filter on every fetch and records a separate total count for paging.
     */
    private static class ExtListDataProviderImpl extends ListDataProvider {
        /**
         * Holds the count set by the latest getData call; it is null until getData first runs.
         */
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The same pair of exclusions is added on each getData call before the base class runs
            // the query.
            this.addQFilters(new QFilter("entitynumber", "!=", "process")
                    .and(new QFilter("type", "!=", "function")));
            this.queryResult = new QueryResult();
            // The total comes from a raw SQL count and not from the filtered ORM query.
            this.queryResult.setDataCount(this.getRealCount());
            return super.getData(start, limit);
        }

        public int getRealCount() {
            // Uses column-level conditions that match the QFilter above, so the count agrees with
            // the rows shown.
            String sql = "SELECT COUNT(1) CT FROM T_WF_EXPRESSIONEXT WHERE FENTITYNUMBER != 'process' AND FTYPE != 'function'";
            int count = 0;
            // try-with-resources closes the DataSet; the query runs on the workflow database
            // route.
            try (DataSet ds = DB.queryDataSet("wf.formpulgin.queryExpressionExtCount", DBRoute.workflow, sql, null)) {
                Iterator<Row> iter = ds.iterator();
                // COUNT returns a single row; if none comes back, the count stays 0.
                if (iter.hasNext()) {
                    count = iter.next().getInteger("CT");
                }
            }
            return count;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "exit" control once the list data is created.
        PluginUtil.setControlInvisible(this.getView(), "exit");
    }
}
