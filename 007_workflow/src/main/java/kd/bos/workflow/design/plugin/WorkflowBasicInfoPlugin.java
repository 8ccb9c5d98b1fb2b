/*
 * Drives the basic-info panel of a workflow designer node. On new data it reads the node's cell
 * properties and fills the form: selected bill, bill subject, PC and mobile bill-page combos,
 * custom processing-page combos and page-parameter text. Edits flow back through propertyChanged,
 * which routes by field key and writes cell properties. Buttons open child forms with the control
 * key as action id, so closedCallBack can route the returned data by that same key. Visibility and
 * combo contents depend on the inherited stencilType and modelType. Bill-page combo values join id
 * and name with SPLITCHAR, and only the id part is stored.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.util.BillSubjectUtil;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程概要插件
 * 
 */
public class WorkflowBasicInfoPlugin extends AbstractWorkflowConfigurePlugin {

	protected static final String NUMBER = "number";
	private static final String ENTITY_NAME = "entityName";
	private static final String ENTITY_NUMBER = "entityNumber";
	protected static final String SOURCEENTITYNUMBER = "sourceEntityNumber";
	/**
	 * Regex for a variable placeholder. String.matches needs the whole string to match, so
	 * "${bill.name}" matches while "Sales ${x}" or a plain name does not.
	 */
	private static final String DEFAULT_VALUE_EXPRESSION = "\\$\\{[\\.\\w]+\\}";
	// 单据主题按钮
	private static final String BILLSUBJECT_BTN = "billsubject";
	// 流程主题属性名
	private static final String SUBJECT = "subject";
	// 集中用户任务流程主题属性名
	private static final String TASK_SUBJECT = "task.subject";
	// 自定义主题
	private static final String CUSTOMSUBJECT = "customSubject";
	// 期望结束方式
	private static final String ENDTYPE = "endtype";
	// PC端处理页面
	protected static final String FORMKEY = "formkey";
	protected static final String MOBILFORMKEY = "mobilformkey";
	/**
	 * Joins a page id and its name into one combo value, for example id "abc" and name "Bill" give
	 * "abc_combo_Bill". Splitting on it recovers "abc"; the separator has no regex metacharacters,
	 * so split treats it literally.
	 */
	protected static final String SPLITCHAR = "_combo_";
	// PC端自定义处理页面
	protected static final String PROCESSINGPAGE = "processingpage";
	// 移动端自定义处理页面
	protected static final String PROCESSINGMOBILEPAGE = "processingmobilepage";
	// 页面参数
	protected static final String PAGEPARAMETERSHOWTEXT = "pageparametershowtext";
	// 单据选择按钮
	private static final String ENTRYBILL = "entrybill";
	// 页面内容面板
	private static final String PANEL_PAGECONTENT = "pagecontentpanel";
	private static final String ENTITYID = "entityId";
	private static final String BIZIDENTIFYKEY = "bizidentifykey";

	// PC端自定义处理页面黑名单表单
	private static String[] pageNumberBlackList = new String[] { 
		 "wf_pcprocesspagetpl",//流程多节点审批单据详情表单
		 "wf_approvalpageud_float",//左右布局审批页面_扩展（全屏浮层）
		 "wf_approvalpageud_tile"//左右布局审批页面_扩展（平铺）
		};

	@Override
	public void initialize() {
		super.initialize();

		/*
		 * 当用户输入单据编号，则期望结束方式、（PC端、移动端）单据处理页面是受限控制
		 * 当且仅当选择单据编号，则开启上述属性的设置
		 */
		addExclusiveProperty(ENDTYPE, ENTRYBILL, BILLSUBJECT_BTN);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these three controls reach click(); each key is also the action id used when the
		// matching child form is opened.
		addClickListeners(BILLSUBJECT_BTN, ENTRYBILL, PAGEPARAMETERSHOWTEXT);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The init steps below all read the same properties object fetched once, so a property
		// written by an earlier step is visible to the later ones.
		initControlState();

		JSONObject properties = getCellProperties();

		initEntryBillInfo(properties);
		initBillSubject(properties);// 初始化txt显示
		// 页面参数初始化
		initPageParameter(properties);

	}

	/**
	 * Empty hook with no effect.
	 */
	private void initControlState() {
	}

	/*
	 * 节点单据主题属性
	 * 
	 */
	private void initBillSubject(JSONObject properties) {

		Object subjectObject = DesignerModelUtil.getProperty(properties, SUBJECT);
		// Subjects stored in the older centralized-user-task layout sit under task.subject. When
		// one is found, the nested "task" node is deleted; the Map or List branch below then
		// rewrites the value under SUBJECT, moving it to the standard layout.
		if (subjectObject == null) {// 后期无单据主题信息，定为集中用户任务的流程主题信息
			// taskdata集中用户任务存储格式($.task.subject)标准流程不一致
			subjectObject = DesignerModelUtil.getProperty(properties, TASK_SUBJECT);
			if (subjectObject != null) {
				deleteProperty("task");
			}
		}

		if (subjectObject instanceof Map) {
			setProperty(properties, SUBJECT, subjectObject);
			// A Map subject holds its text under customSubject. When the node has an entity id,
			// the text is converted to its display form before being shown.
			String subject = (String) ((Map<?, ?>) subjectObject).get(CUSTOMSUBJECT);
			// 如果存在有国际化翻译变量，需要进行转注
			if (WfUtils.isNotEmpty((String) properties.get(ENTITYID))) {
				subject = BillSubjectUtil.getShowSubject(subject, (String) properties.get(ENTITYID));
			}
			getModel().setValue(BILLSUBJECT_BTN, subject);
		} else if (subjectObject instanceof List && !((List<?>) subjectObject).isEmpty()) {
			setProperties(properties, new Object[] { SUBJECT, subjectObject });
			// A List subject shows only the first element's customSubject. The casts require the
			// list to be a fastjson JSONArray of JSONObject.
			String subject = ((JSONObject) ((JSONArray) subjectObject).get(0)).getString(CUSTOMSUBJECT);
			getModel().setValue(BILLSUBJECT_BTN, subject);
		} else {
			// Null, an empty list or any other shape clears the subject display.
			getModel().setValue(BILLSUBJECT_BTN, null);
		}

	}

	protected void initEntryBillInfo(JSONObject properties) {
		try {
			String entityName = (String) properties.get(ENTITY_NAME);
			// 检测单据变量并赋值
			if (entityName != null && !entityName.matches(DEFAULT_VALUE_EXPRESSION)) {
				getModel().setValue(ENTRYBILL, entityName);
			}
			String formKey = (String) DesignerModelUtil.getProperty(properties, "billSetting.formKey");
			String mobilFormKey = (String) DesignerModelUtil.getProperty(properties, "billSetting.mobilFormKey");
			setBillPageComboAll(properties, formKey, mobilFormKey, (String) properties.get(ENTITYID),
					(String) properties.get(ENTITY_NUMBER), (String) properties.get(ENTITY_NAME));

			// 期望结束方式
			Object objectValue = properties.get(ENDTYPE);
			// The stored end type decides which page controls are visible; see
			// showOrHidePCAndMobile.
			showOrHidePCAndMobile(objectValue);

			addCustomProcessPage(properties);
			//流程概要初始化节点摘要时调用
			initBizFlowProperties(properties);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
			getView().showErrorNotification(e.getMessage());
		}
	}

	private void initBizFlowProperties(JSONObject properties) {
		// Both bill-summary controls are shown only for BizFlowModel. Their extra properties load
		// only when the node already has an entity number.
		boolean isBizFlowModel = "BizFlowModel".equals(modelType);
		getView().setVisible(isBizFlowModel, new String[] { "floatlayerbillsummary" });
		getView().setVisible(isBizFlowModel, new String[] { "bizflowbillsummary" });

		if (isBizFlowModel) {
			String entityNumber = (String) properties.get(ENTITY_NUMBER);
			if (WfUtils.isNotEmpty(entityNumber)) {
				initBizFlowProperties(entityNumber, properties);
			}
		}
	}

	/**
	 * 填充PC端、移动端自定义处理页面下拉项
	 * 
	 * @param properties
	 */
	protected void addCustomProcessPage(JSONObject properties) {
		// The stored selection is read only to decide whether a default must be set at the end.
		String processingPageValue = properties.getString("processingPage");// 获取选中字段
		ComboEdit pcProcessPageComboEdit = getControl(PROCESSINGPAGE);
		// 添加表单
		QFilter inheritPathFilter = new QFilter("inheritpath", "like", "%" + "0ATY3DYGANC7" + "%");
		QFilter typeFilter = new QFilter("type", "!=", "2");

		QFilter[] filters = new QFilter[] { inheritPathFilter, typeFilter };
		DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,inheritpath,masterid",
				filters);
		// Copying into a HashSet drops duplicates but loses the query order, so custom pages
		// appear in hash order. Removal goes through the iterator to avoid
		// ConcurrentModificationException.
		Set<DynamicObject> formList = new HashSet<>(forms.length);
		for (DynamicObject form : forms) {
			formList.add(form);
		}

		Iterator<DynamicObject> formListIterator = formList.iterator();
		while (formListIterator.hasNext()) {
			DynamicObject form = formListIterator.next();
			String number = form.getString("number");
			if (Arrays.asList(pageNumberBlackList).contains(number)) {
				formListIterator.remove();
			}
		}
		List<ComboItem> comboItems = new ArrayList<>();// 创建comboItems
		// 添加表单之前先添加默认审批页面
		ComboItem comboItem = new ComboItem();
		String caption = ResManager.loadKDString("左右布局审批页面（默认）",
				"WorkflowBasicInfoPlugin_1", "bos-wf-formplugin");
		String value = "wf_approvalpage_bac";

		comboItem.setCaption(new LocaleString(caption));
		comboItem.setValue(value);
		comboItems.add(comboItem);

		if (forms.length > 0) {
			for (DynamicObject form : formList) {
				comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(form.getLocaleString("name").getLocaleValue()));
				comboItem.setValue(form.getString("number"));
				comboItems.add(comboItem);
			}
		}
		pcProcessPageComboEdit.setComboItems(comboItems);
		// With no stored selection, the PC combo is set to the default "wf_approvalpage_bac".
		if (WfUtils.isEmpty(processingPageValue)) {// 如果选中字段为空时
			getView().getModel().setValue(PROCESSINGPAGE, comboItems.get(0).getValue());
		}

		String processingMobilePageValue = properties.getString("processingMobilePage");// 获取选中字段
		ComboEdit mobileProcessPageComboEdit = getControl(PROCESSINGMOBILEPAGE);
		// 添加表单
		QFilter filterMobile = new QFilter("parentid", "=", "0ATYD18VC/+O"); // 表单树id

		filters = new QFilter[] { filterMobile };
		forms = BusinessDataServiceHelper.load("bos_formmeta", "number,name", filters);
		comboItems = new ArrayList<>();// 创建comboItems
		// 添加表单之前先添加移动端默认审批页面
		comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(ResManager.loadKDString("默认审批页面",
				"WorkflowBasicInfoPlugin_3", "bos-wf-formplugin")));

		comboItem.setValue("wf_approvalpagemobile_bac");
		comboItems.add(comboItem);

		comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(ResManager.loadKDString("新版审批页面",
				"WorkflowBasicInfoPlugin_4", "bos-wf-formplugin")));
		comboItem.setValue("wf_approvalpage_mob");
		comboItems.add(comboItem);

		if (forms.length > 0) {
			for (DynamicObject form : forms) {
				comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(form.getLocaleString("name").getLocaleValue()));
				comboItem.setValue(form.getString("number"));
				comboItems.add(comboItem);
			}
		}
		mobileProcessPageComboEdit.setComboItems(comboItems);
		if (WfUtils.isEmpty(processingMobilePageValue)) {// 如果选中字段为空时
			getView().getModel().setValue(PROCESSINGMOBILEPAGE, comboItems.get(0).getValue());
		}
	}

	protected void showOrHidePCAndMobile(Object value) {

		// User tasks use their own control layout and skip the end-type based visibility below.
		if ("UserTask".equals(stencilType)) {
			updateUserTaskSpecCtrlState();
			return;
		}

		// Example: null or "all" shows both sides, "pc" shows only PC, "mobile" only mobile, and
		// any other value hides both.
		Boolean showPC = value == null || "pc".equals(value) || "all".equals(value);
		Boolean showMobile = value == null || "mobile".equals(value) || "all".equals(value);

		getView().setVisible(showPC, new String[] { FORMKEY });
		getView().setVisible(showMobile, new String[] { MOBILFORMKEY });

		getView().setVisible(showPC, new String[] { PROCESSINGPAGE });
		getView().setVisible(showMobile, new String[] { PROCESSINGMOBILEPAGE });
	}

	protected void updateUserTaskSpecCtrlState() {

		// User tasks never show the custom processing-page combos.
		getView().setVisible(Boolean.FALSE, new String[] { PROCESSINGPAGE, PROCESSINGMOBILEPAGE });

		ComboEdit formKey = getControl(FORMKEY);
		formKey.setCaption(new LocaleString(ResManager.loadKDString("PC端处理页面",
				"WorkflowBasicInfoPlugin_1", "bos-wf-formplugin")));

		ComboEdit mobileFormKey = getControl(MOBILFORMKEY);
		mobileFormKey.setCaption(new LocaleString(ResManager.loadKDString("移动端处理页面",
				"WorkflowBasicInfoPlugin_2", "bos-wf-formplugin")));

		// In BizFlowModel user tasks the mobile page is hidden and the end type is narrowed to a
		// single "pc" option, which is also selected.
		if ("BizFlowModel".equals(modelType)) {
			getView().setVisible(Boolean.FALSE, new String[] { MOBILFORMKEY });

			ComboEdit endType = getControl(ENDTYPE);

			List<ComboItem> comboItems = new ArrayList<>();
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(ResManager.loadKDString("仅PC端处理",
					"WorkflowBasicInfoPlugin_6", "bos-wf-formplugin")));
			comboItem.setValue("pc");
			comboItems.add(comboItem);

			endType.setComboItems(comboItems);
			getModel().setValue(ENDTYPE, comboItems.get(0).getValue());
		}
	}

	protected void setBillPageComboAll(JSONObject properties, String formKey, String mobileFormKey, String entityId,
			String entityNumber, String entityName) {
		// Nothing is rebuilt when the entity id is a placeholder such as "${x}", or when this
		// form's data entity is wf_billtask_basicinfo.
		if (entityId != null && entityId.matches(DEFAULT_VALUE_EXPRESSION)) {
			return;
		}

		if ("wf_billtask_basicinfo".equals(getModel().getDataEntityType().getName())) {
			return;
		}

		// PC pages are resolved first; their dataitems are passed to the mobile lookup, so the
		// mobile combo is built from the PC result.
		Map<String, Object> billPages = BillPagePluginUtil.getBillPagesForPC(formKey, entityId);
		setBillPageComboPart(properties, FORMKEY, billPages);

		setBillPageComboPart(properties, MOBILFORMKEY, BillPagePluginUtil.getBillPagesForMob(stencilType, formKey,
				mobileFormKey, entityId, entityNumber, entityName, (List<Map<String, Object>>) billPages.get("dataitems")));
	}

	protected void setBillPageComboPart(JSONObject properties, String comboName, Map<String, Object> billPages) {
		// billPages must contain a "dataitems" list of maps with "name" and "id"; "selectedvalue"
		// is an id, or empty.
		List<Map<String, Object>> items = (List<Map<String, Object>>) billPages.get("dataitems");
		String selectedValue = (String) billPages.get("selectedvalue");

		List<ComboItem> comboItems = new ArrayList<ComboItem>(items.size());
		ComboItem comboItem = null;
		LocaleString localeString = null;
		String name = null, value = null, realValue = null;
		// 遍历填充
		for (Map<String, Object> map : items) {
			comboItem = new ComboItem();
			localeString = new LocaleString();
			name = (String) map.get("name");
			value = (String) map.get("id");
			realValue = value + SPLITCHAR + name;
			localeString.setLocaleValue(name);
			comboItem.setCaption(localeString);
			comboItem.setValue(realValue);
			comboItems.add(comboItem);
			// 矫正已选择值
			if (WfUtils.isNotEmpty(selectedValue)) {
				if (selectedValue.equals(value)) {// 分开ID 和名称
					selectedValue = realValue;
				}

			}
		}
		// 设置下拉值
		ComboEdit operation = getControl(comboName);
		operation.setComboItems(comboItems);
		// 矫正选择值
		getView().getModel().setValue(comboName, selectedValue);
		if (WfUtils.isNotEmptyString(selectedValue)) {
			setProperty(properties, comboName, selectedValue.split(SPLITCHAR)[0]);
		} else {
			setProperty(properties, comboName, null);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {
		case ENTRYBILL:
			showPageForEntryBill();
			break;
		case BILLSUBJECT_BTN:
			showBillSubject();
			break;
		case PAGEPARAMETERSHOWTEXT:
			showPageParameter();
			break;
		default:
			super.click(evt);
			break;
		}

	}

	private void showPageForEntryBill() {
		// ENTRYBILL is the callback action id, so the chosen entity comes back through
		// setCloseDataForEntryBill.
		DesignerModelUtil.openSelectEntitiesPage(getView(), this, ENTRYBILL);
	}

	private void showBillSubject() {
		JSONObject properties = getCellProperties();
		String modelJson = getModelJsonString();
		JSONObject processProps = getProcessProperties();

		Object subjectObject = DesignerModelUtil.getProperty(properties, SUBJECT);
		String subjectString = "";
		JSONArray subjectList = new JSONArray();
		// The fallback subject is only used for the null check; subjectString and subjectList stay
		// at their defaults in that case.
		if (WfUtils.isNullObject(subjectObject)) {
			subjectObject = DesignerModelUtil.getProperty(properties, TASK_SUBJECT);
		} else if (subjectObject instanceof Map) {
			subjectString = (String) ((Map<?, ?>) subjectObject).get(CUSTOMSUBJECT);
			// 如果存在有国际化变量，需要进行上转
			if (WfUtils.isNotEmpty((String) properties.get(ENTITYID))) {
				subjectString = BillSubjectUtil.getShowSubject(subjectString, (String) properties.get(ENTITYID));
			}
		} else if (subjectObject instanceof List) {
			subjectList = (JSONArray) subjectObject;
		}

		String entityNumber = properties.getString(ENTITY_NUMBER);
		String errorInfo = WFMultiLangConstants.getNodeBillNotNull();
		boolean needSourceElement = false;
		// Bill tasks use the source entity number, a different error message and
		// needSourceElement, because their subject is built from the source bill.
		if ("BillTask".equals(stencilType)) {
			entityNumber = properties.getString(SOURCEENTITYNUMBER);
			errorInfo = WFMultiLangConstants.getBillTaskSourceBillNotNull();
			needSourceElement = true;
		}
		// Without an entity the subject editor is not opened; a tip is shown instead.
		if (WfUtils.isEmpty(entityNumber)) {
			getView().showTipNotification(errorInfo);
			return;
		}

		Map<String, Object> params = new HashMap<>();
		params.put("openType", "designer");
		params.put("stencilType", stencilType);
		params.put("itemId", itemId);
		params.put("properties", properties);
		params.put("modelJson", modelJson);
		params.put("processProps", processProps);
		params.put(ENTITY_NUMBER, entityNumber);
		params.put("modelType", modelType);
		params.put("needSourceElement", needSourceElement);
		// A non-empty text subject is sent as a string, otherwise the list, which may be an empty
		// JSONArray.
		params.put("value", WfUtils.isNotEmpty(subjectString) 
				? subjectString : subjectList);

		showForm(BILLSUBJECT_BTN, "wf_tasksubject", params);
	}

	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		switch (propName) {
		// PC and mobile page combos share one handler and store under their own key.
		case FORMKEY:
		case MOBILFORMKEY:
			formKeyChanged(propName, newValue, oldValue);
			break;
		case ENDTYPE:
			endtypeChanged(newValue);
			break;
		case BILLSUBJECT_BTN:
			billSubjectChanged(newValue);
			break;
		case ENTRYBILL:
			entryBillChanged(propName, newValue, oldValue, rowIndex);
			break;
		case PAGEPARAMETERSHOWTEXT:
			pageParameterChanged(propName, newValue, oldValue, rowIndex);
			break;
		default:
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		}
	}

	/**
	 * 选择实体发生变化
	 * 
	 * @param propName
	 * @param newValue
	 * @param oldValue
	 * @param rowIndex
	 */
	private void entryBillChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// A non-blank selection goes to the parent handling; clearing the field removes all three
		// entity properties together.
		if (newValue != null && !"".equals(newValue.toString().trim())) {
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		} else {
			setProperties(ENTITYID, null, ENTITY_NUMBER, null, ENTITY_NAME, null);
		}
	}

	/**
	 * 调用操作插件，更新操作控件
	 * 
	 */
	private void updateOperation(String entityNumber) {
		// Notifies the parent designer view through its plugin proxy with a custom
		// "updateOperation" event carrying the entity number.
		IFormView view = getView().getParentView();
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(
				new CustomEventArgs(getView(), "updateOperation", "updateOperation", entityNumber));
	}

	/**
	 * 节点单据主题项变化
	 * 
	 * @param newValue
	 */
	private void billSubjectChanged(Object newValue) {
		// Only clearing is handled here; a new subject is stored by setCloseDataForBillSubject.
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setProperty(SUBJECT, null);
		}
	}

	protected void endtypeChanged(Object newValue) {
		// The value is stored first, then visibility is recomputed from the same value.
		setProperty(ENDTYPE, newValue);
		showOrHidePCAndMobile(newValue);
	}

	/**
	 * PC端、移动端处理页面变化，保存页面编码
	 * 
	 * @param propName
	 *            名称
	 * @param newValue
	 *            传入新值
	 * @param oldValue
	 *            传入旧值
	 */
	protected void formKeyChanged(String propName, Object newValue, Object oldValue) {
		// Stores only the id part, for example "abc_combo_Bill" stores "abc". An empty value
		// leaves the stored property unchanged.
		if (WfUtils.isNotEmptyString(newValue)) {
			setProperty(propName, newValue.toString().split(SPLITCHAR)[0]);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Null return data, such as a closed child form with no result, is ignored for every
		// action id, including those normally passed to super.
		if (returnData == null) {
			return;
		}
		switch (actionId) {
		case ENTRYBILL:
			setCloseDataForEntryBill(returnData);
			break;
		case BILLSUBJECT_BTN:
			setCloseDataForBillSubject(returnData);
			break;
		case PAGEPARAMETERSHOWTEXT:
			setCloseDataForPageParameter(returnData);
			break;
		default:
			super.closedCallBack(evt);
			break;
		}
	}

	protected void setCloseDataForEntryBill(Object returnData) {

		if (returnData instanceof Map) {
			final JSONObject props = getCellProperties();
			// The previous entity number is kept so the BizFlow start-item update below can
			// compare the old and new entity.
			final String oriEntityNumber = props.getString(ENTITY_NUMBER);
			Map<String, Object> data = (Map<String, Object>) returnData;
			getModel().setValue(ENTRYBILL, data.get("name"));
			// 新单据实体，相关信息更新
			String entityId = (String) data.get("id");
			String entityName = (String) data.get("name");
			String entityNumber = (String) data.get(NUMBER);

			setProperties(props, new Object[] { ENTITYID, entityId, ENTITY_NUMBER, entityNumber, ENTITY_NAME, entityName });
			if ("BizFlowModel".equals(modelType)) {
				initBizFlowProperties(entityNumber, props);
			}
			// 修改单据实体触发相关页面属性变化
			setBillPageComboAll(null, null, null, (String) data.get("id"), (String) data.get(NUMBER),
					(String) data.get("name"));
			// Only user tasks tell the operation plugin, because their operation list depends on
			// the entity.
			if ("UserTask".equals(stencilType)) {
				// 通知操作插件更新操作属性
				updateOperation(entityNumber);
			}

			if ("BizFlowModel".equals(getModelType()) && BizFlowPluginUtil.isStartItemCorrelationStencil(stencilType)) {
				String procEntityNumber = BizFlowPluginUtil.getProcessEntityNumber(getProcessProperties());
				BizFlowPluginUtil.updateStartItemWhenEntityNumberChanged(getIdeFormView(), props, oriEntityNumber,
						procEntityNumber);
			}
		}
	}

	private void setCloseDataForBillSubject(Object returnData) {

		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			// The displayed text and the stored subject are separate values returned by the
			// subject form.
			getModel().setValue(BILLSUBJECT_BTN, data.get("subjectShowtext"));

			setProperty(SUBJECT, data.get("taskSubject"));
		}
	}

	/**
	 * 页面参数设置页面CALLBack 将参数保存到参数引用中
	 * @param returnData
	 */
	private void setCloseDataForPageParameter(Object returnData) {
		if (returnData instanceof List) {
			// The raw list is stored as-is, then its parameter names are shown.
			List pageParameter = (List<?>) returnData;
			setProperty("pageparameter", pageParameter);
			setPageParameterText(pageParameter);
		}
	}
	/**
	 * 根据参数集合设置TEXT内的文本值
	 * @param pageParameter
	 */
	private void setPageParameterText(List pageParameter) {
		// Joins each map element's parameterName with commas, for example names a and b give
		// "a,b". Non-map elements are skipped, and a missing name is appended as "null". An empty
		// or null list shows an empty string.
		String text = "";
		if (WfUtils.isNotEmptyForCollection(pageParameter)) {
			Map<String, Object> mObject = null;
			StringBuilder sb = new StringBuilder();
			for (final Object object : pageParameter) {
				if (object instanceof Map) {
					mObject = (Map<String, Object>) object;
					sb.append(mObject.get("parameterName")).append(",");
				}
			}
			if (null != sb && sb.length() > 0) {
				// Drops the trailing comma left by the loop.
				text = (String) sb.subSequence(0, sb.length() - 1);
			}
		}
		getModel().setValue(PAGEPARAMETERSHOWTEXT, text);
	}

	/**
	 * 打开页面参数设置页面
	 */
	private void showPageParameter() {
		String entityNumber = null;
		JSONObject properties = getCellProperties();
		if (null != properties) {
			entityNumber = properties.getString(ENTITY_NUMBER);
		}
		// The parameter editor needs the bill's entity number; without one a tip is shown instead.
		if (WfUtils.isNotEmpty(entityNumber)) {

			Map<String, Object> params = new HashMap<>();
			params.put(ENTITY_NUMBER, entityNumber);
			params.put("parameters", DesignerModelUtil.getProperty(properties, "billSetting.pageParameter"));
			showForm(PAGEPARAMETERSHOWTEXT, "wf_pageparameter", params);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先设置单据！",
					"WorkflowBasicInfoPlugin_5", "bos-wf-formplugin"));
		}
	}
	/**
	 * 初始化页面参数
	 * @param properties
	 */
	private void initPageParameter(JSONObject properties) {
		Object pageParameter = DesignerModelUtil.getProperty(properties, "billSetting.pageParameter");
		// Only a list value updates the text; any other shape leaves the field as it was.
		if (pageParameter instanceof List) {
			setPageParameterText((List<?>) pageParameter);
		}
	}
	/**
	 * 页面参数项变化
	 * 
	 * @param newValue
	 */
	private void pageParameterChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// Only clearing is handled; new parameter lists arrive through
		// setCloseDataForPageParameter.
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setProperty("pageparameter", null);
		}
	}

}
