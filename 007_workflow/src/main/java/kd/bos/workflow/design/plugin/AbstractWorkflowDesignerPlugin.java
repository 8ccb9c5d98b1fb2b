/*
 * Serves as the base plugin for a workflow designer form, which keeps the diagram's BPMN model
 * JSON in the page cache and writes every graph edit back into it. On initialize it rebuilds the
 * designer's graph model from the cached JSON and restores the last selected cell. The edit
 * callbacks (insert, remove, connect, split, paste, parent change) re-cache the JSON, and all but
 * the parent change also set a "data_changed" flag. Selecting a node through change hides the
 * previous configure panel, shows the panel for the new stencil type, and opens or reuses a child
 * configuration form whose page id and item id are cached under that type. On close, a set change
 * flag triggers a Yes/No confirm, and answering Yes sets a "close" flag so the next close passes
 * and clears the cached keys.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.event.AfterSaveDigramEvent;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPasteUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程设计器公共插件<br>
 * 子类应实现:<br>
 * {@link #getType()}, {@link #getDesignerFormId()}<br>
 * 
 *
 */
public abstract class AbstractWorkflowDesignerPlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner {
	/**
	 * Logger named after the runtime subclass, not this abstract class.
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Separates page id and item id in the value cached under a stencil type, e.g. "p1;n2", which
	 * change splits apart again.
	 */
	protected static final char SYMBOL_SPLIT = ';';

	/**
	 * Suffix used by getConfigurePanelId, giving panel ids like "usertask_configure".
	 */
	protected static final String CONFIGURE = "configure";
	/**
	 * Holds the stencil type, not the item id, of the last shown configure panel;
	 * hideCurrentConfigurePanel reads it.
	 */
	protected static final String CURRENT_NODE = "currentNode";
	protected static final String MODEL_JSON = "model_json";
	protected static final String SELECTION_CELL = "selection_cell";
	/**
	 * Set to "true" by shrinkConfigurePanel and "false" by expandedConfigurePanel; change returns
	 * early while it is "true".
	 */
	protected static final String DRAW_MODE = "draw"; // 是否是绘制连接线模式
	/**
	 * Set once the user confirms closing, after which isDataChanged reports false even if
	 * "data_changed" is still set.
	 */
	protected static final String CONFIRM_CLOSE = "close";
	protected static final String PANEL_RIGHTPANEL = "rightpanel";
	protected static final String WORKFLOWDESIGNER = "workflowdesigner";
	/**
	 * Read from the "model_type" show parameter in initialize and passed to GraphModel, the
	 * stencil config lookup and child configuration forms.
	 */
	protected String modelType;
	
	/**
	 * Restored from the SELECTION_CELL cache entry in initialize and overwritten by change.
	 */
	protected String selectionCellType;
	protected String selectionCellId;
	
	@Override
	public void initialize() {
		super.initialize();
		this.modelType = (String) this.getView().getFormShowParameter().getCustomParam("model_type");
		// If no JSON has been cached yet, the designer's graph model is not initialized here and
		// only a log line records it.
		String modelJson = this.getPageCache().get(MODEL_JSON);
		if (modelJson != null) {
			this.getDesigner().initGraphModel(this.modelType, modelJson);
		} else {
			log.info("初始化GraphModel失败：PageCache中modelJson为空！");
		}
		
		// 初始化选中的cell
		initSelectionCell();
	}
	
	private void initSelectionCell() {
		// The cached value is JSON with "type" and "id", written at the end of change; an empty or
		// missing entry leaves both fields untouched.
		String cellStr = this.getPageCache().get(SELECTION_CELL);
		if (WfUtils.isNotEmpty(cellStr)) {
			JSONObject cell = JSON.parseObject(cellStr);
			selectionCellId = cell.getString("id");
			selectionCellType = cell.getString("type");
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
	}
	
	protected WorkflowDesigner getDesigner() {
		return (WorkflowDesigner) this.getView().getControl(WORKFLOWDESIGNER);
	}
	
	protected void showProcessConfigure() {
		this.getDesigner().selectProcess(this.getView());
	}
	
	protected void showNodeConfigure(String itemId) {
		this.getDesigner().selectNode(this.getView(), itemId);
	}
	
	/**
	 * 显示节点配置面板
	 * 
	 * @param formId
	 *            显示节点配置页面的FormId
	 * @param targetKey
	 *            目标物理容器的控键Id
	 * @param itemId
	 * @param type
	 * @return
	 */
	protected String showNodeConfigure(String formId, String targetKey, String itemId, String type) {
		// Parameters tell the child form which cell and stencil type it configures, the designer
		// form id and the model type.
		Map<String, Object> params = new HashMap<>();
		params.put("itemId", itemId);
		params.put("stencil_type", type);
		params.put("designer_formId", this.getDesignerFormId());
		params.put("model_type", this.modelType);
		
		String pageId = this.showFormInContainer(formId, targetKey, params);
		// Keyed by stencil type, so there is one entry per type: opening another node of the same
		// type overwrites it, e.g. pageId "p1" and itemId "n2" give "p1;n2".
		this.getPageCache().put(type, String.format("%s%s%s", pageId, SYMBOL_SPLIT, itemId));

		return pageId;
	}
	
	/**
	 * 获得GraphModel对象
	 * 
	 * @return GraphModel对象
	 */
	public GraphModel getGraphModel() {
		return this.getDesigner().getGraphModel();
	}
	
	/**
	 * 缓存模型JSON
	 * 
	 * @param modelJson
	 */
	public void cacheModelJson(String modelJson) {
		this.getPageCache().put(MODEL_JSON, modelJson);
		// saveChanges persists the cache entry right away, not only when the request ends.
		this.getPageCache().saveChanges();
	}
	
	/**
	 * 缓存模型JSON
	 */
	public void cacheModelJson() {
		this.cacheModelJson(this.getGraphModel().getBpmnModelJson());
	}
	
	protected abstract String getDesignerFormId();
	
	/**
	 * 获得设计器类型<br>
	 * 
	 * @return
	 */
	protected abstract String getType();
	
	/**
	 * 获得XML格式的流程定义XMLData
	 * 
	 * @param modelId
	 * @param procDefId
	 *            ProcessDefinition Id
	 * @param schemeId
	 *            方案ID
	 * @param modelJson
	 * @param context
	 * @return String
	 */
	protected String getInitGraphXml(Long modelId, Long procDefId, Long schemeId, String modelJson, GraphCodecContext context) {
		
		// Participant values are patched first and the patched JSON is cached, so the page cache
		// and the returned XML come from the same JSON.
		String newModelJson = this.dynamicUpdateGraphModel(modelId, procDefId, schemeId, modelJson);
		// 缓存模型JSON
		this.cacheModelJson(newModelJson);
		
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(newModelJson);
		
		if (context == null) {
			return GraphCodecUtils.convertBpmnModelToXML(bpmnModel);
		} else {
			return GraphCodecUtils.convertBpmnModelToXML(bpmnModel, context);
		}
	}
	
	/**
	 * 查询参与者activityId查询key对应的图模型json的value的数据库模型取出，动态传给Json中获取图模型。
	 * */
	private String dynamicUpdateGraphModel(Long modelId, Long procDefId, Long schemeId, String modelJson) {
		QFilter filter1 = null;
		// The "person" type filter always applies; a modelId selects by model only, otherwise
		// procdefId is used, narrowed by schemeId when one is given.
		QFilter filter2 = new QFilter("type", "=", "person");
		QFilter filter3 = null;
		if (!WfUtils.isEmpty(modelId)) {
			filter1 = new QFilter("modelid", "=", modelId);
		} else {
			filter1 = new QFilter("procdefId", "=", procDefId);
			if (!WfUtils.isEmpty(schemeId)) {
				filter3 = new QFilter("schemeId", "=", schemeId);
			}
		}
		
		QFilter[] filters = new QFilter[] {filter1, filter2, filter3 };
		
		List<ParticipantModelEntity> participantModels = this.getRepositoryService()
				.findEntitiesByFilters("wf_participantmodel", filters);
		// With no matching records the input JSON is returned unchanged, without parsing it into a
		// GraphModel.
		if (participantModels == null || participantModels.isEmpty()) {
			return modelJson;
		}
		
		GraphModel graphModel = new GraphModel(modelType, modelJson);
		String itemId;
		GraphCell graphCell;
		String stencilType;
		String participantModelValue;
		Long modelJsonPartId;
		// Each record names an activity, a property kind and a part id; the switch maps the
		// property kind to the JSON property to patch, and unknown kinds are skipped.
		for (ParticipantModelEntity participantModel : participantModels) {
			itemId = participantModel.getTaskActivityId();
			graphCell = graphModel.getGraphCell(itemId);
			stencilType = "";
			// When the activity id is not a cell in the graph, an empty stencil type is passed on
			// to the property lookups.
			if (graphCell != null) {
				stencilType = graphCell.getStencil().getId();
			}
			participantModelValue = participantModel.getValue();
			modelJsonPartId = participantModel.getModelJsonPartId();
			switch (participantModel.getProperty()) {
			case "participant":
				updateParticipants(graphModel, itemId, stencilType, "participant", participantModelValue, modelJsonPartId);
				break;
			case "allowlistor":
				updateParticipants(graphModel, itemId, stencilType, "participantAllow", participantModelValue, modelJsonPartId);
				break;
			case "blacklistor":
				updateParticipants(graphModel, itemId, stencilType, "participantBlackList", participantModelValue, modelJsonPartId);
				break;
			case "coordinator":
				updateCirculatorCoordinator(graphModel, itemId, stencilType, "autoCoordinate", participantModelValue, modelJsonPartId);
				break;
			case "circulator":
				updateCirculatorCoordinator(graphModel, itemId, stencilType, "circulate", participantModelValue, modelJsonPartId);
				break;
			case "inMsg.receiver":
				updateMsgReceiver(graphModel, itemId, stencilType, participantModelValue, "inMsg", modelJsonPartId);
				break;
			case "outMsg.receiver":
				updateMsgReceiver(graphModel, itemId, stencilType, participantModelValue, "outMsg", modelJsonPartId);
				break;
			default:
				break;
			}
		}
		return graphModel.getBpmnModelJson();
	}
	
	/**
	 * 更新参与者、允许名单和黑名单中的参与者值
	 * */
	private void updateParticipants(GraphModel graphModel, String itemId, String stencilType, String propName,
			String participantModelValue, Long modelJsonPartId) {
		// Only list-valued properties are patched; any other value is left as it is.
		Object participantObject = graphModel.getProperty(itemId, stencilType, propName);
		if (participantObject instanceof List<?>) {
			List<Map<String, Object>> participants = this.updateGraphModelParticipantValue(participantObject, modelJsonPartId, participantModelValue);
			graphModel.setProperty(itemId, stencilType, propName, participants);
		}
	}
	
	/**
	 * 更新抄送和协调的参与者
	 * */
	private void updateCirculatorCoordinator(GraphModel graphModel, String itemId, String stencilType, String propName,
			String participantModelValue, Long modelJsonPartId) {
		Object coordinateObject = graphModel.getProperty(itemId, stencilType, propName);
		// The coordinate or circulate property is a map whose "participant" list is edited in
		// place, and the map is written back even when that list is absent.
		if (coordinateObject instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, Object> coordinate = (Map<String, Object>) coordinateObject;
			Object coordinatorObject = coordinate.get("participant");
			if (coordinatorObject instanceof List<?>) {
				// The return value is not needed because the list inside the map is mutated in
				// place.
				this.updateGraphModelParticipantValue(coordinatorObject, modelJsonPartId, participantModelValue);
			}
			graphModel.setProperty(itemId, stencilType, propName, coordinate);
		}
	}
	
	/**
	 * 更新消息的接收方
	 * */
	private void updateMsgReceiver(GraphModel graphModel, String itemId, String stencilType,
			String participantModelValue, String propName, Long modelJsonPartId) {
		Object inMsgObject = graphModel.getProperty(itemId, stencilType, propName);
		if (inMsgObject instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> inMsgs = (List<Map<String, Object>>) inMsgObject;
			// Each message entry's "receiver" list is edited in place before the whole list is
			// written back.
			for (Map<String, Object>  inMsg : inMsgs) {
				Object inMsgReceiverObject = inMsg.get("receiver");
				if (inMsgReceiverObject instanceof List<?>) {
					this.updateGraphModelParticipantValue(inMsgReceiverObject, modelJsonPartId, participantModelValue);
				}
			}
			graphModel.setProperty(itemId, stencilType, propName, inMsgs);
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> updateGraphModelParticipantValue(Object participantObject, Long modelJsonPartId, String participantModelValue) {
		// Entries whose "id", converted by WfUtils.getLongValueFromObj, equals modelJsonPartId get
		// the record's value, e.g. {id:1001, value:"old"} with part id 1001 and value "new"
		// becomes value "new"; other entries stay unchanged.
		List<Map<String, Object>> participants = (List<Map<String, Object>>) participantObject;
		for (Map<String, Object> participant : participants) {
			if (WfUtils.getLongValueFromObj(participant.get("id")).equals(modelJsonPartId)) {
				// Skips the put when the value already matches.
				if (!participant.get("value").equals(participantModelValue)) {
					participant.put("value", participantModelValue);
				}
			}
		}
		// Returns the same list instance that was mutated.
		return participants;
	}
	
	/**
	 * 获得配置面板Id
	 * 
	 * @param stencilType
	 * @return configure面板ID
	 */
	protected String getConfigurePanelId(String stencilType) {
		// Example: "UserTask" gives "usertask_configure"; the same id is used in
		// getConfigureFlexJSON.
		return String.format("%s_%s", stencilType.toLowerCase(), CONFIGURE);
	}
	
	@Override
	public void afterRemoveCells(List<GraphCell> cells) {
		// Each structural edit re-caches the JSON, so the next initialize rebuilds the current
		// graph, and marks the data changed for the close confirm.
		this.cacheModelJson();
		this.setDataChanged();
	}

	@Override
	public void afterInsertCells(GraphCell cell) {
		this.cacheModelJson();
		this.setDataChanged();
	}

	@Override
	public void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
		this.cacheModelJson();
		this.setDataChanged();
	}

	@Override
	public void connect(GraphCell edge, String sourceId, String targetId) {
		this.cacheModelJson();
		this.setDataChanged();
	}

	@Override
	public void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
		this.cacheModelJson();
		this.setDataChanged();
	}

	@Override
	public void beforePasteCells(List<GraphCell> cells) {
		try {
			GraphModel graphModel = this.getGraphModel();
			// The root cell's "entraBillId" is passed to paste validation; a null tip means the
			// cells may be pasted.
			String entraBillId = (String)graphModel.getRootCellProperty("entraBillId");
			String tip = DesignerPasteUtil.pasteValidate(cells, entraBillId, this.getView());
			if (tip == null) {
				// 准备好数据就可以添加了
				this.getDesigner().pasteUICells(this.getView());
			} else {
				this.getView().showErrorNotification(tip);
			}
		} catch (Exception e) {
			// Any exception becomes an error notification carrying its message instead of
			// propagating.
			log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("复制失败！原因：%s", "AbstractWorkflowDesignerPlugin_3", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}

	@Override
	public void afterPasteCells(List<GraphCell> cells) {
		GraphModel graphModel = this.getGraphModel();
		// Cells are added either way; a non-null result is only shown as a tip.
		String result = graphModel.cloneAndAddCells(cells, this.getView());
		this.cacheModelJson(graphModel.getBpmnModelJson());
		if (result != null) {
			this.getView().showTipNotification(result);
		}
		
		this.setDataChanged();
	}

	@Override
	public void afterParentChanged(String parentId, Map<String, String> changed) {
		// Re-caches the JSON but, unlike the other edit callbacks, does not set the data-changed
		// flag.
		this.cacheModelJson(this.getGraphModel().getBpmnModelJson());
	}
	
	@Override
	public void change(String type, String itemId, Map<String, Object> params) {
		
		// 若当前状态是正在绘制连接线，则不做任何处理
		String drawMode = this.getPageCache().get(DRAW_MODE);
		// While connection lines are being drawn, only the blocking layer is hidden and the panels
		// stay as they are.
		if ("true".equals(drawMode)) {
			showBlock(false, this.getView());
			return;
		}
		
		// 获取流程节点配置信息
		StencilConfig config = DesignerModelUtil.getStencilConfig(this.modelType, type);

		// Hiding comes before showing so only one configure panel is visible; CURRENT_NODE still
		// holds the previous type at this point and is updated at the end.
		String targetKey = this.getConfigurePanelId(type);
		// 上次打开的节点
		log.info(String.format("--designer->change--: 上次打开的节点是 %s，本次是 %s[%s]，Panel: %s", this.getPageCache().get(CURRENT_NODE), itemId, type, targetKey));
		// 先隐藏上次显示的配置面板
		this.hideCurrentConfigurePanel();
		// 然后显示本次节点对应的配置面板
		this.getView().setVisible(Boolean.TRUE, new String[] { targetKey });

		// Reads the "pageId;itemId" entry cached for this stencil type by showNodeConfigure.
		String data = this.getPageCache().get(type);
		String pageId = null, nodeId = null;
		if (data != null) {
			String[] datas = data.split(String.valueOf(SYMBOL_SPLIT));
			pageId = datas[0];
			nodeId = datas[1];
		}

		// A new child form opens when none is cached for this type or the cached page no longer
		// exists in the view.
		if (pageId == null || this.getView().getView(pageId) == null) {
			// 如果还未打开配置界面，则在对应面板下打开配置界面
			this.showNodeConfigure(config.getFormId(), targetKey, itemId, type);
			log.info(String.format("--designer->change--: 重新打开页面 %s [%s]", config.getFormId(), targetKey));
		} else {
			// A different node of the same type reopens the form; otherwise the existing page is
			// kept and only the blocking layer is hidden.
			if (isNodeChanged(type, itemId, nodeId)) {
				this.showNodeConfigure(config.getFormId(), targetKey, itemId, type);
				log.info(String.format("--designer->change--: 节点改变，重新打开页面 %s [%s]", config.getFormId(), targetKey));
			} else {
				// 设置阻塞层隐藏
				showBlock(false, this.getView());
				log.info("--designer->change--: 未发生变化，只隐藏阻塞层");
			}
		}

		// Recorded after the panel switch, so the next change hides this panel, and the selection
		// is cached for initialize to restore.
		this.getPageCache().put(CURRENT_NODE, type);
		this.selectionCellId = itemId;
		this.selectionCellType = type;
		JSONObject value = new JSONObject();
		value.put("type", type);
		value.put("id", itemId);
		this.getPageCache().put(SELECTION_CELL, JSON.toJSONString(value));
	}
	
	protected boolean isNodeChanged(String type, String itemId, String nodeId) {
		// Example: type "UserTask", itemId "n2", cached "n1" gives true; type "Diagram" always
		// gives false.
		return !"Diagram".equals(type) && !itemId.equals(nodeId);
	}
	
	/**
	 * 设置语言属性，根据传入的参数个数不同取值不同
	 * 
	 * @param obj
	 *            需要添加语言属性的键值对
	 * @param args
	 *            一个值时简体中文、繁体和英文均用该值；两个值时第一个用于简体中文和英文，第二个用于繁体；
	 *            三个值时依次为简体中文、繁体、英文
	 * 
	 */
	protected void setLocaleProperties(Map<String, Object> obj, String... args) {
		String zhCN = null;
		String zhTW = null;
		String en = null;

		// Any other argument count leaves all three values null, and they are still written.
		switch (args.length) {
		case 1:
			zhCN = args[0];
			zhTW = args[0];
			en = args[0];
			break;
		case 2:
			// Two arguments ("A","B") give zh_CN and en "A" and zh_TW "B".
			en = zhCN = args[0];
			zhTW = args[1];
			break;
		case 3:
			zhCN = args[0];
			zhTW = args[1];
			en = args[2];
			break;
		}

		// Keys are the Locale strings "zh_CN", "zh_TW" and "en".
		obj.put(Locale.SIMPLIFIED_CHINESE.toString(), zhCN);
		obj.put(Locale.TRADITIONAL_CHINESE.toString(), zhTW);
		obj.put(Locale.ENGLISH.toString(), en);
	}
	
	/**
	 * 获取配置面板的flexpanel内容
	 * 
	 * @param type
	 * @return
	 */
	protected JSONObject getConfigureFlexJSON(String type) {
		JSONObject panel = new JSONObject();
		panel.put("type", "flexpanel");
		panel.put("ai", "stretch");
		panel.put("as", "stretch");
		panel.put("vi", 55);
		// The id matches getConfigurePanelId so change and hideCurrentConfigurePanel can toggle
		// this panel.
		panel.put("id", this.getConfigurePanelId(type));
		panel.put("wr", Boolean.TRUE);
		panel.put("gr", 1);

		JSONObject height = new JSONObject();// 设置高度
		// Height "100%" in all three locales.
		setLocaleProperties(height, "100%");
		panel.put("h", height);
		return panel;
	}

	/**
	 * 设置阻塞层的显示和隐藏
	 * 
	 * @param v
	 */
	public void showBlock(boolean v, IFormView view) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("block", v);
		// Sends a "showBlock" notification with the block flag to the designer control for the
		// given view.
		this.getDesigner().notify("showBlock", params, view);
	}
	
	public void updatePageCount(boolean increment, IFormView view) {
		Map<String, Object> params = new HashMap<>();
		params.put("increment", increment);
		this.getDesigner().notify("updatePageCount", params, view);
	}
	
	public void updateCellName(String itemId, IFormView view, String value) {
		// Pushes an update of the cell's "name" property to the designer.
		this.getDesigner().updateProperty(new Directive(itemId, null, "name",value, view));
	}
	
	public void changeStyle(String itemId, IFormView view, String newStyle) {
		this.getDesigner().changeStyle(itemId, view, newStyle);
	}
	
	@Override
	public void expandedConfigurePanel(Map<String, Object> param)  {
		// Clears draw mode first, otherwise change would return early without switching panels.
		this.getPageCache().put(DRAW_MODE, "false");
		this.change((String) param.get("type"), (String) param.get("itemId"), param);
	}
	
	public void shrinkConfigurePanel(IFormView view) {
		this.hideCurrentConfigurePanel();
		// Draw mode is then set to "true", so later change calls skip panel switching until the
		// panel is expanded again.
		this.getDesigner().shrinkConfigurePanel(view);
		
		// 设置绘制模式
		this.getPageCache().put(DRAW_MODE, "true");
	}
	
	/**
	 * 隐藏当前配置面板
	 */
	protected void hideCurrentConfigurePanel() {
		// 获取当前节点类型
		String current = this.getPageCache().get(CURRENT_NODE);
		// 隐藏配置面板
		if (current != null) {
			// The panel id is derived from the cached stencil type.
			this.getView().setVisible(Boolean.FALSE, new String[] { this.getConfigurePanelId(current) });
		}
	}
	
	/**
	 * 加载设计器
	 */
	public void loadDesigner(Map<String, Object> params) {
		String msg;
		try {
			// Opens the designer with data from getDesignerInitData; any failure is shown and
			// logged with its stack trace.
			this.getDesigner().open("WorkflowModel", this.getDesignerInitData(params));
		} catch (Exception e) {
			msg = ResManager.loadKDString("页面加载出错： ", "AbstractWorkflowDesignerPlugin_1", "bos-wf-formplugin", new Object[0]) + WfUtils.getExceptionStacktrace(e);
			this.getView().showErrorNotification(msg);
			log.error(msg);
		}
	}
	
	@Override
	public String getModelJson(String itemId) {
		GraphModel graphModel = this.getGraphModel();
		if (graphModel == null) {
			return null;
		}

		// A non-empty itemId returns only that cell as JSON, otherwise the whole model JSON; null
		// when no graph model exists.
		if (WfUtils.isNotEmpty(itemId)) {
			return JSON.toJSONString(graphModel.getGraphCell(itemId));
		} else {
			return graphModel.getBpmnModelJson();
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Yes on the "data_changed" confirm sets CONFIRM_CLOSE before closing again, so
		// isDataChanged returns false and beforeClosed lets the close pass.
		if ("data_changed".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
			this.getPageCache().put(CONFIRM_CLOSE, "true");
			this.getView().close();
		}
	}
	
	public String getSelectionCellType() {
		return selectionCellType;
	}
	
	public String getSelectionCellId() {
		return selectionCellId;
	}
	
	protected void clearDataChanged() {
		this.getPageCache().remove("data_changed");
	}
	
	protected void setDataChanged() {
		this.getPageCache().put("data_changed", "true");
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The first close with unsaved changes is cancelled and replaced by a Yes/No confirm.
		if (this.isDataChanged()) {
			this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "AbstractWorkflowDesignerPlugin_2", "bos-wf-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("data_changed"));
			e.setCancel(true);
		} else {
			super.beforeClosed(e);
			// 关闭页面后清空本地页面缓存
			this.getPageCache().remove(CURRENT_NODE);
			this.getPageCache().remove(MODEL_JSON);
			this.getPageCache().remove(DRAW_MODE);
			this.getPageCache().remove(CONFIRM_CLOSE);
			this.getPageCache().remove(SELECTION_CELL);
			this.getPageCache().remove("data_changed");
		}
	}
	
	protected boolean isDataChanged() {
		// True only when "data_changed" is "true" and the close has not already been confirmed.
		return "true".equals(this.getPageCache().get("data_changed")) && !"true".equals(this.getPageCache().get(CONFIRM_CLOSE));
	}
	
	protected void fireAfterSaveDigram(String processNumber, String processVersion, String scene) {
		GraphModel graphModel = this.getGraphModel();
		try {
			// The event fires only for a graph model with a root cell; any failure is shown as an
			// error notification.
			if (graphModel != null && graphModel.getRootCell() != null) {
				AfterSaveDigramEvent evt = new AfterSaveDigramEvent(this.getView(), scene,
						"afterSaveDigram", null, graphModel, processNumber, processVersion, scene);
				this.fireCutomeEvent(evt);
			}
		} catch (Exception e) {
			this.getView().showErrorNotification(e.getMessage());
		}
	}
	
	protected void fireCutomeEvent(CustomEventArgs evt) {
		// Dispatches the event to the plugins' custom event handlers through the view's
		// FormViewPluginProxy service.
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(evt);
	}
}
