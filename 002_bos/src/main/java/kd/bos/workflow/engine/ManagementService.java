/*
 * Declares administrative operations, reached through ProcessEngine's getManagementService. These
 * cover moving or reactivating a running process instance, creating and counting dynamic
 * configuration schemes, initializing process info and applying batch property settings. It also
 * reads and replaces startup items, records base-data references and change logs, and reads bill
 * pages and bill subject data with paging. The interface holds no state.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * 管理服务：流程实例的干预（跳转、恢复）、动态配置方案、批量设置、基础资料引用与单据页面配置。
 */
public interface ManagementService {

	// ---- 流程实例干预 ----

	void jumpToNode(Long processInstanceId, String destActivityId, String srcActivityId);

	/**
	 * Same jump with an explicit sendMessage flag; the three-argument overload leaves that choice
	 * to the implementation.
	 */
	void jumpToNode(Long processInstanceId, String destActivityId, boolean sendMessage, String srcActivityId);

	void activateProcessInstanceByProcessInstanceId(Long processInstanceId);

	/**
	 * Reactivation can start from a dead-letter job id instead of a process instance id.
	 */
	void activateProcessInstanceByDeadLetterJob(Long deadLetterJobId);

	// ---- 动态配置方案 ----

	DynamicConfigSchemeEntity createDynamicConfigScheme(Long processDefinitionId, String number, String condition,
			ILocaleString name, ILocaleString description);

	Long getConfigSchemeCountByFilters(QFilter[] filters);

	// ---- 流程信息与批量设置 ----

	List<Long> findToBeInitializedProcDefIds(boolean includeOngoing);

	void initProcessInfoByProcDefId(Long processDefinitionId);

	void batchSettingGeneralProperties(List<Long> ids, List<BatchSettingProperty> properties, AbstractBatchSettingTask task);

	/**
	 * Unlike the general variant, the ids arrive grouped in a map from a Long key to id lists
	 * under one stencil type, with the same property list and task type.
	 */
	void batchSettingAdvancedProperties(String stencilType, Map<Long, List<Long>> classifiedMap,
			List<BatchSettingProperty> properties, AbstractBatchSettingTask task);

	// ---- 启动条件 ----

	List<BpmStartupItem> findBpmStartupItemsByProcDefId(Long processDefinitionId);

	void updateBpmStartupCondition(Long processDefinitionId, List<BpmStartupItem> items);

	// ---- 基础资料引用 ----

	void initBaseDataRef(Long processDefinitionId, Long schemeId);

	void recordBaseDataRef(Long processDefinitionId, Long schemeId, String type, Long dataId, String activityId,
			String property);

	/**
	 * Reads by the same type and dataId pair that recordBaseDataRef takes.
	 */
	List<BaseDataRefRecordEntity> getBaseDataRefEntities(String type, Long dataId);

	void insertBaseChangeLogsEntity(Long baseFormId, String type, String operation, ILocaleString title,
			ILocaleString detail, String modifier);

	// ---- 单据页面与主题 ----

	List<Map<String, Object>> getBillPageByType(String entityId, String formModel);

	DynamicObjectCollection getBillSubjectModelData(String entityId, int start, int limit, List<QFilter> filters,
			String orderBy);

	long getBillSubjectModelCount(String field, List<QFilter> filters, boolean distinct);

}
