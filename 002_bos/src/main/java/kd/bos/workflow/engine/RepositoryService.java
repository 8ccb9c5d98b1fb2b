/*
 * Declares the repository side of the engine, reached through ProcessEngine's
 * getRepositoryService. It covers generic entity reads, counts, saves and deletes by entity number
 * and QFilter arrays, plus model and resource storage and BPMN model loading and validation. It
 * also handles deployment, process categories, bill subjects, page attribute settings, message
 * template values, participant display values and operation logs. The interface holds no state;
 * the generic finders return whatever type T the caller assigns to.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.validation.ValidationError;

/**
 * 仓库服务：流程模型、资源、部署、单据主题与通用实体的存取。
 */
public interface RepositoryService {

	// ---- 通用实体 ----

	<T> T findEntityById(Long id, String entityNumber);

	<T> T findEntityById(Long id, String entityNumber, String selectFields);

	<T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters);

	<T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy);

	/**
	 * Returns a boxed Long, unlike the primitive long count further down this interface.
	 */
	Long getEntityCountByFilter(String entityNumber, QFilter[] filters);

	void saveOrUpdateEntity(Entity entity);

	void deleteEntity(Long id, String entityNumber);

	// ---- 模型与资源 ----

	ModelEntity getModel(Long modelId);

	List<ModelEntity> findModelsByFilters(QFilter[] filters);

	void saveModel(ModelEntity model, Map<String, Object> resources);

	void deleteModel(Long modelId);

	void deleteModels(Long[] modelIds);

	boolean validateUniqueModelByKey(String key);

	ResourceEntity getResourceById(Long resourceId);

	ResourceEntity getResourceByModelIdAndType(Long modelId, String type);

	/**
	 * The two-argument form takes no scheme id; the three-argument overload adds one between the
	 * definition id and the instance id.
	 */
	BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId);

	BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId);

	/**
	 * Validation runs either on a BpmnModel already in memory with a parameter map, or on stored
	 * processes named by id; both return a list of ValidationError.
	 */
	List<ValidationError> validateProcesses(BpmnModel bpmnModel, Map<String, Object> params);

	List<ValidationError> validateProcesses(List<Long> processIds);

	// ---- 部署 ----

	DeploymentBuilder createDeployment();

	/**
	 * Takes a primitive long, so a null model id cannot reach this method; the other model lookups
	 * take Long.
	 */
	DeployFile getDeployModel(long modelId);

	/**
	 * isCoverSummaryCfg is a boxed Boolean and so may be null, a third state that isCover cannot
	 * carry.
	 */
	void deployModel(DeployModel deployModel, boolean isCover, Boolean isCoverSummaryCfg);

	List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long processDefinitionId);

	// ---- 流程分类 ----

	List<ProcessCategoryEntity> getProcateByApplicationId(String applicationId);

	ProcessCategoryEntity getProcateById(Long id);

	// ---- 单据主题与页面 ----

	BillSubjectModelEntity findBillSubject(String billId);

	BillSubjectModelEntity findBillSubjectByPkid(String pkId);

	void saveBillSubject(BillSubjectModelEntity entity);

	void updateBillSubject(BillSubjectModelEntity entity);

	/**
	 * pcShow is likewise a boxed Boolean that may be null.
	 */
	List<BillPageAttributeConfigEntity> getPageAttrCfg(String businessKey, Long processDefinitionId, Long processInstanceId,
			String taskDefinitionKey, String formKey, Boolean pcShow);

	String getBillExpressionParsedValue(DynamicObject bill, String expression, VariableScope variableScope);

	// ---- 消息 ----

	List<MessageServiceConfig> getMessageConfigs();

	/**
	 * This overload works from a loaded bill object plus extra params; the other one identifies
	 * the bill by businessKey and entityNumber instead.
	 */
	String getMsgTemplateValuesCmd(String value, DynamicObject businessObject, VariableScope variableScope,
			Map<String, Object> params);

	String getMsgTemplateValuesCmd(String businessKey, String entityNumber, String value, VariableScope variableScope);

	// ---- 运行与日志 ----

	/** 参与人按显示设置表达式计算出的显示值 */
	Object getParticipantDisplayValue(DynamicObject user, ExecutionEntity execution, String lang, String displayInfo,
			String entityNumber, String businessKey, boolean isDisplaySetting);

	ProcessInstanceHandleState isProcessInstanceHandled(Long processInstanceId);

	long countHisActivitiInstanceByBusinessKey(String businessKey);

	void deleteAllTestingPlanRunningDatasByTestingPlanId(Long testingPlanId);

	DynamicObjectCollection getOperationLogList(int start, int limit, String filterSql, List<Object> params, String orderBy);

}
