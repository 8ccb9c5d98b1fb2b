/*
 * Serves the workflow task center's to-handle list: it builds the grid columns, chooses the data
 * source, rewrites filters and sorts into SQL, and drives the toolbar. Page-cache entries written
 * elsewhere select the mode. "folderId", then "transfer", then "delegate" pick one of four inner
 * ListDataProvider classes, in that order of priority. "transfer" and "delegate" also swap some
 * columns. Each provider turns the grid's QFilters into one SQL string with parameters through
 * buildFilter, maps the sort through getOrderByStr, and asks TaskService for a page and a count.
 * Selection events recompute which buttons are enabled, and the close and withdraw actions finish
 * in confirmCallBack after a Yes/No prompt.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.TohandleGroupUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

public class WorkflowTCToHandlePlugin extends WorkflowTCDataPlugin {
	
    /**
     * Keys of toolbar items and list fields; the field keys match the keys used in the SQL maps of
     * buildFilter and getOrderByStr.
     */
    private static final String BTNWITHDRAW_TRANSFER = "btnwithdraw_transfer";
	
	private static final String BTNCIRCULATED = "btncirculated";
	
	private static final String CREATEDATE = "createdate";
	
	private static final String HANDLESTATE = "handlestate";
	
	private static final String SUBJECT = "subject";

	private static final String STARTNAME = "startname";
	
	private static final String ENTITYNAME = "entityname";
	
	private static final String BILLNO = "billno";
	
	private static final String BTNTRANSFER = "btntransfer";
	
	private static final String SENDERNAME = "sendername";
	
	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Read from the page cache and handed to createListColumn for every column; it is also the
        // entity filter of the default data provider.
        final String entityNumber = this.getPageCache().get("entityNumber");
        // Eleven caption/field pairs, indexes 0 to 10; the default layout ends with the previous
        // handler at 7, the creation date at 8, the priority icon at 9 and an empty column at 10.
        String[][] arrays = new String[][] { {"Id", "id"},
                {ResManager.loadKDString("单据编码", "WorkflowTCToHandlePlugin_1", "bos-wf-formplugin", new Object[0]), BILLNO},
                {ResManager.loadKDString("单据", "WorkflowTCToHandlePlugin_2", "bos-wf-formplugin", new Object[0]), ENTITYNAME},
                {ResManager.loadKDString("发起人", "WorkflowTCToHandlePlugin_3", "bos-wf-formplugin", new Object[0]), STARTNAME},
                {ResManager.loadKDString("主题", "WorkflowTCToHandlePlugin_4", "bos-wf-formplugin", new Object[0]), SUBJECT},
                {ResManager.loadKDString("状态", "WorkflowTCToHandlePlugin_5", "bos-wf-formplugin", new Object[0]), HANDLESTATE},
                {ResManager.loadKDString("当前节点", "WorkflowTCToHandlePlugin_6", "bos-wf-formplugin", new Object[0]), "name"},
                {ResManager.loadKDString("上一步处理人", "WorkflowTCToHandlePlugin_7", "bos-wf-formplugin", new Object[0]), SENDERNAME},
                {ResManager.loadKDString("创建时间", "WorkflowTCToHandlePlugin_8", "bos-wf-formplugin", new Object[0]), CREATEDATE},
                {" ", "priorityshow"},
                {"", ""}};
        String transfer = this.getPageCache().get("transfer");
        String delegate =this.getPageCache().get("delegate");
        // Transfer mode is checked first, so when both cache flags are set only the transfer
        // caption is applied; it keeps the sendername field and only relabels it with the
        // configured transfer name.
        if (WfUtils.isNotEmpty(transfer)) {
            arrays[7] = new String[] {String.format(ResManager.loadKDString("%s给", "WorkflowTCToHandlePlugin_9", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil
                    .getTransferName()), SENDERNAME};
        } else if (!WfUtils.isEmpty(delegate)){
        	// Delegate mode shifts the tail one slot: trustee replaces the previous handler and
        	// delegation time is inserted, which pushes the creation date and priority to 9 and 10
        	// and drops the empty column.
        	arrays[7] = new String[]{ResManager.loadKDString("受托人", "WorkflowTCToHandlePlugin_22", "bos-wf-formplugin", new Object[0]), "trustee"};
        	arrays[8] = new String[]{ResManager.loadKDString("委托时间", "WorkflowTCToHandlePlugin_23", "bos-wf-formplugin", new Object[0]), "delegatetime"};
        	arrays[9] = new String[]{ResManager.loadKDString("创建时间", "WorkflowTCToHandlePlugin_8", "bos-wf-formplugin", new Object[0]), CREATEDATE};
            arrays[10] = new String[]{" ", "priorityshow"};
        }
        Map<String, String> fieldWidths = new HashMap<String, String>();
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are attached to the first ListGridView child of the event source if there is
        // one; otherwise they stay on the source container itself.
        Container parent = (Container)args.getSource();
		List<Control> Items = parent.getItems();
		for (Control control : Items) {
			if (control instanceof ListGridView) {
				parent = (Container)control;
				break;
			}
		}
		
        // Columns are built only when the list arrives empty; if any column already exists, the
        // arrays prepared above are discarded and nothing is added.
        if (!listColumns.isEmpty()) {
            return;
        }
        for (String[] arr : arrays) {
            IListColumn listColumn = this.createListColumn(arr, "wf_task", fieldWidths, entityNumber);
            
            listColumn.setParent(parent);
            listColumn.setParentViewKey(parent.getKey());
            
            listColumn.setBlankFieldCanOrderAndFilter(true);
            if (SUBJECT.equals(arr[1])) {
                listColumn.setHyperlink(true);
            }
            if ("active".equals(arr[1])) {
                listColumn.setVisible(0);
            }
            // Only these business fields keep sorting and filtering; id, priority, trustee and the
            // blank column are created with both turned off.
            if (BILLNO.equals(arr[1])||STARTNAME.equals(arr[1])||ENTITYNAME.equals(arr[1])||SUBJECT.equals(arr[1])||"name".equals(arr[1])||"delegatetime".equals(arr[1])
            		||CREATEDATE.equals(arr[1])||HANDLESTATE.equals(arr[1])||SENDERNAME.equals(arr[1])) {/** 仅保留一些必须的过滤字段 */
            	listColumn.setColumnOrderAndFilter(true);
            }else {
                listColumn.setColumnOrderAndFilter(false);
            }
            listColumns.add(listColumn);
        }
    }
	
	 @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The current user's to-handle groups feed the "groupnumber.name" common filter.
        String userId = RequestContext.get().getUserId();
        DynamicObjectCollection dyObjs = TohandleGroupUtil.getTohandleGroupByUserId(0,-1, userId,
                null,null);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while(commonIterator.hasNext()) {
        	CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String fieldName = filterColumn.getFieldName();
            // Only the group filter column is touched; every other common filter column passes
            // through unchanged.
            if(!"groupnumber.name".equals(fieldName)) {
                continue;
            }
            else if(dyObjs.size()<=1) {
            	commonFilterColumns.remove(filterColumn);
                break;
            }
            else {
                List<ComboItem> items = new ArrayList<ComboItem>(dyObjs.size());
                // The fixed id always comes first as the "ungrouped" entry. A group row carrying
                // that same id is skipped below, so with groups {that id, A, B} the combo becomes
                // [ungrouped, A, B].
                items.add(createComboItem("945713897455805440", ResManager.getLocaleString("未分组", "WorkflowTCToHandlePlugin_24", "bos-wf-formplugin")));
                for(int i=0;i<dyObjs.size();i++) {
                    if(dyObjs.get(i).getLong("id")==945713897455805440L)continue;
                    // Group names are stored as plain strings, so each is wrapped as a
                    // LocaleString under the current request language.
                    LocaleString ls = new LocaleString(RequestContext.get().getLang().toString(),dyObjs.get(i).getString("name"));
                    items.add(createComboItem(String.valueOf(dyObjs.get(i).get("id")),ls));
                }
                filterColumn.setComboItems(items);
            }
        }
        // The base class runs after the group column has been adjusted.
        super.filterContainerInit(args);
    }
	 
	/**
	 * Builds one combo option from a value and a localized caption.
	 */
	private ComboItem createComboItem(String value, LocaleString caption) {
	        ComboItem item = new ComboItem();
	        item.setValue(value);
	        item.setCaption(caption);
	        return item;
	    }
    
    @Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {    
		// Lets the base class open the task in "toHandle" context, then clears the list's
		// selection data on the view.
		super.billListHyperLinkClick(args, this.getView(), "toHandle");
		WorkflowTCDataPluginUtil.clearSelectData(this.getView());
	}
    
    /**
     * 用自定义数据提供者覆盖默认的 ListDataProvider
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    	// The base setup runs first; the provider it may install is then replaced by one of the
    	// four below.
    	super.beforeCreateListDataProvider(args);
    	String userId = RequestContext.get().getUserId();
    	String folderIdstr = getPageCache().get("folderId");
    	String transfer = getPageCache().get("transfer");
    	String delegate = getPageCache().get("delegate");
    	// A cached folder id wins over the transfer and delegate flags; it must parse as a long,
    	// or Long.parseLong throws NumberFormatException.
    	if(WfUtils.isNotEmpty(folderIdstr)) {
    		long folderId = Long.parseLong(folderIdstr);
        	args.setListDataProvider(new CustomListDataProviderImpl(folderId));
    	}else if(WfUtils.isNotEmpty(transfer)) {
    		args.setListDataProvider(
    				new TransferListDataProviderImpl(userId));
    	} else if(WfUtils.isNotEmpty(delegate)) {
    		args.setListDataProvider(new DelegateListDataProviderImpl(userId));
    	} else {
    		// Default mode lists the user's own to-handle tasks, optionally narrowed to the cached
    		// entity number.
    		args.setListDataProvider(new ToHandleListDataProvider(userId, this.getPageCache().get("entityNumber")));
    	}
    }
    
    @SuppressWarnings("unused")
    class CustomListDataProviderImpl extends ListDataProvider {
    	private QueryResult queryResult = null;
        public QueryResult getQueryResult() {
    		return queryResult;
    	}

    	public void setQueryResult(QueryResult queryResult) {
    		this.queryResult = queryResult;
    	}
    	
    	
    	private long folderId;
    	public CustomListDataProviderImpl(long folderId) {
    		this.folderId = folderId;
    	}
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            // buildFilter yields either an empty map or a map whose first entry is the SQL text
            // mapped to its parameters. With no filters, the service receives an empty SQL string
            // and an empty parameter list.
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            queryResult = new QueryResult();
            TaskService service = getTaskService();
            // The folder id and the "toHandle" scope select the rows; start and limit page them.
            DynamicObjectCollection c = service.getTaskCenterCustomData(start, limit, folderId,"toHandle", filterSql, params, orderBy);
            queryResult.setCollection(c);
            return c;
        }

        /**
         * Applies the same filter translation as getData so that the total agrees with the pages;
         * the long count is narrowed to int.
         */
        public int getRealCount() {
            TaskService service = getTaskService();
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            return (int) service.getTaskCenterCustomCount(folderId, "toHandle", filterSql, params);
        }
        
    }
    
    @SuppressWarnings("unused")
    class ToHandleListDataProvider extends ListDataProvider {
    	
    	private QueryResult queryResult = null;
    	
        public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		private String userId;
        
        /**
         * Guards analyzeHandlestateFilter so the rewrite runs once per provider instance. getData
         * and getRealCount both call it, and a second pass would append duplicate conditions to
         * the same filter list.
         */
        private boolean analyzeFilterDone = Boolean.FALSE;
        
        private String entityNumber;
        
        public ToHandleListDataProvider(String userId,String entityNumber) {
            this.userId = userId;
            this.entityNumber=entityNumber;
        }
        
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
        	// The rewrite must happen before buildFilter reads getQFilters, because it edits that
        	// list directly.
        	analyzeHandlestateFilter();
            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            this.queryResult = new QueryResult();
            TaskService taskService = getTaskService();
            // The owner id, entity number and "toHandle" scope select the rows; the null argument
            // is passed as given.
            DynamicObjectCollection data = taskService.getTaskCenterData(start, limit, this.userId, null, entityNumber,"toHandle", filterSql,
                    params, orderBy);
            queryResult.setCollection(data);
            
            return data;
        }

        public int getRealCount() {
            TaskService taskService = getTaskService();
            // Runs the rewrite here as well, in case the count is requested before any page.
            analyzeHandlestateFilter();
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            return (int) taskService.getTaskCenterDataCount(this.userId,"toHandle", entityNumber, filterSql,
                    params);
        }
        
        @SuppressWarnings("unchecked")
        private void analyzeHandlestateFilter(){
            if(analyzeFilterDone){
                return;
            }
            List<QFilter> filters = this.getQFilters();
            int type = 0;//1:handlestate="normal"; 2:handlestate="freeze"; 3:handlestate="manualSuspended"; 4:handlestate in("normal","manualSuspended"); 5:handlestate in("normal","freeze"); 6:handlestate in("normal","freeze","manualSuspended") 
            QFilter targetFilter = null;
            for(QFilter filter : filters){
                if(filter.getProperty().equalsIgnoreCase(HANDLESTATE)){
                    String cp = filter.getCP();
                    if(cp.equals("=")){
                        String v = (String)filter.getValue();
                        if("freeze".equalsIgnoreCase(v)){
                            targetFilter = filter;
                            type = 2;
                        }
                        else if("manualSuspended".equalsIgnoreCase(v)){
                            targetFilter = filter;
                            type = 3;
                        }else{
                            type = 1;
                        }
                    }else{//in
                        List<String> v = (List<String>)filter.getValue();
                        if(v.contains("freeze") && v.contains("manualSuspended")){
                            targetFilter = filter;
                            type = 6;
                        }else if(v.contains("freeze")){
                            targetFilter = filter;
                            type = 5;
                        }else if(v.contains("manualSuspended")){
                            targetFilter = filter;
                            type = 4;
                        }
                    }
                }
            }
            // Type 1 keeps the original equality and adds two conditions, active = 1 and
            // suspensionstate = 1, so frozen or suspended rows are excluded.
            if(type==1){
                filters.add(new QFilter("active","=","1"));
                filters.add(new QFilter("suspensionstate","=","1"));
            }else if(type==2){
                filters.remove(targetFilter);
                filters.add(new QFilter("active","=","0"));
            }else if(type==3){
                filters.remove(targetFilter);
                filters.add(new QFilter("suspensionstate","=","2"));
            }else if(type==4){
                targetFilter.or("suspensionstate","=","2");
            }else if(type==5){
                targetFilter.or("active","=","0");
            }else if(type==6){
                targetFilter.or("active","=","0").or("suspensionstate","=","2");
            }
            analyzeFilterDone = Boolean.TRUE;
        }
        
    }
    
    
    @SuppressWarnings("unused")
    class TransferListDataProviderImpl extends ListDataProvider {
    	private QueryResult queryResult = null;
        public QueryResult getQueryResult() {
    		return queryResult;
    	}

    	public void setQueryResult(QueryResult queryResult) {
    		this.queryResult = queryResult;
    	}
    	
    	private String uid ;
    	public TransferListDataProviderImpl(String uid) {
    		this.uid = uid;
    	}
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = this.getOrderByExpr();
            orderBy = getOrderByStr(orderBy);
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            queryResult = new QueryResult();
            TaskService service = getTaskService();
            // Page query for the transfer view in "toHandle" scope.
            DynamicObjectCollection c = service.getTaskCenterTransferData(start, limit, this.uid,"toHandle", filterSql, params, orderBy);
            queryResult.setCollection(c);
            return c;
        }

        public int getRealCount() {
            TaskService service = getTaskService();
            Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<Object>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }
            // This count already comes back as an int, so no cast is needed.
            return service.getTaskCenterTransferCount(this.uid, "toHandle", filterSql, params);
        }
        
    }
    
 // 构建待审批委托数据
 		@SuppressWarnings("unused")
		class DelegateListDataProviderImpl extends ListDataProvider {
 			/**
 			 * 查询结果
 			 */
 			private QueryResult queryResult = null;

 			/**
 			 * Holds the last page fetched by getData.
 			 */
 			public QueryResult getQueryResult() {
 				return queryResult;
 			}
 			public void setQueryResult(QueryResult queryResult) {
 				this.queryResult = queryResult;
 			}

 			private String userId;

 			public DelegateListDataProviderImpl(String userId) {
 				this.userId = userId;
 			}

 			@Override
 			public DynamicObjectCollection getData(int startRowIndex, int pageSize) {
 				String orderBy = this.getOrderByExpr();
 				orderBy = getOrderByStr(orderBy);
 				Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
 				String filterSql = "";
 				List<Object> params = new ArrayList<Object>();
 				if (!filterSqlAndParams.isEmpty()) {
 					Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
 					filterSql = entry.getKey();
 					params = entry.getValue();
 				}
 				queryResult = new QueryResult();
 				TaskService taskService = getTaskService();
 				DynamicObjectCollection collection = taskService.getTaskCenterDelegateData(startRowIndex, pageSize, this.userId, "toHandle",filterSql, params, orderBy);
 				queryResult.setCollection(collection);
 				return collection;
 			}

 			/**
 			 * Builds the same filter as getData so the total matches the pages.
 			 */
 			public int getRealCount() {
 				Map<String, List<Object>> filterSqlAndParams = buildFilter(this.getQFilters());
 				String filterSql = "";
 				List<Object> params = new ArrayList<Object>();
 				if (!filterSqlAndParams.isEmpty()) {
 					Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
 					filterSql = entry.getKey();
 					params = entry.getValue();
 				}
 				return getTaskService().getTaskCenterDelegateCount(this.userId,"toHandle", filterSql, params);
 			}
 		}
    
    /**
     * Translates list filters into SQL by mapping each form field to a column under the a, b or c
     * table aliases. groupnumber and groupnumber.id both map to a.fgroupnumber, so either form
     * filters by group. An empty filter list returns an immutable empty map, and callers then fall
     * back to empty SQL.
     */
    public Map<String,List<Object>> buildFilter(List<QFilter> filters){
		if(filters.isEmpty()){
			return Collections.emptyMap();
		}
		
		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>(20);
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		formFieldMapSQLFiled.put("billno", "a.fbillno");
		formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
		formFieldMapSQLFiled.put("entityname", "b.FENTITYNAME");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
		formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");
		formFieldMapSQLFiled.put("name", "b.fname");
		formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
		formFieldMapSQLFiled.put("participantname", "b.fparticipantname");
		formFieldMapSQLFiled.put("active", "a.FISACTIVE");	
		formFieldMapSQLFiled.put("groupnumber", "a.fgroupnumber");
		formFieldMapSQLFiled.put("priority", "c.fpriority");
		formFieldMapSQLFiled.put("orgunitid", "a.forgunitid");
		formFieldMapSQLFiled.put("sendername", "b.fsendername");
		formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");
		formFieldMapSQLFiled.put("groupnumber.id", "a.fgroupnumber");
        
        // The actual SQL assembly is done by the inherited getFilterSql; callers read only the
        // first entry of the map it returns.
        return getFilterSql(filters, formFieldMapSQLFiled);
        
	}
    
    /**
     * Rewrites a list sort expression such as "createdate desc,billno asc" into " a.fcreatedate
     * desc,a.fbillno asc". A null or empty expression is returned unchanged.
     */
    public String getOrderByStr(String orderBy){
    	if(WfUtils.isEmpty(orderBy)){
    		return orderBy;
    	}
    	
    	Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		formFieldMapSQLFiled.put("billno", "a.fbillno");
		// Subject, entity name, starter, node name, participant, sender and delegation time are
		// sorted by bare names rather than aliased columns, unlike in buildFilter.
		formFieldMapSQLFiled.put("subject", "subject");
		formFieldMapSQLFiled.put("entityname", "entityname");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
		formFieldMapSQLFiled.put("startname", "startname");
		formFieldMapSQLFiled.put("name", "name");
		formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
		formFieldMapSQLFiled.put("participantname", "participantname");
		formFieldMapSQLFiled.put("sendername", "sendername");
		formFieldMapSQLFiled.put("delegatetime", "delegatetime");
		
		String[] sqlFiledArray = orderBy.split(",");
		String result ="";
		StringBuilder resultSB = new StringBuilder(" ");
		for(int i=0;i<sqlFiledArray.length;i++){
			// Each comma-separated part must split on single spaces into exactly field and
			// direction. Other parts, such as a bare field or a part with double spaces, are
			// silently dropped.
			String[] os =sqlFiledArray[i].split(" ");
			if(os.length==2){
				String ob = formFieldMapSQLFiled.get(os[0]) +" "+os[1];	
				resultSB.append(ob).append(',');
			}
		}
		// Removes the trailing comma; the leading space stays. If every part was dropped, the
		// buffer holds only " " and the result is the empty string.
		result=resultSB.substring(0, resultSB.length()-1);
		return result;
    }
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Export is cancelled only when getSelectedRows() returns null.
		if (args.getSource() instanceof ExportList && getSelectedRows()==null) {
			args.setCancel(true);
		}
	}
	/**
	 * 单行选中事件
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// When the workflow service check fails, the selection change leaves the buttons as they
		// are.
		if(!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
	        return;
	    }
		ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
		this.controlButtonState(rows);
	}
	
	/**
	 * With no rows selected, transfer, circulate, batch approve, batch reject and close are all
	 * re-enabled. Otherwise the primary keys, which must be Long, are collected and checked once
	 * for coordinate records before the per-button checks.
	 */
	private void controlButtonState(ListSelectedRowCollection rows) { 
		List<Long> taskIds = new ArrayList<Long>();
		if(rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				taskIds.add((Long) row.getPrimaryKeyValue());
			}
		}else {
			this.getView().setEnable(Boolean.TRUE, BTNTRANSFER, BTNCIRCULATED, "btnbatchapprove",
					"btnbatchreject", "btnclose");
			return;
		}
		// Computed once here and passed to the transfer check.
		boolean isContainCoordinateRecored = CoordinateRecordUtil.getIsContainCoordinateRecored(taskIds);
		// 是否可以转办
		transferEnableOrDisable(taskIds, isContainCoordinateRecored);
		// 判断是否可以抄送
		circulateEnableOrDisable(taskIds);
		// 判断是否可以批量操作
		batchOpEnableOrDisable(taskIds);
		
	}
	

	@Override
	public void registerListener(EventObject e) {
		// The grid under key "billlistap" must be a BillList, or the cast fails.
		BillList gridView = (BillList)this.getControl("billlistap");
		// Select-all recomputes the buttons from the grid's own selection, the same way a row
		// click does.
		gridView.addListRowSelectAllListeners(selectAllEvent->{
			BillList billList = (BillList)selectAllEvent.getSource();
			ListSelectedRowCollection rows = billList.getSelectedRows();
			this.controlButtonState(rows);});
		
		// Clearing the selection re-enables only transfer and circulate, fewer buttons than the
		// empty-selection branch of controlButtonState.
		gridView.addClearSelectionListener(clearSelection->{
			this.getView().setEnable(Boolean.TRUE, new String[]{BTNTRANSFER,BTNCIRCULATED});
		});
	}
	
	
	/**
	 * Transfer is allowed only when every task permits it and no open manual suspension exists,
	 * meaning a duration record with no undo time. Tasks with coordinate records qualify only when
	 * exactly one task is selected. For example, two selected tasks with a coordinate record
	 * disable the button.
	 */
	private void transferEnableOrDisable(List<Long> taskIds,boolean isContainCoordinateRecored){
		boolean btnTransferEnable = false;
		boolean isAllowTransfer = getTaskService().isAllTasksAllowTransfer(taskIds);
	        QFilter filter1 = new QFilter("taskid", "in", taskIds.toArray());
	        QFilter qFilter2 = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
	        QFilter qFilter3 = new QFilter("undosuspendtime", "is null", null);
	        QFilter[] filters = { filter1, qFilter2, qFilter3 };
	        Long durations = getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
	        if ((!isContainCoordinateRecored && isAllowTransfer && durations == 0L)
	        		||(taskIds.size()==1 && isContainCoordinateRecored && isAllowTransfer && durations == 0L)) {
	          btnTransferEnable = true;
	        	}
	        // Even when the checks above pass, any selected task delegated to or by the current
	        // user, as TaskDelegateUtil decides, disables transfer.
	        if(TaskDelegateUtil.isContainDelegateTask(taskIds, Long.parseLong(RequestContext.get().getUserId()))){
	      		btnTransferEnable = false;
	      	}
	        this.getView().setEnable(btnTransferEnable, BTNTRANSFER);
		
	}
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "btnrefresh":
			this.refreshData();
			break;
		// Both handle buttons share one path.
		case "btnhandle":
		case "btndelegatehandle":
			this.handleData();
			break;
		case "btnbatchapprove":
			this.handleTask("approve");
			break;
		case "btnbatchreject":
			this.handleTask("reject");
			break;
		case "btnbill":
			this.showBill("toHandle");
			break;
		case BTNCIRCULATED:
			this.showCirculationPage();
			break;
		case BTNTRANSFER:
			this.showTaskTransfer();
			break;
		case BTNWITHDRAW_TRANSFER:
			this.showWithdrawTansfer();
			break;
		// Closing first asks for confirmation; the tasks are closed in confirmCallBack under
		// callback id "btnclose".
		case "btnclose":
			this.beforeCloseTasks();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The prompt shows how many rows are selected; nothing happens on an empty selection.
	 */
	private void beforeCloseTasks() {
		ListSelectedRowCollection rows = getSelectedRow();
		if(rows == null || rows.isEmpty()) {
			return ;
		}
		String info = String.format(ResManager.loadKDString("确定要关闭选中的%s条任务吗？", 
				"WorkflowTCToHandlePlugin_21",
				"bos-wf-formplugin", new Object[0]),rows.size());
		this.getView().showConfirm(info, MessageBoxOptions.YesNo, new ConfirmCallBackListener("btnclose"));
	}
	/**
	 * Reads the selection again at confirmation time, closes those task ids through TaskService
	 * and reloads the list.
	 */
	private void closeTasks() {
		ListSelectedRowCollection rows = getSelectedRow();
		if(rows == null || rows.isEmpty()) {
			return ;
		}
		List<Long> taskIds = new ArrayList<Long>(rows.size());
		for(ListSelectedRow row : rows) {
			taskIds.add((Long)row.getPrimaryKeyValue());
		}
		getTaskService().closeTasks(taskIds);
		refreshData();
		
	}
	private void handleTask(String opType) {
		// The operation type is written to the page cache before the selection check, so it is
		// stored even when no row is selected.
		this.getPageCache().put("btnBatchOpType", opType);

		ListSelectedRowCollection rows = this.getSelectedRows();
		if (null != rows && !rows.isEmpty()) {
			this.batchHandleData(rows);
		}
	}
	
	/**
	 * Only a null selection stops the prompt; an empty one still prompts and is caught in
	 * confirmCallBack.
	 */
	private void showWithdrawTansfer() {
		ListSelectedRowCollection rows = getSelectedRow();
		if (rows == null) {
			return;
		}
		this.getView().showConfirm(String.format(ResManager.loadKDString("确定撤回%s的任务吗？",
				"WorkflowTCToHandlePlugin_10", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName()), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(BTNWITHDRAW_TRANSFER));
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
        // Only the first selected row is withdrawn, whatever the number of rows selected.
        if (BTNWITHDRAW_TRANSFER.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
        	ListSelectedRowCollection rows = getSelectedRow();
    		if (rows == null || rows.isEmpty()) {
    			return;
    		}
    		Long taskId =(Long)rows.get(0).getPrimaryKeyValue();
    		Long userId = Long.valueOf(RequestContext.get().getUserId());
            try {
            	// A null type means getTaskType has already shown the reason, so the callback
            	// simply stops.
            	String taskType = getTaskType(taskId);
            	Map<String,Object> result = null;
            	if(taskType == null) {
            		return;
            	}
            	if("participant".equals(taskType)) {
            		 result = getTaskService().withdrawTansferTask(taskId, userId);
            	}
            	else if("coordinate".equals(taskType)) {
            		// The coordinate withdrawal returns nothing, so result stays null and the
            		// plain success notice is shown.
            		getTaskService().withdrawTransferCoordinateTask(taskId, userId);
            	}
            	else {
            		getView().showErrorNotification(ResManager.loadKDString("任务类型为(",
            				"WorkflowTCToHandlePlugin_16",
                            "bos-wf-formplugin",
                            new Object[0]) + taskType
                            + ResManager.loadKDString(")，不支持撤回，请联系管理员!",
                    "WorkflowTCToHandlePlugin_16", "bos-wf-formplugin", new Object[0]));
            		return;
            	}
                // An empty result from the participant withdrawal counts as success; a filled one
                // carries a title and details, shown in a message box.
                if(result == null || result.isEmpty()) {
                	this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s撤回成功!",
    						"WorkflowTCToHandlePlugin_11", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName()),3000);
                }
                else {
                	String title =(String)result.get("title");
                	String details =(String)result.get("details");
                	this.getView().showMessage(title,details,null);
                }
				 // The refresh and the operation log happen only after a supported task type was
				 // withdrawn.
				 refreshData();
				 WfUtils.addLog("wf_task", String.format(ResManager.loadKDString("撤回%s", "WorkflowTCToHandlePlugin_12", "bos-wf-formplugin",new Object[0]),WfConfigurationUtil.getTransferName()),
							ResManager.loadKDString("任务编码：", "WorkflowTCToHandlePlugin_13",
									"bos-wf-formplugin",
									new Object[0]) + taskId);
            } catch (NumberFormatException e1) {
            	logger.error(WfUtils.getExceptionStacktrace(e1));
            } 
        }
        else if("btnclose".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
        	this.closeTasks();
        }
	}
	
	/**
	 * Finds the participant type of the person the task was transferred to. Exactly one transfer
	 * log entry not forwarded by an administrator must exist. Its assignee must then have one or
	 * two participant rows on the task, and the first row's type is returned. Every failure shows
	 * an error and returns null.
	 */
	private String getTaskType(Long taskId) {
		QFilter q1 = new QFilter("taskid", "=", taskId);
		QFilter q3 = new QFilter("type","=","transfer");
		QFilter q5 = new QFilter("isadminforward","=",'0');
		DynamicObject[] taskhandlelogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "id,assigneeid",
				new QFilter[] { q1, q3, q5 });
		if (taskhandlelogs.length == 0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("不存在%s日志，请联系管理员!",
					"WorkflowTCToHandlePlugin_17", "bos-wf-formplugin", new Object[0]),
					WfConfigurationUtil.getTransferName()));
			return null;
		} else if (taskhandlelogs.length >= 2) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在两次以上（包含两次）的%s记录，暂不支持撤销!",
					"WorkflowTCToHandlePlugin_18", "bos-wf-formplugin", new Object[0]),
					WfConfigurationUtil.getTransferName()));
			return null;
		}
		Long transferId = taskhandlelogs[0].getLong("assigneeid");
		QFilter q4 = new QFilter("userid", "=", transferId);
		DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participant", "id,type", new QFilter[] { q1, q4 });
		if (participants.length == 0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务可能已被处理或%s，不能撤回!",
					"WorkflowTCToHandlePlugin_19", "bos-wf-formplugin", new Object[0]),
					WfConfigurationUtil.getTransferName()));
			return null;
		} else if (participants.length > 2) {
			this.getView().showErrorNotification(ResManager.loadKDString("一条任务同一参与人出现多次，属于逻辑问题，请联系管理员",
					"WorkflowTCToHandlePlugin_20", "bos-wf-formplugin", new Object[0]));
			return null;
		}
		return participants[0].getString("type");
	
	}
	
	
	/**
	 * 未启用业务流时隐藏关闭和处理按钮
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Hidden only when business flow is not enabled; the buttons are otherwise left as the
		// form defines them.
		if(!WfConfigurationUtil.isStartBizFlow()) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"btnclose","btnhandle"});
		}
	}
}
