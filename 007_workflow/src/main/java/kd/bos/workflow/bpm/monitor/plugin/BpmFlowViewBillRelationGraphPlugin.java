/*
 * Shows a bill relation graph for a process instance in the workflow designer, and lets the user
 * drill from it into one process's flowchart and come back. State is shared through the page
 * cache. The "relation_graph" flag decides whether getDesignerInitData builds the relation model
 * or defers to the parent viewer. "id" keeps the first process instance id for goback, and the
 * layout and stacking flags feed the model builder. Toolbar clicks arrive through itemClick, and
 * designer events arrive through handleCustomEvent to open bills, lists, node details or tooltips.
 * beforeClosed drops the cached keys.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.WorkflowViewBPMFlowchartPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;

import org.dom4j.Node;

/**
 * 单据流程流转图表单插件 扩展平台的单据流程流转图表单插件，支持查看单据的流转相关的节点信息，以及查看单据的关联流程信息
 */
public class BpmFlowViewBillRelationGraphPlugin extends WorkflowViewBPMFlowchartPlugin implements IWorkflowDesigner {

	/**
	 * Page cache key for the process instance id of the first relation graph shown; goback reads
	 * it to return there.
	 */
	private static final String KEY_ID = "id";
	/**
	 * Page cache key holding "true" while the relation graph is shown and "false" after drilling
	 * into a single process flowchart.
	 */
	private static final String KEY_RELATION_GRAPH = "relation_graph";
	/**
	 * Page cache keys for the layout and stacking flags that getDesignerInitData passes to
	 * createBillRelationModel.
	 */
	private static final String KEY_LAYOUT_HORIZONTAL = "horizontal";
	private static final String KEY_STACKING = "stacking";
	
	private static final String PROCINSTID = "procinstid";
	private static final String TOOLBAR = "toolbarap";
	private static final String BTN_CLOSE = "close";
	private static final String BTN_REFRESH = "refresh";
	private static final String BTN_GOBACK = "goback";
	private static final String BTN_SWITCHLAYOUT = "switchlayout";
	private static final String BTN_SWITCHSTACK = "switchstack";
	private static final String WORKFLOW_DESIGNER = "workflowdesigner";
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Registers this plugin on the toolbar so the refresh, goback and switch buttons reach
	 * itemClick below.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners(TOOLBAR);
	}
	
	/**
	 * Seeds the cache defaults and marks relation mode, so later getDesignerInitData calls build
	 * the relation graph instead of deferring to the parent.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initConfigParams();
		this.setIsRelationGraph(true);
	}
	
	/**
	 * 设置初始值
	 */
	private void initConfigParams() {
		// Defaults: admin buttons shown, horizontal layout and stacking both on.
		Map<String, String> config = new HashMap<>(3);
		config.put("showAdminButtons", "true");
		config.put(KEY_LAYOUT_HORIZONTAL, "true");
		config.put(KEY_STACKING, "true");
		getPageCache().put(config);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch(key) {
		case BTN_REFRESH: 
			refresh();
			break;
		case BTN_GOBACK:
			goback();
			break;
		case BTN_SWITCHLAYOUT:
			switchLayout(key);
			break;
		case BTN_SWITCHSTACK:
			switchStacking(key);
			break;
		 default:
			 super.itemClick(evt);
		}
	}
	
	/**
	 * 切换展开/堆叠显示
	 * @param key
	 */
	private void switchStacking(String key) {
		// Any cached value other than "true", including null, toggles to true; e.g. "true" becomes
		// false.
		boolean newValue = !"true".equals(getPageCache().get(KEY_STACKING));
		getPageCache().put(KEY_STACKING, newValue? "true": "false");
		// The cache must be written before refresh, because getDesignerInitData reads the flag
		// while rebuilding the graph.
		refresh();
		// The label names the mode the next click switches to: with stacking now on, the button
		// offers expanded display.
		String text = newValue? ResManager.loadKDString("展开显示", "BpmFlowViewBillRelationGraphPlugin_1", "bos-wf-formplugin", new Object[0]): ResManager.loadKDString("堆叠显示", "BpmFlowViewBillRelationGraphPlugin_2", "bos-wf-formplugin", new Object[0]);
		updateControlText(key, text);
	}
	
	/**
	 * 切换横向/纵向视图
	 * @param key
	 */
	private void switchLayout(String key) {
		// Same toggle as stacking; with horizontal now on, the button label offers vertical
		// display.
		boolean newValue = !"true".equals(getPageCache().get(KEY_LAYOUT_HORIZONTAL));
		getPageCache().put(KEY_LAYOUT_HORIZONTAL, newValue? "true": "false");
		refresh();
		String text = newValue? ResManager.loadKDString("垂直显示", "BpmFlowViewBillRelationGraphPlugin_3", "bos-wf-formplugin", new Object[0]): ResManager.loadKDString("水平显示", "BpmFlowViewBillRelationGraphPlugin_4", "bos-wf-formplugin", new Object[0]);
		updateControlText(key, text);
	}
	
	/**
	 * 更新按钮的文本
	 * @param key
	 * @param value
	 */
	private void updateControlText(String key, String value) {
		// The new label is keyed by the current request language, so only that language's text is
		// sent in the metadata update.
		Map<String, Object> data = new HashMap<>();
		Map<String, String> text = new HashMap<>();
		text.put(RequestContext.get().getLang().toString(), value);
		data.put("text", text);
		getView().updateControlMetadata(key, data);
	}
	
	
	/**
	 * 返回
	 */
	private void goback() {
		// Returns from a drilled-in flowchart: clears designer record state, restores relation
		// mode and the cached first process id, swaps button visibility, then rebuilds the graph.
		// If KEY_ID was never cached, Long.valueOf throws NumberFormatException.
		WorkflowDesigner designer = ((WorkflowDesigner) this.getControl(WORKFLOW_DESIGNER));
		designer.cleanRecordsState();
		setIsRelationGraph(true);
		this.getModel().setValue(PROCINSTID, Long.valueOf(getPageCache().get(KEY_ID)));
		getView().setVisible(false, BUTTONS);
		getView().setVisible(false, new String[] { BTN_GOBACK, "barprecomputator" });
		getView().setVisible(true, new String[]{ BTN_SWITCHLAYOUT, BTN_SWITCHSTACK});
		reloadBillRelationGraph();
	}
	
	/**
	 * 刷新
	 */
	private void refresh() {
		// In relation mode the graph is rebuilt and the node detail panel hidden, since no card
		// stays selected; a null or "false" flag takes the parent refresh instead.
		String isRelation = this.getPageCache().get(KEY_RELATION_GRAPH);
		//刷新流程关系图，需要隐藏详情界面
		if("true".equals(isRelation)) {
			this.reloadBillRelationGraph();
			hideNodeDetailPanel();
		} else{
			//刷新流程图
			super.refreshPage();
		}
	}
	
	/**
	 * 隐藏流程节点信息面板
	 */
	private void hideNodeDetailPanel() {
		getView().setVisible(false, new String[] { "summaryandapproval" });
	}

	/**
	 * 重新加载并渲染单据流程关系图
	 */
	private void reloadBillRelationGraph() {
		// 重新获取图形设计器的所有初始化数据
		WorkflowDesigner designer = ((WorkflowDesigner) this.getControl(WORKFLOW_DESIGNER));
		// The model's current process id and the form's "billId" custom parameter are the inputs
		// getDesignerInitData reads.
		Map<String, Object> params = new HashMap<>();
		params.put("procInstId", this.getModel().getValue(PROCINSTID));
		params.put("billId", this.getView().getFormShowParameter().getCustomParam("billId"));
		try {
			Map<String, Object> initData = getDesignerInitData(params);
			if (initData != null) {
				// Stamps the current time as a string so every open carries a new value.
				initData.put("time", String.valueOf(WfUtils.now().getTime()));
				// A null result (no relation data, tip already shown) leaves the designer as it
				// was.
				designer.open("WorkflowModel", initData);
			}
		}catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			getView().showErrorNotification(String.format(ResManager.loadKDString("获取数据失败，原因：%s", "BpmFlowViewBillRelationGraphPlugin_7", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}

	/* (non-Javadoc)
	 * @see kd.bos.workflow.design.plugin.WorkflowViewBPMFlowchartPlugin#getDesignerInitData(java.util.Map)
	 * 获取流程关系图的数据
	 */
	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		// Only an explicit "false" defers to the parent; null or "true" builds the relation graph.
		String isRelation = this.getPageCache().get(KEY_RELATION_GRAPH);
		if ("false".equals(isRelation)) {
			return super.getDesignerInitData(params);
		}
		getView().setVisible(true, new String[] { BTN_REFRESH, BTN_CLOSE });
		String id = (String) params.get("procInstId");
		String businessKey = (String) params.get("billId");
		Long procInstId = Long.valueOf(id);
		// Keeps only the first id seen, so later loads do not move the goback target.
		if (this.getPageCache().get(KEY_ID) == null) {
			this.getPageCache().put(KEY_ID, id);
		}
		this.getModel().setValue(PROCINSTID, procInstId);

		boolean horizontal = "true".equals(getPageCache().get(KEY_LAYOUT_HORIZONTAL));
		boolean stacking = "true".equals(getPageCache().get(KEY_STACKING));
		// Returns null when the process has no bill relation data, which the next branch reports
		// as a tip.
		BpmnModel bpmnModel = BizFlowGraphUtil.createBillRelationModel(procInstId, businessKey, horizontal, stacking);
		if (bpmnModel == null) {
			getView().showTipNotification(ResManager.loadKDString("该流程暂无单据关系数据。", "BpmFlowViewBillRelationGraphPlugin_8", "bos-wf-formplugin", new Object[0]));
			return null;
		}
		
		// The codec context is flagged as a bill relation before the model is converted to XML;
		// the result is the XML text plus the BizFlow flow type.
		GraphCodecContext context = new GraphCodecContext(bpmnModel);
		context.setBillRelation(true);
		Map<String, Object> data = new HashMap<>();
		Node xml = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);
		data.put("graph_xml", xml.asXML());
		data.put("flowType", ModelType.BizFlow.name());
		return data;
	}

	/**
	 * Drills into one process: the flag is set to "false" before refreshPage so
	 * getDesignerInitData takes the parent path; goback is shown and the layout toggles hidden.
	 */
	@Override
	public void updateProcInstId(String procInstId, Map<String, Object> data) {
		setIsRelationGraph(false);
		this.getModel().setValue(PROCINSTID, procInstId);
		getView().setVisible(true, new String[] { BTN_GOBACK });
		getView().setVisible(false, new String[] { BTN_SWITCHLAYOUT, BTN_SWITCHSTACK });
		super.refreshPage();
	}
	
	@Override
	public void handleCustomEvent(String type, Map<String, Object> param) {
		// Dispatches designer events by type; unknown types are ignored.
		switch(type) {
		case "showBill":
			this.showBill(param);
			break;
		case "showStackedBills":
			this.showStackedBills(param);
			break;
		case "selectCard":
			this.selectCard(param);
			break;
		case "deselectCard":
			this.deselectCard(param);
			break;
		case "afterShowIconTip":
			this.afterShowIconTip(param);
			break;
		default:;
		}
	}

	/**
	 * 显示提示的基础信息
	 * @param param
	 *
	 */
	private void afterShowIconTip(Map<String, Object> param) {
		// Calls the external push-status interface with entity number and business key. When the
		// result is an Object[], up to three string entries become "first", "second" and "third"
		// and the tooltip is rendered; an invalid plugin or any other result renders nothing.
		WorkflowDesigner designer = (WorkflowDesigner) getView().getControl(WORKFLOW_DESIGNER);
		String  entityNumber = (String) param.get("entityNumber");
	    String  businessKey = (String) param.get("businessKey");
		String plugin = (String) param.get("plugin");
		if(!ExternalInterfaceUtil.isValidValue(plugin)) {
			return;
		}
		Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.GETPUSHSTATUS, plugin, new Object[] { entityNumber, businessKey });
		Object[] infos;
		if(result instanceof Object[]) {
			infos = (Object[])result;
			Object info = getStringInfo(infos,0); 
			if(info != null) {
				param.put("first", info);
			}
			info = getStringInfo(infos,1);
			if(info != null) {
				param.put("second", info);
			}
			info = getStringInfo(infos,2);
			if(info != null) {
				param.put("third", info);
			}
			designer.renderTooltipData(param);
		}
	}
	
	/**
	 * 获取数组中指定位置的字符串
	 * @param infos
	 * @param index
	 * @return
	 */
	private String getStringInfo(Object[] infos, int index) {
		// Returns null when the index is out of range or the entry is not a String; e.g. {"a", 5}
		// at index 1 gives null.
		int length =  infos.length;
		if(length > index) {
			Object info = infos[index];
			if(info instanceof String) {
				return (String)info;
			}
		}
		return null;
	}
	
	/**
	 * 选中节点
	 * @param params
	 */
	private void selectCard(Map<String, Object> params){
		// Cards without a business key are ignored.
		String businessKey = (String) params.get("businessKey");
		if(WfUtils.isEmpty(businessKey)) {
			return;
		}
		String activityInstId = (String) params.get("activityInstId");
		// An empty or "0" activity instance id means the card has no node details, so the panel is
		// hidden instead of loading summary and approval records.
		if(WfUtils.isNotEmpty(activityInstId) && !"0".equals(activityInstId)){
			updateBillSummaryAndApprovalRecored(activityInstId);
		}else{
			hideNodeDetailPanel();
		}
	}

	/**
	 * 取消选中节点
	 * @param param
	 */
	private void deselectCard(Map<String, Object> param){
		hideNodeDetailPanel();
	}
	
	/**
	 * 显示单据
	 * @param param
	 */
	private void showBill(Map<String, Object> param) {
		// Opens the bill read-only, identified by entity number and primary key.
		String entityNumber = (String) param.get("entityNumber");
		String businessKey = (String) param.get("businessKey");
		
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setBillStatus(BillOperationStatus.VIEW);
		showParameter.setFormId(entityNumber);
		showParameter.setPkId(businessKey);
		showBillForm(showParameter, null);
	}
	
	/**
	 * 展开显示单据列表
	 * @param param
	 */
	private void showStackedBills(Map<String, Object> param) {
		// Opens a bos_list of the given entity, filtered to the stacked bills' business keys.
		String entityNumber = (String) param.get("entityNumber");
		ListShowParameter showParameter = null;

		showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId(entityNumber);
		ListFilterParameter filterParameter = new ListFilterParameter();
		List<String> ids = (List<String>) param.get("businessKeys");
		
		// 加载实体类型，查看主键类型
		Class<?> pkType = null;
		// If metadata lookup fails, pkType stays null and the filter falls back to the raw string
		// ids.
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			pkType = entityType.getPrimaryKey().getPropertyType();
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		
		// Long or long primary keys need the string keys converted through getLongBusinessKeys;
		// any other key type is matched with the strings as given.
		if (pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
			filterParameter.setFilter(new QFilter("id", "in", BizFlowUtil.getLongBusinessKeys(ids)));
		} else {
			filterParameter.setFilter(new QFilter("id", "in", ids));
		}
		
		showParameter.setListFilterParameter(filterParameter);
		// The caption wraps the event's "title" value in the localized list caption.
		showBillForm(showParameter, String.format(ResManager.loadKDString("%s列表", "BpmFlowViewBillRelationGraphPlugin_9", "bos-wf-formplugin", new Object[0]), param.get("title")));
	}
	
	/**
	 * 显示单据
	 * @param showParameter
	 */
	private void showBillForm(FormShowParameter showParameter, String caption) {
		// Opens the form as a new tab under "_submaintab_" when a tab container view is found;
		// otherwise it opens in a new window and the caption is ignored.
		IFormView view = getView();
		IFormView tabView = null;
		
		if((tabView = ViewFlowchartUtil.getTabControlView(view)) != null){
			showParameter.getOpenStyle().setTargetKey("_submaintab_");
			showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			if(caption != null) showParameter.setCaption(caption);
			
			tabView.showForm(showParameter);
			// Sends the tab view's pending actions through this view after showForm.
			view.sendFormAction(tabView);
		}else{
			showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
			view.showForm(showParameter);
		}
	}
	
	/**
	 * 设置是否显示单据关系流转图
	 * @param isRelationGraph
	 */
	private void setIsRelationGraph(boolean isRelationGraph) {
		// The flag is kept as the string "true" or "false", which is what refresh and
		// getDesignerInitData compare against.
		this.getPageCache().put(KEY_RELATION_GRAPH, isRelationGraph? "true": "false");
	}
	
	@Override
	protected void switchButtonVisibility(Long procInstId){
		// When the form was opened for a bill ("billId" custom parameter present), BUTTONS are
		// hidden after the parent has set visibility.
		super.switchButtonVisibility(procInstId);
		if(this.getView().getFormShowParameter().getCustomParam("billId") != null){
			getView().setVisible(false, BUTTONS);
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Removes this plugin's cache keys so none of the relation state outlives the form.
		super.beforeClosed(e);
		this.getPageCache().remove(KEY_ID);
		this.getPageCache().remove(KEY_RELATION_GRAPH);
		this.getPageCache().remove(KEY_LAYOUT_HORIZONTAL);
		this.getPageCache().remove(KEY_STACKING);
	}
}
