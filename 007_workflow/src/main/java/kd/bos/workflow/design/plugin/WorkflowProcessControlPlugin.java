/*
 * Form plugin behind the process-control panel of a workflow designer. It loads two entry grids
 * from the selected cell's JSON properties: process event handlers from "executionListeners" and
 * bill exception operations from "billExceptionOp". It writes them back through
 * setGridPropertyValue and opens picker forms for bills, operations and extension implementations.
 * Behaviour splits on modelType: "WorkflowModel" works against the single bill in the cell's
 * entraBillId, while "BizFlowModel" makes each row pick its own bill from start items or graph
 * nodes first. Button clicks go to click, which opens a form, and closedCallBack sends the
 * returned data back to the focused row under the same keys. propertyChanged keeps hidden
 * companion columns in step with the visible ones.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 流程实例控制配置插件
 */
public class WorkflowProcessControlPlugin extends AbstractWorkflowConfigurePlugin {
	
	//动态基本信息子表属性key 
	/** 业务实体ID */
	private static final String ENTRABILLID="entraBillId";
	/** 流程事件处理 */
	private static final String PROCPLUGINS="plugin";
	private static final String PROCPLUGINS_ID="plugin_id";
	/**
	 * Display column whose button opens the implementation picker. The chosen value is stored in
	 * PROCPLUGINS_EXTITF and its type in PROCPLUGINS_EXTITF_TYPE.
	 */
	private static final String SHOWVALUE_EXTITF="sv_plugin_implementation";
	private static final String PROCPLUGINS_EXTITF="plugin_implementation";
	private static final String PROCPLUGINS_EXTITF_TYPE="plugin_implementationtype";
	private static final String PROCPLUGINS_BILLNAME="plugin_billname";
	private static final String PROCPLUGINS_BILLNUMBER="plugin_billnumber";
	/**
	 * Event combo of the handler grid. Its stored value is compared with START, END, TERMINATE and
	 * BILLTERMINATE in selectBill and isOperationSingle.
	 */
	private static final String PROCPLUGINS_EVNET="plugin_event";
	/** 单据异常操作 */
	private static final String BILLEXCEPTIOOPENTRY="billexcp";
	private static final String BILLEXCEPTIOOPENTRY_ID="billexcp_id";
	private static final String BILLEXCEPTIONOPERATION="billexcp_oper";
	private static final String BILLEXCEPTIONOPERATIONNAME="billexcp_opername";
	private static final String BILLEXCEPTIONOPERABILLNAME="billexcp_billname";
	private static final String BILLEXCEPTIONOPERABILLNUMBER="billexcp_billnumber";

	/**
	 * Property keys read from each child shape of the graph when collecting bills from every node.
	 */
	private static final String ENTITYNUMBER = "entityNumber";
	private static final String ENTITYNAME = "entityName";
	// 流程实例启动事件
	private static final String START = "start";
	// 流程实例完成事件
	private static final String END = "end";
	// 流程实例放弃事件
	private static final String TERMINATE = "terminate";
	// 单据过程终止
	private static final String BILLTERMINATE = "billterminate";
	private static final String NUMBER = "number";

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		
		// Only these four text fields route their buttons to click. Every other button key reaches
		// click through the superclass registration, if it registers any.
		TextEdit procExcp = (TextEdit)getControl(SHOWVALUE_EXTITF);
		procExcp.addButtonClickListener(this);
		
		TextEdit billExpOp = (TextEdit)getControl(BILLEXCEPTIONOPERATIONNAME);
		billExpOp.addButtonClickListener(this);
		
		TextEdit billExpBill = (TextEdit)getControl(BILLEXCEPTIONOPERABILLNAME);
		billExpBill.addButtonClickListener(this);
		
		TextEdit flowPluginBill = (TextEdit)getControl(PROCPLUGINS_BILLNAME);
		flowPluginBill.addButtonClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		
		// 初始化属性值到界面
		JSONObject properties = getCellProperties();

		// 初始化流程事件处理表格，从JSON元素获取数据，在界面展现
		initPluginEntry(properties);
		// These run after the grids are filled and only adjust column properties and combo items,
		// so they depend on modelType being set by this point.
		initBillExeptionEntry();
		initFlowPluginEntry();
	}
	
    /**
     * 流程实例事件、事件实现，事件单据
     */
    private void initFlowPluginEntry(){
        // Bill picking is only active for "BizFlowModel" (selectBill returns early otherwise), so
        // the approval-flow grid sets the bill-name column's "vi" property to false.
        if("WorkflowModel".equals(modelType)){
            EntryGrid entry = getControl(PROCPLUGINS);
            entry.setColumnProperty(PROCPLUGINS_BILLNAME, "vi", false);
        }else{
            //事件
            ComboEdit comboEdit = getControl(PROCPLUGINS_EVNET);
            // For any model type other than "WorkflowModel", the event combo is replaced with four
            // items. Each item's id and value equal the constant, so the stored value can be
            // compared directly with those constants.
            List<ComboItem> comboItems = new ArrayList<>(3);
            
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setId(START);
            comboItem1.setValue(START);
            comboItem1.setCaption(new LocaleString(WFMultiLangConstants.getProcInstStratName()));
            comboItems.add(comboItem1);
            
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setId(END);
            comboItem2.setValue(END);
            comboItem2.setCaption(new LocaleString(WFMultiLangConstants.getProcInstCompleteName()));
            comboItems.add(comboItem2);
            
            ComboItem comboItem3 = new ComboItem();
            comboItem3.setId(TERMINATE);
            comboItem3.setValue(TERMINATE);
            comboItem3.setCaption(new LocaleString(WFMultiLangConstants.getProcInstAbanName()));
            comboItems.add(comboItem3);
            
            ComboItem comboItem4 = new ComboItem();
            comboItem4.setId(BILLTERMINATE);
            comboItem4.setValue(BILLTERMINATE);
            comboItem4.setCaption(new LocaleString(WFMultiLangConstants.getBillProcInstCompleteName()));
            comboItems.add(comboItem4);
            
            comboEdit.setComboItems(comboItems);
        }
    }

	/**
	 * 流程单据异常操作,操作单据、操作内容
	 */
	private void initBillExeptionEntry(){
		if("WorkflowModel".equals(modelType)){
			EntryGrid entry = getControl(BILLEXCEPTIOOPENTRY);
			entry.setColumnProperty(BILLEXCEPTIONOPERABILLNAME, "vi", false);
			
			// The procaction combo is rebuilt for both branches. "WorkflowModel" offers terminate
			// and processdelete, and every other model type offers only procinstiddelete.
			ComboEdit comboEdit = getControl("billexcp_procaction");
			List<ComboItem> comboItems = new ArrayList<>(2);
			
			ComboItem comboItem1 = new ComboItem();
			comboItem1.setId("terminate");
			comboItem1.setValue("terminate");
			comboItem1.setCaption(new LocaleString(WFMultiLangConstants.getProcessAbandonMsg()));
			comboItems.add(comboItem1);
			
			ComboItem comboItem2 = new ComboItem();
			comboItem2.setId("processdelete");
			comboItem2.setValue("processdelete");
			comboItem2.setCaption(new LocaleString(WFMultiLangConstants.getProcessDeleteMsg()));
			comboItems.add(comboItem2);
			
			comboEdit.setComboItems(comboItems);
		}else{
			ComboEdit comboEdit = getControl("billexcp_procaction");
			List<ComboItem> comboItems = new ArrayList<>(2);
			
			ComboItem comboItem = new ComboItem();
			comboItem.setId("procinstiddelete");
			comboItem.setValue("procinstiddelete");
			comboItem.setCaption(new LocaleString(WFMultiLangConstants.getProcessInstanceDeleteMsg()));
			comboItems.add(comboItem);
			
			comboEdit.setComboItems(comboItems);
		}
	}
	
	/**
	 * 初始化流程事件处理表格
	 * @param properties 流程JSON属性
	 */
	// 接收参数可能为JSONArray，其它类型无效。
	private void initPluginEntry(final JSONObject properties) {
		// Only a JSONArray fills the grid. A missing property or any other type empties the grid
		// instead of leaving old rows in place.
		Object value = DesignerModelUtil.getProperty(properties, "executionListeners");
		if (value instanceof JSONArray) {
			initEntryGridValue((EntryGrid)getControl(PROCPLUGINS), (JSONArray)value);
		} else {
			this.getModel().deleteEntryData(PROCPLUGINS);
		}
		
		value = DesignerModelUtil.getProperty(properties, "billExceptionOp");
		if (value instanceof JSONArray) {
			initEntryGridValue((EntryGrid)getControl(BILLEXCEPTIOOPENTRY), (JSONArray)value);
		} else {
			this.getModel().deleteEntryData(BILLEXCEPTIOOPENTRY);
		}
    }
	
	/**
	 * 设置表格属性
	 * @param gridKey
	 */
	@Override
	protected void setGridPropertyValue(final String gridKey) {
		// Reverse of initPluginEntry: each known grid is serialised back into the same JSON
		// property it was loaded from, and other grids fall through to the superclass.
		if (PROCPLUGINS.equals(gridKey)) {
			setProperty("executionListeners", getEntryGridValue((EntryGrid)this.getControl(gridKey)));
		} else if (BILLEXCEPTIOOPENTRY.equals(gridKey)) {
			setProperty("billExceptionOp", getEntryGridValue((EntryGrid)this.getControl(gridKey)));
		}  else {
			super.setGridPropertyValue(gridKey);
		}
	}
	
	/**
	 * 获取实体字段显示值
	 * @param property
	 * @param value
	 * @return 显示值
	 */
	@Override
	protected Object getEntryFieldShowValue(final String property, final Object value) {
		// 扩展实现显示为格式化后的值
		if ("implementation".equals(property)) {
			// The value of the "implementation" property is cast to String, so any other stored
			// type would fail the cast here.
			return ExternalInterfaceUtil.getFormattedShowValue((String)value);
		}
		
		return super.getEntryFieldShowValue(property, value);
	}
	
	/**
	 * 控件按钮点击事件
	 * @param evt
	 */
	@Override
	public void click(final EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {
		case SHOWVALUE_EXTITF:
			this.openProcExcpExtItf();
			break;
		case BILLEXCEPTIONOPERATIONNAME:
			// Passes the grid key, the hidden operation-number column and the bill-number column
			// that selectOperation checks in a business flow.
			this.selectOperation(BILLEXCEPTIOOPENTRY, BILLEXCEPTIONOPERATION, BILLEXCEPTIONOPERABILLNUMBER);
			break;
		case BILLEXCEPTIONOPERABILLNAME:
			this.selectBill(BILLEXCEPTIONOPERABILLNAME);
			break;
		case PROCPLUGINS_BILLNAME:
			selectBill(PROCPLUGINS_BILLNAME);
			break;
		default:
			super.click(evt);
			break;
		}
	}
	
	/**
	 * 选择单据页面
	 */
	private void selectBill(String key) {
		// Outside a business flow no dialog opens at all.
		if (!"BizFlowModel".equals(modelType)) {
			return;
		}
		
		// Maps entity number to entity name. The first name seen for a number is kept, so a
		// duplicate number never overwrites an earlier entry.
		Map<String, String> bills = new HashMap<>();
		if (PROCPLUGINS_BILLNAME.equals(key)) {
			// 流程实例启动、完成、放弃事件只显示允许发起流程的业务单据
			String event = (String) getModel().getValue(PROCPLUGINS_EVNET);
			// The event is read without a row index. Start, end and terminate draw on allowed
			// start items, billterminate draws on every node, and any other or null event leaves
			// the map empty.
			if (START.equals(event) || END.equals(event) || TERMINATE.equals(event)) {
				getBillFromStartItem(bills);
			} else if (BILLTERMINATE.equals(event)) {
				// 单据过程终止事件展示全部节点单据
				getBillFromAllNode(bills);
			}
			// An empty list ends here with no dialog and no tip. For example, event "end" with no
			// start item marked allowstart opens nothing.
			if (bills.isEmpty()) {
				return;
			}
		} else {
			// The bill-exception grid always uses every node and has no empty check, so its dialog
			// opens even with an empty map.
			getBillFromAllNode(bills);
		}
		
		FormShowParameter parameter = getShowParameter(key, "wf_billabort_billconfig");
		// The picker receives the candidate bills as a JSON object and preselects the current
		// row's bill number from the matching hidden column.
		parameter.setCustomParam("bills", SerializationUtils.toJsonString(bills));
		if (BILLEXCEPTIONOPERABILLNAME.equals(key)) {
			parameter.setCustomParam("selectedValue", getModel().getValue(BILLEXCEPTIONOPERABILLNUMBER));
		} else {
			parameter.setCustomParam("selectedValue", getModel().getValue(PROCPLUGINS_BILLNUMBER));
		}
		parameter.setCaption(WFMultiLangConstants.getFlowBillInfo());
		getView().showForm(parameter);
	}
	
	private void getBillFromAllNode(Map<String, String> bills) {
		// Walks the direct child shapes of the graph cell and skips nodes missing either the
		// number or the name. For example, two nodes with number "x1" and names "A" then "B" yield
		// {x1: A}.
		GraphCell graphCell = getGraphCell();
		List<GraphCell> childShapes = graphCell.getChildShapes();
		for (GraphCell childShape : childShapes) {
			Map<String, Object> properties = childShape.getProperties();
			String entityNumber = (String) DesignerModelUtil.getProperty(properties, ENTITYNUMBER);
			String entityName = (String) DesignerModelUtil.getProperty(properties, ENTITYNAME);
			if (WfUtils.isNotEmpty(entityNumber) && WfUtils.isNotEmpty(entityName) && bills.get(entityNumber) == null) {
				bills.put(entityNumber, entityName);
			}
		}
	}
	
	/**
	 * 从允许发起流程的启动项中收集业务单据，同一单据只取一次
	 */
	private void getBillFromStartItem(Map<String, String> bills) {
		// Reads "startItems" from the flow properties. A missing or empty array adds nothing, and
		// only entries whose allowstart is true contribute.
		JSONObject flowProperties = getCellProperties();
		JSONArray startItems = (JSONArray) DesignerModelUtil.getProperty(flowProperties, "startItems");
		if (startItems != null && !startItems.isEmpty()) {
			for (int i = 0; i < startItems.size(); i++) {
				JSONObject startItem = (JSONObject) startItems.get(i);
				if (startItem.getBoolean("allowstart")) {
					String entityNumber = startItem.getString("entitynumber");
					String entityName = startItem.getString("entityname");
					if (WfUtils.isNotEmpty(entityNumber) && WfUtils.isNotEmpty(entityName)
							&& bills.get(entityNumber) == null) {
						bills.put(entityNumber, entityName);
					}
				}
			}
		}
	}
	
	@Override
	protected void propertyChanged(final String propName, final Object newValue, final Object oldValue, final int rowIndex) {
		// A null or empty new value means the user cleared a display field, so its hidden
		// companion values are cleared too. For the four handled keys the superclass is not
		// called.
		if (newValue == null || (newValue instanceof String && WfUtils.isEmpty((String)newValue))) {
			switch (propName) {
			case SHOWVALUE_EXTITF:
				// Clearing the implementation display clears the stored implementation with null,
				// while the other cases write empty strings.
				this.getModel().setValue(PROCPLUGINS_EXTITF, null, rowIndex);
				break;
			case BILLEXCEPTIONOPERABILLNAME:
				// Clearing the exception bill also clears its operation name, because an operation
				// chosen for one bill does not carry over to another.
				this.getModel().setValue(BILLEXCEPTIONOPERABILLNUMBER, "", rowIndex);
				this.getModel().setValue(BILLEXCEPTIONOPERATIONNAME, "", rowIndex);
				break;
			case BILLEXCEPTIONOPERATIONNAME:
				this.getModel().setValue(BILLEXCEPTIONOPERATION, "", rowIndex);
				break;
			case PROCPLUGINS_BILLNAME:
				// 删除业务单据时，清空业务单据标识
				this.getModel().setValue(PROCPLUGINS_BILLNUMBER, "", rowIndex);
				break;
			default:
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
				break;
			}
			
			return;
		}
		
		// Non-empty changes: a new event resets the bill and operation implementations, and a new
		// bill number resets operation implementations. Both helpers still call the superclass.
		if (PROCPLUGINS_EVNET.equals(propName)) {
			clearBillAndOperateInBizFlow(propName, newValue, oldValue, rowIndex);
		} else if (PROCPLUGINS_BILLNUMBER.equals(propName)) {
			clearOperateInBizFlow(propName, newValue, oldValue, rowIndex);
		} else {
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}
	}
	
	/**
	 * 业务流程时，业务单据发生变化，需要清空操作类型的扩展事件实现
	 */
	private void clearOperateInBizFlow(final String propName, final Object newValue, final Object oldValue, final int rowIndex) {
		if ("BizFlowModel".equals(modelType)) {
			// The type is read without a row index while the clears target rowIndex. Only
			// "operation" implementations are reset, so class and script implementations survive a
			// bill change.
			String extitfType = (String) getModel().getValue(PROCPLUGINS_EXTITF_TYPE);
			if ("operation".equals(extitfType)) {
				getModel().setValue(PROCPLUGINS_EXTITF_TYPE, "", rowIndex);
				getModel().setValue(SHOWVALUE_EXTITF, "", rowIndex);
				getModel().setValue(PROCPLUGINS_EXTITF, "", rowIndex);
			}
		}
		// The superclass is called whatever the model type or the stored implementation type.
		super.propertyChanged(propName, newValue, oldValue, rowIndex);
	}

	/**
	 * 业务流程时，流程实例事件变化需要清空业务单据和操作类型的扩展事件实现
	 */
	private void clearBillAndOperateInBizFlow(final String propName, final Object newValue, final Object oldValue, final int rowIndex) {
		if ("BizFlowModel".equals(modelType)) {
			// A new event clears the row's bill, because the allowed bill list in selectBill
			// depends on the event.
			getModel().setValue(PROCPLUGINS_BILLNAME, "", rowIndex);
			String extitfType = (String) getModel().getValue(PROCPLUGINS_EXTITF_TYPE);
			if ("operation".equals(extitfType)) {
				getModel().setValue(PROCPLUGINS_EXTITF_TYPE, "", rowIndex);
				getModel().setValue(SHOWVALUE_EXTITF, "", rowIndex);
				getModel().setValue(PROCPLUGINS_EXTITF, "", rowIndex);
			}
		}
		super.propertyChanged(propName, newValue, oldValue, rowIndex);
	}

	/**
	 * 打开流程事件实现选择页
	 */
	private void openProcExcpExtItf() {
		// The entity id comes from the row's bill number resolved to a form id in a business flow,
		// or from the cell's entraBillId otherwise. A missing id shows a tip and stops.
		JSONObject properties = getCellProperties();
		String entityId=null;
		if ("BizFlowModel".equals(modelType)) {
			// 业务流程
			String billNumber = (String) this.getModel().getValue(PROCPLUGINS_BILLNUMBER);
			if (WfUtils.isEmpty(billNumber)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择单据。",
						"WorkflowProcessControlPlugin_0", "bos-wf-formplugin", new Object[0]));
				return;
			}
			entityId = MetadataDao.getIdByNumber(billNumber, MetaCategory.Form);
		} else {
			// 审批流
			entityId = (String) DesignerModelUtil.getProperty(properties, ENTRABILLID);
		}
		if(WfUtils.isEmpty(entityId)){
			getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip());
			return;
		}
		
		EntryGrid grid = (EntryGrid) getControl(PROCPLUGINS);
		// The current implementation and the event are both read from the focused row, so the
		// picker opens preselected for that row.
		String value = (String) getModel().getValue(PROCPLUGINS_EXTITF, grid.getEntryState().getFocusRow());
		String types;
		int index = grid.getEntryState().getFocusRow();
		String event = (String) getModel().getValue(PROCPLUGINS_EVNET, index);

		// The "calculate_participant" event offers only class and script types, and every other
		// event also allows operation.
		if ("calculate_participant".equals(event)) {
			types = ExternalInterfaceUtil.getTypes(new String[]{"class", "script"});
		} else {
			types = ExternalInterfaceUtil.getTypes(new String[]{"class", "script", "operation"});
		}
		// The last argument is true only for start, end and terminate, as computed by
		// isOperationSingle.
		DesignerPluginUtil.openExternalInterface(getView(), this, types, entityId, value,
				isOperationSingle(event));

	}
	
	/**
	 * 启动、完成、放弃事件返回true，其余事件返回false
	 */
	private boolean isOperationSingle(String event) {
		// A switch on a null String would throw NullPointerException, so a row with no event
		// returns false first.
		if (event == null) {
			return false;
		}
		switch (event) {
		case START:
		case END:
		case TERMINATE:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * 打开单据异常操作选择页
	 */
	private void selectOperation(String entryKey, final String billOperateKey, final String billNumberKey) {
		JSONObject properties = getCellProperties();

		EntryGrid grid = (EntryGrid) getControl(entryKey);
		// With no focused row (-1) curOp stays null and the operation picker opens with nothing
		// preselected.
		int index = grid.getEntryState().getFocusRow();
		String curOp = null;
		if(index>-1){
			DynamicObject obj = this.getModel().getEntryRowEntity(entryKey, index);
	        if (obj != null && obj.get(billOperateKey) != null ){
	        	// A failed read or cast of the stored operation is only logged. The dialog still
	        	// opens, just without a preselection.
	        	try {
					String val=(String) obj.get(billOperateKey);
					if(WfUtils.isNotEmpty(val)){
						curOp = val;
					}
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
	        }
		}
		// entityId is read for every model type but is only used in the approval-flow branch
		// below.
		String entityId = (String) DesignerModelUtil.getProperty(properties, ENTRABILLID);
		FormShowParameter parameter = getShowParameter(billOperateKey, "wf_formoperation");
		parameter.setShowTitle(true);
		Map<String, Object> params = parameter.getCustomParams();
		Map<String, Object> context = new HashMap<>();
		Map<String, Object> nodeProperties = new HashMap<>();
		// A business flow needs the row's bill number as formKey. Without one a tip is shown and
		// the picker does not open.
		if ("BizFlowModel".equals(modelType)) {
			String formKey = (String) getModel().getValue(billNumberKey);
			if (WfUtils.isEmpty(formKey)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择单据。",
						"WorkflowProcessControlPlugin_0", "bos-wf-formplugin", new Object[0]));
				return;
			}
			nodeProperties.put("formKey", formKey);
		} else {
			nodeProperties.put("entityId", entityId);
		}
		
		context.put("nodeProperties", nodeProperties);
		params.put("context", context);
		// The context with nodeProperties and the flags are added to the picker's own
		// custom-params map, and curOp is passed only when the row already has an operation.
		params.put("selchexkbox", Boolean.FALSE);
		
		if (curOp != null) {
			params.put("selectValues", curOp);
		}
		getView().showForm(parameter);
	}
	
	/**
	 * 表单关闭返回扩展处理
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Null return data is ignored for every action, including those the superclass would
		// handle.
		if (returnData == null) {
			return;
		}
		
		switch (actionId) {
		// Each case key matches the key the opening code passed to getShowParameter or
		// openExternalInterface.
		case "externalInterface":
			this.updateExternalInterface(returnData);
			break;
		case BILLEXCEPTIONOPERATION:
			this.updateOperation(returnData);
			break;
		case BILLEXCEPTIONOPERABILLNAME:
			this.updateBillName(returnData);
			break;
		case PROCPLUGINS_BILLNAME:
			this.updatePluginBillName(returnData);
			break;
		default:
			super.closedCallBack(evt);
			break;
		}
	}
	
	private void updatePluginBillName(Object returnData) {
		EntryGrid grid = (EntryGrid) getControl(PROCPLUGINS);
		int index = grid.getEntryState().getFocusRow();
		if (index > -1 && returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> ret = (Map<String, String>) returnData;
			// The return map holds entityNumber and entityName. The hidden number is written
			// first, then the display "name(number)", for example entityName "A" and entityNumber
			// "x1" give "A(x1)".
			getModel().setValue(PROCPLUGINS_BILLNUMBER, ret.get("entityNumber"), index);
			getModel().setValue(PROCPLUGINS_BILLNAME, ret.get("entityName") + "(" + ret.get("entityNumber") + ")", index);
		}
	}
	
	private void updateBillName(Object returnData) {
		EntryGrid grid = (EntryGrid) getControl(BILLEXCEPTIOOPENTRY);
		int index = grid.getEntryState().getFocusRow();
		if (index > -1 && returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> ret = (Map<String, String>) returnData;
			// Same pattern as updatePluginBillName, but it writes the exception grid's bill
			// columns at its focused row.
			getModel().setValue(BILLEXCEPTIONOPERABILLNUMBER, ret.get("entityNumber"), index);
			getModel().setValue(BILLEXCEPTIONOPERABILLNAME,
					ret.get("entityName") + "(" + ret.get("entityNumber") + ")", index);
		}
	}

	private void updateExternalInterface(final Object returnData) {
		if (WfUtils.isNotEmptyString(returnData)) {
			EntryGrid grid = (EntryGrid) getControl(PROCPLUGINS);
			// Writes to the first selected row rather than the focused row. The type is derived
			// from the returned string so clearOperateInBizFlow can later recognise "operation".
			int rowIndex = grid.getSelectRows()[0];
			this.getModel().setValue(PROCPLUGINS_EXTITF, returnData, rowIndex);
			this.getModel().setValue(PROCPLUGINS_EXTITF_TYPE, ExternalInterfaceUtil.getExtItfType(returnData.toString()), rowIndex);
		}
	}
	
	private void updateOperation(Object returnData) {
		EntryGrid grid = (EntryGrid) getControl(BILLEXCEPTIOOPENTRY);
		int index = grid.getEntryState().getFocusRow();
		if (index > -1 && returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> operation = (Map<String, Object>) returnData;
			// The operation map supplies "number" for the hidden column and "name" for the
			// display, for example name "Submit" and number "submit" give "Submit(submit)".
			getModel().setValue(BILLEXCEPTIONOPERATION, operation.get(NUMBER), index);
			getModel().setValue(BILLEXCEPTIONOPERATIONNAME, operation.get("name")+"("+operation.get(NUMBER)+")", index);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entryIdKey = null;
		String field = null;
		String name = e.getEntryProp().getName();
		// Only the first added row is handled. Grids other than the two known ones get no id and
		// go straight to the superclass.
		RowDataEntity data = e.getRowDataEntities()[0];
		switch (name) {
		case PROCPLUGINS:
			entryIdKey = PROCPLUGINS_ID;
			field = "executionListeners";
			break;
		case BILLEXCEPTIOOPENTRY:
			entryIdKey = BILLEXCEPTIOOPENTRY_ID;
			field = "billExceptionOp";
			break;
		default:
			break;
		}

		if (entryIdKey != null) {
			// An id already on the row is kept. Otherwise a new one is generated from the JSON
			// property name the grid is saved under, before the superclass handles the row.
			String id = data.getDataEntity().getString(entryIdKey);
			if (WfUtils.isEmpty(id)) {
				id = BpmnDiffUtil.getListElementId(field);
			}
			data.getDataEntity().set(entryIdKey, id);
		}

		super.afterAddRow(e);
	}
	
}
