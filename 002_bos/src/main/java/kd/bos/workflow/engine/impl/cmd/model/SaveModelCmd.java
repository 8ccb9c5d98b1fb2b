/*
 * Persists a workflow design model inside a command context. execute rejects a new model whose key
 * is already taken, then saveOrUpdateModel assigns an id, optionally stores the graph JSON as a
 * wf_resource record, writes the model entity and refreshes its dynamic partial data. The graph
 * JSON comes either from a default BPMN model built from a feature list (wizard save) or from the
 * caller's graph_json, which also sets the model's operation from its first user task. Resource
 * saving runs before the entity write because it sets the model's BPMN resource id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.NewEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Saves a workflow model and, when resources are given, its graph resource. Returns an empty
 * map; callers get the generated id through the model passed in, since execute sets it on that
 * object.
 */
public class SaveModelCmd implements Command<Map<String, Object>>, Serializable {

	private static Log logger = LogFactory.getLog(SaveModelCmd.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The model being saved; the command may fill in its id, BPMN resource id and operation, so
	 * the caller sees them after it runs.
	 */
	protected ModelEntity model;

	/**
	 * Keys read are featuresConfig (a list of feature names that selects a wizard save) and
	 * graph_json; null means only the model entity is written.
	 */
	protected Map<String, Object> resources;

	public SaveModelCmd(ModelEntity model) {
		this.model = model;
	}

	public SaveModelCmd(ModelEntity model, Map<String, Object> resources) {
		this.model = model;
		this.resources = resources;
	}

	public Map<String, Object> execute(CommandContext commandContext) {
		if (this.model == null) {
			throw new WFIllegalArgumentException("model is null");
		}
		// Only a model without an id is checked, so updating an existing model never fails on its
		// own key; validateUniqueModelByKey returning false means the key is taken, and the
		// message ends with that key.
		if (WfUtils.isEmpty(this.model.getId()) && WfUtils.isNotEmpty(this.model.getKey())
				&& !commandContext.getProcessEngineConfiguration().getRepositoryService().validateUniqueModelByKey(this.model.getKey())) {
				throw new WFIllegalArgumentException(ResManager.loadKDString("已存在该编码:", "SaveModelCmd_1", "bos-wf-engine", new Object[0])
						+ this.model.getKey());
		}
		return saveOrUpdateModel(commandContext);
	}

	private Map<String, Object> saveOrUpdateModel(CommandContext commandContext) {
		Map<String, Object> retMap = new HashMap<>();
		try {
			// save resource
			if (WfUtils.isEmpty(this.model.getId())) {
				// The id is generated before resources are saved because saveResources passes it
				// to the multi-language word extraction.
				long id = ORM.create().genLongId("wf_model");
				this.model.setId(id);
			}
			// Without resources (the model-only constructor) the model alone is saved, its stored
			// graph kept.
			String modelJson = this.resources == null ? null : saveResources(commandContext, this.model);
			// save entity
			saveOrUpdateBaseModel(commandContext);
			// Runs after the entity write; modelJson is null when no resources were given.
			BpmnModelUtil.disposeDynamicPartial(modelJson, this.model.getId());// update dynamicpartial
		} catch (Exception e) {
			// Every exception from the steps above, including a malformed graph, is logged with
			// its stack trace here and rethrown as a KDException carrying the original message.
			logger.error("模型保存失败，原因： " + WfUtils.getExceptionStacktrace(e));
			throw new KDException(e, WFErrorCode.modelSaveError(), new Object[] { e.getMessage() });
		}
		return retMap;
	}

	/**
	 * Parses the graph with Jackson, converts it to a BpmnModel and copies the operation string of
	 * the main process's first user task onto the model. Unparsable JSON is only logged, and a
	 * missing main process or user task leaves the operation unchanged.
	 */
	private void setOperation(String graph_json) {
		JsonNode jsonNode = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			jsonNode = objectMapper.readTree(graph_json);
		} catch (JsonProcessingException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		} catch (IOException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		if (null != jsonNode) {
			BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			if (process != null) {
				UserTask firstUser = BpmnModelUtil.getFirstUserTask(process);
				if(firstUser != null) {
					model.setOperation(firstUser.getOperationStr());
				}
			}
		}
	}

	/**
	 * Inserts when the model has no id, otherwise updates, then writes an operation log entry
	 * holding the model's id and key.
	 */
	private void saveOrUpdateBaseModel(CommandContext commandContext) {
		if (this.model.getId() == null) {
			commandContext.getModelEntityManager().insert(this.model);
		} else {
			commandContext.getModelEntityManager().updateModel(this.model);
		}
		WfUtils.addLog("wf_model", ResManager.loadKDString("保存流程", "SaveModelCmd_2", "bos-wf-engine", new Object[0]),
				String.format(ResManager.loadKDString("流程Id:[%s]编码：%s", "SaveModelCmd_3", "bos-wf-engine", new Object[0]), this.model.getId(),
						this.model.getKey()));
	}

	/**
	 * Returns the graph JSON as stored, after any version fix, so saveOrUpdateModel passes the
	 * same text on.
	 */
	private String saveResources(CommandContext commandContext,
			ModelEntity modelEntity) {
		String graph_json = null;
		// Wizard save: the graph is a default BPMN model for the graph type mapped from the
		// model's process type, built from the featuresConfig list.
		if (isWizardSave()) {
			BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(
				GraphCodecUtils.getModelTypeByProcessType(modelEntity.getType()),
				(List<String>) this.resources.get("featuresConfig"));
			graph_json = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
		} else {
			graph_json = (String) this.resources.get("graph_json");
			try {
				// Failures here are logged and do not stop the save; the graph is still stored.
				setOperation(graph_json);
			} catch (Exception e) {
				logger.error("save failed!" + WfUtils.getExceptionStacktrace(e));
			}
		}
		// graph_json must parse to an object holding a properties object; a null graph or another
		// shape throws, and saveOrUpdateModel wraps that in a KDException.
		JSONObject root = JSON.parseObject(graph_json);
		JSONObject properties = root.getJSONObject("properties");
		String bosVersion = (String) properties.get("bosVersion");
		if (WFEngineVersion.isPreviousVersion(bosVersion, "1.1.631")) {
			// graphs saved by versions before 1.1.631 get their array element ids renumbered
			graph_json = BpmnDiffUtil.fixArrayElementId(graph_json);
		}
		// Reuses the model's resource when it already has a BPMN resource id, else creates one,
		// and records the id on the model so the later entity write stores the link.
		ResourceEntity bpmnResource = updateOrCreateResourceEntity(commandContext, modelEntity.getBPMNXMLID(), graph_json, modelEntity, "graph_json");
		modelEntity.setBPMNXMLID(bpmnResource.getId());
		// An unpublished model uses version 0002 for its extracted words; a published one uses the
		// version after its current one.
		String version = "";
		if(!modelEntity.isPublish()) {
			version = "0002";
		}else {
			version = VersionUtils.getNextVersion(modelEntity.getVersion());
		}
		// Only the zh_CN name is passed to the word extraction.
		String name = modelEntity.getName().getLocaleValue_zh_CN();
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnResource.getId(), name,
				modelEntity.getId(), version, modelEntity.getKey());
		return graph_json;
	}

	/**
	 * Loads the resource by id, or creates and inserts a new one with default localized content;
	 * in both cases data, name and language are then overwritten and saved. The name is key plus
	 * type, e.g. key leave and type graph_json give leave.graph_json.
	 */
	private ResourceEntity updateOrCreateResourceEntity(CommandContext commandContext, Long resourceId, String context,
			ModelEntity modelEntity, String type) {
		ResourceEntity entity = null;
		if (WfUtils.isNotEmpty(resourceId)) {
			entity = new GetSingleEntityCmd<ResourceEntity>(resourceId, "wf_resource").execute(commandContext);
		} else {
			entity = new NewEntityCmd<ResourceEntity>("wf_resource").execute(commandContext);
			// The new entity is inserted before its default content is built from its id, and the
			// update below saves that content.
			commandContext.getResourceEntityManager().insert(entity);
			entity.setContent(this.getDefaultContent(modelEntity, entity));// 更新数据资源国家化链接
		}
		entity.setData(context);
		entity.setName(String.format("%s.%s", this.model.getKey(), type));
		// 默认保存登录用户的语言
		entity.setCurrentLanguage(RequestContext.get().getLang().toString());
		commandContext.getResourceEntityManager().update(entity);
		return entity;
	}

	/**
	 * Builds one JSON string per language found in the model's name or description, each the
	 * multi-language resource template with name and documentation filled in. Example: name in
	 * zh_CN and en_US, description only in zh_CN gives two entries, the en_US one holding only the
	 * name. Both null gives empty content.
	 */
	private ILocaleString getDefaultContent(ModelEntity modelEntity, ResourceEntity resourceEntity) {
		ILocaleString content = new LocaleString();
		Long resourceId = resourceEntity.getId();
		ILocaleString processName = modelEntity.getName();
		ILocaleString description = modelEntity.getDescription();
		if(processName == null && description == null) {
			return content;
		}
		if(processName == null) {
			processName = new LocaleString();
		}
		if(description == null) {
			description = new LocaleString();
		}
		Set<String> keys = Sets.union(processName.keySet(), description.keySet());
		if(!keys.isEmpty()) {
			for (String key : keys) {
				String name = processName.get(key);
				String desc = description.get(key);
	
				// The template uses the model's stored version, not the version computed in
				// saveResources; a missing name in this language is passed as an empty string.
				Map<String,Object> template = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(resourceId,name!=null?name:"",modelEntity.getId(),modelEntity.getVersion(), key);
				@SuppressWarnings("unchecked")
				Map<String,Object> data = (Map<String,Object>) template.get("data");
				// Empty values are not written, so a language with only a description gets no name
				// key.
				if(WfUtils.isNotEmpty(name)) {
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("name"), name);
				}
				if(WfUtils.isNotEmpty(desc)) {
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("documentation"), desc);
				}
				content.put(key, JSON.toJSONString(template));
			}
		}
		return content;
	}

	/**
	 * True only when resources exist and contain a non-null featuresConfig.
	 */
	private boolean isWizardSave() {
		if (this.resources != null) {
			if (this.resources.get("featuresConfig") != null)
				return true;
		}
		return false;
	}

}
