/*
 * Copies an existing workflow model into a new, unpublished model together with a new copy of its
 * diagram resource. execute loads the source model and then calls insertBpmnxml before
 * insertModel, because the new model row must point at the new resource's id. The diagram copy
 * parses the source resource into a BpmnModel, builds a DuplicateModel that pairs the new key,
 * name, description, business id and org with the source's values, clones the model with it and
 * serializes the clone to JSON. The new key, names and other base properties come from the
 * duplicateProperties map that both steps read.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DuplicateAndSaveModelCmd implements Command<Long>, Serializable{
	
	private static final long serialVersionUID = 4988253582369413906L;

	private Long modelId;
	
	/**
	 * Marked transient, so it is not written when the command is serialized; a deserialized
	 * instance has a null map and execute rejects it.
	 */
	private transient Map<String, Object> duplicateProperties;
	
	/**
	 * 
	 * @param modelId 被复制的流程模型id
	 * @param duplicateProperties 新模型的基础属性
	 */
	public DuplicateAndSaveModelCmd(Long modelId, Map<String, Object> duplicateProperties) {
		super();
		this.modelId = modelId;
		this.duplicateProperties = duplicateProperties;
	}
	
	
	@Override
	public Long execute(CommandContext commandContext) {
		// Both the source id and the property map are required; either being null stops the copy
		// before anything is read or written.
		if (modelId == null || duplicateProperties == null) {
			throw new WFIllegalArgumentException("modelId is null");
		}
		ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId);
		// Only a ModelEntityImpl exposes the resource id needed for copying, so any other
		// implementation falls through and the method returns null without writing anything.
		if (modelEntity instanceof ModelEntityImpl) {
			Long bpmnxmlId = ((ModelEntityImpl) modelEntity).getBPMNXMLID();
			if (bpmnxmlId == null) {
				throw new WFIllegalArgumentException("resources is not setting!");
			}
			// The resource is inserted first so that its generated id can be stored on the new
			// model in insertModel.
			Long newBpmnxmlId = insertBpmnxml(commandContext, modelEntity);
			ModelEntity newModelEntity = insertModel(commandContext, modelEntity, newBpmnxmlId);
			// The localized format takes four values in order: new key, new id, source key, source
			// id.
			String log = String.format(ResManager.loadKDString("流程: %s[ID:%s] 复制自 流程: %s[ID:%s]", "DuplicateAndSaveModelCmd_1", "bos-wf-engine"), 
					newModelEntity.getKey(),newModelEntity.getId(),modelEntity.getKey(),modelEntity.getId());
			WfUtils.addLog("wf_model", ResManager.loadKDString("复制流程", "DuplicateAndSaveModelCmd_2", "bos-wf-engine"), log);
			return newModelEntity.getId();
		}
		return null;
	}
	
	/**
	 * Builds the old-to-new mapping that BpmnModel.copy uses to rewrite the diagram, taking new
	 * values from duplicateProperties and old values from the source entity.
	 */
	private DuplicateModel getDuplicateModel(ModelEntity modelEntity) {
		
		String key = (String) duplicateProperties.get("key");
		ILocaleString name = (ILocaleString) duplicateProperties.get("name");
		ILocaleString description = (ILocaleString) duplicateProperties.get("description");
		Long orgunitid = (Long) duplicateProperties.get("orgunitid");
		// businessid is converted with StringUtil.toString here, whereas insertModel casts the
		// same entry to String.
		String businessId = StringUtil.toString(duplicateProperties.get("businessid"));
		
		DuplicateModel duplicateModel = new DuplicateModel();
		duplicateModel.setModelKey(key);
		duplicateModel.setModelName(name);
		duplicateModel.setModelBusinessId(businessId);
		duplicateModel.setModelDescription(description);
		// 组织相同 将组织置为null
		duplicateModel.setModelOrgunitid(orgunitid.equals(modelEntity.getOrgUnitId()) ? null : orgunitid);
		
		// 被复制的 模型属性
		duplicateModel.setModelKeyOld(modelEntity.getKey());
		duplicateModel.setModelNameOld(modelEntity.getName());
		duplicateModel.setModelDescriptionOld(modelEntity.getDescription());
		duplicateModel.setModelBusinessIdOld(modelEntity.getBusinessId());
		
		return duplicateModel;
	}
	
	private String getOldModelBillName(String entraBillId) {
		return null;
	}

	/**
	 * Returns the id of the newly inserted resource row holding the copied diagram JSON.
	 */
	private Long insertBpmnxml(CommandContext commandContext, ModelEntity modelEntity) {

		ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
		String newContent = getNewContent(resourceEntityManager, modelEntity);
		return insertBpmnxmlDo(resourceEntityManager, newContent);
	}

	private Long insertBpmnxmlDo(ResourceEntityManager resourceEntityManager, String newContent) {

		ResourceEntity newBPMNResourceEntity = resourceEntityManager.create();
		newBPMNResourceEntity.setData(newContent);

		// The resource name is the new key plus a fixed suffix; for a key "leave" the name is
		// "leave.graph_json".
		String name = new StringBuilder().append(duplicateProperties.get("key")).append(".").append("graph_json").toString();
		newBPMNResourceEntity.setName(name);

		// The id read on the next line is taken from the entity after insert.
		resourceEntityManager.insert(newBPMNResourceEntity);
		return newBPMNResourceEntity.getId();
	}
	
	/**
	 * 处理bpmn的内容的属性
	 */
	private String getNewContent(ResourceEntityManager resourceEntityManager, ModelEntity modelEntity) {
		
		String newContent = null;
		Long bpmnxmlId = modelEntity.getBPMNXMLID();
		// Reads the source diagram resource by the id stored on the source model; execute has
		// already checked that this id is not null.
		ResourceEntity BPMNResourceEntity = resourceEntityManager.findById(bpmnxmlId);
		String content = BPMNResourceEntity.getData();
		
		// bpmn模型转 BpmnModel对象，然后克隆
		BpmnModel model = ProcessDefinitionUtil.getBpmnModel(content);
		DuplicateModel duplicateModel = getDuplicateModel(modelEntity);

		// The copy is made from the parsed model, so the source resource row is left unchanged and
		// only the returned JSON carries the new values.
		BpmnModel modelNew = model.copy(duplicateModel);
		newContent = GraphCodecUtils.convertBpmnModelToJSON(modelNew);
		return newContent;
	}
	
	private ModelEntity insertModel(CommandContext commandContext, ModelEntity modelEntity, Long bpmnxmlId) {

		Long newModelId = null;
		// The new model starts undeployed: empty version, no deployment and not published,
		// whatever the state of the source model.
		ModelEntity newModelEntity = commandContext.getModelEntityManager().create();
		newModelEntity.setBPMNXMLID(bpmnxmlId);
		newModelEntity.setVersion("");
		newModelEntity.setDeploymentId(null);
		newModelEntity.setPublish(false);
		
		String key = (String) duplicateProperties.get("key");
		// name and description must be OrmLocaleValue instances; only the value for the current
		// locale is kept, and name is wrapped again as a LocaleString.
		String name = ((OrmLocaleValue) duplicateProperties.get("name")).getLocaleValue();
		String businessId = (String) duplicateProperties.get("businessid");
		String description = ((OrmLocaleValue) duplicateProperties.get("description")).getLocaleValue();
		String entrabill = (String) duplicateProperties.get("entrabill");
		String entrabillid = (String) duplicateProperties.get("entrabillid");
		Long orgunitid = (Long) duplicateProperties.get("orgunitid");
		String applicationId = (String) duplicateProperties.get("applicationid");
		
		newModelEntity.setKey(key);
		newModelEntity.setName(new kd.bos.dataentity.entity.LocaleString(name));
		newModelEntity.setBusinessId(businessId);
		newModelEntity.setDescription(description);
		newModelEntity.setEntraBill(entrabill);
		newModelEntity.setEntraBillId(entrabillid);
		newModelEntity.setApplicationId(applicationId);
		newModelEntity.setOrgUnitId(orgunitid);
		
		// Type, operation and category are not taken from duplicateProperties; they are copied
		// from the source model.
		newModelEntity.setType(modelEntity.getType());
		newModelEntity.setOperation(modelEntity.getOperation());
		newModelEntity.setCategory(modelEntity.getCategory());
		
		commandContext.getModelEntityManager().insert(newModelEntity);
		// The id is available only after insert, and the multi-language extraction below needs it.
		newModelId = newModelEntity.getId();
		
		// 抽取多语
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnxmlId, name, newModelId,"",key);
		return newModelEntity;
	}
}
