/*
 * Backs a list of bill subject model records: it swaps the list's columns for a fixed set built
 * from getColumns, loads rows through an inner data provider that asks the workflow management
 * service for a page of data and a total count, and opens a modal edit form for insert or update.
 * Toolbar buttons and hyperlink clicks on the entity number column check a specific permission
 * before the form opens, and update needs exactly one selected row. When the edit form closes, the
 * list loses its selection and reloads. Subclasses pick another edit form or extend the columns by
 * overriding the two protected hooks.
 */
package kd.bos.workflow.management.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BillSubjectModelPlugin extends AbstractListPlugin implements IConfirmCallBack{
	private static final String ENTITYID = "wf_billsubjectmodel";
	private static final String INSERT = "insert";
	private static final String UPDATE = "update";
	private static final String BILLFLOWATTRSETTINGS = "wf_billflowattrsettings";
	
	/**
	 * Rebuilds the column list from scratch: existing columns are cleared, then each {caption,
	 * field} pair from getColumns becomes a column attached to the first ListGridView child; if
	 * there is no such child, columns attach to the event source container itself.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		//columns
		String arrays[][] = getColumns();
		//width
		Map<String,String> fieldWidths = new HashMap<String,String>();
		// Only these five fields get a width; the key columns from getColumns have no entry here,
		// so createListColumn leaves their width unset.
		fieldWidths.put("entitynumber", "15%");
		fieldWidths.put("billname", "15%");
		fieldWidths.put("subjectshowname", "30%");
		fieldWidths.put("formkeyname", "15%");
		fieldWidths.put("mobileformkeyname", "15%");
		
		List<IListColumn> listColumns = args.getListColumns();
		listColumns.clear();
		
		Container parent = (Container)args.getSource();
        for (Control c : parent.getItems()) {
            if ((Object) c instanceof ListGridView) {
                parent = (Container) c;
                break;
            }
        }
		
		for (String arr[] : arrays) {
			IListColumn listColumn = createListColumn(arr, ENTITYID, fieldWidths);
            listColumn.setParent(parent);
            listColumn.setParentViewKey(parent.getKey());
            // Only the entity number column is a hyperlink; its clicks reach
            // billListHyperLinkClick.
            if ("entitynumber".equals(arr[1]))
            	listColumn.setHyperlink(true);
			listColumns.add(listColumn);
		}
	}

	/**
	 * Each row is {localized caption, field name}; the array order is the column order, and
	 * subclasses append to the returned array.
	 */
	protected String[][] getColumns(){
		return new String[][] {
			{ResManager.loadKDString("单据编码", "BillSubjectModelPlugin_2", "bos-wf-formplugin", new Object[0]),"entitynumber"},
			{ResManager.loadKDString("实体名称", "BillSubjectModelPlugin_3", "bos-wf-formplugin", new Object[0]),"billname"},
			{ResManager.loadKDString("单据主题", "BillSubjectModelPlugin_12", "bos-wf-formplugin", new Object[0]),"subjectshowname"},
			{ResManager.loadKDString("单据查看页面", "BillSubjectModelPlugin_5", "bos-wf-formplugin", new Object[0]),"formkeyname"},
			{ResManager.loadKDString("单据移动端查看页面", "BillSubjectModelPlugin_13", "bos-wf-formplugin", new Object[0]),"mobileformkeyname"},
			{ResManager.loadKDString("单据id", "BillSubjectModelPlugin_6", "bos-wf-formplugin", new Object[0]),"billid"},
			{ResManager.loadKDString("单据查看页面(PC)编码", "BillSubjectModelPlugin_7", "bos-wf-formplugin", new Object[0]),"formkey"},
		};
	}
	
	/**
	 * Builds one column for field arr[1], keyed "key" plus the field name, so billname becomes
	 * keybillname with width 15%.
	 */
	public ListColumn createListColumn(String[] arr, String entity, Map<String, String> fieldWidths) {
		
		boolean flag = false;
        // The match ignores case, so the formkey column matches "formKey"; billid, formkey and id
        // get visibility value 0, every other column gets 13.
        if ("billid".equalsIgnoreCase(arr[1]) || "formKey".equalsIgnoreCase(arr[1]) || "id".equalsIgnoreCase(arr[1])) {
            flag = true;
        }
        
        ListColumn listColumn = new ListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
	    listColumn.setClassName("className");
        listColumn.setEntityName(entity);
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        // 列宽度
        String width = fieldWidths.get(arr[1]);
        if(WfUtils.isNotEmpty(width)){
        	listColumn.setWidth(new LocaleString(width));
        }
        
        listColumn.setVisible(flag ? 0 : 13);
        return listColumn;
	}

	
	/**
	 * Insert and update each need their own permission item, refresh needs none, and unknown keys
	 * are ignored.
	 */
	public void itemClick(ItemClickEvent evt){
		String key = evt.getItemKey();
		String type = null;
		switch (key) {
		case "btnrefresh":
			refreshData();
			break;
		case "btninsert":
			if(hasPermission("47156aff000000ac", ResManager.loadKDString("您没有单据流程属性设置新增的权限！", "BillSubjectModelPlugin_8", "bos-wf-formplugin", new Object[0]))){
				type = INSERT;
				showDataPage(type);
			}
			break;
		case "btnupdate":
			if(hasPermission("4715a0df000000ac", ResManager.loadKDString("您没有单据流程属性设置修改的权限！", "BillSubjectModelPlugin_9", "bos-wf-formplugin", new Object[0]))){
				type = UPDATE;
				showDataPage(type);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the current user's specific permission on this entity for the given permission item;
	 * on denial it shows the message itself and returns false, so callers only branch on the
	 * result. The user id must parse as a long.
	 */
	private boolean hasPermission(String permItemId, String message) {
		boolean hasSpecificPerm = true;
		if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", 
				ENTITYID, permItemId)) {
			getView().showTipNotification(message);
			hasSpecificPerm = false;
		}
		return hasSpecificPerm;
	}

	/**
	 * 刷新数据
	 */
	private void refreshData(){
		// Selection is cleared before the refresh so rows picked before the reload are not kept
		// selected.
		IListView listView = (IListView)getView();
		listView.clearSelection();
		listView.refresh();
	}
	
	/**
	 * 显示编辑页面
	 * @param type
	 */
	private void showDataPage(String type){
		String pkId = null;
		// Insert opens the form with a null pkId. For update, an empty selection makes
		// getSelectedRows show its own tip and return null; more than one row shows the tip here.
		if(UPDATE.equals(type)){
			ListSelectedRowCollection rows = getSelectedRows();
			if(rows == null || rows.size() != 1){
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据!", "BillSubjectModelPlugin_10", "bos-wf-formplugin", new Object[0]), 3000);
				return;
			}
			pkId = rows.get(0).getPrimaryKeyValue().toString();
		}
		showEditPage(type, pkId);
	}

	private void showEditPage(String type, String pkId) {
		
		FormShowParameter parameter = new FormShowParameter();
		// The type becomes the close callback action id, but closedCallBack refreshes the same way
		// for insert and update.
		parameter.setCloseCallBack(new CloseCallBack(this, type));
		parameter.setFormId(getEditPageFormId());
		parameter.setCaption(ResManager.loadKDString("单据流程属性设置", "BillSubjectModelPlugin_1", "bos-wf-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The edit form reads pkId and type from these custom params; pkId is null for insert.
		parameter.setCustomParam("pkId", pkId);
		parameter.setCustomParam("type", type);
		getView().showForm(parameter);
	}

	/**
	 * Hook that subclasses override to open a different edit form.
	 */
	protected String getEditPageFormId() {
		return BILLFLOWATTRSETTINGS;
	}

	/**
	 * Returns null, not an empty collection, after showing a tip, so callers must check for null.
	 */
	@Override
	public ListSelectedRowCollection getSelectedRows() {

		ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
		if((rows == null || rows.isEmpty()))
		{
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据！", "BillSubjectModelPlugin_11", "bos-wf-formplugin", new Object[0]));
			return null;
		}
		return rows;
	}
	
	/**
	 * Probes the management service first; if getting it throws KDException, the message is shown
	 * and the method returns before super runs and before the custom provider is installed.
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		try {
			getManagementService();
		} catch (KDException e) {
			getView().showMessage(e.getMessage());
			return;
		}
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ModelListDataProvider());
	}
	
	private ManagementService getManagementService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getManagementService();
	}
	
	/**
	 * Inner class so it can reach getManagementService and the list's getQFilters; each page load
	 * asks the service for both the total count and the requested slice with the same filters.
	 */
	class ModelListDataProvider extends ListDataProvider {
		private QueryResult queryResult = null;

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// A new QueryResult carrying the total count is stored on each call, then the rows
			// from start up to limit are fetched.
			QueryResult queryResult = new QueryResult();
			this.queryResult = queryResult;
			queryResult.setDataCount(getRealCount());
			ManagementService service = getManagementService();
			return service.getBillSubjectModelData(ENTITYID, start, limit, getQFilters(), null);
		}
		public int getRealCount() {
			ManagementService service = getManagementService();
			// The count is taken on "id" with the list's current filters, and the long result is
			// cast to int.
			return (int) (service.getBillSubjectModelCount("id", getQFilters(), true));
		}
	}

	/**
	 * Refreshes for any closed child form, whatever its action id or return data.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		refreshData();
	}


	/**
	 * Double-click is cancelled, so rows open only through the toolbar or the entity number
	 * hyperlink.
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		evt.setCancel(true);
	}

	/**
	 * Needs the update permission; if granted, it opens the update form for the focused row. The
	 * event is marked cancelled whether or not permission was granted.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		if(hasPermission("4715a0df000000ac", ResManager.loadKDString("您没有单据流程属性设置修改的权限！", "BillSubjectModelPlugin_9", "bos-wf-formplugin", new Object[0]))){
			String pkId = String.valueOf(((IListView)getView()).getFocusRowPkId());
			showEditPage(UPDATE, pkId);
		}
		args.setCancel(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		PluginUtil.setControlInvisible(getView(), "exit");
	}
}
