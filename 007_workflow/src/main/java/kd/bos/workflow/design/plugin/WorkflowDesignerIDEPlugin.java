/*
 * Runs the workflow designer form. It builds the sidebar of node stencils and the matching
 * right-hand configuration panels from the form's client metadata, and turns clicks on toolbar
 * buttons and stencil images or labels into save, publish, validate, autotest or add-node actions.
 * Save, publish and autotest each check their own permission item, then go through saveModel,
 * which fires a cancellable before-save event, validates pools and lanes, syncs geometry, checks
 * org rights and persists the model. State lives in the page cache between requests: the saved
 * model id, the open test page id, the last add-node time and per-stencil-type entries whose first
 * ';'-separated part is a page id. Publishing opens a modal confirmation form, and closedCallBack
 * reports the validation results and status it returns.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.event.BeforeAddNodeToDigramEvent;
import kd.bos.workflow.design.plugin.event.BeforeSaveDigramEvent;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.plugin.validate.IValidateResult;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 流程设计器插件
 */
public class WorkflowDesignerIDEPlugin extends AbstractWorkflowDesignerPlugin implements IValidateResult {

	/**
	 * Control key passed to the before-save, before-add-node and after-save designer events.
	 */
	private static final String KEY_WFDESIGNER = "wfdesigner";
	protected static final String STYLE_CENTER = "center";
	private static final String BTN_SAVE = "save";
	private static final String BTN_PUBLISH = "publish";
	private static final String BTN_SETUP = "processsetup";
	private static final String BTN_CHECK = "checkbtn";
	private static final String BTN_AUTOTEST = "autotest";
	/**
	 * Page-cache key whose value lists stencil types separated by ';'; beforeClosed removes the
	 * cache entry of each listed type.
	 */
	private static final String ALLTYPE = "allType";
	/**
	 * Page-cache key that save writes after a successful save; publishOrUpdateModel will not open
	 * a test page until it exists.
	 */
	private static final String SAVED_MODEL_ID = "savedModelId";
	/**
	 * Action id of the close callback on the publish confirmation form; closedCallBack only
	 * handles returns carrying this id.
	 */
	private static final String ACTIONID_PUBLISH = "modelPublishCallBack";
	/**
	 * Page-cache key holding the page id of the opened testing form, so a repeated autotest
	 * reactivates that page instead of opening another.
	 */
	private static final String KEY_OPENED_PAGE_ID = "opened_page_id";
	/**
	 * Page-cache key for the time in milliseconds of the last accepted node add; validateFrequency
	 * compares new clicks against it.
	 */
	private static final String KEY_LAST_ADDNODETIME = "lasttime";
	/**
	 * Permission item that save passes to hasSpecificPerm for the wf_model entity, checked as
	 * given.
	 */
	public static final String SAVEPERMISSION = "0=KX5+QVF5+R";
	
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only toolbar buttons and "rightpanel" are registered here; generated stencil images and
		// labels get their listeners in onGetControl, and their keys reach the default branch of
		// click.
		addClickListeners(new String[] { BTN_SAVE, BTN_PUBLISH, "rightpanel", BTN_SETUP, BTN_CHECK, BTN_AUTOTEST });
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		// When the source is not a FormShowParameter, modelType stays null and formId keeps the
		// default designer form id, and both are used as they are below.
		Object source = e.getSource();
		String modelType = null;
		String formId = "ide_workflowdesigner";
		if (source instanceof FormShowParameter) {
			FormShowParameter showParameter = (FormShowParameter) source;
			modelType = (String) showParameter.getCustomParam("model_type");
			formId =  showParameter.getFormId();
			
		} else {
			log.error("modelType will be null, the source is: " + source);
		}
		
		log.info("WorkflowDesignerIDE loadCustomControlMetas...");
		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		// The layout is navigated by fixed positions: the first item is the main panel, its second
		// item the main container, whose first and second items are the left and right panels, and
		// the left panel's first item is the sidebar. Any change to the form layout shifts these
		// indexes.
		String metadata = metaService.loadClientFormMeta(formId);
		JSONObject json = SerializationUtils.fromJsonString(metadata, JSONObject.class);
		JSONObject mainPanel = json.getJSONArray("items").getJSONObject(0);
		
		// items: 1
		JSONObject mainContainer = mainPanel.getJSONArray("items").getJSONObject(1);
		
		// items: 2
		JSONArray containerItems = mainContainer.getJSONArray("items");
		JSONObject leftPanel = containerItems.getJSONObject(0);
		JSONObject rightPanel = containerItems.getJSONObject(1);
		JSONObject sidebarPanel = leftPanel.getJSONArray("items").getJSONObject(0);

		// initPanels edits sidebarPanel and rightPanel in place; they are nested inside mainPanel,
		// so adding mainPanel afterwards carries the generated stencils and configuration panels
		// to the client.
		initPanels(sidebarPanel, rightPanel, modelType);
		e.getItems().add(mainPanel);
	}

	/**
	 * 初始化面板
	 * 
	 * @param sidebarPanel
	 * @param rightPanel
	 * @param modelType
	 */
	protected void initPanels(JSONObject sidebarPanel, JSONObject rightPanel, String modelType) {
		// 侧边栏双tab页面板，第二个子tab内容
		JSONObject stencilsPanel = sidebarPanel.getJSONArray("items").getJSONObject(1);

		// stencils and confPanels fill in the same order, and types collects each stencil id
		// followed by ';'.
		JSONArray stencils = new JSONArray();
		JSONArray confPanels = new JSONArray();
		log.info("getStencilConfigs...");
		List<StencilConfig> configs = DesignerModelUtil.getStencilConfigs(modelType, true);

		StringBuilder types = new StringBuilder();
		// Each visible config gives one sidebar stencil and one configuration panel, and fixed
		// panels come after them. For example, visible configs A and B give confPanels [A, B,
		// SequenceFlow, SSCImageUpload, Diagram] and types
		// "A;B;SequenceFlow;SSCImageUpload;Diagram".
		initStencils(stencils, confPanels, configs, types);
		stencilsPanel.put("items", stencils);
		addOtherConfigPanel(confPanels, types);
		rightPanel.put("items", confPanels);
	}

	protected void initStencils(JSONArray stencils, JSONArray confPanels, List<StencilConfig> configs,
			StringBuilder types) {
		// Config order decides sidebar order; subclasses can change per-config handling by
		// overriding initStencil.
		for (StencilConfig config : configs) {
			initStencil(stencils, confPanels, types, config);
		}
	}

	protected void initStencil(JSONArray stencils, JSONArray confPanels, StringBuilder types, StencilConfig config) {
		// 如果图标不可见
		if (!config.isVisible()) {
			return;
		}
		// A visible config always adds both a stencil and a configuration panel with the same id,
		// so the two lists stay aligned.
		log.info("IDE Sidebar add stencil: " + config.getId());
		// The stencil panel id is config.getId(), the same type that click later recovers from the
		// image or label key.
		stencils.add(getStencilJSON(config.getId(), config.getStencilName(), config.getImage()));
		confPanels.add(getConfigureFlexJSON(config.getId()));
		// Each id is terminated by ';' so later ids can simply be appended.
		types.append(config.getId()).append(';');
	}

	protected void addOtherConfigPanel(JSONArray confPanels, StringBuilder types) {
		confPanels.add(getConfigureFlexJSON("SequenceFlow"));
		types.append("SequenceFlow").append(';');
		confPanels.add(getConfigureFlexJSON("SSCImageUpload"));
		types.append("SSCImageUpload").append(';');
		
		confPanels.add(getConfigureFlexJSON("Diagram"));
		// "Diagram" is appended last without a trailing ';', so the joined string ends without an
		// empty segment.
		types.append("Diagram");
	}

	protected JSONObject getStencilJSON(String type, String name, String imgPath) {
		// 初始化图标
		JSONObject stencil = new JSONObject();
		// The panel's id is the stencil type itself. Its child image and label get separate ids
		// from DesignerModelUtil, and those ids are the keys that reach onGetControl and click.
		stencil.put("ac", "flex-end");

		JSONObject style = new JSONObject();

		JSONObject margin = new JSONObject();
		margin.put("r", "");
		margin.put("b", "10px");
		margin.put("t", "10px");
		margin.put("l", "");

		style.put("m", margin);
		stencil.put("s", style);
		stencil.put("ai", STYLE_CENTER);
		stencil.put("jc", STYLE_CENTER);
		stencil.put("id", type);

		JSONObject text = new JSONObject();
		setLocaleProperties(text, name);
		stencil.put("text", text);
		stencil.put("wr", Boolean.TRUE);
		stencil.put("type", "flexpanel"); // flex布局
		stencil.put("items", getStencilItems(type, name, imgPath));
		stencil.put("dr", "column");

		// Logs the type and display name of every stencil built.
		log.info(String.format("getStencilJSON: %s %s", type, name));
		return stencil;
	}

	protected JSONArray getStencilItems(String type, String name, String imgPath) {
		JSONArray items = new JSONArray();

		JSONObject image = new JSONObject();
		// Width and height go through setLocaleProperties, like the text fields, rather than being
		// plain strings.
		image.put("showStyle", 0);

		JSONObject width = new JSONObject();
		setLocaleProperties(width, "20px"); // 适应多语言
		image.put("w", width);

		image.put("imageKey", imgPath);
		image.put("clickable", Boolean.TRUE);

		JSONObject height = new JSONObject();
		setLocaleProperties(height, "20px"); // 适应多语言
		image.put("h", height);

		// For clicks to work, this key must end with "image" so onGetControl builds an Image for
		// it, and removing its first "image" or "label" in click must leave the stencil type.
		image.put("id", DesignerModelUtil.getStencilImageKey(type));

		JSONObject text = new JSONObject();
		// The tooltip is the localized "%s节点" pattern filled with the stencil name, so a stencil
		// named X gets the text X followed by 节点.
		setLocaleProperties(text, String.format(
				ResManager.loadKDString("%s节点", "WorkflowDesignerIDEPlugin_1", "bos-wf-formplugin"), name));

		image.put("text", text);
		image.put("type", "image");

		JSONObject label = new JSONObject();
		label.put("showStyle", 0);
		label.put("clickable", Boolean.TRUE);

		JSONObject caption = new JSONObject();
		setLocaleProperties(caption, name);
		label.put("caption", caption);

		// Same key rules as the image: it must end with "label" and reduce to the stencil type in
		// click.
		label.put("id", DesignerModelUtil.getStencilLabelKey(type));
		// The caption object is reused as the label's text, so both hold the same localized value.
		label.put("text", caption);
		label.put("type", "label");
		label.put("atw", Boolean.TRUE);
		label.put("text-align", "center");
		items.add(image);
		items.add(label);

		return items;
	}

	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		
		switch (key) {
		case BTN_SAVE:
			// The Save button notifies on success; autotest calls save(false) so that it saves
			// silently.
			save(true);
			break;
		case BTN_PUBLISH:
			publish();
			break;
		case BTN_SETUP:
			showProcessConfigure();
			break;
		case BTN_CHECK:
			check();
			break;
		case BTN_AUTOTEST:
			// Autotest checks its own permission item again here, even though afterCreateNewData
			// only shows the button when the same item is held.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_model",  "1//JGEENPGO0")) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有模拟测试的权限。", "WorkflowDesignerIDEPlugin_24", "bos-wf-formplugin"));
				return;
			}
			// Autotest saves first, and only a non-null model goes on to validation and to opening
			// or reactivating the testing page.
			ModelEntity modelEntity = save(false);
			if (null != modelEntity) {
				publishOrUpdateModel();
			}
			break;
		default:
			// Any other key is treated as a stencil image or label. Removing the first "image" or
			// "label" gives the stencil type; for instance a key "Poolimage" would become "Pool".
			key = key.replaceFirst("image|label", "");
			addNodeToDiagram(key);
			break;
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		// Stencil controls are built on demand by key suffix, and each is given this plugin as its
		// click listener. Keys with neither suffix are left unset here.
		if (key.endsWith("image")) {
			Image image = new Image();
			image.setKey(key);
			image.setView(this.getView());
			image.addClickListener(this);

			e.setControl(image);
		} else if (key.endsWith("label")) {
			Label label = new Label();
			label.setKey(key);
			label.setView(this.getView());
			label.addClickListener(this);

			e.setControl(label);
		}
	}

	/**
	 * 保存模型
	 *
	 * @param showNotification
	 * @return {@link ModelEntity}
	 */
	private ModelEntity save(boolean showNotification) {
		// The permission check comes first. On failure save returns null, which stops the autotest
		// flow too.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_model", SAVEPERMISSION)) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有保存的操作权限。", "WorkflowDesignerIDEPlugin_21", "bos-wf-formplugin"));
			return null;
		}
		ModelEntity model = null;
		try {
			// saveModel returns null after showing its own tip when there is no model id, the save
			// is cancelled, the model was deleted, the pool or lane layout is invalid, or the user
			// lacks org rights. Only a non-null model records SAVED_MODEL_ID.
			model = saveModel(false);
			if (model != null) {
				getPageCache().put(SAVED_MODEL_ID, String.valueOf(model.getId()));
			}
			if (model != null && showNotification) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功！", "WorkflowDesignerIDEPlugin_2", "bos-wf-formplugin"));
			}
			// Runs whether or not a model came back, but not when saveModel throws.
			showBlock(false, getView());
		} catch (Exception e) {
			// The full stack trace is both logged and shown as the error detail, and the method
			// then returns null.
			String error = WfUtils.getExceptionStacktrace(e);
			log.error(error);
			this.getView().showErrMessage(e.getMessage(), String.format(
					ResManager.loadKDString("保存失败！%s", "WorkflowDesignerIDEPlugin_3", "bos-wf-formplugin"), error));
		}
		return model;
	}

	private boolean fireBeforeSaveDigram() {
		// With no graph or root cell there is nothing to hand to listeners, so the save goes
		// ahead. Otherwise the root's child shapes go to the event, and a cancel from any listener
		// blocks the save.
		GraphModel graphModel = getGraphModel();
		try {
			if (graphModel == null || graphModel.getRootCell() == null) {
				return true;
			}

			BeforeSaveDigramEvent evt = new BeforeSaveDigramEvent(getView(), KEY_WFDESIGNER, "beforeSaveDigram", null,
					graphModel.getRootCell().getChildShapes());
			fireCutomeEvent(evt);
			return !evt.isCancel();
		} catch (Exception e) {
			// An exception from a listener also blocks the save, after its message is shown.
			this.getView().showErrorNotification(e.getMessage());
			return false;
		}
	}
	
	/**
	 * 发布
	 * 
	 */
	private void publish() {
		// Publishing is gated by its own permission item, separate from the save permission.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_model", "/8M0INTY9FDA")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有发布流程的权限。", "WorkflowDesignerIDEPlugin_23", "bos-wf-formplugin"));
			return;
		}
		ModelEntity model = null;
		boolean flag = true;
		try {
			// A thrown save sets flag to false, so no confirmation form opens after a failed save.
			model = saveModel(true);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrMessage(e.getMessage(),
					ResManager.loadKDString("保存失败! ", "WorkflowDesignerIDEPlugin_3", "bos-wf-formplugin"));
			flag = false;
		}
		if (model != null && flag) {
			// The pattern needs a digit and then at least one more character. "12" and "1abc" are
			// rejected, "abc1" passes, and the single-character key "1" does not match.
			if (model.getKey().matches("^\\d+.+")) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("编码以数字开头的流程不允许发布！",
								"WorkflowDesignerIDEPlugin_11", "bos-wf-formplugin"));
				return;
			}
			// A discarded model has just been saved, but it is not offered for publishing.
			if (model.isDiscard()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("流程已废弃，请恢复后再发布", "WorkflowDesignerIDEPlugin_8", "bos-wf-formplugin"));
			} else {
				// 校验流程是否必须配置启动条件
				if (WfConfigurationUtil.isMustStartupCondition()) {
					// This graph is the one saveModel has just persisted, with its geometry
					// already updated.
					GraphModel graphModel = getGraphModel();
					if (!hasStartupCondition(graphModel)) {
						this.getView().showTipNotification(
								ResManager.loadKDString("必须设置启动条件才能发布。", "WorkflowDesignerIDEPlugin_15", "bos-wf-formplugin"));
						return;
					}
				}
				// These model fields go to the confirmation form as its "message" parameter. The
				// outcome returns through closedCallBack under ACTIONID_PUBLISH.
				Map<String, Object> map = new HashMap<>();
				map.put("id", model.getId());
				map.put("name", model.getName());
				map.put("businessid", model.getBusinessId());
				map.put("number", model.getKey());
				map.put("version", model.getVersion());
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("wf_modeldeploymentconfirm");
				parameter.setCustomParam("message", map);
				parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_PUBLISH));
				this.getView().showForm(parameter);
			}
		}
	}
	
	/**
	 * 判断流程是否存在启动条件
	 * 
	 * @param graphModel
	 * @return boolean
	 */
	private boolean hasStartupCondition(GraphModel graphModel) {
		// For BizFlow processes the check is per item. It fails on any startItems entry with
		// allowstart true and an empty condition, or any evtStartItems entry with a non-empty
		// eventNumber and an empty condition. Missing or empty lists pass. Any other process type
		// passes only when startupcondrule is set.
		Object processType = graphModel.getRootCellProperty("processType");
		if (ModelType.BizFlow.name().equals(processType)) {
			List<Map<String, Object>> startItems = (List<Map<String, Object>>) graphModel.getRootCellProperty("startItems");
			boolean hasStartCondition = startItems != null && !startItems.isEmpty();
			if (hasStartCondition) {
				for (Map<String, Object> item : startItems) {
					// allowstart must be exactly Boolean.TRUE; a null or false value never fails
					// the check.
					Boolean allowStart = (Boolean) item.get("allowstart");
					Object condition = item.get("condition");
					if (Boolean.TRUE.equals(allowStart) && isConditionEmpty(condition)) {
						return false;
					}
				}
			}
			
			List<Map<String, Object>> eventStartItems = (List<Map<String, Object>>) graphModel.getRootCellProperty("evtStartItems");
			boolean hasEvtStartCondition = eventStartItems != null && !eventStartItems.isEmpty();
			if (hasEvtStartCondition) {
				for (Map<String, Object> item : eventStartItems) {
					String eventNumber = (String) item.get("eventNumber");
					Object condition = item.get("condition");
					if (WfUtils.isNotEmpty(eventNumber) && isConditionEmpty(condition)) {
						return false;
					}
				}
			}
			return true;
		}
		return graphModel.getRootCellProperty("startupcondrule") != null;
	}

	/**
	 * 判断条件是否为空
	 * 
	 * @param condition
	 * @return boolean
	 */
	private boolean isConditionEmpty(Object condition) {
		// A string counts as empty when WfUtils.isEmpty says so; any other non-null value, such as
		// a map, counts as set.
		if (condition instanceof String) {
			return WfUtils.isEmpty((String) condition);
		}
		return condition == null;
	}

	private void publishOrUpdateModel() {
	//模拟测试，如果已经打开就直接进入打开的页面，不再重新打开
		String modelId =  this.getPageCache().get(SAVED_MODEL_ID);
		// Only save writes this key, and the autotest branch in click reaches here only after save
		// returned a model.
		if (modelId == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先保存页面!", "WorkflowDesignerIDEPlugin_5", "bos-wf-formplugin"));
			return;
		}
		
		try {
			Map<String, Object> content = new HashMap<String, Object>();
			// The current graph is validated again. Only results that ValidatorUtil.hasErrorInfo
			// reports as errors stop the test, and then the results are shown; otherwise the test
			// proceeds without showing them.
			content.put("graph_json", getGraphModel().getBpmnModelJson());
			List<ValidationError> result = validateBpmnModel(content);
			if (null != result && !result.isEmpty() && ValidatorUtil.hasErrorInfo(result)) {
				DesignerModelUtil.showProcessValidateInfo(this, result);
				return;
			}
			
			// 获取已打开的页面
			String openedPageId = this.getPageCache().get(KEY_OPENED_PAGE_ID);
			// If the cached page id still resolves to a view, that page is activated and reused.
			// If it has been closed, getView returns null and a new page is opened, replacing the
			// cached id.
			if (null != openedPageId) {
				IFormView openedView = this.getView().getView(openedPageId);
				if (openedView != null) {
					// 已打开，直接激活
					openedView.activate();
					this.getView().sendFormAction(openedView);
					return;
				}
			}
			
			IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCustomParam("modelId", modelId);
			parameter.setCustomParam("sp", "workflowDesinger");
			parameter.setFormId("wf_testinginput");
			/* 如果存在父视图，在主页签下新页签打开流程测试，
			 * 否则弹出非模态页面
			 */
			if (parentView != null) {
				parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
				parameter.getOpenStyle().setTargetKey("_submaintab_");
				parameter.setStatus(OperationStatus.EDIT);
				parentView.showForm(parameter);
				this.getView().sendFormAction(parentView);
			} else {
				parameter.getOpenStyle().setShowType(ShowType.NonModal);
				this.getView().showForm(parameter);
			}
			// The page id is cached in both branches, so the next autotest finds this page.
			this.getPageCache().put(KEY_OPENED_PAGE_ID, parameter.getPageId());
		} catch (Exception e) {
			// Failures in validation or page opening are shown to the user here but not logged.
			this.getView().showMessage(
					ResManager.loadKDString("测试出错，详细信息：", "WorkflowDesignerIDEPlugin_12", "bos-wf-formplugin") + e.getMessage());
		}
	}
	
	private void check() {
		// Validation is gated by its own permission item, and a refusal returns before showBlock
		// runs.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_model", "47150e89000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有校验的权限。", "WorkflowDesignerIDEPlugin_22", "bos-wf-formplugin"));
			return;
		}
		Map<String, Object> content = new HashMap<String, Object>();
		// Building the graph JSON happens outside the try, so an exception there is not caught by
		// this method.
		content.put("graph_json", getGraphModel().getBpmnModelJson());

		try {
			List<ValidationError> result = validateBpmnModel(content);
			// Unlike autotest, this shows every result, warnings included.
			DesignerModelUtil.showProcessValidateInfo(this, result);
		} catch (Exception e) {
			this.getView().showMessage(
					ResManager.loadKDString("校验出错，详细信息：", "WorkflowDesignerIDEPlugin_10", "bos-wf-formplugin") + e.getMessage());
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		// Runs after both a normal result and a caught exception.
		showBlock(false, getView());
	}

	@Override
	protected String getType() {
		return "designer";
	}

	/**
	 * 添加节点到图形中
	 * 
	 * @param key
	 */
	private void addNodeToDiagram(String key) {
		// The same timestamp is used for the throttle check and for the stamp written after a
		// successful validation.
		long time = WfUtils.now().getTime();
		boolean ret = validateFrequency(time);
		if (!ret) {
			return;
		}
		// modelType and key together choose the stencil config that supplies the node's name, base
		// type and container flag.
		StencilConfig config = DesignerModelUtil.getStencilConfig(modelType, key);
		// A null or empty tip means the node may be added.
		String tip = validateWhenAddNode(key);
		if (WfUtils.isNotEmpty(tip)) {
			this.getView().showTipNotification(tip, 3000);
			return;
		}

		// The time is stored only after validation passes, so a node rejected by
		// validateWhenAddNode does not restart the one-second window.
		this.getPageCache().put(KEY_LAST_ADDNODETIME, String.valueOf(time));
		String style = getDefaultNodeStyle(key);
		Map<String, String> nodeInfo = new HashMap<>();
		nodeInfo.put("name", config.getStencilName());
		nodeInfo.put("style", style);
		// Listeners receive the default name and style and may replace the name; a null name falls
		// back to the stencil name.
		BeforeAddNodeToDigramEvent evt = new BeforeAddNodeToDigramEvent(getView(), KEY_WFDESIGNER, "beforeAddNode", null, nodeInfo);
		fireCutomeEvent(evt);
		
		String name = evt.getName() == null ? config.getStencilName() : evt.getName();
		
		getDesigner().addNodeToDiagram(config.getBaseType(), key, name, style, config.isContainer());
	}
	
	private boolean validateFrequency(long time) {
		// A synchronous run skips throttling entirely.
		if (WfUtils.isSyncRun()) {
			return true;
		}
		try {
			String lasttime = this.getPageCache().get(KEY_LAST_ADDNODETIME);
			// On the first add of the page the time is stored and the add is allowed.
			if (lasttime == null) {
				this.getPageCache().put(KEY_LAST_ADDNODETIME,String.valueOf(time));
				return true;
			}
			// Adds are allowed when at least 1000 ms have passed since the stored time. With a
			// stored 10000, a click at 10999 is rejected and one at 11000 is allowed.
			if (time - Long.parseLong(lasttime) >= 1000) {
				return true;
			}
			this.getView().showTipNotification(
					ResManager.loadKDString("您的操作过于频繁，请稍后再试。", "WorkflowDesignerIDEPlugin_25", "bos-wf-formplugin"));
			return false;
		} catch (Exception e) {
			// Any exception here, such as a non-numeric cached value, is logged and the add is
			// allowed.
			log.error(WfUtils.getExceptionStacktrace(e));
		}
			
		return true;
	}

	protected String getDefaultNodeStyle(String stencilType) {
		// Lane and Pool get their own swimlane style strings; every other stencil type gets the
		// default wrap style.
		if ("Lane".equals(stencilType)) {
			return "html=1;horizontal=0;swimlaneFillColor=white;swimlaneLine=0;strokeColor=#BBBBBB;strokeWidth=1;align=center;";
		} else if ("Pool".equals(stencilType)) {
			return "html=1;horizontal=0;startSize=20;strokeColor=#BBBBBB;strokeWidth=1;align=center;fillColor=#FFF;";
		}
		return "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
	}

	@Override
	public void afterRemoveCells(List<GraphCell> cells) {
		super.afterRemoveCells(cells);
		// The base handling runs first; a null or empty list then ends the method.
		if (cells == null || cells.isEmpty()) {
			return;
		}
		for (GraphCell cell : cells) {
			// Each removed cell clears the page-cache entry for its stencil type, which may close
			// a page tied to that type.
			removePageIdCache(cell.getStencil().getId());
		}
	}

	/**
	 * 清除删除节点对应的页面id
	 * 
	 * @param type
	 * @return void
	 */
	private void removePageIdCache(String type) {
		String data = this.getPageCache().get(type);
		if (WfUtils.isNotEmpty(data)) {
			// The first ';'-separated part of the cached value is the page id; for example, "p1;x"
			// gives "p1". The entry is removed even when that view is no longer open.
			String pageId = data.split(Character.valueOf(';').toString())[0];
			IFormView view = this.getView().getView(pageId);
			if (view != null) {
				view.close();
			}

			this.getPageCache().remove(type);
		}
	}

	protected String validateWhenAddNode(String key) {
		// Only the root's direct children are checked, so a second Pool is refused even when the
		// first is empty.
		if ("Pool".equals(key)) {
			GraphModel graphModel = getGraphModel();
			List<GraphCell> children = graphModel.getRootCell().getChildShapes();
			for (GraphCell child : children) {
				if ("Pool".equals(child.getStencil().getId())) {
					return ResManager.loadKDString("画布中只能添加一个池", "WorkflowDesignerIDEPlugin_13", "bos-wf-formplugin");
				}
			}
		} else if ("BoundaryErrorEvent".equals(key)) {
			// A boundary error event needs the selected cell to be a user task, as judged by
			// BpmnModelUtil, or an AutoTask. The refusal text depends on whether the graph is a
			// BizFlowModel. Every other key returns null.
			String parentType = getSelectionCellType();
			if (!BpmnModelUtil.instanceofUserTask(parentType) && !"AutoTask".equals(parentType)) {
				GraphModel graphModel = getGraphModel();
				if (graphModel != null && "BizFlowModel".equals(graphModel.getModeType())) {
					return ResManager.loadKDString("边界节点只能添加到人工、单据、自动节点上。",
							"WorkflowDesignerIDEPlugin_20", "bos-wf-formplugin");
				}
				return ResManager.loadKDString("边界节点只能添加到人工、审批、自动节点上。",
						"WorkflowDesignerIDEPlugin_14", "bos-wf-formplugin");
			}
		}
		return null;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Save and Publish are hidden in any language other than zh_CN.
		if (!Lang.get().equals(Lang.zh_CN)) {
			this.getView().setVisible(false, new String[] { BTN_SAVE, BTN_PUBLISH });
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		boolean permFlag = PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac", "wf_model", "1//JGEENPGO0");
		//业务定义界面，不显示“模拟测试”按钮
		if (!BizFlowPluginUtil.isBizFlow(modelType) && !WfConfigurationUtil.isProdEnvironment() && WfConfigurationUtil.canUseAutoTesting() && permFlag) {
			this.getView().setVisible(true, new String[]{ BTN_AUTOTEST });
		}
	}

	/**
	 * 获取初始信息
	 * 
	 * @param params
	 * @return Map 返回信息
	 */
	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		// modelId must arrive as a String because of the cast below. A model with no BPMN resource
		// id gets an error notification and an empty result.
		Object id = params.get("modelId");

		Map<String, Object> result = new HashMap<>();
		if (id != null) {
			RepositoryService service = getRepositoryService();
			Long modelId = Long.valueOf((String) id);
			ModelEntity model = service.getModel(modelId);
			if (model.getBPMNXMLID() != null) {
				ResourceEntity resource = service.getResourceById(model.getBPMNXMLID());
				String lang = RequestContext.get().getLang().toString();
				// The stored resource is read in the current request language before the graph XML
				// is built from it.
				String modelJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
				String graphXml = getInitGraphXml(modelId, null, null, modelJson, null);
				result.put("graph_xml", graphXml);
				result.put("flowType", model.getType());
			} else {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("设计器加载失败！该模型没有对应的资源！", "WorkflowDesignerIDEPlugin_4",
										"bos-wf-formplugin"));
			}
		} else if (params.get("graphXmlKey") != null) {
			// Without a modelId, the map under graphXmlKey is copied into the result as it is.
			// With neither parameter the result is empty.
			result.putAll((Map<String, Object>) params.get("graphXmlKey"));
		}
		return result;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}
	
	/**
	 * 保存模型
	 * 
	 * @param isPublish
	 * @return {@link ModelEntity}
	 */
	private ModelEntity saveModel(boolean isPublish) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The model id comes from the "id" custom parameter of this form's show parameter, and its
		// absence stops the save with a tip.
		String modelId = (String) showParameter.getCustomParam("id");
		if (modelId == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先保存页面!", "WorkflowDesignerIDEPlugin_5", "bos-wf-formplugin"));
			return null;
		}
		// The before-save event runs before the model is loaded, so a cancel returns before any
		// repository read.
		boolean canSave = fireBeforeSaveDigram();
		if (!canSave) {
			return null;
		}
		RepositoryService service = getRepositoryService();
		ModelEntity model = service.getModel(Long.valueOf(modelId));
		if (model == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("操作失败！流程已被删除！", "WorkflowDesignerIDEPlugin_6", "bos-wf-formplugin"));
			return null;
		} 
		
		Map<String, Object> content = new HashMap<String, Object>();
		GraphModel graphModel = getGraphModel();
		
		// A layout error is shown as a tip and nothing is saved.
		String result = validatePoolAndLane(graphModel);
		if (result != null) {
			this.getView().showTipNotification(result);
			return null;
		}
		
		// Geometry from the client's latest content is merged before serializing, so the saved
		// JSON carries the current positions.
		updateGeometry(graphModel);
		
		content.put("graph_json", graphModel.getBpmnModelJson());

		// node_1 holds the process-level properties. orgUnitId is required here, and
		// canDoOperation decides whether the current user may save for that org.
		Map<String, Object> properties = graphModel.getCellProperties("node_1");
		// 检查非管理员不能保存已有管理员的流程业务编码。
		Object orgUnitId = properties.get("orgUnitId");
		if (!canDoOperation(Long.valueOf(orgUnitId.toString()))) {
			this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
			return null;
		}

		// Root properties are copied onto the entity before saving. clearDataChanged and the
		// after-save event follow only a completed service.saveModel.
		updateProcessProperties(model, properties);

		service.saveModel(model, content);
		clearDataChanged();
		fireAfterSaveDigram(model.getKey(), model.getVersion(), KEY_WFDESIGNER);
		return model;
	}

	/**
	 * 验证池与泳道
	 * 
	 * @param graphModel
	 * @return {@link String}
	 */
	private String validatePoolAndLane(GraphModel graphModel) {
		// Only the root's direct children are examined. A pool with a top-level lane fails on the
		// lane; a pool with other top-level nodes fails on the nodes; a pool with no children
		// needs a lane; a top-level lane with no pool fails. Anything else returns null.
		GraphCell root = graphModel.getRootCell();
		List<GraphCell> cells = root.getChildShapes();
		String poolId = null;
		boolean hasPool = false;
		boolean hasLaneNotInPool = false;
		boolean hasNodesNotInPool = false;
		for (GraphCell cell : cells) {
			if ("Pool".equals(cell.getStencil().getId())) {
				hasPool = true;
				// With several pools, poolId keeps the last one found.
				poolId = cell.getResourceId();
			} else if ("Lane".equals(cell.getStencil().getId())) {
				hasLaneNotInPool = true;
			} else {
				hasNodesNotInPool = true;
			} 
		}
		if (hasPool) {
			// The lane check comes before the node check, so a pool with both a loose lane and a
			// loose node reports the lane message.
			if (hasLaneNotInPool) {
				return ResManager.loadKDString("泳道需要添加到池中。", "WorkflowDesignerIDEPlugin_16", "bos-wf-formplugin");
			} else if (hasNodesNotInPool) {
				return ResManager.loadKDString("当前流程中使用了池，所有节点需要添加到池的泳道中。",
						"WorkflowDesignerIDEPlugin_17", "bos-wf-formplugin");
			}
			GraphCell pool = graphModel.getGraphCell(poolId);
			if (pool.getChildShapes().isEmpty()) {
				return ResManager.loadKDString("池中至少需要添加一个泳道。", "WorkflowDesignerIDEPlugin_18", "bos-wf-formplugin");
			}
		} else if (hasLaneNotInPool) {
			 return ResManager.loadKDString("泳道需要添加到池中。", "WorkflowDesignerIDEPlugin_16", "bos-wf-formplugin");
		}
		return null;
	}

	private void updateProcessProperties(ModelEntity model, Map<String, Object> properties) {
		Object name = properties.get("name");
		Object businessId = properties.get("businessId");
		Object description = properties.get("documentation");
		Object entraBill = properties.get("entraBill");
		Object entraBillId = properties.get("entraBillId");
		Object orgUnitId = properties.get("orgUnitId");
		String applicationId = "";
		// Each property overwrites the entity only when it is non-null, so missing keys keep the
		// stored values.
		if (name != null) {
			model.setName(name.toString());
		}
		if (businessId != null) {
			model.setBusinessId(businessId.toString());
		}
		if (description != null) {
			model.setDescription(description.toString());
		}
		if (entraBill != null) {
			model.setEntraBill(entraBill.toString());
		}
		if (entraBillId != null) {
			model.setEntraBillId(entraBillId.toString());
			// The application id is derived from the bill id and set only when the lookup gives a
			// non-empty value.
			applicationId = WfUtils.getApplicationIdByBillId(entraBillId.toString());
		}
		if (orgUnitId != null) {
			model.setOrgUnitId(Long.valueOf(orgUnitId.toString()));
		}
		if (!WfUtils.isEmpty(applicationId)) {
			model.setApplicationId(applicationId);
		}
	}

	private void updateGeometry(GraphModel graphModel) {
		// The designer's current graph_json is parsed into a GraphCell tree, and only its geometry
		// is merged into the server-side graph model.
		Map<String, Object> data = getDesigner().getContent();
		String graphJson = (String) data.get("graph_json");
		GraphCell graphRoot = SerializationUtils.fromJsonString(graphJson, GraphCell.class);
		graphModel.updateGraphGeometry(graphRoot);
	}

	/**
	 * bpmn模型验证
	 * 
	 * @param content
	 * @return List<ValidationError>
	 */
	private List<ValidationError> validateBpmnModel(Map<String, Object> content) {
		String graphJson = (String) content.get("graph_json");
		BpmnModel bpmnModel = null;
		try {
			// Both Jackson exceptions are logged here instead of thrown, and validation then runs
			// on whatever model resulted.
			bpmnModel = DesignerModelUtil.getBpmnModel(graphJson);
		} catch (JsonProcessingException e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		} catch (IOException e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		return getRepositoryService().validateProcesses(bpmnModel, null);
	}

	@Override
	protected String getDesignerFormId() {
		return "ide_workflowdesigner";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Only returns from the publish confirmation form that carry data are handled.
		if (null != returnData && ACTIONID_PUBLISH.equals(actionId)) {
			Map<String, Object> param = (Map<String, Object>)returnData;
			Object strResults = param.get("validateResults");
			if (WfUtils.isNotEmptyString(strResults)) {
				// validateResults arrives as a JSON string and is deserialized into
				// ValidationError objects before being shown.
				List<ValidationError> validateResults = SerializationUtils.fromJsonStringToList(strResults.toString(), ValidationError.class);
				DesignerModelUtil.showProcessValidateInfo(this, validateResults);
			}
			String status = (String)param.get("status");
			// Status "S" shows success for 3 seconds and "E" shows failure; any other status shows
			// nothing more.
			if ("S".equals(status)) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("发布成功。", "WorkflowDesignerIDEPlugin_7", "bos-wf-formplugin"), 3000);
			}
			if ("E".equals(status)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("发布失败。", "WorkflowDesignerIDEPlugin_9", "bos-wf-formplugin"));
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		Map<String, Object> param = new HashMap<>();
		param.put("pageId", this.getView().getPageId());
		// The designer client is told which page is closing before the base handling runs.
		getDesigner().notify("close", param, this.getView());
		super.beforeClosed(e);
		//清除剩余缓存
		this.getPageCache().remove(KEY_LAST_ADDNODETIME);
		String alltype = this.getPageCache().get(ALLTYPE);
		if (WfUtils.isNotEmpty(alltype)) {
			String[] types = alltype.split(Character.valueOf(';').toString());
			for (String type : types) {
				this.getPageCache().remove(type);
			}
		}
	}

}
