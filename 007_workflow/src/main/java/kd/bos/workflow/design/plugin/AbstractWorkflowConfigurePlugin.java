/*
 * Backs the configuration panels that a workflow designer opens for one diagram item. On
 * initialize it walks up the parent views to the designer form and takes the designer plugin's
 * graph model, then reads the model type, stencil type and item id from the panel's show
 * parameters. afterCreateNewData applies the stencil's hidden and read-only states and loads the
 * cell's stored properties, or their defaults, into controls. User edits then flow back through
 * propertyChanged into the graph model. Each write re-caches the model JSON in the designer, and
 * the designer page cache tracks a data-changed flag and a set of initialized property paths.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphStencil;
import kd.bos.workflow.bpmn.graph.model.IValueContext;
import kd.bos.workflow.bpmn.graph.model.JsonValueContext;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.model.StateItem;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.plugin.model.StencilCtrlState;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * 右侧配置面板的基类,主要包含了设计器配置面板的通用操作。<br>
 * 
 */
public abstract class AbstractWorkflowConfigurePlugin extends AbstractWorkflowPlugin {
	
	/**
	 * Logger is bound to the concrete subclass through getClass(), so log lines carry the subclass
	 * name.
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Set only when initialize finds a designer ancestor view; every call that reaches the
	 * designer, such as caching, redrawing or counting pages, goes through it.
	 */
	private AbstractWorkflowDesignerPlugin idePlugin;
	
	/**
	 * The nearest ancestor view whose form id equals getDesignerFormId(); its page cache holds the
	 * "data_changed" flag and the "initialized_property" set.
	 */
	private IFormView ideFormView;
	
	// 当前流程设计器模型图对象
    private GraphModel graphModel;

    // 当前页面所属模型类型
    protected String modelType;

    // 当前页面的构件类型 
    protected String stencilType;
    
    // 当前项的id
    protected String itemId;

	//配置面板收缩按钮
    protected static final String CONTROL_SHRINK = "shrink";
    
    // 工作流属性设置悬浮窗单据汇总
    protected static final String FLOATLAYERBILLSUMMARY = "floatLayerBillSummary";
    
    // 工作流程图单据汇总
    protected static final String BIZFLOWBILLSUMMARY = "bizFlowBillSummary";
    
    protected static final String BUSINESSID = "businessid";
    
    /**
     * 存储需要处理的属性，为空时处理全部属性
     */
    private Set<String> properties = new HashSet<String>();
	
    /**
     * Calls super first, then resolves the designer context; if no designer ancestor exists it
     * returns early, leaving graphModel, modelType, stencilType and itemId null.
     */
    @Override
	public void initialize() {
		super.initialize();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The search starts at the parent view, so a panel is never matched against itself.
		ideFormView = getWorkflowDesignerView(this.getView());
		if(ideFormView==null){
			return;
		}
		idePlugin = DesignerModelUtil.getWorkflowDesignerPlugin(ideFormView);
		this.graphModel = idePlugin.getGraphModel();
		// These custom parameter keys are the same ones showFormInTabContainer passes on, so
		// nested panels resolve the same item.
		this.modelType = (String) parameter.getCustomParam("model_type");
        this.stencilType = (String) parameter.getCustomParam("stencil_type");
        this.itemId = (String) parameter.getCustomParam("itemId");
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the shrink control is registered here; click handles it and hands every other key
		// to the superclass.
		this.addClickListeners(CONTROL_SHRINK);
	}

	/**
	 * create事件监听，在afterCreateNewData中初始化页面和回写控件属性
	 * @see kd.bos.form.events.CreateListener#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		if(this.stencilType==null){//无构件类型时不需要初始化控件信息
			return;
		}
		
		// Reads the stored properties of the cell itemId from the graph model, converted into a
		// fastjson object so that dotted paths can be looked up.
		JSONObject properties = getCellProperties();
		StencilConfig config = DesignerModelUtil.getStencilConfig(modelType, stencilType);
		// The control state also depends on the designer type reported by the plugin, so the same
		// stencil can hide different controls in different designers.
		StencilCtrlState ctrlState = DesignerModelUtil.getStencilCtrlState(modelType, stencilType, idePlugin.getType());

		// 初始化隐藏和只读状态
		this.initControlsState(ctrlState);
		// 初始化配置信息到控件
		if (properties != null) {
			// When the cell has no stored properties, no control value, default or title is set.
			this.setCommonFieldValue(config, properties);
		}
		log.info(String.format("%s节点属性：%s", itemId, properties));
	}
	
	/**
	 * 初始化隐藏和只读状态
	 */
	protected void initControlsState(StencilCtrlState state) {
		if(state!=null){
			this.initHiddenControls(state.getHidden());
			this.initReadOnlyControls(state.getReadonly());
		}
	}
	
	/**
	 * A control is hidden only when its item value is exactly Boolean.TRUE; any other value, null
	 * included, shows it. Names without a control on this view are skipped, and the rest are
	 * applied in at most two batched setVisible calls.
	 */
	protected void initHiddenControls(Set<StateItem> items){
		List<String> hiddenProps = new ArrayList<String>();
		List<String> showProps = new ArrayList<String>();
		IFormView view = this.getView();
		for(StateItem item : items){
			if(view.getControl(item.getName())==null){//为空不可设置
				continue;
			}
			if(Boolean.TRUE.equals(item.getValue())){
				hiddenProps.add(item.getName());
			}else {
				showProps.add(item.getName());
			}
		}
		if(!hiddenProps.isEmpty()){
			this.getView().setVisible(Boolean.FALSE, hiddenProps.toArray(new String[0]));
		}
		if(!showProps.isEmpty()){//将其它配置为显示
			this.getView().setVisible(Boolean.TRUE, showProps.toArray(new String[0]));
		}
		
	}
	
	/**
	 * Mirrors initHiddenControls: a value of exactly Boolean.TRUE disables the control, any other
	 * value enables it, and controls missing from the view are skipped.
	 */
	protected void initReadOnlyControls(Set<StateItem> items){
		List<String> disableProps = new ArrayList<String>();
		List<String> enableProps = new ArrayList<String>();
		IFormView view = this.getView();
		for(StateItem item : items){
			if(view.getControl(item.getName())==null){//为空不可设置
				continue;
			}
			if(Boolean.TRUE.equals(item.getValue())){
				disableProps.add(item.getName());
			}else {
				enableProps.add(item.getName());
			}
		}
		if(!disableProps.isEmpty()){
			this.getView().setEnable(Boolean.FALSE, disableProps.toArray(new String[0]));
		}
		if(!enableProps.isEmpty()){//将其它配置为可编辑
			this.getView().setEnable(Boolean.TRUE, enableProps.toArray(new String[0]));
		}
	}
	
	/**
	 * 初始化通用节点属性到控件的值
	 */
	protected void setCommonFieldValue(StencilConfig config, JSONObject properties){
		//设置标题
		Label label = this.getView().getControl("title");
		// The title label is optional; when present its text uses a localized "%s settings"
		// pattern, with an empty name if the stencil has none.
		if(null != label) {
			String name = config.getStencilName();
			label.setText(String.format(ResManager.loadKDString("%s设置", "AbstractWorkflowConfigurePlugin_1", "bos-wf-formplugin", new Object[0]), (name!=null?name:"")));
		}

		IFormView view = this.getView();
		Control control = null;
		StencilProperty property = null;
		
		String controlName = null;
		String name = null;
		String group = null;
		//避免页面isModify状态影响,需要在方法结束时刷新控件属性
		List<Object> updateProperties = new ArrayList<>();
        // 设置isv默认值
        Map<String, Object> isvPropsConfig = ModelConfigUtil.getISVModelPropertiesConfig(config.getId());
		
		// Walks every configured property of the stencil except the "macros" key, and filters by
		// property name through isHandledProperty rather than by map key.
		Map<String, StencilProperty> propertiesMap = config.getPropertiesMap();
		for(Map.Entry<String, StencilProperty> entry : propertiesMap.entrySet()){
			String key = entry.getKey();
			if("macros".equals(key)) {
				continue;
			}
			property = entry.getValue();
			controlName = property.getPropertyName();
			group = property.getGroupId();
			if(!this.isHandledProperty(controlName)) {
				continue;
			}
			//属性值在大Json结构中的值，如：base.name
			name = controlName;
			// Builds the path inside the cell JSON: group "base" with property "name" gives
			// "base.name", and an empty group leaves the bare name.
			if(WfUtils.isNotEmpty(group)) {
				name = String.format("%s.%s", group, name);
			}
			
			// In the management scene, paths missing from the stored properties are recorded as
			// initialized in the designer cache before any default is filled in.
			if("management".equals(this.getScene()) && !BpmnModelUtil.hasProperty(properties, name)) {
				// 记录节点属性中已初始化的属性路径
				recordInitedProp(name);
			}
			// Controls present on the view are filled through initPropertyValue; properties
			// without a control can still receive their configured default.
			control = view.getControl(controlName);
			if(control != null) {//仅初始化存在的控件
				initPropertyValue(property, control, properties, name, updateProperties, isvPropsConfig);
			} else {
				// Only a missing stored value together with a configured default queues a pair
				// here, stored under the bare control name.
				Object value = getInitPropValue(properties, name);
				if(null == value) {
					if(property.getDefaultValue()!=null) {
						updateProperties.add(controlName);
						updateProperties.add(this.getDefaultValue(properties, property, isvPropsConfig));
					}
				}
			}
		}
		// Name/value pairs alternate in the list and are written in one batch, which also
		// re-caches the model JSON once.
		this.setProperties(updateProperties.toArray(new Object[0]));
	}
	
	/**
	 * 初始化属性值
	 * @param property
	 * @param control
	 * @param properties
	 * @param propName 属性在大Json结构中的值，如：base.name
	 * @param updateProperties
	 * @param isvPropsConfig
	 */
	protected void initPropertyValue(StencilProperty property, Control control, JSONObject properties, String propName, List<Object> updateProperties, Map<String, Object> isvPropsConfig) {
		// Looks up the stored value by full path, such as "base.name".
		Object value = this.getInitPropValue(properties, propName);
		// Keeps only the last path segment, because the greedy group matches up to the final dot:
		// "base.name" becomes "name", "a.b.c" becomes "c", and a name without a dot is unchanged.
		String propertyName = propName.replaceFirst("(.+\\.)?(\\w+)", "$2");
		// A grid is rebuilt from a JSON array; any other value clears its rows. Neither grid
		// branch applies defaults or queues a pair.
		if (control instanceof EntryGrid) {
			if(value instanceof JSONArray) {
				initEntryGridValue((EntryGrid)control, (JSONArray)value);
			} else {
				this.getModel().deleteEntryData(control.getKey());
			}
		} else if(control instanceof MulBasedataEdit) {
			// The value is turned into a string and split on commas, so "1,2" sets the ids "1" and
			// "2".
			this.getModel().setValue(control.getKey(), String.valueOf(value).split("\\,"));
		} else {
			// A stored value wins over the default; with neither present the control is left as it
			// is.
			value = value != null ? value : getDefaultValue(properties, property, isvPropsConfig);
			if(value == null) {
				return;
			} 
			// Skips controls that have no matching field in the data model, since setValue needs
			// one.
			if(this.getModel().getProperty(control.getKey())==null){
				return;
			}
			this.getModel().setValue(control.getKey(), value);
			// Queues the pair under the stripped name so that setCommonFieldValue writes it back
			// into the graph model in one batch.
			updateProperties.add(propertyName);
			updateProperties.add(value);
		}
	}
	
	protected Object getInitPropValue(JSONObject properties, String propName) {
		// 获取构件原有属性值
		return DesignerModelUtil.getProperty(properties, propName);
	}

	protected Object getDefaultValue(JSONObject properties, StencilProperty property, Map<String, Object> isvPropsConfig) {
		//属性值在大Json结构中的值，如：base.name
		String group = property.getGroupId();
		// The key drops the "base" group but keeps others: group "base" with name "x" gives "x",
		// group "g" with name "x" gives "g.x".
		String propKey =(group!=null && !"base".equals(group)) ? String.format("%s.%s",
                group,property.getPropertyName()) : property.getPropertyName();
		Object defaultVal = null;
		// 设置isv默认值
		if(isvPropsConfig!=null) {
			// An ISV configuration value at that key takes precedence over the stencil's own
			// default.
			defaultVal = BpmnModelUtil.getProperty(isvPropsConfig, propKey);
		}
        if(defaultVal==null) {
        	defaultVal = property.getDefaultValue();
        }
        try {
        	IValueContext valueContext = new JsonValueContext(getProcessProperties(), properties);
        	// Resolves special default values against the process properties and this cell's
        	// properties; if this throws, the error is logged and the unresolved default is
        	// returned.
        	defaultVal = GraphCodecUtils.handlSpecialValue(valueContext, defaultVal);
        }catch(Exception e) {
        	log.error(String.format("get %s defaultValue failed! %s", property.getPropertyName(), WfUtils.getExceptionStacktrace(e)));
        }
        return defaultVal;
	}
	
	/**
	 * 在平台加载修改界面前需要调用此分法打开修改界面,同时记录统计数据
	 * @see #beginOpenPage(String, String, String)
	 */
	protected void beginInit() {
		// Counts the open only when the designer opened this panel directly; panels opened by
		// another panel have a different parent form id and are skipped.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String parentFormId = parameter.getParentFormId();
		if(getDesignerFormId().equals(parentFormId) ) {
			beginOpenPage(parameter.getFormId(), parameter.getPageId(), parentFormId);
		}
	}
	
	/**
	 * 返回父view的formId。 包括流程设计器的两个formId
	 * @return
	 */
	protected String getDesignerFormId() {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("designer_formId");
		// Falls back to "ide_workflowdesigner" when the opener passed no "designer_formId".
		return formId!=null?formId:"ide_workflowdesigner";
	}

	/**
	 * Two management form ids give "management"; every other designer form id gives "designer".
	 */
	protected String getScene() {
		String formId = getDesignerFormId();
		if("wf_processconfig_scheme".equals(formId)
				|| "wf_advancedprop_setting".equals(formId) ) {
			return "management";
		}
		return "designer";
	}

	/**
	 * 过滤不需要显示的属性
	 * @param property
	 * @return
	 */
	protected boolean propertyIsHide(String property){
		// Hiding is decided per model type, stencil type, property and scene.
		return DesignerModelUtil.isPropertyNeedHide(this.modelType, this.stencilType, property, this.getScene());
	}
	
	/**
	 * 切换节点样式
	 * @param itemId
	 * @param view
	 * @param newType
	 */
	protected void changeNodeType(String itemId, IFormView view, String newType){
		// Assumes itemId names an existing cell with a style string.
		GraphCell cell = graphModel.getGraphCell(itemId);
		String style = cell.getStyle();
		// Replaces only the first "ierp.bpmn.<word>;" segment: "ierp.bpmn.A;rounded=1" with
		// newType "B" becomes "ierp.bpmn.B;rounded=1".
		String newStyle = style.replaceFirst("(ierp\\.bpmn\\.)\\w+;", String.format("$1%s;", newType));
		cell.setStyle(newStyle);
		GraphStencil stencil = cell.getStencil();
		// Updating the field as well makes later property reads and writes from this panel use the
		// new stencil type.
		stencilType = newType;
		stencil.setId(newType);
		
		// The designer redraws the cell before the model JSON is re-cached; the data-changed flag
		// is not set here.
		idePlugin.changeStyle(itemId, view, newStyle);
		
		updateModelInCache();
	}
	
	/**
	 * 所有的初始化结束之后，需要调用此方分法结束统计并设置属性。无论从平台到配置面板(门户或悬浮层)还是从配置面板跳转到平台都应在此方法结束时调用.
	 * @see #endOpenPage(String, String)
	 */
	protected void initComplete(Class<? extends AbstractWorkflowConfigurePlugin> plugin) {
		// Passing the concrete class lets several classes in a hierarchy call this while only the
		// call matching the runtime class, or null, decrements the count opened by beginInit.
		if(plugin==null || plugin.equals(this.getClass())) {
			endOpenPage(this.getView().getFormShowParameter().getFormId(), this.getView().getFormShowParameter().getPageId());
		}
	}

	/**
	 * 单击事件监听，主要实现了配置面板的收缩，其它按钮操作交由父类处理
	 */
	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		
		// Switching on the control key keeps the shrink handling local and leaves every other key
		// to the superclass.
		switch(key) {
			case CONTROL_SHRINK:
				idePlugin.shrinkConfigurePanel(this.getView());
				break;
			default:
				super.click(evt);
				break;
		}
	}

	/**
	 * 在属性改变时，响应事件。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read, so the value and row index come from index 0 of the
		// change set.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int rowIndex = changeData[0].getRowIndex();
		propertyChanged(propName, newValue, oldValue, rowIndex);
	}

	/**
	 * 基础属性更改处理
	 * @param propName
	 * @param newValue
	 * @param oldValue
	 * @param rowIndex
	 */
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// Excluded, "sv_" display and unhandled properties are not written to the graph model.
		if(isExclusiveProperty(propName) 
				|| isEntryShowField(propName) // 过滤子节点显示字段变化,可在子类中做个性化属性处理
				|| !isHandledProperty(propName) ) {
			// 处理其它特殊属性
			if("sv_outmsg_rule".equals(propName) && WfUtils.isEmpty((String)newValue)) {
				this.getModel().setValue("outmsg_rule", newValue, rowIndex);
				this.getModel().endInit();
			}
			return;
		}
		// 处理个性化属性
		if(propName.indexOf('_')>1) {//单据体属性变化
			this.setGridProperty(propName, newValue, rowIndex);
		} else {
			this.setProperty(propName, newValue);
		}
	}

	/**
	 * Registers this plugin on each edit in turn and stops at the first null, so edits after it
	 * are not registered.
	 */
	protected void addButtonClickListener(TextEdit ... edits) {
		for(TextEdit edit : edits) {
			if(edit==null) {
				return;
			}
			edit.addButtonClickListener(this);
		}
	}
	
	/**
	 * 设置构件的单一属性，并保存模型到缓存。
	 * @param name
	 * @param value
	 */
	protected void setProperty(String name, Object value){
		// Order matters: setPropertyOnly records the path as initialized, and this method then
		// removes it, so a user edit leaves the path out of the initialized set.
		this.setPropertyOnly(name, value);//设置单一属性
		
		// The flag lives in the designer's page cache, not this panel's, so the designer sees that
		// its data changed.
		IPageCache idePageCache = ideFormView.getService(IPageCache.class);
		idePageCache.put("data_changed","true");//标记设计器数据已改变
		
		//删除节点初始化属性信息
		String path = this.getPropPath(name);
		this.delInitedProp(path);
	}
	
	/**
	 * 设置构件的单一属性并更新模型缓存，不标记设计器数据已改变
	 * @param name
	 * @param value
	 */
	protected void setPropertyOnly(String name, Object value) {
		// Writes into the shared graph model, re-caches the model JSON, syncs the cell name if
		// needed, and records the path, without setting the data-changed flag.
		graphModel.setProperty(itemId, stencilType, name, value);
		this.afterSetProperty(name, value);
		String path = this.getPropPath(name);//获取属性路径
		this.recordInitedProp(path);
	}
	
	private String getPropPath(String prop) {
		// When the stencil config has no such property, both group and name are passed on as null.
		StencilProperty property = DesignerModelUtil.getConfigProperty(this.modelType, this.stencilType, prop);
		String groupId = null;
		String propertyName = null;
		if(property!=null) {
			groupId = property.getGroupId();
			propertyName = property.getPropertyName();
		}
		return DesignerModelUtil.getPropertyPath(groupId, propertyName);
	}
	
	private void recordInitedProp(String path) {
		IPageCache idePageCache = ideFormView.getService(IPageCache.class);
		// The set is kept as a JSON string under "initialized_property" and rewritten on every
		// call; adding a path twice leaves one entry.
		String initedPropertiesStr = idePageCache.get("initialized_property");
		if(WfUtils.isEmpty(initedPropertiesStr)) {
			Set<String> initedPropsSet = new HashSet<String>();
			initedPropsSet.add(path);
			initedPropertiesStr = SerializationUtils.toJsonString(initedPropsSet);
			idePageCache.put("initialized_property", initedPropertiesStr);
		} else {
			Set<String> initedPropsSet = (Set<String>) SerializationUtils.fromJsonString(initedPropertiesStr, Set.class);
			initedPropsSet.add(path);
			initedPropertiesStr = SerializationUtils.toJsonString(initedPropsSet);
		    idePageCache.put("initialized_property", initedPropertiesStr);
		}
	}
	
	private void delInitedProp(String path) {
		IPageCache idePageCache = ideFormView.getService(IPageCache.class);
		String initedPropertiesStr = idePageCache.get("initialized_property");
		// Does nothing when the cache holds no set yet; otherwise removes the path and stores the
		// set again.
		if(WfUtils.isNotEmpty(initedPropertiesStr)) {
			Set<String> initedPropsSet = (Set<String>) SerializationUtils.fromJsonString(initedPropertiesStr, Set.class);
			initedPropsSet.remove(path);
			initedPropertiesStr = SerializationUtils.toJsonString(initedPropsSet);
			idePageCache.put("initialized_property", initedPropertiesStr);
		}
	}
	
	/**
	 * 属性设置后处理，主要更新模型缓存
	 * @param name
	 * @param value
	 */
	private void afterSetProperty(String name, Object value) {
		// The cache is refreshed before the name sync so that the designer reads the new value.
		this.updateModelInCache();
		this.updateCellNameForPage(name, value);
	}
	
	//节点名更新,在流程配置页面名称属性变化时,同步更新节点
	protected void updateCellNameForPage(String name, Object value) {
		// Only the "name" property updates the diagram label; the value must be a String.
		if("name".equals(name)) {
			idePlugin.updateCellName(itemId, this.getCurrentView(), (String)value);
		}
	}

	/**
	 * 属性设置,设置多个属性，如：业务流程属性设置
	 * @param properties
	 * @param name
	 * @param value
	 */
	protected void setProperty(JSONObject properties, String name, Object value) {
		//判断模型
		if(this.stencilType==null) {
			return;
		}
		graphModel.setProperty(itemId, stencilType, name, value, properties);
		this.afterSetProperty(name, value);
		String path = this.getPropPath(name);//获取属性路径
		this.recordInitedProp(path);
	}
	
	/**
	 * 获取模型属性值
	 * @param name
	 * @return
	 */
	protected Object getProperty(String name) {
		// Returns null instead of querying the model when there is no stencil type.
		if(this.stencilType==null) {
			return null;
		}
		return graphModel.getProperty(itemId, this.stencilType, name);
	}

	/**
	 * 返回当前功能需要操作的配置窗口视图控件
	 * @return
	 */
	protected IFormView getCurrentView() {
		return this.getView();
	}

	/**
	 * The pairs alternate between name and value, as built in setCommonFieldValue; the page cache
	 * flags are left untouched.
	 */
	protected void setProperties(Object ... pairs) {
		graphModel.setProperties(itemId, stencilType, pairs);
		this.updateModelInCache();
	}

	protected void setProperties(JSONObject properties, Object ... pairs) {
		graphModel.setProperties(itemId, stencilType, properties, pairs);
		this.updateModelInCache();
	}
	
	private void updateModelInCache() {
		// Serializes the whole model on each call and hands the JSON to the designer plugin.
		idePlugin.cacheModelJson(graphModel.getBpmnModelJson());
	}
	
	private void updatePageCount(boolean increment) {
		// true counts an opening page and false a finished one, both tracked by the designer.
		idePlugin.updatePageCount(increment, this.getView());
	}
	
	protected void deleteProperty(String property) {
		// Removes the property from the cell and re-caches the model JSON, like the other writers.
		graphModel.deleteProperty(itemId, stencilType, property);
		this.updateModelInCache();
	}

	protected void deleteProperties(String ... properties) {
		graphModel.deleteProperties(itemId, stencilType, properties);
		this.updateModelInCache();
	}
	
	private IFormView getWorkflowDesignerView(IFormView view) {
		// Checks ancestors only, from the parent upward, and returns null once the root is passed
		// without a match.
		while((view = view.getParentView())!=null) {
			if(getDesignerFormId().equals(view.getFormShowParameter().getFormId())) {
				return view;
			}
		}
		return null;
	}
	
	/**
	 * 获取最外层打开界面对应的view对象
	 */
	protected IFormView getRootConfigView(IFormView view) {
		// Starts with the given view itself and returns the first one that the designer opened
		// directly, which is the outermost configuration panel in the chain.
		do {
			if(getDesignerFormId().equals(view.getFormShowParameter().getParentFormId())) {
				return view;
			}
		} while((view = view.getParentView())!=null);
		return null;
	}
	
	protected AbstractWorkflowDesignerPlugin getWorkflowDesignerPlugin() {
		return idePlugin;
	}
	
	/**
	 * 属性改变时，排除不需要处理的属性，即将访问的页面使用了该值的设为排除
	 * @param propNames
	 */
	protected void addExclusiveProperty(String ... propNames) {
		if(propNames==null) {
			return;
		}
		// Keys are stored in this panel's page cache, lower-cased after "excludeNames_", so
		// isExclusiveProperty matches regardless of case; a null array is ignored.
		Map<String, String> excludeNameMap = new HashMap<String, String>(propNames.length);
		for(String propName : propNames) {
			excludeNameMap.put("excludeNames_" + propName.toLowerCase(), propName);
		}
		this.getPageCache().put(excludeNameMap);
	}
	
	/**
	 * 增加初始化控制的功能控件属性，避免重新设置对优先级高配置造成影响
	 */
	protected void addHandleProperties(String ... propNames) {
		// Once any name is added, only the added names are treated as handled.
		properties.addAll(Arrays.asList(propNames));
	}
	
	/**
	 * 是否是需要处理的属性
	 * @param propertyName
	 * @return
	 */
	protected boolean isHandledProperty(String propertyName) {
		// An empty set means every property is handled.
		return properties.isEmpty() ||
				(!properties.isEmpty() && properties.contains(propertyName));
	}
	
	protected boolean isExclusiveProperty(String propName) {
		// Any cached entry under the lower-cased key counts as excluded, whatever its value.
		String key = "excludeNames_" + propName.toLowerCase();
		return this.getPageCache().get(key)!=null;
	}
	
	/**
	 * 获取设计器plugin中的formview
	 * @return
	 */
	protected IFormView getIdeFormView() {
		return this.ideFormView;
	}
	
	/**
	 * 获取设计器页面缓存中的数据
	 * @return
	 */
	protected String getIdeViewPageCacheData(String key) {
		// Reads from the designer's page cache, so panels can see values such as "data_changed".
		IPageCache pageCache = getIdeFormView().getService(IPageCache.class);
		return pageCache.get(key);
	}
	
	/**
	 * 流程设计功能需要，在同一config view中打开不同配置页面时，更新stencilType,itemId
	 * @param stencilType
	 * @param itemId
	 */
	public void updateStencilAndItemId(String stencilType, String itemId) {
		// Only the two fields change; controls and cached properties are not reloaded.
		this.stencilType = stencilType;
		this.itemId = itemId;
	}
	
	/**
	 * 模型图对应的item初始化计数
	 * @param formId
	 * @param pageId
	 * @param parentFormId
	 */
	protected void beginOpenPage(String formId, String pageId, String parentFormId) {
		// Items without an id are not counted; the log line records the millisecond time of the
		// open.
		if(itemId==null) {
			return;
		}
		log.info(String.format("[%s节点] %s --open-> %s[%s]  [time:%s]", itemId, parentFormId, formId, pageId, System.currentTimeMillis()));
		this.updatePageCount(true);
	}
	
	/**
	 * 模型图对应的item初始化计数,属性设置后调用
	 * @param formId
	 * @param pageId
	 */
	private void endOpenPage(String formId, String pageId) {
		// Decrements the designer's page count after logging the finish time; items without an id
		// are skipped, as in beginOpenPage.
		if(itemId==null) {
			return;
		}
		log.info(String.format("[%s节点] %s[%s] finished!  [time:%s]", itemId, formId, pageId, System.currentTimeMillis()));
		this.updatePageCount(false);
	}
	
	protected String getCacheKey(IFormView view, String openFormId) {
		return getCacheKey(view, openFormId, "");
	}

	protected String getCacheKey(IFormView view, String openFormId, String suffix) {
		// Joins the page id, form id and suffix with underscores: page "p1", form "f" and an empty
		// suffix give "p1_f_".
		return String.format("%s_%s_%s",view.getPageId(), openFormId, suffix);
	}
	
	/**
	 * 获取节点信息
	 * @return
	 */
	protected JSONObject getCellProperties() {
		// Converts the cell's property map into a fastjson object for path lookups.
		Map<String, Object> properties = graphModel.getCellProperties(itemId);
        return (JSONObject)JSON.toJSON(properties);
	}
	
	/**
	 * 图模型是否被初始化
	 * @return
	 */
	protected boolean isModelInitialized() {
		return graphModel!=null;
	}
	
	protected GraphCell getGraphCell() {
		return graphModel.getGraphCell(itemId);
	}
	
	protected GraphCell getGraphCell(String itemId) {
		return graphModel.getGraphCell(itemId);
	}
	
	/**
	 * 获取流程信息
	 * @return
	 */
	protected JSONObject getProcessProperties() {
		// Process-level properties are read from the cell with the fixed id "node_1".
		Map<String, Object> properties = graphModel.getCellProperties("node_1");
        return (JSONObject)JSON.toJSON(properties);
	}
	
	protected String getModelJsonString() {
		return graphModel.getBpmnModelJson();
	}
	
	/**
	 * 在属性设置时，出现异常提示用户
	 * @param msg
	 * @param ex
	 */
	protected void showErrorMessage(String msg, Exception ex) {
		//在设计器中显示异常提示
		getIdeFormView().showErrorNotification(msg);
		// Sends the designer view's pending actions back in this panel's response so that the
		// notification can be displayed while this panel handles the event.
		getView().sendFormAction(getIdeFormView());
		if(ex != null) {
			log.error(WfUtils.getExceptionStacktrace(ex));
		}
	}
	
	/**
	 * 在节点属性初始化异常时，需提示用户
	 * @param ex
	 */
	protected void showInitErrorMessage(Exception ex) {
		// Sequence flows are named by their number, falling back to the item id; other nodes show
		// their name as well as their number or item id.
		String msg = null;
		String number = null;
		JSONObject properties = getCellProperties();
		if("SequenceFlow".equals(stencilType)) {
			if(properties!=null) {
				number = properties.getString("number");
			}
			msg = String.format(WFMultiLangConstants.getSequenceFlowConfigInitErrorTip(), number!=null?number:itemId);
		} else {
			String name = "";
			if(properties!=null) {
				name = properties.getString("name");
				number = properties.getString("number");
			}
			msg = String.format(WFMultiLangConstants.getNodePropConfigInitErrorTip(), name, number!=null?number:itemId);
		}
		
		showErrorMessage(msg, ex);
	}

	/**
	 * 展示后续操作
	 * @param properties
	 * @param parameter
	 * @param showSelChexkbox
	 * @param selectValues
	 * @param closeCallBackKey
	 */
	protected void showOperationPage(JSONObject properties, FormShowParameter parameter, Boolean showSelChexkbox, String selectValues, String closeCallBackKey) {
		String formKey = null;
		String entityId = null;
        // The operation form is built from the bill form key at "billSetting.formKey" and the
        // "entityId" stored in the given properties.
        formKey = (String) DesignerModelUtil.getProperty(properties, "billSetting.formKey");
		entityId = (String) DesignerModelUtil.getProperty(properties, "entityId");
		Map<String, Object> params = BillPagePluginUtil.getParamstersOperation(formKey,entityId,parameter,showSelChexkbox,selectValues);
		// Opens "wf_formoperation" with the built parameters; its result comes back under
		// closeCallBackKey.
		FormShowParameter parameters = this.getShowParameter(closeCallBackKey, "wf_formoperation", "", params);
		parameter.setShowTitle(true);
		this.showForm(parameters);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Adding, deleting or moving a row all lead to afterOperateRow, which writes the whole
		// grid back as one property.
		this.afterOperateRow(e.getEntryProp());
	}

	/**
	 * A deleted row triggers the same full rewrite of the grid property.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		this.afterOperateRow(e.getEntryProp());
	}

	/**
	 * Moving a row up changes row order, so the grid array is rewritten.
	 */
	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		this.afterOperateRow(e.getEntryProp());
	}

	/**
	 * Moving a row down is handled the same way as moving it up.
	 */
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		this.afterOperateRow(e.getEntryProp());
	}
	
	/**
	 * 表格行变化后更新表格属性值，排除的属性不处理
	 * @param entryProp
	 */
	protected void afterOperateRow(EntryProp entryProp) {
		// Excluded grids are not written back.
		String propName = entryProp.getName();
		if(isExclusiveProperty(propName)) {
			return;
		}
		this.setGridPropertyValue(propName);
	}
	
	protected void setGridPropertyValue(String gridKey) {
		// The grid key doubles as the property name; setProperty marks the designer data as
		// changed.
		EntryGrid grid = (EntryGrid) getControl(gridKey);
		this.setProperty(gridKey, getEntryGridValue(grid));
	}
	
	/**
	 * 获取表格的数值
	 * @param grid
	 * @return
	 */
	protected JSONArray getEntryGridValue(EntryGrid grid) {
		String gridKey = grid.getKey();
		// Reads every row; each row becomes one JSON object keyed by control key without the grid
		// prefix, and an empty grid gives an empty array.
		int rowCount = this.getModel().getEntryRowCount(gridKey);
		DynamicObject[] collection = this.getModel().getEntryEntity(gridKey, 0, rowCount);
		JSONArray rowVals = new JSONArray();
		JSONObject rowVal = null;
		DynamicObject dynObj = null;
		String name = null;
		for(int i=0; i<collection.length; i++) {
			dynObj = collection[i];
			rowVal = new JSONObject();
			
			for(Control ctrl : grid.getItems()) {
				name = ctrl.getKey();
				// Display columns starting with "sv_" are skipped, so only real values are stored.
				if(isEntryShowField(name)) {
					continue;
				}
				rowVal.put(getEntryFieldJSONKey(gridKey, name, false), getGridCellVal(name, dynObj));
			}
			rowVals.add(rowVal);
		}
		return rowVals;
	}
	
	protected boolean isEntryShowField(String fieldKey) {
		return fieldKey.startsWith("sv_");
	}
	
	protected String getEntryFieldJSONKey(String gridKey, String ctrlKey, boolean isShowValue) {
		if(!isShowValue) {
			// String.replace removes every occurrence of the prefix: grid "notice" with control
			// "notice_type" gives "type", and with isShowValue "sv_notice_type" gives "type".
			return ctrlKey.replace(String.format("%s%s", gridKey, '_'), "");
		}
		return ctrlKey.replace(String.format("%s%s%s", "sv_", gridKey, '_'), "");
	}
	
	protected Object getGridCellVal(String name, DynamicObject dynObj) {
		// Subclasses can override this to convert a cell value before it is stored.
		return dynObj.get(name);
	}

	/**
	 * 默认初始化表格控件的值，必要时可在子类中更改
	 * @param grid
	 * @param array
	 */
	protected void initEntryGridValue(EntryGrid grid, JSONArray array) {
		int size = 0;
		// A null or empty array leaves the grid as it is and creates no rows.
		if(array==null || (size = array.size())<1) {
			return;
		}
		IDataModel model = this.getModel();
		JSONObject obj = null;
		String ctrlKey = null;
		/**
		 * 批量增加行
		 */
		model.batchCreateNewEntryRow(grid.getKey(), size);//避免出现遗漏属性
		for(int i=0; i<size; i++) {
			obj = array.getJSONObject(i);
			for(Control ctrl : grid.getItems()) {
				ctrlKey = ctrl.getKey();
				if(isEntryShowField(ctrlKey)) {
					String key = getEntryFieldJSONKey(grid.getKey(), ctrlKey, true);
					// Display fields take their value from the JSON key left after stripping "sv_"
					// and the grid prefix, passed through getEntryFieldShowValue.
					model.setValue(ctrlKey, getEntryFieldShowValue(key, obj, grid), i);
				} else {
					Object fieldValue = getEntryFieldValue(grid, obj, ctrlKey);
					model.setValue(ctrlKey, fieldValue, i);
				}
				// Hook called for every cell after its value is set; it is empty here.
				setEntryFieldEnableOrVisiable(grid.getKey(), ctrlKey, obj, i);
				// In a row whose "name" is "taskGroupBy", the "variables_type" combo is disabled
				// for that row only.
				if("taskGroupBy".equals(obj.getString("name")) && "variables_type".equals(ctrlKey)) {
					((ComboEdit)ctrl).setEnable("", Boolean.FALSE, i);
				}
			}
		}
	}
	
	protected Object getEntryFieldValue(EntryGrid grid, JSONObject obj, String ctrlKey) {
		// Looks the value up by the control key with the grid prefix removed.
		return DesignerModelUtil.getProperty(obj, getEntryFieldJSONKey(grid.getKey(), ctrlKey, false));
	}
	
	/**
	 * Empty hook; subclasses can enable or hide a row's cells based on its JSON data.
	 */
	protected void setEntryFieldEnableOrVisiable(String key, String ctrlKey, JSONObject obj, int i){
	}
	
	protected Object getEntryFieldShowValue(String property, JSONObject data, EntryGrid grid) {
		// Reads the raw value by key and lets the two-argument overload turn it into a display
		// value.
		Object value = data.get(property);
		return getEntryFieldShowValue(property, value);
	}
	
	/**
	 * 显示字段使用图片等特殊显示时，获取用于显示的值，默认直接返回原值
	 * @param property
	 * @param value
	 * @return
	 */
	protected Object getEntryFieldShowValue(String property, Object value) {
		return value;
	}


	/**
	 * 设置表格中显示用的字段值，子类可重写此方法以实现特殊功能
	 * @param grid
	 * @param key
	 * @param newValue
	 * @param rowIndex
	 */
	protected void setEntryFieldShowValue(EntryGrid grid, String key, Object newValue, int rowIndex) {
		// Looks for the display column "sv_<grid>_<key>"; if the grid has none, nothing is set.
		for(Control control : grid.getItems()) {
			String showField = this.getEntryShowFieldKey(grid.getKey(), key);
			if(showField.equals(control.getKey())) {
				Object showValue = getEntryFieldShowValue(key, newValue);
				this.getModel().setValue(showField, showValue, rowIndex);
				break;
			}
		}
	}

	/**
	 * 取得当前设计器对应的模型类型
	 * @return
	 */
	protected String getModelType() {
		return modelType;
	}
	
	protected String getEntryShowFieldKey(String gridKey, String field) {
		// Builds the display column key: grid "notice" with field "type" gives "sv_notice_type".
		return String.format("%s%s%s%s", "sv_", gridKey, '_', field);
	}
	
	/**
	 * 子属性值变化处理，如：子表表格属性
	 * @param propName
	 * @param newValue
	 */
	protected void setGridProperty(String propName, Object newValue, int rowIndex) {
		// Only the first two segments are used: "notice_type_x" gives grid "notice" and key
		// "type".
		String[] names = propName.split(String.valueOf('_'));
		String gridKey = names[0];
		String key = names[1];
		Control control = this.getControl(gridKey);
		if(control instanceof EntryGrid) {
			//设置显示字段
			EntryGrid grid = (EntryGrid)control;
			// The display column is updated first, then the whole grid is written back as one
			// property.
			this.setEntryFieldShowValue(grid, key, newValue, rowIndex);
			//设置构件节点属性
			this.setGridPropertyValue(grid.getKey());
		}
	}
	
	protected String getEntryFieldKey(String gridKey, String field) {
		// Builds the field key: grid "notice" with field "type" gives "notice_type".
		return String.format("%s%s%s", gridKey, '_', field);
	}
	
	protected String showFormInTabContainer(String formId, String container) {
		// Passes on the four custom parameters that initialize reads, so the child panel finds the
		// same designer and item.
		Map<String, Object> params = new HashMap<>();
		params.put("model_type", this.modelType);
		params.put("stencil_type", this.stencilType);
		params.put("itemId", this.itemId);
		params.put("designer_formId", getDesignerFormId());
		return this.showFormInContainer(formId, container, params);
	}
	
	protected int getEntryEntityFocusRow(String entryEntityName) {
		// The control must be an EntryGrid; returns the row that currently has focus.
		EntryGrid grid = (EntryGrid) getControl(entryEntityName);
		return grid.getEntryState().getFocusRow();
	}
	
	/**
	 * 初始化控制前端显示的流程设置
	 * @param entityNumber
	 * @param properties
	 */
	protected void initBizFlowProperties(String entityNumber, JSONObject properties) {
		// Only BillTask, CallActivity and UserTask stencils get summary choices; other types are
		// left unchanged.
		if("BillTask".equals(stencilType)
				|| "CallActivity".equals(stencilType)
				|| "UserTask".equals(stencilType) ) {
			
			String processingPageValue = properties.getString(FLOATLAYERBILLSUMMARY);
			ComboEdit floatlayersummary = (ComboEdit) getControl(FLOATLAYERBILLSUMMARY);
			List<ComboItem> floatLayerComboItems = BillSummaryUtil.getBillSummaryComboItems(entityNumber,BillSummaryType.floatlayerSummary.name());
			floatlayersummary.setComboItems(floatLayerComboItems);
			// When summary items exist and no value is stored, the first item is selected in the
			// view and written to the graph model through the multi-property setProperty.
			if(CollectionUtil.isNotEmpty(floatLayerComboItems) && WfUtils.isEmpty(processingPageValue)){
				getView().getModel().setValue(FLOATLAYERBILLSUMMARY, floatLayerComboItems.get(0).getValue());
        		setProperty(properties, FLOATLAYERBILLSUMMARY, floatLayerComboItems.get(0).getValue());
	        }
  		    
			String bizFlowBillSummaryValue = properties.getString(BIZFLOWBILLSUMMARY);
			ComboEdit bizFlowBillSummary = (ComboEdit) getControl(BIZFLOWBILLSUMMARY);
    		List<ComboItem> comboItems = BillSummaryUtil.getBillSummaryComboItems(entityNumber,BillSummaryType.flowchartSummary.name());
    		bizFlowBillSummary.setComboItems(comboItems);
    		// The flowchart summary follows the same rule: with items and no stored value, the
    		// first item becomes the value.
    		if(CollectionUtil.isNotEmpty(comboItems) && WfUtils.isEmpty(bizFlowBillSummaryValue)) {
    			getView().getModel().setValue(BIZFLOWBILLSUMMARY, comboItems.get(0).getValue());
    			setProperty(properties, BIZFLOWBILLSUMMARY, comboItems.get(0).getValue());
    		}
		}
	}

}
