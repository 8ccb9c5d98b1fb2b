/*
 * Lets a workflow node designer choose, for a bill's PC or mobile page, which fields are hidden or
 * editable, which buttons are hidden and which lifecycle-bar labels or images are visible. When
 * the form opens, it reads the "context" custom parameter (openPageType plus nodeProperties) and
 * resolves the form key. It then reads that form's runtime metadata and walks its controls,
 * sorting them into field, button and lifecycle maps. Each map fills its own entry grid, preloaded
 * with any settings passed back in the "value" parameter. The page cache holds the form key and
 * its display text until submit, which turns non-default rows into a list returned to the parent
 * view.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.metadata.form.control.CustomControlAp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.property.alias.AliasConverterFactory;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * @Description 单据页面属性配置插件,配置字段、按钮在单据页面和详情页面元素是否可编辑、是否 可见
 * @Feature 1. 配置字段可见和可编辑；2.配置按钮是否可见；3.配置生命周期是是否可见；
 * 
 */
public class BillPageAttributeConfigPlugin extends AbstractFormPlugin implements ClickListener {
	private static final String FORM_KEY_TEXT = "formKeyText";
	private static final String FIELDNAME = "fieldname";
	private static final String MODIFY = "modify";
	private static final String FIELDNUMBER = "fieldnumber";
	private static final String MOBILE = "mobile";
	/**
	 * Used only to log parent lookups that fail while checking whether a control's containers are
	 * hidden.
	 */
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Joins a container key and its localized name in the values cached by getEntryIdName, for
	 * example "entryentity_and_Details"; callers split on it to take the key as a number prefix
	 * and the name as a label prefix.
	 */
	private String splitChar = "_and_";
	
	/**
	 * The same string also serves as the page-cache key for the chosen form key, which
	 * getSubmitData writes out as pagenumber.
	 */
	private static final String FORMKEYTYPE_PC = "formKey";
	private static final String ITEMSTYPE_PC = "formKey.Editor.items";
	private static final String FORMKEYTYPE_MOBILE = "mobilFormKey";
	private static final String ITEMSTYPE_MOBILE = "mobilFormKey.Editor.items";
	/**
	 * Key in the context map; only the value "mobile" selects mobile handling, and a missing or
	 * other value is treated as PC.
	 */
	private static final String OPENPAGETYPE = "openPageType";
	
	private static final String TABPAGE_FIELD = "tabpage_field"; //配置字段区域的页签
	private static final String SETTINGENTITY = "settingentity"; //配置字段区域的字段的分录
	private static final String TABPAGE_BTN = "tabpage_btn"; //配置按钮区域的页签
	private static final String SETTINGENTITY_BTN = "settingentity_btn"; //配置字段区域的按钮的分录
	/**
	 * Label shown only when the page opens for mobile; setBillBaseInfo sets its visibility.
	 */
	private String LABEL_MOB_TIPS = "label_mob_tips";
	private static final String TABPAGE_LI = "tabpage_li"; //配置生命周期区域的页签
	private static final String SETTINGENTITY_LI = "settingentity_li"; //配置字段区域的生命周期的分录
	/**
	 * This key and the next name the two values that setBillBaseInfo returns and
	 * afterCreateNewData passes on to setBillEntryInfos.
	 */
	private static final String TRUEFORMKEY = "trueFormKey";
	private static final String ENTITYNUMBER = "entityNumber";
	
	//不支持配置的控制编码黑名单，如换页操作栏的imageapxxx生命周期操作栏的imageapxxx
	private static final String[] BLACKCONTROLCODES = {"imageap","imageap1","imageap2","imageap3"};
	
	/**
	 * Registers this plugin on the submit and cancel buttons so that click receives them; the
	 * control keys must match the cases in click.
	 */
	@Override
	public void initialize() {
		Button btnsubmit = this.getView().getControl("btn_submit");
		btnsubmit.addClickListener(this);
		Button btncancel = this.getView().getControl("btn_cancel");
		btncancel.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// The order matters: the page type decides which node property holds the form key,
		// setBillBaseInfo may close the view and return null, and only after that are the three
		// grids filled.
		try {
			FormShowParameter params = this.getView().getFormShowParameter();
			//获取打开的页面类型
			Object openPageType = getPageTypeByParameter(params);
			Map<String, Object> returnData = setBillBaseInfo(params, openPageType);
			// A null result means no form key was chosen; the view has already been told to close,
			// so the grids are left empty.
			if(null != returnData) {
				setBillEntryInfos(returnData.get(TRUEFORMKEY).toString(), returnData.get(ENTITYNUMBER).toString(), openPageType);
			}
		    //移动端时字段明细列表“是否可编辑”列。表单配置为底部按钮时编辑列置灰，否则可编辑该列。
			this.hideEditableColumn(params);
		} catch (Exception e) {
			// Only KDBizException messages, such as the missing-metadata error, reach the user;
			// any other exception is caught here without a notification.
			if (e instanceof KDBizException) {
				this.getView().showErrorNotification(((KDBizException) e).getMessage());
			}
		}
	}

	/**
	* @Description: 隐藏包含可编辑的列
	* @param params 表单显示参数
	 */
	private void hideEditableColumn(FormShowParameter params) {
		// This cast requires the context parameter to be a fastjson JSONObject, while other
		// methods only read it as a Map.
		JSONObject customParam = (JSONObject)params.getCustomParam("context");
		if(customParam == null){
			return;
		}
		JSONObject nodeProperties = customParam.getJSONObject("nodeProperties");
		if(nodeProperties==null){
			return;
		}
		if (MOBILE.equals(customParam.getString(OPENPAGETYPE))) {
			String mobFormKey = nodeProperties.getString(FORMKEYTYPE_MOBILE);
			// The "vi" property of the modify column is set to false only for a mobile page whose
			// mobile form key ends with "$"; every other case leaves the column unchanged.
			if(mobFormKey != null && mobFormKey.endsWith("$")){
				EntryGrid entry = (EntryGrid) getControl(SETTINGENTITY);
				entry.setColumnProperty(MODIFY, "vi", false);
			}
		}
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Sets the caption before the form is shown, choosing the mobile or the PC resource string
		// by page type.
		super.preOpenForm(e);
		FormShowParameter parameter = (FormShowParameter)e.getSource();
		Object openPageType = getPageTypeByParameter(parameter);
		if(MOBILE.equals(openPageType)) {
			parameter.setCaption(ResManager.loadKDString("移动单据界面属性设置","BillPageAttributeConfigPlugin_2", "bos-wf-formplugin", new Object[0]));
		} else {
			parameter.setCaption(ResManager.loadKDString("单据界面属性设置","BillPageAttributeConfigPlugin_1", "bos-wf-formplugin", new Object[0]));
		}
	}

	/**
	 * Precondition: the "context" custom parameter must be present, or the get call throws; the
	 * raw value is returned and compared with equals, so a null counts as PC.
	 */
	private Object getPageTypeByParameter(FormShowParameter parameter){
		@SuppressWarnings("unchecked")
		Map<String,Object> extendData = (Map<String, Object>)parameter.getCustomParam("context");
		return extendData.get(OPENPAGETYPE);
	}
	
	/**
	 * @Descrption 设置单据页面的字段信息
	 */
	@SuppressWarnings("unchecked")
	private void setBillEntryInfos(String formKey, String entityNumber, Object openPageType) {
		IDataModel model = this.getModel();
		// 页面按钮信息，key为按钮编码，value为按钮名称
		Map<String, String> btnInfoMap = new HashMap<>();
		// 读取配置的生命周期信息，key为编码，value为名称
		Map<String, String> liInfoMap = new HashMap<>();
		
		// Besides returning the field map, this call fills btnInfoMap and liInfoMap, so it must
		// run before the button and lifecycle grids are filled.
		Map<String, String> fieldInfoMap = getBillInfoMap(formKey, entityNumber, openPageType, btnInfoMap, liInfoMap);
		
		// One map of saved settings keyed by number serves all three grids, so a saved row is
		// matched wherever its number appears.
		Map<String, Object> billInfoSelectedMap = setBillInfoSelected();
		
		//设置单据页面的按钮信息
		this.setBillInfo(btnInfoMap, billInfoSelectedMap, model, SETTINGENTITY_BTN, TABPAGE_BTN);
		
		//设置单据页面的字段信息
		this.setBillInfo(fieldInfoMap, billInfoSelectedMap, model, SETTINGENTITY, TABPAGE_FIELD);	
		
		//设置单据页面的生命周期信息
		this.setBillInfo(liInfoMap, billInfoSelectedMap, model, SETTINGENTITY_LI, TABPAGE_LI);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> setBillInfoSelected() {
		Map<String, Object> billInfoSelectedMap = new HashMap<>();
		// The "value" parameter is expected to be a list of maps, each with a fieldnumber;
		// setBillInfo later casts each entry to JSONObject. When two entries share a number, the
		// later one replaces the earlier.
		Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
		if(WfUtils.isNotEmptyString(value)) {
			
			for(Map<String, Object> entity : (List<Map<String, Object>>) value) {
				billInfoSelectedMap.put(entity.get(FIELDNUMBER).toString(), entity);
			}
		}
		return billInfoSelectedMap;
	}

	/**
	 * @Description 设置getBillInfoMap回写场景下对应的信息
	 * @param billInfoMap
	 *            待显示到面板的信息
	 * @param billInfoSelectedMap
	 *            回写场景下已有的信息
	 * @param model
	 */
	private void setBillInfo(Map<String, String> billInfoMap, Map<String, Object> billInfoSelectedMap,
			IDataModel model, String entityName, String tabPageName) {
		// The tab page stays hidden when the map is null or empty, so a page with no buttons shows
		// no button tab.
		boolean isVisible = false;
		if (null != billInfoMap && 0 != billInfoMap.size()) {
			isVisible = true;
			String id = null;
			String fieldNumber = null;
			String fieldName = null;
			boolean isHide = false;
			boolean isModify = false;
			// Row index for setValue; it assumes the grid starts empty, so each appended row lands
			// at index i.
			int i = 0;
			
			JSONObject entityInfo = null;
			
			Set<Entry<String, String>> fieldInfoEntrySet = billInfoMap.entrySet();
			Iterator<Entry<String, String>> fieldInfoEntryIte = fieldInfoEntrySet.iterator();
			Entry<String, String> fieldInfoEntry = null;
			while (fieldInfoEntryIte.hasNext()) {
				fieldInfoEntry = fieldInfoEntryIte.next();
				fieldNumber = fieldInfoEntry.getKey();
				fieldName = fieldInfoEntry.getValue();
				
				// A row is skipped only when both the number and the name are null; a HashMap can
				// hold one null key.
				if (null == fieldNumber && null == fieldName) {
					continue;
				}
				model.createNewEntryRow(entityName);
				
				entityInfo = (JSONObject) billInfoSelectedMap.get(fieldNumber);
				
				// 设置默认值：字段不隐藏且不可编辑，按钮和生命周期默认隐藏
				if(SETTINGENTITY.equals(entityName)) {
					isHide = false;
					isModify = false;
				} else if (SETTINGENTITY_BTN.equals(entityName)) {
					isHide = true;
				} else if(SETTINGENTITY_LI.equals(entityName)) {
					isHide = true;
				}
				
				// A saved entry overrides the defaults and supplies its id, so resubmitting keeps
				// the same id instead of generating a new one.
				if(null != entityInfo) {
					isHide = DesignerModelUtil.getBooleanValue(entityInfo.get("hide"));
					isModify = DesignerModelUtil.getBooleanValue(entityInfo.get("modify"));
					id = entityInfo.getString("id");
				}
				
				if(SETTINGENTITY.equals(entityName)) {
					model.setValue("fieldid", id, i);
					model.setValue("fieldnumber", fieldNumber, i);
					model.setValue("fieldname", fieldName, i);
					model.setValue("hide", isHide, i);
					model.setValue("modify", isModify, i);
					
				} 
				if (SETTINGENTITY_BTN.equals(entityName)) {
					model.setValue("btnid", id, i);
					model.setValue("btnnumber", fieldNumber, i);
					model.setValue("btnname", fieldName, i);
					model.setValue("btnhide", isHide, i);
				}
				if(SETTINGENTITY_LI.equals(entityName)) {
					model.setValue("liid", id, i);
					model.setValue("linumber", fieldNumber, i);
					model.setValue("liname", fieldName, i);
					// The lifecycle grid stores visibility, the inverse of hide. With no saved
					// entry, hide is true, so livisible is false; a saved hide=false gives
					// livisible true.
					model.setValue("livisible", !isHide, i);
				}
				
				i++;
				// Clears the id so that a following row with no saved entry does not inherit this
				// row's id.
				id = null;
			}
		}
		
		// Shows or hides the tab for this grid depending on whether any rows were added.
		this.getView().setVisible(isVisible, new String[] { tabPageName });
	}
	
	/**
	 * @Description 获取单据页面的字段信息，同时收集按钮信息和生命周期信息
	 * @return 获取的字段信息，key为字段编码，value为字段名称
	 */
	private Map<String, String> getBillInfoMap(String formKey, String entityNumber, Object openPageType, Map<String, String> btnInfoMap, Map<String, String> liInfoMap){
		// For "billSummary", the items come from MobileFormUtils and the button and lifecycle maps
		// stay empty, so those tabs are hidden. Any other form key is read from metadata.
		String fieldNumber = null;
		String fieldName = null;
		Map<String, String> fieldInfoMap = null;
		//概要页面
		if ("billSummary".equals(formKey)) {
			//获取单据页面所有字段， key值为编码，value为名称
			fieldInfoMap = MobileFormUtils.getItems(entityNumber);
		}
		//其他表单--取配置字段
		else {
			fieldInfoMap = new HashMap<>();
			
			//获取表单元数据
			String queryNumber = null;
			// A mobile request whose form key ends with "_mob" is resolved through the entity's
			// bill metadata and its mobile part; otherwise the form key itself is looked up. For
			// example, mobile with key "x_mob" queries entityNumber.
			boolean isEntityMob =  MOBILE.equals(openPageType) && null != formKey && formKey.endsWith("_mob");
			if(isEntityMob) {
				queryNumber = entityNumber;
			} else {
				queryNumber = formKey;
			}
			FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(queryNumber, MetaCategory.Form), MetaCategory.Form);
			BillFormAp billFormAp = null;
			if(null !=  formMetadata) {
				if(isEntityMob) {
					// This cast assumes the entity's root element is a bill form.
					billFormAp = (BillFormAp)formMetadata.getRootAp();
					formMetadata = billFormAp.getMobMeta();
				}
				// dealExpectionForMetadataEmpty always throws, so a null mobile metadata never
				// reaches the item loop below.
				if(null == formMetadata) {
					dealExpectionForMetadataEmpty(openPageType);					
				} else {
					formMetadata.createIndex();
				}
				// Cache for getEntryIdName: each key is a comma-joined chain of parent ids already
				// walked, and each value is "key_and_name" of the enclosing container, or null
				// when none is usable.
				Map<String, String> entryIdNameMap = new HashMap<>();
				StringBuilder entryIds = null;
				String entryIdName = null;
				String toolBarId = null;
				
				String controlApVisible = null;
				
				List<ControlAp<?>> li = formMetadata.getItems();
				if (WfUtils.isNotEmptyForCollection(li)) {
					List blackControls = Arrays.asList(BLACKCONTROLCODES);
					
					for (ControlAp<?> controlAp : li) {
						// Hidden controls are never offered for configuration.
						if(controlAp.isHidden()) {
							continue;
						}
						fieldNumber = null;
						fieldName = null;
						toolBarId = null;
						
						// A fresh builder per control, because getEntryIdName appends every parent
						// id it visits to form the cache key.
						entryIds = new StringBuilder();
						
						//分录/卡片分录特殊处理
						if (EntryFieldAp.class.isInstance(controlAp) || CardEntryFieldAp.class.isInstance(controlAp) ) {
							// Entry and card-entry fields with no usable container are skipped.
							// For example, entryIdName "entryentity_and_Details" with control key
							// "qty" named "Quantity" gives number "entryentity.qty" and name
							// "Details.Quantity".
							entryIdName = getEntryIdName(entryIdNameMap, controlAp.getParentId(), entryIds, formMetadata);
							if(null == entryIdName) {
								continue;
							}
							fieldNumber = entryIdName.split(splitChar)[0] + "." +  controlAp.getKey();
							// When the cached value has no name part after splitting, the field's
							// own name is used alone.
							if(1 < entryIdName.split(splitChar).length) {
								fieldName = entryIdName.split(splitChar)[1] + "." + controlAp.getName().getLocaleValue();;
							} else {
								fieldName = controlAp.getName().getLocaleValue();
							}
						} else {
							// Skips the control if it, or any container above it, is hidden.
							if(isHiddenForParentContainer(controlAp, formMetadata)) {
								continue;
							}
							
							// Bar items get the number "itemKey.toolbarKey", so the same item key
							// on two toolbars stays distinct.
							toolBarId = getToolBarIdForControl(controlAp, formMetadata);
							if(null != toolBarId) {
								fieldNumber =  controlAp.getKey() + "." + toolBarId;
								fieldName = controlAp.getName().getLocaleValue();
								
							} else if(controlAp.getClass().equals(FieldAp.class) 
										|| controlAp.getClass().equals(AttachmentPanelAp.class)
										|| controlAp.getClass().equals(CustomControlAp.class) 
										|| controlAp.getClass().equals(VectorAp.class)) {
								// 普通字段、附件面板、自定义控件和矢量图标直接取控件编码
								fieldNumber = controlAp.getKey();
								// These are exact class comparisons: subclasses of these types
								// fail here and, unless they are ButtonAp, keep a null number and
								// are dropped.
								fieldName = controlAp.getName().getLocaleValue();
							} else if(controlAp instanceof ButtonAp) {
								//按钮以及可点击的标签和图像都属于按钮
								if(controlAp.getClass().equals(ButtonAp.class) || !((  controlAp instanceof LabelAp && !((LabelAp)controlAp).isClickable()) || (controlAp instanceof ImageAp && !((ImageAp)controlAp).isClickable()))) {
									// 有叶子节点parentId作为key值进行map的取值，如果没有则根据父节点合计之后作为key值进行map的取值
									entryIdName = getEntryIdName(entryIdNameMap, controlAp.getParentId(), entryIds, formMetadata);
									if(null != entryIdName) {
										fieldNumber =  entryIdName.split(splitChar)[0] + "." +  controlAp.getKey();
										if(1 < entryIdName.split(splitChar).length) {
											fieldName = entryIdName.split(splitChar)[1] + "." + controlAp.getName().getLocaleValue();;
										} else {
											fieldName = controlAp.getName().getLocaleValue();
										}
									} else {
										fieldNumber = controlAp.getKey();
										fieldName = controlAp.getName().getLocaleValue();
									}
								} else {
									continue;
								}
							}
						}
						
						// The blacklist matches only unprefixed numbers; a prefixed number such as
						// "entry.imageap" contains a dot and passes.
						if(null != fieldNumber && !blackControls.contains(fieldNumber)) {
							// 操作按钮（包括行级按钮、换页操作栏按钮和状态操作栏按钮）用按钮列表展示数据
							if (null != toolBarId || controlAp.getClass().equals(ButtonAp.class) 
									|| controlAp instanceof VectorAp) {
								btnInfoMap.put(fieldNumber, fieldName);
							} else if(controlAp instanceof LabelAp || controlAp instanceof ImageAp) {
								//根据是否可见来判断是否是生命周期操作栏
								controlApVisible = controlAp.getVisible();
								if(WfUtils.isNotEmpty(controlApVisible) && controlApVisible.contains("view")) {
									liInfoMap.put(fieldNumber, fieldName);
								}
							} else {
								fieldInfoMap.put(fieldNumber, fieldName);
							}
						}
					}
				}
			}
		}

		// Throws whenever no fields were found, including when metadata was missing or only
		// buttons exist, so an empty field map never reaches the grids.
		if(null == fieldInfoMap || fieldInfoMap.isEmpty()) {
			dealExpectionForMetadataEmpty(openPageType);
		}
		return fieldInfoMap;
	}
	
	/**
	 * @Description 获取控件的操作栏ID
	 * @param formMetadata
	 *            当前表单元数据
	 * @param controlAp
	 *            控件
	 * @return 控件的操作栏ID，否则返回null
	 */
	private String getToolBarIdForControl(ControlAp<?> controlAp, FormMetadata formMetadata) {
		// Exact class match on the three bar-item types; it returns the key of the parent control
		// and assumes that parent exists in the metadata.
		Class<?> clazz = controlAp.getClass();
		if(BarItemAp.class.equals(clazz) || MBarItemAp.class.equals(clazz) || AdvConBarItemAp.class.equals(clazz)) {
			return formMetadata.getItem(controlAp.getParentId()).getKey();
		}
		
		return null;
	}

	/**
	 * @Description 获取分录对应的信息,entryidsmap中，key为分录parentId集合，value为分录的key.分录的名称
	 * @param entryId
	 *            叶子节点的parentID
	 * @param entryIds
	 * @param formMetadata
	 * @return
	 */
	private String getEntryIdName(Map<String, String> entryIdNameMap, String entryId, StringBuilder entryIds, FormMetadata formMetadata) {
		// First looks for a cached chain containing this id. A cached null ends the scan but still
		// falls through to a fresh walk below.
		String entryIdName = null;
		Set<Entry<String, String>> entrySet = entryIdNameMap.entrySet();
		Iterator<Entry<String, String>> entrySetIterator = entrySet.iterator();
		Entry<String, String> entry = null;
		while (entrySetIterator.hasNext()) {
			entry = entrySetIterator.next();
			if (Arrays.asList(entry.getKey().split(",")).contains(entryId)) {
				entryIdName = entry.getValue();
				break;
			}
		}
		if (null == entryIdName) {
			// 如果没有取到作为key值，到元数据节点上找
			entryIds.append(entryId).append(',');
			ControlAp controlAp = formMetadata.getItem(entryId);
			// 如果父节点不存在或者不可见，不需要再往上找，直接进行合计
			if(null == controlAp || controlAp.isHidden()) {
				// A missing or hidden parent ends the walk and caches the chain with null, so
				// callers treat the control as having no container.
				entryIdNameMap.put(entryIds.toString(), entryIdName);
			}
			else {
				// 如果父节点是分录，转换成String
				if(controlAp.getClass().equals(EntryAp.class) || CardEntryAp.class.isInstance(controlAp) || AdvConAp.class.isInstance(controlAp)) {
					entryIdName = controlAp.getKey() + splitChar + controlAp.getName().getLocaleValue();
					if(isHiddenForParentContainer(controlAp, formMetadata)) {
						entryIdName = null;
					} 
					entryIdNameMap.put(entryIds.toString(), entryIdName);
				} else {
					entryIdName = getEntryIdName(entryIdNameMap, controlAp.getParentId(), entryIds, formMetadata);
				}
			}
		}
		return entryIdName;
	}
	
	/**
	 * Returns true when the control or any ancestor is hidden, and false once the walk reaches a
	 * null item. A lookup that throws is logged and counted as not hidden.
	 */
	private boolean isHiddenForParentContainer(ControlAp controlAp, FormMetadata formMetadata) {
		boolean isHidden = false;
		if(null != controlAp) {
			isHidden = controlAp.isHidden();
			if(!isHidden) {
				try {
					isHidden = isHiddenForParentContainer(formMetadata.getItem(controlAp.getParentId()), formMetadata);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return isHidden;
	}

	private Map<String, Object> setBillBaseInfo(FormShowParameter params, Object openPageType) {
		
		String formKeyType = null;
		String itemsType = null;
		boolean isShowMobTips = false;
		
		Map<String, Object> returnData = null;
		// The page type selects which node property holds the form key and whether the mobile tips
		// label is shown.
		if(MOBILE.equals(openPageType)) {
			formKeyType = FORMKEYTYPE_MOBILE;
			itemsType = ITEMSTYPE_MOBILE;
			isShowMobTips = true;
		} else {
			formKeyType = FORMKEYTYPE_PC;
			itemsType = ITEMSTYPE_PC;
		}
		this.getView().setVisible(isShowMobTips, new String[] { LABEL_MOB_TIPS });
		
		@SuppressWarnings("unchecked")
		Map<String,Object> extendData = (Map<String, Object>)params.getCustomParam("context");
		@SuppressWarnings("unchecked")
		Map<String, Object> nodeProperties = (Map<String, Object>) extendData.get("nodeProperties");
		Object formKey = nodeProperties.get(formKeyType);
		// With no form key, the user is told to choose a page and the view is closed; null is
		// returned so the caller skips filling the grids.
		if(null==formKey){
			this.getView().showMessage(ResManager.loadKDString("请选择相关的显示页面。","BillPageAttributeConfigPlugin_3", "bos-wf-formplugin", new Object[0]));
			this.getView().close();
		} else{
			returnData = new HashMap<>();
			
			String formKeyText = (String)nodeProperties.get("formKeyText");
			// The display text and form key are cached here and read back by getSubmitData as
			// pagename and pagenumber.
			this.getPageCache().put(FORM_KEY_TEXT, formKeyText);
			this.getPageCache().put(FORMKEYTYPE_PC, (String)formKey);
			
			//修改字段是否生效
			String entityName = nodeProperties.get("entityName").toString();
			// The entityNumber node property must be present, since toString is called on it
			// directly.
			String entityNumber = nodeProperties.get("entityNumber").toString();
			//当字段配置可修改且不是概要页面时才显示是否可编辑列
			Boolean isFieldModified = DesignerModelUtil.getBooleanValue(nodeProperties.get("billSetting.fieldModified")) && !"billSummary".equals(formKey);
			FieldEdit fe = (FieldEdit)this.getControl(MODIFY);
			fe.setEnable("", isFieldModified, -1);
			

			returnData.put(TRUEFORMKEY, formKey);
			returnData.put(ENTITYNUMBER, entityNumber);
		}
		return returnData;
	}
	
	@Override
	public void click(EventObject evt) {
		Button btn = (Button)evt.getSource();
		// The key is lower-cased, so the button keys match these cases regardless of case.
		switch (btn.getKey().toLowerCase()){
		case "btn_submit":
			this.submitData();
			break;
		case "btn_cancel":
			this.cancelData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the cached page keys and closes without returning data, so the parent gets nothing.
	 */
	private void cancelData(){
		this.getPageCache().remove(FORM_KEY_TEXT);
		this.getPageCache().remove(FORMKEYTYPE_PC);
		this.getView().close();
	}
	/**
	 * @Description 节点页面提交时，封装字段、按钮和生命周期的配置信息并返回给父页面。
	 */
	private void submitData() {
		
		List<HashMap<String, Object>> list = new ArrayList<>();
		IDataModel model = this.getModel();
		
		//提交字段信息
		getSubmitData(model, list, SETTINGENTITY);
				
		//提交按钮信息	
		getSubmitData(model, list, SETTINGENTITY_BTN);
		//提交生命周期信息
		getSubmitData(model, list, SETTINGENTITY_LI);		
		
		// The cached page keys are removed only after the rows are built, because getSubmitData
		// reads them into every entry.
		this.getPageCache().remove(FORM_KEY_TEXT);
		this.getPageCache().remove(FORMKEYTYPE_PC);
		Map<String, Object> param = new HashMap<>();
		param.put("id", list);
		// "id" carries the raw settings list, and "name" carries the same list converted by the
		// "wf_billpageattrcfg" alias converter.
		param.put("name", AliasConverterFactory.create("wf_billpageattrcfg").convert(list));
		this.getView().returnDataToParent(param);
		this.getView().close();
	}

	private void getSubmitData(IDataModel model, List<HashMap<String, Object>> list, String entityName) {
		
		HashMap<String, Object> billEnableConfigMap = null;
		Object fieldname = null;
		Object fieldnumber = null;
		String id = null;
		// modify is local to each call and is set only for field rows, so button and lifecycle
		// rows always submit modify as FALSE.
		Boolean hide = Boolean.FALSE;
		Boolean modify = Boolean.FALSE;
		
		DynamicObject settingResultObj = null;
		int settingResultCount = model.getEntryRowCount(entityName);
		for (int i = 0; i < settingResultCount; i++) {
			
			if(SETTINGENTITY.equals(entityName)) {
				hide = Boolean.FALSE;
				modify = Boolean.FALSE;
			} else if (SETTINGENTITY_BTN.equals(entityName)) {
				hide = Boolean.TRUE;
			} else if(SETTINGENTITY_LI.equals(entityName)) {
				hide = Boolean.TRUE;
			}
			
			billEnableConfigMap = new HashMap<>();
			settingResultObj = model.getEntryRowEntity(entityName, i);
			if(SETTINGENTITY.equals(entityName)) {
				id = settingResultObj.getString("fieldid");
				fieldname = settingResultObj.get(FIELDNAME);
				fieldnumber = settingResultObj.get(FIELDNUMBER);
				// A field's hide is TRUE or null, never FALSE; the filter below checks for null
				// before unboxing it.
				hide = DesignerModelUtil.getBooleanValue(settingResultObj.get("hide")) ? Boolean.TRUE : null;
				modify = DesignerModelUtil.getBooleanValue(settingResultObj.get(MODIFY));
			}
			if (SETTINGENTITY_BTN.equals(entityName)) {
				id = settingResultObj.getString("btnid");
				fieldname = settingResultObj.get("btnname");
				fieldnumber = settingResultObj.get("btnnumber");
				hide = DesignerModelUtil.getBooleanValue(settingResultObj.get("btnhide"));
			}
			if(SETTINGENTITY_LI.equals(entityName)) {
				id = settingResultObj.getString("liid");
				fieldname = settingResultObj.get("liname");
				fieldnumber = settingResultObj.get("linumber");
				// Converts the lifecycle grid's visibility back into hide, the inverse of how
				// setBillInfo wrote it.
				hide = !DesignerModelUtil.getBooleanValue(settingResultObj.get("livisible"));
			}
			//不提交默认值
			if(modify ||(null != hide && hide && SETTINGENTITY.equals(entityName)) || SETTINGENTITY_BTN.equals(entityName) || SETTINGENTITY_LI.equals(entityName)){
				billEnableConfigMap.put("hide", hide);
				billEnableConfigMap.put("modify", modify);
				// Keeps the id loaded from saved settings, or generates a new list-element id with
				// the prefix "pageAttrConfig".
				billEnableConfigMap.put("id", WfUtils.isNotEmpty(id) ? id  : BpmnDiffUtil.getListElementId("pageAttrConfig"));
				
				billEnableConfigMap.put(FIELDNAME, fieldname);
				billEnableConfigMap.put(FIELDNUMBER, fieldnumber);
				billEnableConfigMap.put("pagename", this.getPageCache().get(FORM_KEY_TEXT));
				billEnableConfigMap.put("pagenumber", this.getPageCache().get(FORMKEYTYPE_PC));
				list.add(billEnableConfigMap);
			}
			// Resets the id so the next row cannot reuse it.
			id = null;
		}
	}

	/**
	 * Returns the same array that getBillInfoMap checks numbers against.
	 */
	public static String[] getBlackControlCodes() {
		return BLACKCONTROLCODES;
	}

	/**
	* @Description: 处理元数据为空的异常
	* @param openPageType  打开的页面类型：PC还是移动
	 */
	private void dealExpectionForMetadataEmpty(Object openPageType) {
		// Always throws a KDBizException, passing the localized label for the page type as the
		// message argument; callers rely on it never returning.
		String tipsPageType = null;
		if(MOBILE.equals(openPageType)) {
			tipsPageType = ResManager.loadKDString("单据移动表单","BillPageAttributeConfigPlugin_4", "bos-wf-formplugin", new Object[0]);
		} else {
			tipsPageType = ResManager.loadKDString("单据表单","BillPageAttributeConfigPlugin_5", "bos-wf-formplugin", new Object[0]);
		}
		throw new KDBizException(WFErrorCode.billPageAttributeConfigErrorForMetadataNotExist(), new Object[]{tipsPageType});
	}
}
