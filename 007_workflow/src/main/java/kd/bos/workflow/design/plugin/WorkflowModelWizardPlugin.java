/*
 * Both wizards start from afterCreateNewData, which fills the form, optionally from the source
 * model named by "pkid". OK then runs save: it checks the entered fields and the repository for
 * the number, then either builds a fresh model or runs the copy command. The new id goes back to
 * the parent view and the page closes. getSourceModel reads the source from the repository on each
 * call, so afterCreateNewData and save each load it separately. Cancel only closes the page.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cmd.model.DuplicateAndSaveModelCmd;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * The new-model wizard (wf_modelwizard) and the copy wizard (wf_modelwizardduplicate, opened with
 * "pkid", the model to copy). OK makes the model, holding the default process (or a copy of the
 * source's) with the chosen organisation, and returns its id.
 */
public class WorkflowModelWizardPlugin extends AbstractWorkflowPlugin {

	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String ENTRABILL = "entrabill";
	private static final String ORGUNIT = "orgunit";
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK, BTN_CANCEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The current organisation is set first, so a new model keeps it and a copy replaces it
		// only when the source has its own organisation.
		getModel().setValue(ORGUNIT, RequestContext.get().getOrgId());
		ModelEntity source = getSourceModel();
		if (source == null) {
			return;
		}
		// Localised name and description are reduced to the current language's text; a source
		// without them leaves the field null.
		getModel().setValue(NAME, source.getName() == null ? null : source.getName().getLocaleValue());
		getModel().setValue(DESCRIPTION, source.getDescription() == null ? null : source.getDescription().getLocaleValue());
		getModel().setValue(ENTRABILL, source.getEntraBill());
		// A source without an organisation keeps the current organisation set above.
		if (WfUtils.isNotEmpty(source.getOrgUnitId())) {
			getModel().setValue(ORGUNIT, source.getOrgUnitId());
		}
		// The bill field is locked because duplicate copies the source's entrabill and entrabillid
		// and never reads this field.
		getView().setEnable(Boolean.FALSE, ENTRABILL);
	}

	/**
	 * Null means the new-model wizard, as "pkid" is only given to the copy wizard; otherwise the
	 * model is fetched by id on every call.
	 */
	private ModelEntity getSourceModel() {
		Object pkid = getView().getFormShowParameter().getCustomParam("pkid");
		return pkid == null ? null : getRepositoryService().getModel(WfUtils.getLongValueFromObj(pkid));
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_CANCEL.equals(key)) {
			getView().close();
		} else if (BTN_OK.equals(key)) {
			save();
		}
	}

	/**
	 * Values are trimmed, so a number typed as " A01 " is checked and saved as "A01".
	 */
	private String getText(String field) {
		Object value = getModel().getValue(field);
		return value == null ? null : value.toString().trim();
	}

	/**
	 * The organisation field may hold a loaded record or a bare id (afterCreateNewData sets a bare
	 * id); both give the same Long id.
	 */
	private Long getOrgUnitId() {
		Object org = getModel().getValue(ORGUNIT);
		return org instanceof DynamicObject ? WfUtils.getLongValueFromObj(((DynamicObject) org).getPkValue())
				: WfUtils.getLongValueFromObj(org);
	}

	private void save() {
		String number = getText(NUMBER);
		String name = getText(NAME);
		// Number, name and organisation are required before the repository is asked anything.
		if (WfUtils.isEmpty(number) || WfUtils.isEmpty(name) || WfUtils.isEmpty(getOrgUnitId())) {
			getView().showTipNotification(ResManager.loadKDString("请填写流程编码、名称和组织。", "WorkflowModelWizardPlugin_1", "bos-wf-formplugin"));
			return;
		}
		// The number becomes the model's key, so any existing model with that key blocks the save,
		// the copy's source included.
		List<ModelEntity> same = getRepositoryService().findModelsByFilters(new QFilter[] {new QFilter("key", "=", number)});
		if (same != null && !same.isEmpty()) {
			getView().showTipNotification(String.format(ResManager.loadKDString("流程编码%s已存在。", "WorkflowModelWizardPlugin_2", "bos-wf-formplugin"), number));
			return;
		}
		ModelEntity source = getSourceModel();
		Long id = source == null ? newModel(number, name) : duplicate(source, number, name);
		getView().returnDataToParent(id);
		getView().close();
	}

	/**
	 * The default workflow diagram's root cell gets the same number, name, description, bill and
	 * organisation as the entity, so the saved graph_json agrees with the model row. In the graph
	 * the organisation is stored as a string, and the bill's form id is looked up from its number.
	 * The id is read from the entity after saveModel.
	 */
	private Long newModel(String number, String name) {
		ModelEntity model = new ModelEntityImpl();
		model.setKey(number);
		model.setName(name);
		model.setDescription(getText(DESCRIPTION));
		model.setEntraBill(getText(ENTRABILL));
		model.setOrgUnitId(getOrgUnitId());
		model.setType(ModelType.AuditFlow.name());
		GraphModel graph = new GraphModel(GraphCodecUtils.MODELTYPE_WORKFLOW, GraphCodecUtils.convertBpmnModelToJSON(
				GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.MODELTYPE_WORKFLOW, null)));
		Map<String, Object> process = graph.getCellProperties(GraphModel.ROOT_ID);
		process.put("number", number);
		process.put("name", name);
		process.put("documentation", getText(DESCRIPTION));
		process.put("entraBill", getText(ENTRABILL));
		process.put("entraBillId", MetadataDao.getIdByNumber(getText(ENTRABILL), MetaCategory.Form));
		process.put("orgUnitId", String.valueOf(getOrgUnitId()));
		process.put("processType", ModelType.AuditFlow.name());
		process.put("bosVersion", WFEngineVersion.getVersion());
		Map<String, Object> resources = new HashMap<>();
		resources.put("graph_json", graph.getBpmnModelJson());
		getRepositoryService().saveModel(model, resources);
		return model.getId();
	}

	/**
	 * Only key, name, description and organisation come from the form; business, bill and
	 * application are taken from the source, and the command's result is the new model's id.
	 */
	private Long duplicate(ModelEntity source, String number, String name) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("key", number);
		properties.put("name", new OrmLocaleValue(name));
		properties.put("description", new OrmLocaleValue(getText(DESCRIPTION)));
		properties.put("orgunitid", getOrgUnitId());
		properties.put("businessid", source.getBusinessId());
		properties.put("entrabill", source.getEntraBill());
		properties.put("entrabillid", source.getEntraBillId());
		properties.put("applicationid", source.getApplicationId());
		return ((ServiceImpl) getRepositoryService()).getCommandExecutor()
				.execute(new DuplicateAndSaveModelCmd(source.getId(), properties));
	}
}
