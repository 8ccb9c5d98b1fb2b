/*
 * Backs a dialog that edits one stored workflow settings record per bill entity: a subject
 * expression and its display name for PC and for mobile, the PC and mobile pages, a main-field
 * multi-select and a reference-organization combo. A custom parameter "type" of "update" loads an
 * existing record by pkId; otherwise the user picks an entity, whose result arrives in
 * closedCallBack and may lead to a prompt whose Yes answer, handled in confirmCallBack, loads that
 * entity's existing record. Because each event is a separate server call, state lives in the page
 * cache: the chosen entity id and number, the insert flag, the entity number for the organization
 * combo, and per-entity JSON copies of the field map and field tree. OK checks the save permission
 * and required fields, copies the model into the record and saves or updates it; OK and cancel
 * both clear the cached id and number and close the view.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.BillSubjectUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * confirmCallBack from IConfirmCallBack loads an entity's existing settings when the user answers
 * Yes to the prompt raised in setPageDataByEntraBill.
 */
public class BillFlowAttrSettingsPlugin extends AbstractListPlugin implements IConfirmCallBack {

	/**
	 * Used only to log failures while computing subject samples.
	 */
	protected Log logger = LogFactory.getLog(this.getClass());

	protected static final String ENTRA_BILL_NAME = "entrabillname";
	private static final String CUSTOMSUBJECT = "customsubject";
	private static final String SV_CUSTOMSUBJECT = "sv_customsubject";
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String SAMPLE = "sample";
	private static final String PC_PAGE_COMBO = "pcpagecombo";
	private static final String MOB_PAGE_COMBO = "mobpagecombo";
	private static final String CUSTOMSUBJECT_MOB = "customsubject_mob";
	private static final String SV_CUSTOMSUBJECT_MOB = "sv_customsubject_mob";
	private static final String SAMPLE_MOB = "sample_mob";
	private static final String MAINFIELD_COMBO = "mainfield";
	private static final String TYPE_UPDATE = "update";
	protected static final String ENTRA_BILL_ID = "entrabillid";
	protected static final String ENTRA_BILL_NUMBER = "entrabillnumber";
	/**
	 * Page cache key holding "true" or "false"; it picks save or update on OK and decides whether
	 * clicking the entity field opens the picker.
	 */
	private static final String ISINSERT = "isInsert";
	/**
	 * Joins page id and name into one combo value, e.g. id "p1" and name "A" give "p1_split_A";
	 * setBillSubjectModelEntityData splits it back.
	 */
	private static final String SPLITCHAR = "_split_";
	private static final String SAVEPERMISSION = "0=KX5+QVF5+R";
	private static final String REFERORGANIZATION = "referorganization";

	@Override
	public void initialize() {
		// click has a case only for the entity field, the two subject fields and the two buttons;
		// the other registered keys reach its default branch.
		this.addClickListeners(new String[] { ENTRA_BILL_NAME, SV_CUSTOMSUBJECT, PC_PAGE_COMBO, BTN_OK, BTN_CANCEL,
				SV_CUSTOMSUBJECT_MOB, MAINFIELD_COMBO, MOB_PAGE_COMBO });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// Any value other than "update", including a missing one, leaves the dialog in insert
		// mode.
		String type = (String) customParams.get("type");
		Boolean isInsert = Boolean.TRUE;
		if (TYPE_UPDATE.equals(type)) {
			String pkId = (String) customParams.get("pkId");
			try {
				// If this lookup or the fill-in below throws a handled error code, isInsert stays
				// TRUE, so the dialog falls back to insert mode after the message is shown.
				BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubjectByPkid(pkId);
				setPageData(entity);
				setReferOrganizationCombo(entity);
				getModel().setValue(ENTRA_BILL_NAME, entity.getBillName());
				// In update mode the entity cannot be changed, because the record is keyed by the
				// cached bill id.
				getView().setEnable(Boolean.FALSE, new String[] { ENTRA_BILL_NAME });
				isInsert = Boolean.FALSE;
			} catch (KDException ex) {
				if (WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {
					getView().showMessage(ex.getMessage());
				} else if (WFErrorCode.metaNotFoundError().equals(ex.getErrorCode())
						|| WFErrorCode.entityMetaDataNotExistError().equals(ex.getErrorCode())) {
					getView()
							.showErrorNotification(
									ResManager.loadKDString("打开单据流程属性设置失败，原因：", "BillFlowAttrSettingsPlugin_9",
											"bos-wf-formplugin", new Object[0])
											+ ex.getMessage());
				} else {
					// Error codes other than the three handled ones propagate to the caller.
					throw ex;
				}
			}
		}
		AdvContainer subjectDesc = (AdvContainer) getView().getControl("subjectdesc");
		subjectDesc.setCollapse(false);
		AdvContainer otherDesc = (AdvContainer) getView().getControl("otherdesc");
		otherDesc.setCollapse(false);

		// Stored as text and read back with Boolean.parseBoolean in click and showSubmitFunc.
		getPageCache().put(ISINSERT, isInsert.toString());
	}

	/**
	 * Caches id and number first because later subject editing and saving read them from the page
	 * cache, then fills both subject sections, the page combos with the saved form keys
	 * preselected, and the main-field list with the saved selection.
	 */
	protected void setPageData(BillSubjectModelEntity entity) {
		String entityId = entity.getBillId();
		String entityNumber = entity.getEntityNumber();
		String formKey = entity.getFormKey();
		String mobileFormKey = entity.getMobileFormKey();

		Map<String, Object> evtData = new HashMap<String, Object>();
		evtData.put("id", entityId);
		evtData.put("number", entityNumber);

		setEntryInfoCache(evtData);
		setBillSubjectInfo(entity);

		// 获取Combo下拉框数据
		showComboData(entityId, entityNumber, formKey, mobileFormKey);
		showComboMainFieldData(entity.getEntityNumber(), entity.getMainField());
	}

	/**
	 * Both "id" and "number" must be present; toString on a missing entry throws.
	 */
	private void setEntryInfoCache(Map<String, Object> evtData) {
		getPageCache().put(ENTRA_BILL_ID, evtData.get("id").toString());
		getPageCache().put(ENTRA_BILL_NUMBER, evtData.get("number").toString());
	}

	private void setBillSubjectInfo(BillSubjectModelEntity entity) {
		setBillSubjectInfoForPC(entity);
		setBillSubjectInfoForMOB(entity);
	}

	/**
	 * Fills the PC subject only when its display name is non-empty; the raw subject JSON goes into
	 * the hidden CUSTOMSUBJECT field and SAMPLE is computed from the first array element whose
	 * type is "expression" and whose customSubject is non-empty. If no such element exists, SAMPLE
	 * is left unchanged.
	 */
	private void setBillSubjectInfoForPC(BillSubjectModelEntity entity) {
		String entityId = entity.getBillId();
		ILocaleString billSubjectName = entity.getBillSubjectName();
		ILocaleString billSubject = entity.getBillSubject();
		// 设置自定义主题输入框
		if (billSubjectName != null && WfUtils.isNotEmpty(billSubjectName.getLocaleValue())) {
			getModel().setValue(SV_CUSTOMSUBJECT, billSubjectName.getLocaleValue());
			if (billSubject != null) {
				String billSubjectLocale = billSubject.getLocaleValue();
				getModel().setValue(CUSTOMSUBJECT, billSubjectLocale);
				try {
					if (WfUtils.isNotEmpty(billSubjectLocale)) {
						// Any exception while parsing or casting the elements, or while computing
						// the sample, sends control to the catch, which retries the sample from
						// the whole raw string and only logs a second failure.
						JSONArray billSubjectArray = SerializationUtils.fromJsonString(billSubjectLocale,
								JSONArray.class);
						for (Object object : billSubjectArray) {
							if (object != null) {
								String type = (((HashMap<String, String>) object).get("type"));
								String customSubject = (((HashMap<String, String>) object)
										.get("customSubject"));
								// 当主题类型为expression表达式时，有无生成样例不用判断，可直接填入字段值，若返回为空，则为空
								if ("expression".equals(type) && WfUtils.isNotEmpty(customSubject)) {
									getModel().setValue(SAMPLE,
											BillSubjectUtil.getSample(entityId, customSubject,
													this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
									// 找到第一个有效的表达式则退出循环
									return;
								}

							}
						}
					}
				} catch (Exception e) {
					try {
						getModel().setValue(SAMPLE, BillSubjectUtil.getSample(entityId, billSubjectLocale,
								this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
					} catch (Exception e1) {
						logger.error(WfUtils.getExceptionStacktrace(e1));
					}
				}
			}
		}
	}

	/**
	 * Mirrors the PC variant for the mobile fields, except that the string is parsed without an
	 * emptiness check, so an empty or unparsable value goes straight to the same whole-string
	 * fallback.
	 */
	private void setBillSubjectInfoForMOB(BillSubjectModelEntity entity) {
		String entityId = entity.getBillId();
		ILocaleString billSubjectMobName = entity.getBillSubjectMobName();
		ILocaleString billSubjectMob = entity.getBillSubjectMob();
		// 设置自定义主题输入框
		if (billSubjectMobName != null && WfUtils.isNotEmpty(billSubjectMobName.getLocaleValue())) {
			getModel().setValue(SV_CUSTOMSUBJECT_MOB, billSubjectMobName.getLocaleValue());
			if (billSubjectMob != null) {
				String billSubjectMobLocale = billSubjectMob.getLocaleValue();
				getModel().setValue(CUSTOMSUBJECT_MOB, billSubjectMobLocale);
				try {
					JSONArray billSubjectMobArray = SerializationUtils.fromJsonString(billSubjectMobLocale,
							JSONArray.class);
					for (Object object : billSubjectMobArray) {
						if (object != null) {
							String type = (((HashMap<String, String>) object).get("type"));
							String customSubject = (((HashMap<String, String>) object).get("customSubject"));
							if ("expression".equals(type) && WfUtils.isNotEmpty(customSubject)) {
								getModel().setValue(SAMPLE_MOB,
										BillSubjectUtil.getSample(entityId, customSubject, this.getFieldMap(entityId),
												this.getTreeRoot(entityId), null));
								// 找到第一个有效的表达式则退出循环
								return;
							}
						}
					}
				} catch (Exception e) {
					try {
						getModel().setValue(SAMPLE_MOB, BillSubjectUtil.getSample(entityId, billSubjectMobLocale,
								this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
					} catch (Exception e1) {
						logger.error(WfUtils.getExceptionStacktrace(e1));
					}
				}
			}
		}
	}

	/**
	 * PC pages are fetched by the "BillFormModel" type; the mobile list is derived from those PC
	 * items by BillPagePluginUtil, which also picks the mobile preselection from the saved mobile
	 * form key.
	 */
	private void showComboData(String entityId, String entityNumber, String formKey, String mobileFormKey) {
		String type = "BillFormModel";
		List<Map<String, Object>> items = getComboData(entityId, type);
		this.showFinalComboData(formKey, items, PC_PAGE_COMBO);
		List<Map<String, Object>> itemsForMob = BillPagePluginUtil.getBillPagesForMob(items, entityId, true, entityNumber,
				mobileFormKey);
		this.showFinalComboData(BillPagePluginUtil.getMobileSelectedKey(itemsForMob, mobileFormKey), itemsForMob, MOB_PAGE_COMBO);
	}

	private List<Map<String, Object>> getComboData(String entityId, String formModel) {
		return getWFService().getManagementService().getBillPageByType(entityId, formModel);
	}

	/**
	 * An empty list leaves the combo untouched. With items p1/A and p2/B and no form key, the
	 * first id "p1" is chosen and the value becomes "p1_split_A"; a form key matching no item
	 * gives its key followed by "_split_" with an empty name.
	 */
	private void showFinalComboData(String formKey, List<Map<String, Object>> items, String comboName) {
		if (items.isEmpty()) {
			return;
		}
		List<ComboItem> comboItems = new ArrayList<ComboItem>(items.size());
		ComboItem comboItem = null;
		LocaleString localeString = null;
		String selectValue = "";
		String selectName = "";
		if (WfUtils.isEmpty(formKey)) {
			selectValue = (String) items.get(0).get("id");
		} else {
			selectValue = formKey;
		}
		for (Map<String, Object> map : items) {
			// The first item whose id matches supplies the name; later duplicates do not overwrite
			// it.
			if (WfUtils.isEmpty(selectName) && selectValue.equals(map.get("id"))) {
				selectName = (String) map.get("name");
			}
			comboItem = new ComboItem();
			localeString = new LocaleString();
			localeString.setLocaleValue((String) map.get("name"));
			comboItem.setCaption(localeString);
			comboItem.setValue((String) map.get("id") + SPLITCHAR + (String) map.get("name"));
			comboItems.add(comboItem);
		}
		ComboEdit operation = (ComboEdit) getControl(comboName);
		operation.setComboItems(comboItems);
		this.getView().getModel().setValue(comboName, selectValue + SPLITCHAR + selectName);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		String formId = null;
		boolean isinsert = Boolean.parseBoolean(getPageCache().get(ISINSERT));
		switch (key) {
		case ENTRA_BILL_NAME:
			// The entity picker opens only in insert mode; its result returns to closedCallBack
			// with this key as the action id.
			if (isinsert)
				DesignerModelUtil.openSelectEntitiesPage(getView(), this, key);
			break;
		case SV_CUSTOMSUBJECT:
		case SV_CUSTOMSUBJECT_MOB:
			formId = "wf_tasksubject";
			showPageByFormId(formId, key);
			break;
		case BTN_OK:
			showSubmitFunc();
			break;
		case BTN_CANCEL:
			showCancelFunc();
			break;
		default:
			break;
		}
	}

	/**
	 * For the subject editor, an entity must be chosen first; otherwise a three-second tip is
	 * shown and no form opens. The close callback carries the clicked key, so closedCallBack knows
	 * whether the PC or the mobile subject was edited.
	 */
	private void showPageByFormId(String formId, String key) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formId);
		parameter.setShowTitle(false);
		if ("wf_tasksubject".equals(formId)) {
			String entityName = (String) getModel().getValue(ENTRA_BILL_NAME);
			if (WfUtils.isEmpty(entityName)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择单据类型!", "BillFlowAttrSettingsPlugin_2",
						"bos-wf-formplugin", new Object[0]), 3000);
				return;
			}
			parameter.setCustomParam("openType", "billAttribute");
			parameter.setCustomParam("entityId", getPageCache().get(ENTRA_BILL_ID));
			parameter.setCustomParam("entityNumber", getPageCache().get(ENTRA_BILL_NUMBER));
			// The editor receives the current JSON of the subject being edited, PC or mobile.
			if (SV_CUSTOMSUBJECT.equals(key))
				parameter.setCustomParam("value", getModel().getValue(CUSTOMSUBJECT));
			else
				parameter.setCustomParam("value", getModel().getValue(CUSTOMSUBJECT_MOB));
			parameter.setShowTitle(true);
			parameter.setCaption(ResManager.loadKDString("单据主题", "BillFlowAttrSettingsPlugin_8", "bos-wf-formplugin", new Object[0]));
		}
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		getView().showForm(parameter);
	}

	/**
	 * Permission is checked for the current user before anything is read. A null entity from
	 * setBillSubjectModelEntityData means validation failed and was already reported, so the
	 * dialog stays open; the dialog closes only after a successful save or update.
	 */
	private void showSubmitFunc() {
		// 校验保存权限
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", "wf_billsubjectmodel", SAVEPERMISSION)) {
			getView().showTipNotification(ResManager.loadKDString("您没有保存的操作权限。", "WorkflowDesignerIDEPlugin_21",
					"bos-wf-formplugin", new Object[0]));
			return;
		}

		boolean isinsert = Boolean.parseBoolean(getPageCache().get(ISINSERT));
		if (isinsert) {
			BillSubjectModelEntity entity = setBillSubjectModelEntityData(null);
			// 若新增数据时数据不完整，则返回null，同时不保存和不提交，同时给出提示
			if (null == entity)
				return;
			getWFService().getRepositoryService().saveBillSubject(entity);
		} else {
			String billId = getPageCache().get(ENTRA_BILL_ID);
			// The update path reloads the stored record by the cached bill id and overwrites its
			// fields from the model.
			BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubject(billId);
			entity = setBillSubjectModelEntityData(entity);
			// 若数据不完整，则返回null，同时不保存和不提交，同时给出提示
			if (null == entity)
				return;
			getWFService().getRepositoryService().updateBillSubject(entity);
		}
		showCancelFunc();
	}

	private void showCancelFunc() {
		deletePageCache();
		getView().close();

	}

	/**
	 * Only the entity name and the PC subject name are required; the mobile subject, pages, main
	 * field and organization may be empty. The bill name is rebuilt from the cached entity number
	 * and id, not taken from the visible field.
	 */
	protected BillSubjectModelEntity setBillSubjectModelEntityData(BillSubjectModelEntity entity) {
		String entraBillName = (String) getModel().getValue(ENTRA_BILL_NAME);
		String svCustomSubject = (String) getModel().getValue(SV_CUSTOMSUBJECT);
		String customSubject = (String) getModel().getValue(CUSTOMSUBJECT);

		String svCustomSubjectMob = (String) getModel().getValue(SV_CUSTOMSUBJECT_MOB);
		String customSubjectMob = (String) getModel().getValue(CUSTOMSUBJECT_MOB);
		String mainField = (String) getModel().getValue(MAINFIELD_COMBO);
		String referOrganization = (String) getModel().getValue(REFERORGANIZATION);

		String msg = this.validate(entraBillName, svCustomSubject);
		if (msg != null) {
			getView().showErrorNotification(msg);
			return null;
		}

		String formKeyValue = (String) getModel().getValue(PC_PAGE_COMBO);
		String formKey = null;
		String formKeyName = null;
		// A value must split into exactly two parts: "p1_split_A" gives key "p1" and name "A",
		// while "p1_split_" splits to just ["p1"] because trailing empty parts are dropped, so
		// both key and name stay null.
		if (!WfUtils.isEmpty(formKeyValue) && formKeyValue.split(SPLITCHAR).length == 2) {
			formKey = formKeyValue.split(SPLITCHAR)[0];
			formKeyName = formKeyValue.split(SPLITCHAR)[1];
		}
		String mobileFormKeyValue = (String) getModel().getValue(MOB_PAGE_COMBO);
		String mobileFormKey = null;
		String mobileFormKeyName = null;
		if (!WfUtils.isEmpty(mobileFormKeyValue) && mobileFormKeyValue.split(SPLITCHAR).length == 2) {
			mobileFormKey = mobileFormKeyValue.split(SPLITCHAR)[0];
			mobileFormKeyName = mobileFormKeyValue.split(SPLITCHAR)[1];
		}

		if (null == entity)
			entity = new BillSubjectModelEntityImpl();
		String billId = getPageCache().get(ENTRA_BILL_ID);
		entity.setBillId(billId);
		String entityNumber = getPageCache().get(ENTRA_BILL_NUMBER);
		entity.setBillName(WfUtils.getEntityName(entityNumber, billId));
		entity.setBillSubjectName(WfUtils.getMultiLangValue(svCustomSubject));
		entity.setBillSubject(WfUtils.getMultiLangValue(customSubject));
		entity.setEntityNumber(entityNumber);
		entity.setFormKey(formKey);
		// Page names are cut to at most 255 characters before being stored.
		entity.setFormKeyName(WfUtils.getMultiLangValue(WfUtils.subStringForMax(formKeyName, 255)));
		entity.setMobileFormKey(mobileFormKey);
		entity.setMobileFormKeyName(
				WfUtils.getMultiLangValue(WfUtils.subStringForMax(mobileFormKeyName, 255)));
		entity.setBillSubjectMobName(WfUtils.getMultiLangValue(svCustomSubjectMob));
		entity.setBillSubjectMob(WfUtils.getMultiLangValue(customSubjectMob));
		entity.setMainField(mainField);
		entity.setReferOrganization(referOrganization);
		return entity;
	}

	/**
	 * Returns the first missing-field message, checking the entity name before the subject name;
	 * null means the input passes.
	 */
	protected String validate(String entraBillName, String svCustomSubject) {
		if (WfUtils.isEmpty(entraBillName))
			return ResManager.loadKDString("实体名称不能为空！", "BillFlowAttrSettingsPlugin_7", "bos-wf-formplugin", new Object[0]);
		else if (WfUtils.isEmpty(svCustomSubject))
			return ResManager.loadKDString("单据主题不能为空！", "BillFlowAttrSettingsPlugin_4", "bos-wf-formplugin", new Object[0]);
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// No return data means the child form closed without a result, and nothing changes.
		if (evt.getReturnData() != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> evtData = (Map<String, Object>) evt.getReturnData();
			String actionId = evt.getActionId();
			switch (actionId) {
			case ENTRA_BILL_NAME:
				setPageDataByEntraBill(evtData);
				// Must be cached before setReferOrganizationCombo(null), which reads this key when
				// no entity is passed.
				getPageCache().put("entityNumberForOrg", evtData.get("number").toString());
				// Rebuilds the organization combo for the newly picked entity, defaulting to its
				// first item even while the load prompt may still be open.
				this.setReferOrganizationCombo(null);
				break;
			case SV_CUSTOMSUBJECT:
			case SV_CUSTOMSUBJECT_MOB:
				String entityId = getPageCache().get(ENTRA_BILL_ID);
				String sampleEvtData=(String) evtData.get(SAMPLE);
				Map<String,String> sampleMap=new HashMap<>();
				sampleMap.put(SAMPLE, sampleEvtData);
				// The returned "sample" text is the expression, and it is also passed in a map
				// under the same key when computing the displayed sample.
				String sample = BillSubjectUtil.getSample(entityId, sampleEvtData, this.getFieldMap(entityId), this.getTreeRoot(entityId),sampleMap);
				String billSubjectName = (String) evtData.get("subjectShowname");
				if (WfUtils.isEmpty(billSubjectName)) {
					List<Map<String, Object>> billSubjectList = (List<Map<String, Object>>) evtData.get("billSubject");
					if (billSubjectList != null && !billSubjectList.isEmpty()) {
						Map<String, Object> billSubject = billSubjectList.get(0);
						// String.valueOf turns a missing customSubject into the text "null".
						billSubjectName = String.valueOf(billSubject.get("customSubject"));
					}
				}
				this.getModel().setValue(actionId, billSubjectName);
				String key = "";
				if (SV_CUSTOMSUBJECT.equals(actionId)) {
					key = CUSTOMSUBJECT;
					getModel().setValue(SAMPLE, sample);
				} else {
					key = CUSTOMSUBJECT_MOB;
					getModel().setValue(SAMPLE_MOB, sample);
				}
				// The subject list is kept as JSON in the hidden field for saving and for
				// reopening the editor; a null list clears it.
				Object billSubject = evtData.get("billSubject");
				if (billSubject != null)
					getModel().setValue(key, SerializationUtils.toJsonString(billSubject));
				else
					getModel().setValue(key, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses the passed record's entity number, otherwise the cached one; if no entity type is found
	 * the combo is left as it was. The default is the record's saved organization in update mode,
	 * otherwise the first item, or null when there are no items.
	 */
	private void setReferOrganizationCombo(BillSubjectModelEntity entity) {
		String entityNumber = null;
		String entityNumberForOrg = getPageCache().get("entityNumberForOrg");
		if (entity != null) {
			entityNumber = entity.getEntityNumber();
		} else if (WfUtils.isNotEmpty(entityNumberForOrg)) {
			entityNumber = entityNumberForOrg;
		}
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entityNumber);
		if (mainEntity == null)
			return;
		String namePrefix = ResManager.loadKDString("单据-", "PartRelationPlugin_1", "bos-wf-formplugin", new Object[0]);
		List<ComboItem> orgItems = new ArrayList<>();
		this.getBasedataPropOrg(mainEntity, namePrefix, orgItems);
		ComboEdit referOrganizationControl = (ComboEdit) getControl(REFERORGANIZATION);
		referOrganizationControl.setComboItems(orgItems);
		String defultValue = null;
		if (entity != null) {
			defultValue = entity.getReferOrganization();
		} else if (!orgItems.isEmpty()) {
			defultValue = orgItems.get(0).getValue();
		}
		getView().getModel().setValue(REFERORGANIZATION, defultValue);
	}

	/**
	 * Collects every single or multi basedata property whose base entity is "bos_org", in the
	 * order of getProperties, except those named "modifier" or "auditor".
	 */
	private void getBasedataPropOrg(MainEntityType mainEntity, String namePrefix, List<ComboItem> orgItems) {
		Set<String> usersNeedIgnore = new HashSet<>();
		usersNeedIgnore.add("modifier");
		usersNeedIgnore.add("auditor");
		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			boolean condition = (prop instanceof BasedataProp
					&& "bos_org".equals(((BasedataProp) prop).getBaseEntityId()))
					|| (prop instanceof MulBasedataProp && "bos_org".equals(((MulBasedataProp) prop).getBaseEntityId()));
			if (condition) {
				this.addOrgItems(prop, usersNeedIgnore, namePrefix, orgItems);
			}
		}
	}

	/**
	 * Builds one combo item, e.g. a property "org" shown as "Org" gives the caption prefix plus
	 * "Org" and the value "ENTI_org"; an empty display name leaves just the prefix.
	 */
	private void addOrgItems(IDataEntityProperty prop, Set<String> usersNeedIgnore, String namePrefix,
			List<ComboItem> orgItems) {
		String valuePrefix = "ENTI_";
		String value = prop.getName();
		if (usersNeedIgnore.contains(value)) {
			return;
		}
		LocaleString name = prop.getDisplayName();
		String orignalName = name.getLocaleValue();
		String newName = namePrefix + (WfUtils.isNotEmpty(orignalName) ? orignalName : "");
		String newValue = valuePrefix + value;
		orgItems.add(new ComboItem(new LocaleString(newName), newValue));
	}

	private void setPageDataByEntraBill(Map<String, Object> evtData) {
		// Caches the picked id and number first, so confirmCallBack can reload the record by the
		// cached id.
		this.setEntryInfoCache(evtData);
		String billId = evtData.get("id").toString();
		BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubject(billId);
		if (null == entity) {
			// 没有数据,设置实体名称
			getModel().setValue(ENTRA_BILL_NAME, evtData.get("name"));
			// With no stored record, the combos get their defaults: first PC page, derived mobile
			// selection and no main field selected.
			showComboData(evtData.get("id").toString(), evtData.get("number").toString(), null, null);
			showComboMainFieldData(evtData.get("number").toString(), "");
		} else {
			// 有数据
			getView().showConfirm(
					ResManager.loadKDString("当前单据类型已设置流程属性，是否取出修改？", "BillFlowAttrSettingsPlugin_6",
							"bos-wf-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setPageDataByEntraBill"));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Only Yes loads the record; it then switches the dialog to update mode and locks the
		// entity field, just as afterCreateNewData does for an update.
		if (MessageBoxResult.Yes.equals(evt.getResult())) {
			String billId = getPageCache().get(ENTRA_BILL_ID);
			BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubject(billId);
			setPageData(entity);
			getModel().setValue(ENTRA_BILL_NAME, entity.getBillName());
			getPageCache().put(ISINSERT, "false");
			getView().setEnable(Boolean.FALSE, new String[] { ENTRA_BILL_NAME });
		}
	}

	/**
	 * Only the entity id and number are removed; the field map and tree caches stay, and ISINSERT
	 * is removed in beforeClosed.
	 */
	private void deletePageCache() {
		getPageCache().remove(ENTRA_BILL_ID);
		getPageCache().remove(ENTRA_BILL_NUMBER);
	}

	/**
	 * The tree is cached per entity as JSON under entityId + "treeRoot"; later calls deserialize
	 * it instead of rebuilding it with BillSubjectUtil.
	 */
	public TreeNode getTreeRoot(String entityId) {
		if (getPageCache().get(entityId + "treeRoot") != null) {
			return SerializationUtils.fromJsonString(getPageCache().get(entityId + "treeRoot"),
					TreeNode.class);
		}
		TreeNode root = BillSubjectUtil.getTreeRoot(entityId);
		getPageCache().put(entityId + "treeRoot", SerializationUtils.toJsonString(root));
		return root;
	}

	/**
	 * Returns the field map as a JSON string, built once per entity and cached under entityId +
	 * "map".
	 */
	public String getFieldMap(String entityId) {
		if (getPageCache().get(entityId + "map") == null) {
			Map<String, Object> fieldMap = BillSubjectUtil.getFieldsMap(entityId);
			String jsonMap = SerializationUtils.toJsonString(fieldMap);
			getPageCache().put(entityId + "map", jsonMap);
			return jsonMap;
		}
		return getPageCache().get(entityId + "map");
	}

	protected WorkflowService getWFService() {
		// The service is looked up again on every call rather than held in a field.
		return ServiceFactory.getService(WorkflowService.class);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Clears the insert flag so it does not carry over into a later use of the same page
		// cache.
		getPageCache().remove(ISINSERT);

	}

	/**
	 * Fills the main-field multi-select with the entity's fields in the iteration order of
	 * getAllFields, then selects the saved main field.
	 */
	private void showComboMainFieldData(String entityNumber, String mainField) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> fields = entityType.getAllFields();
		List<ComboItem> items = new ArrayList<ComboItem>();
		for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
			ComboItem item = new ComboItem();
			IDataEntityProperty fieldProp = entry.getValue();
			// Only fields whose parent has no name or is the entity itself qualify, and basedata,
			// multi basedata and attachment fields are skipped.
			if (fieldProp instanceof IFieldHandle
					&& (!WfUtils.isNotEmpty(fieldProp.getParent().getName())
							|| entityNumber.equals(fieldProp.getParent().getName()))
					&& !(fieldProp instanceof MulBasedataProp)) {
				if (!(fieldProp instanceof BasedataProp) && !(fieldProp instanceof AttachmentProp)) {
					item.setValue(fieldProp.getName());
					item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
					items.add(item);
				}
			}
		}
		MulComboEdit combox = (MulComboEdit) getControl(MAINFIELD_COMBO);
		combox.setComboItems(items);
		// An empty main field leaves the control's current value as it is.
		if (WfUtils.isNotEmpty(mainField)) {
			getModel().setValue(MAINFIELD_COMBO, mainField);
		}
	}
}
