/*
 * Moves workflow processes between environments by gathering the data a process depends on and
 * re-creating that data on import. On export, the load methods parse a process model's
 * bpmn20.json, or rebuild each scheme resource by patching the scheme's base bpmn20.json, and
 * collect the ids of referenced base data, mobile bill summary configs, common audit comments and
 * their groups. addDynamicObjects then loads the full objects into a list the caller supplies. On
 * import, the insert methods add process categories, roles, summary configs and base data,
 * skipping records whose id already exists, and insertOrUpdateResRelation records how old process
 * versions map to new ones. The import methods use a CommandContext, passed in or taken from
 * Context, so they need a running workflow command.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

public class ImportExportProcessUtil {
	
	private static Log logger = LogFactory.getLog(ImportExportProcessUtil.class);
	
	private static final String MULTILANGUAGETEXT = "multilanguagetext";
	
	/**
	 * Select list shared by every BusinessDataServiceHelper.load call here; the matching code
	 * reads only the primary key and the number field.
	 */
	private static final String IDNUMBER = "id,number";
	
	private static final String NUMBER = "number";

	/**
	 * 按需插入流程类别，已存在则直接返回，否则新增
	 * 
	 * @param commandContext
	 *            命令上下文
	 * @param categories
	 *            流程业务流程类别信息，新增一个则是一级类别，集合
	 * @return ProcessCategoryEntity
	 */
	public static ProcessCategoryEntity insertProcessCategoryIfNeed(final CommandContext commandContext, List<DynamicObject> categories) {
		// The category found by this fixed id is the fallback returned whenever no cloud category
		// can be resolved or created.
		Long rootCategoryId = 10000L;
		// Looked up before the input is checked so that every early return below can hand it back.
		ProcessCategoryEntity rootCategory = commandContext.getProcessCategoryEntityManager().findById(rootCategoryId);
		if (categories == null || categories.isEmpty()) {
			logger.error("类别信息为空或条目不符，默认返回根类别！");
			return rootCategory;
		}
		String cloudFormId = "bos_devportal_bizcloud";
		String appFormId = "bos_devportal_bizapp";
		// A one-entry list is treated as a cloud category: an empty or "0" application id, or an
		// id with no record in the cloud form, falls back to the root category.
		if (categories.size() == 1) {
			String applicationId = categories.get(0).getString("applicationid");
			if (WfUtils.isEmpty(applicationId) || "0".equals(applicationId)) {
				logger.info("类别的应用ID为空，默认导入到根类别节点下！");
				return rootCategory;
			} else {
				if (!QueryServiceHelper.exists(cloudFormId, applicationId)) {
					logger.info(String.format("不存在ID为 %s 的云，默认导入到根类别节点下！", applicationId));
					return rootCategory;
				}
				// An existing category bound to this application id is reused, so a repeat import
				// does not add a second category for the same cloud.
				List<ProcessCategoryEntity> cloudProcessCategoryEntities = Context.getProcessEngineConfiguration().getRepositoryService().getProcateByApplicationId(applicationId);
				if (cloudProcessCategoryEntities != null && !cloudProcessCategoryEntities.isEmpty()) {
					return cloudProcessCategoryEntities.get(0);
				} else {
					// The imported object is inserted as-is, so its own parentid decides where the
					// new category sits.
					return insertProcessCategory(commandContext, categories.get(0));
				}
			}
		} else {
			// With two or more entries only the first two are read, as one cloud and one app
			// category. Index 0 is the app when it is flagged isleaf. For example
			// [app(isleaf=true), cloud] gives cloud = index 1 and app = index 0. [cloud, app]
			// gives the reverse. Any further entries are ignored.
			DynamicObject cloudDynamicObject, appDynamicObject;
			if (categories.get(0).getBoolean("isleaf")) {
				cloudDynamicObject = categories.get(1);
				appDynamicObject = categories.get(0);
			} else {
				cloudDynamicObject = categories.get(0);
				appDynamicObject = categories.get(1);
			}
			String cloudId = cloudDynamicObject.getString("applicationid");
			String applicationId = appDynamicObject.getString("applicationid");
			// When the cloud is not found, nothing is inserted, not even the app category, and the
			// root category is returned.
			if (!QueryServiceHelper.exists(cloudFormId, cloudId)) {
				return rootCategory;
			}
			List<ProcessCategoryEntity> cloudProcessCategoryEntities = Context.getProcessEngineConfiguration().getRepositoryService().getProcateByApplicationId(cloudId);
			ProcessCategoryEntity cloudCategory = null;
			if (cloudProcessCategoryEntities != null && !cloudProcessCategoryEntities.isEmpty()) {
				cloudCategory = cloudProcessCategoryEntities.get(0);
			} else {
				cloudCategory = insertProcessCategory(commandContext, cloudDynamicObject);
			}
			// The cloud category is resolved, and if needed inserted, before this check. So an
			// unknown app still leaves the cloud category in place, and that category is returned.
			if (!QueryServiceHelper.exists(appFormId, applicationId)) {
				return cloudCategory;
			}
			List<ProcessCategoryEntity> appProcessCategoryEntities = Context.getProcessEngineConfiguration().getRepositoryService().getProcateByApplicationId(applicationId);
			ProcessCategoryEntity appCategory = null;
			if (appProcessCategoryEntities != null && !appProcessCategoryEntities.isEmpty()) {
				appCategory = appProcessCategoryEntities.get(0);
			} else {
				// insertProcessCategory copies parentid from this object, so setting it to the
				// resolved cloud category's id places the new app category under that cloud. The
				// id and multilanguage pkid resets change the caller's object, and its
				// multilanguage rows are marked dirty.
				appDynamicObject.set("parentid", cloudCategory.getId());
				appDynamicObject.set("id", null);
				DynamicObjectCollection multilangCols = appDynamicObject.getDynamicObjectCollection(MULTILANGUAGETEXT);
				if (multilangCols != null) {
					for (DynamicObject multilang : multilangCols) {
						multilang.set("pkid", null);
						multilang.getDataEntityState().setDirty(true);
					}
				}
				appCategory = insertProcessCategory(commandContext, appDynamicObject);
			}
			return appCategory;
		}
	}
	
	/**
	 * Builds a fresh entity from name, number, description, isleaf, applicationid and parentid,
	 * and inserts it through the command context's manager. The object's id and multilanguage rows
	 * are not copied.
	 */
	private static ProcessCategoryEntity insertProcessCategory(CommandContext commandContext, DynamicObject category) {
		ProcessCategoryEntity entity = new ProcessCategoryEntityImpl() ;
		entity.setName(category.getString("name"));
		entity.setNumber(category.getString(NUMBER));
		entity.setDescription(category.getString("description"));
		entity.setLeaf(category.getBoolean("isleaf"));
		entity.setApplicationId(category.getString("applicationid"));
		entity.setParentId(category.getLong("parentid"));
		commandContext.getProcessCategoryEntityManager().insert(entity);
		return entity;
	}

	/**
	 * 插入流程对象关联的角色，已存在的角色跳过
	 * 
	 * @param commandContext
	 *            命令上下文
	 * @param roles
	 *            流程对象关联或导出备份的角色集合
	 */
	public static void insertRoles(CommandContext commandContext, List<DynamicObject> roles) {
		if (roles == null || roles.isEmpty()) {
			return;
		}
		// Existence is checked by the exported id in wf_role. A role that is already present is
		// left untouched rather than updated.
		for (DynamicObject role : roles) {
			boolean exist = QueryServiceHelper.exists("wf_role", new QFilter[] { new QFilter("id", "=", role.get("id")) });
			if (!exist) {
				// A new role keeps its exported id, number and name. Its org unit and manager come
				// from the current request, both dates come from the engine clock, and its use
				// count starts at 0.
				RoleEntity roleEntity = commandContext.getRoleEntityManager().create();
				roleEntity.setId(role.getLong("id"));
				roleEntity.setNumber(role.getString(NUMBER));
				roleEntity.setName(role.getString("name"));
				roleEntity.setOrgUnit(RequestContext.get().getOrgId());
				roleEntity.setManager(Long.valueOf(RequestContext.get().getUserId()));
				roleEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
				roleEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
				roleEntity.setUseCount(Integer.valueOf(0));
				roleEntity.setDescription(role.getString("description"));
				DynamicObjectCollection roleentryCols = role.getDynamicObjectCollection("roleentry");
				if (roleentryCols != null) {
					for (DynamicObject roleentry : roleentryCols) {
						// Each entry row has its id cleared and is marked dirty before the
						// collection is attached. The rows are then written as new rows of the
						// inserted role, not matched to the exported row ids.
						roleentry.set("id", null);
						roleentry.getDataEntityState().setDirty(true);
					}
					roleEntity.setRoleEntry(roleentryCols);
				}
				commandContext.getRoleEntityManager().insert(roleEntity);
			}
		}
	}
	
	/**
	 * 插入简讯配置，先删除，然后导入
	 * 
	 * @param isCoverSummaryCfg
	 *            是否覆盖简讯配置
	 * @param mobileBillSummaryCfgs
	 *            流程关联的简讯配置数据
	 */
	public static void insertMobileBillSummaryCfg(Boolean isCoverSummaryCfg, List<DynamicObject> mobileBillSummaryCfgs) {
		if (mobileBillSummaryCfgs == null || mobileBillSummaryCfgs.isEmpty()) {
			return;
		}
		// The cover flag has three outcomes. false imports nothing. true deletes existing configs
		// with the same numbers and then inserts. null skips the delete but still inserts, so
		// configs whose id already exists are kept and the imported copies are dropped.
		if (isCoverSummaryCfg != null && !isCoverSummaryCfg) {
			return;
		}
		if (isCoverSummaryCfg != null && isCoverSummaryCfg) {
			List<Object> mobileBillSummaryCfgPks = getMobileBillSummaryCfgPks(mobileBillSummaryCfgs);
			if (!mobileBillSummaryCfgPks.isEmpty()) {
				// All primary keys are deleted in one call, using the entity type of the first
				// config. This runs before insertCommonBaseData, so removeExist no longer finds
				// the deleted ids and the imported configs get saved.
				DeleteServiceHelper.delete(mobileBillSummaryCfgs.get(0).getDataEntityType(), mobileBillSummaryCfgPks.toArray());
			}
		}
		// insertCommonBaseData removes the configs whose id already exists from this same list.
		// The rebuild step below therefore sees only the configs that were actually saved, and on
		// an empty list it does nothing.
		insertCommonBaseData(mobileBillSummaryCfgs, "wf_mbillsummary_cfg", true, true, true, "entryentity");
		rebuildBillSummaryConfigRuntimeMeta(mobileBillSummaryCfgs);
	}

	/**
	 * Collects the primary keys of stored configs that share a number with any imported config.
	 * Each number runs its own query, capped at 20 keys, and all keys end up in one list.
	 */
	private static List<Object> getMobileBillSummaryCfgPks(List<DynamicObject> mobileBillSummaryCfgs) {
		List<Object> mobileBillSummaryCfgPks = new ArrayList<Object>(mobileBillSummaryCfgs.size());
		for (DynamicObject mobileBillSummaryCfg : mobileBillSummaryCfgs) {
			String summaryNumber = mobileBillSummaryCfg.getString(NUMBER);
			QFilter[] filters = { new QFilter(NUMBER, "=", summaryNumber) };
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("wf_mbillsummary_cfg", filters, null, 20);
			mobileBillSummaryCfgPks.addAll(primaryKeys);
		}
		return mobileBillSummaryCfgPks;
	}

	/**
	 * 重新构建简讯配置的运行时数据
	 */
	private static void rebuildBillSummaryConfigRuntimeMeta(List<DynamicObject> mobileBillSummaryCfgs) {
		// Runtime metadata is rebuilt through the workflow service, and only for configs whose
		// scene equals the mobileSummary constant's name. Configs in other scenes are saved but
		// not rebuilt.
		IWorkflowService wfService = ServiceFactory.getService(IWorkflowService.class);
		for (DynamicObject mobileBillSummaryCfg : mobileBillSummaryCfgs) {
			if (BillSummaryType.mobileSummary.name().equals(mobileBillSummaryCfg.get("scene"))) {
				wfService.rebuildBillSummaryConfigRuntimeMeta(mobileBillSummaryCfg);
			}
		}
	}

	/**
	 * 插入审批类型为常用审批意见的基础数据
	 * 
	 * @param commonAudits
	 *            待插入的常用意见数据对象
	 * @param entityNumber
	 *            实体编码
	 * @param hasMultiLangText
	 *            是否包含多语种
	 * @param hasEntryEntity
	 *            是否包含分录
	 * @param hasEntryEntityMultiLangText
	 *            分录是否包含多语种
	 * @param entryEntityName
	 *            分录名称
	 */
	public static void insertCommonAuditComment(List<DynamicObject> commonAudits, String entityNumber,
			boolean hasMultiLangText, boolean hasEntryEntity, boolean hasEntryEntityMultiLangText, String entryEntityName) {
		// Before saving, every comment gets status "C", and a comment with an empty decision type
		// gets "approve". These defaults are written into the caller's objects even when they are
		// later skipped as already existing.
		if (commonAudits != null && !commonAudits.isEmpty()) {
			for (DynamicObject dynamicObject : commonAudits) {
				String decisionType = dynamicObject.getString("decisiontype");
				String status = dynamicObject.getString("status");
				if (WfUtils.isEmpty(decisionType)) {
					dynamicObject.set("decisiontype", "approve");
				}
				if (!"C".equals(status)) {
					dynamicObject.set("status", "C");
				}
			}
		}
		insertCommonBaseData(commonAudits, entityNumber, hasMultiLangText, hasEntryEntity, hasEntryEntityMultiLangText, entryEntityName);
	}

	/**
	 * 插入基础数据，若存在则跳过
	 * 
	 * @param dynamicObjects
	 *            待插入数据对象
	 * @param entityNumber
	 *            实体编码
	 * @param hasMultiLangText
	 *            是否包含多语种
	 * @param hasEntryEntity
	 *            是否包含分录
	 * @param hasEntryEntityMultiLangText
	 *            分录是否包含多语种
	 * @param entryEntityName
	 *            分录名称
	 */
	public static void insertCommonBaseData(List<DynamicObject> dynamicObjects, String entityNumber,
			boolean hasMultiLangText, boolean hasEntryEntity, boolean hasEntryEntityMultiLangText, String entryEntityName) {
		if (dynamicObjects == null || dynamicObjects.isEmpty()) {
			return;
		}
		// removeExist shrinks the caller's list in place. The size check after it stops an
		// all-existing list from reaching the save, where get(0) would fail on an empty list.
		removeExist(dynamicObjects, entityNumber);
		if (dynamicObjects.isEmpty()) {
			return;
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Dirty flags are set on the object and, as the three flags ask, on its multilanguage
			// rows, its rows in the named entry and their multilanguage rows, so the save writes
			// every one of these levels.
			dynamicObject.getDataEntityState().setDirty(true);
			if (hasMultiLangText) {
				DynamicObjectCollection multilangCols = dynamicObject.getDynamicObjectCollection(MULTILANGUAGETEXT);
				if (multilangCols != null) {
					for (DynamicObject multilang : multilangCols) {
						multilang.getDataEntityState().setDirty(true);
					}
				}
			}
			if (hasEntryEntity) {
				DynamicObjectCollection entryentityCols = dynamicObject.getDynamicObjectCollection(entryEntityName);
				if (entryentityCols != null) {
					for (DynamicObject entryentity : entryentityCols) {
						entryentity.getDataEntityState().setDirty(true);
						if (hasEntryEntityMultiLangText) {
							DynamicObjectCollection entryentityMultilangCols = entryentity.getDynamicObjectCollection(MULTILANGUAGETEXT);
							if (entryentityMultilangCols != null) {
								for (DynamicObject entryentityMultilang : entryentityMultilangCols) {
									entryentityMultilang.getDataEntityState().setDirty(true);
								}
							}
						}
					}
				}
			}
		}
		// One save call covers every remaining object, using the entity type of the first one. The
		// list is expected to hold a single entity type.
		SaveServiceHelper.save(dynamicObjects.get(0).getDataEntityType(), dynamicObjects.toArray());
	}

	/**
	 * 从集合中移除已存在的基础数据
	 * 
	 * @param dynamicObjects
	 *            待保存基础数据
	 * @param entityNumber
	 *            实体编码
	 */
	private static void removeExist(List<DynamicObject> dynamicObjects, String entityNumber) {
		// Runs one existence query per object, looked up by id in the given entity.
		// Iterator.remove lets matches be dropped during the loop, so the list passed in must be
		// mutable.
		Iterator<DynamicObject> iterator = dynamicObjects.iterator();
		while (iterator.hasNext()) {
			DynamicObject dynamicObject = iterator.next();
			Long id = dynamicObject.getLong("id");
			boolean exist = QueryServiceHelper.exists(entityNumber, new QFilter[] { new QFilter("id", "=", id) });
			if (exist) {
				iterator.remove();
			}
		}
	}

	/**
	 * 插入或更新流程资源映射
	 * 
	 * @param dynamicObject
	 *            更新前流程对象
	 * @param originalResourceId
	 *            更新前流程信息ID
	 * @param newModel
	 *            更新后流程对象
	 * @param newProcdefId
	 *            更新后流程定义ID
	 * @param newResourceId
	 *            更新后流程信息ID
	 * @param isCover
	 *            是否要执行覆盖
	 */
	public static void insertOrUpdateResRelation(DynamicObject dynamicObject, Long originalResourceId,
			ModelEntity newModel, Long newProcdefId, Long newResourceId, boolean isCover) {
		String newVersion = "";
		Long newModelId = 0L;
		// With no new model, the new side is stored as an empty version and model id 0.
		if (newModel != null) {
			newVersion = newModel.getVersion();
			newModelId = newModel.getId();
		}
		ResourceRelationEntityManager relationEntityManager = Context.getCommandContext()
				.getResourceRelationEntityManager();
		QFilter oriResIdQFilter = new QFilter("originalresourceid", "=", originalResourceId);
		String procNumber = dynamicObject.getString("key");
		QFilter numberQFilter = new QFilter("procnumber", "=", procNumber);
		String originalVersion = dynamicObject.getString("version");
		Long originalModelId = dynamicObject.getLong("id");
		Long originalProcdefId = 0L;
		// A process definition maps from the version after its own, as given by
		// VersionUtils.getNextVersion. Its model id comes from modelid and its procdef id from id.
		// For a model the version and id are used as they are, and the procdef id stays 0.
		if ("wf_processdefinition".equals(dynamicObject.getDataEntityType().getName())) {
			originalVersion = VersionUtils.getNextVersion(originalVersion);
			originalModelId = dynamicObject.getLong("modelid");
			originalProcdefId = dynamicObject.getLong("id");
		}
		// An existing relation is found by original resource id, process key and the original
		// version computed above.
		QFilter versionQFilter = new QFilter("originalversion", "=", originalVersion);
		List<ResourceRelationEntity> resRelations = relationEntityManager
				.findByQueryFilters(new QFilter[] { oriResIdQFilter, numberQFilter, versionQFilter });
		// Without cover a new relation row is always inserted, even when a matching one exists.
		// With cover, the first match has only its new-side fields rewritten.
		if (resRelations == null || resRelations.isEmpty() || !isCover) {
			ResourceRelationEntity relationEntity = relationEntityManager.create();
			relationEntity.setId(null);
			relationEntity.setProcNumber(procNumber);
			relationEntity.setOriginalVersion(originalVersion);
			relationEntity.setOriginalModelId(originalModelId);
			relationEntity.setOriginalProcdefId(originalProcdefId);
			relationEntity.setOriginalResourceId(originalResourceId);
			relationEntity.setNewVersion(newVersion);
			relationEntity.setNewModelId(newModelId);
			relationEntity.setNewProcdefId(newProcdefId);
			relationEntity.setNewResourceId(newResourceId);
			relationEntityManager.insert(relationEntity);
		} else {
			ResourceRelationEntity resRelation = resRelations.get(0);
			resRelation.setNewVersion(newVersion);
			resRelation.setNewModelId(newModelId);
			resRelation.setNewProcdefId(newProcdefId);
			resRelation.setNewResourceId(newResourceId);
			relationEntityManager.update(resRelation);
		}
	}
	
	/**
	 * 获取流程关联的基础资料
	 * 
	 * @param entityNumber
	 *            基础资料编码
	 * @param data
	 *            流程的bpmn20json定义
	 * @param hasIdOnBpmbJson
	 *            bpmn20.json配置为数字类型还是字符串类型
	 * @param numberPrefix
	 *            若是存的编码，统一的前缀
	 * @param lists
	 *            返回的集合
	 */
	public static void loadBaseDataForModel(String entityNumber, String data, boolean hasIdOnBpmbJson, String numberPrefix, List<DynamicObject> lists) {
		// Finds the matching ids in the single bpmn20.json text, then appends the loaded objects
		// to lists.
		Set<Long> ids = matchesBasedataPkIds(entityNumber, data, hasIdOnBpmbJson, numberPrefix);
		addDynamicObjects(entityNumber, lists, ids);
	}

	/**
	 * 获取方案关联的基础资料
	 * 
	 * @param entityNumber
	 *            基础资料编码
	 * @param resources
	 *            方案的流程信息
	 * @param conditionalRules
	 *            方案的条件分支
	 * @param hasIdOnBpmnJson
	 *            bpmn20.json配置为数字类型还是字符串类型
	 * @param numberPrefix
	 *            若是存的编码，统一的前缀
	 * @param lists
	 *            获取的流程关联的基础资料
	 */
	public static void loadBaseDataForScheme(String entityNumber, DynamicObject[] resources, DynamicObject[] conditionalRules, boolean hasIdOnBpmnJson, String numberPrefix, List<DynamicObject> lists) {
		Set<Long> ids = new HashSet<Long>();
		// Resources with empty data are skipped. Each conditional rule expression is searched the
		// same way as bpmn text, and the ids are merged in one set so a record referenced in
		// several places is loaded once.
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			if (WfUtils.isEmpty(data)) {
				continue;
			}
			ids.addAll(matchesBasedataPkIds(entityNumber, data, hasIdOnBpmnJson, numberPrefix));
		}
		for (DynamicObject conditionalRule : conditionalRules) {
			String expression = conditionalRule.getString("expression");
			ids.addAll(matchesBasedataPkIds(entityNumber, expression, hasIdOnBpmnJson, numberPrefix));
		}
		// When nothing matched, the load is skipped entirely.
		if (ids.isEmpty()) {
			return;
		}
		addDynamicObjects(entityNumber, lists, ids);
	}
	
	/**
	 * 匹配流程中使用的基础资料的主键ID并返回
	 * 
	 * @param entityNumber
	 *            基础资料编码
	 * @param data
	 *            匹配数据源
	 * @param hasIdOnBpmnJson
	 *            bpmn20.json配置为数字类型还是字符串类型
	 * @param numberPrefix
	 *            若是存的编码，统一的前缀
	 * @return Set<Long>
	 */
	private static Set<Long> matchesBasedataPkIds(String entityNumber, String data, boolean hasIdOnBpmnJson, String numberPrefix) {
		Set<Long> ids = new HashSet<Long>();
		// Every record of the entity is loaded, with id and number only, and each one is tested on
		// its own against the text. The cost therefore grows with the size of the entity table,
		// not with the size of the process.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, IDNUMBER, null);
		if (dynamicObjects == null || dynamicObjects.length <= 0) {
			return ids;
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			Long pkId = (Long) dynamicObject.getPkValue();
			String regex = "";
			// 若流程的bpmn20.json中存的是ID
			if (hasIdOnBpmnJson) {
				// The pattern accepts the id anywhere in the text. For example pk 1001 gives
				// "(.*)1001(.*)", which matches any data that contains 1001.
				regex = String.format("(.*)%s(.*)", String.valueOf(pkId));
			}
			// 若流程的bpmn20.json中是存的编码
			else {
				String number = dynamicObject.getString(NUMBER);
				// In number mode, only numbers that start with the prefix get a pattern. For a
				// number without the prefix the regex stays empty, and an empty regex matches only
				// empty data.
				if (number.startsWith(numberPrefix)) {
					regex = String.format("(.*)%s(.*)", String.valueOf(number));
				}
			}
			if (data.matches(regex)) {
				ids.add(pkId);
			}
		}
		return ids;
	}

	/**
	 * 获取流程关联的移动端简讯配置
	 * <p>
	 * 包括BizFlow、AuditFlow
	 * 
	 * @param entityNumber
	 *            简讯配置实体编码
	 * @param data
	 *            bpmn20.json
	 * @param lists
	 *            存储的集合
	 */
	public static void loadMobileBillSummaryForModel(String entityNumber, String data, List<DynamicObject> lists) {
		// Parses the model's bpmn20.json and keeps the summary configs that its tasks reference by
		// number.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(data);
		Set<Long> ids = findIdsWhenMatchForBillSummary(entityNumber, bpmnModel);
		addDynamicObjects(entityNumber, lists, ids);
	}

	/**
	 * 获取流程关联的常用审批意见树node
	 * 
	 * @param entityNumber
	 *            常用意见实体编码
	 * @param data
	 *            bpmn20.json
	 * @param lists
	 *            存储的集合
	 * @return Set<Long>
	 */
	public static Set<Long> loadCommonAuditCommentForModel(String entityNumber, String data, List<DynamicObject> lists) {
		// The matched comment ids are returned as well, so the caller can pass them to
		// loadAuditCommentGroupForSchemeOrModel to collect the groups.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(data);
		Set<Long> ids = findIdsWhenMatchForAuditComment(entityNumber, bpmnModel);
		addDynamicObjects(entityNumber, lists, ids);
		return ids;
	}

	/**
	 * 获取方案关联的移动端简讯配置
	 * 
	 * @param entityNumber
	 *            简讯配置实体编码
	 * @param resources
	 *            流程信息集合
	 * @param lists
	 *            存储的集合
	 */
	public static void loadMobileBillSummaryForScheme(String entityNumber, DynamicObject[] resources, List<DynamicObject> lists) {
		Set<Long> ids = new HashSet<Long>();
		// The scheme's base bpmn20.json is found first, because every other resource stores only a
		// diff against it.
		String defaultResource = getDefaultSchemeResource(resources);
		BpmnModel bpmnModel = null;
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			String name = resource.getString("name");
			// The base resource is skipped in the loop. Every other resource yields a model: its
			// diff patched onto the base, or the unpatched base when it has no data of its own.
			if (name.endsWith("bpmn20.json")) {
				continue;
			}
			if (WfUtils.isNotEmpty(data)) {
				bpmnModel = new BpmnJsonConverter().convertToBpmnModel(BpmnDiffUtil.applyPatch(defaultResource, data));
			} else {
				bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultResource);
			}
			ids.addAll(findIdsWhenMatchForBillSummary(entityNumber, bpmnModel));
		}
		addDynamicObjects(entityNumber, lists, ids);
	}

	/**
	 * 获取方案关联的常用审批意见树node
	 * 
	 * @param entityNumber
	 *            常用意见实体编码
	 * @param resources
	 *            流程信息集合
	 * @param lists
	 *            存储的集合
	 * @return Set<Long>
	 */
	public static Set<Long> loadCommonAuditCommentForScheme(String entityNumber, DynamicObject[] resources, List<DynamicObject> lists) {
		Set<Long> ids = new HashSet<Long>();
		// Resolves each scheme resource in the same way as loadMobileBillSummaryForScheme and
		// merges the audit comment ids of all of them.
		String defaultResource = getDefaultSchemeResource(resources);
		BpmnModel bpmnModel = null;
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			String name = resource.getString("name");
			if (name.endsWith("bpmn20.json")) {
				continue;
			}
			if (WfUtils.isNotEmpty(data)) {
				bpmnModel = new BpmnJsonConverter().convertToBpmnModel(BpmnDiffUtil.applyPatch(defaultResource, data));
			} else {
				bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultResource);
			}
			ids.addAll(findIdsWhenMatchForAuditComment(entityNumber, bpmnModel));
		}
		addDynamicObjects(entityNumber, lists, ids);
		return ids;
	}

	/**
	 * 获取流程关联的常用审批意见分组
	 * 
	 * @param entityNumber
	 *            审批意见分组
	 * @param commonAuditCommentIds
	 *            常用意见IDs
	 * @param lists
	 *            存储的集合
	 */
	public static void loadAuditCommentGroupForSchemeOrModel(String entityNumber, Set<Long> commonAuditCommentIds, List<DynamicObject> lists) {
		// Runs three queries: comment tree rows give their direct group ids, those groups give
		// their long numbers, and every dot-separated segment is looked up again by number. For
		// example longnumber "A.B.C" adds the ids of the groups numbered A, B and C, so ancestor
		// groups are exported with the direct group.
		Set<Long> groupIds = new HashSet<Long>();
		Set<String> longNumbers = new HashSet<String>();
		QFilter[] filters = { new QFilter("id", "in", commonAuditCommentIds)};
		DynamicObjectCollection auditComments = QueryServiceHelper.query("wf_commonauditcommenttree", "id,group", filters);
		if(auditComments != null && !auditComments.isEmpty()){
			for(DynamicObject auditComment : auditComments){
				Long groupId = auditComment.getLong("group");
				// Comment rows without a group are left out, so they add no group id.
				if(!WfUtils.isEmpty(groupId)){
					groupIds.add(groupId);
				}
			}
		}
		
		QFilter[] groupFilters = { new QFilter("id", "in", groupIds)};
		DynamicObjectCollection auditCommentGroups = QueryServiceHelper.query("wf_auditcommentgroup", "longnumber", groupFilters);
		if(auditCommentGroups != null && !auditCommentGroups.isEmpty()){
			for(DynamicObject auditCommentGroup : auditCommentGroups){
				String longNumber = auditCommentGroup.getString("longnumber");
				String[] num = longNumber.split("\\.");
				if(num != null && num.length > 0){
					for(String numString : num){
						longNumbers.add(numString);
					}
				}
			}
		}
		
		QFilter[] groupFiltersForId = { new QFilter(NUMBER, "in", longNumbers)};
		DynamicObjectCollection auditCommentGroupsForIds = QueryServiceHelper.query("wf_auditcommentgroup", "id", groupFiltersForId);
		if(auditCommentGroupsForIds != null && !auditCommentGroupsForIds.isEmpty()){
			for(DynamicObject auditCommentGroupsForId : auditCommentGroupsForIds){
				long groupId = auditCommentGroupsForId.getLong("id");
				groupIds.add(groupId);
			}
		}
		addDynamicObjects(entityNumber, lists, groupIds);
	}
	
	/**
	 * Returns the data of the first resource whose name ends with bpmn20.json and whose data is
	 * not empty. When there is none it returns an empty string, which later serves as the patch
	 * base.
	 */
	private static String getDefaultSchemeResource(DynamicObject[] resources){
		String defaultResource = "";
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			String name = resource.getString("name");
			if (!WfUtils.isEmpty(data) && name.endsWith("bpmn20.json")) {
				defaultResource = data;
				break;
			}
		}
		return defaultResource;
	}
	
	/**
	 * 根据流程中使用的简讯配置获取相应的动态对象并返回对象的id
	 * 
	 * @return Set<Long>
	 */
	private static Set<Long> findIdsWhenMatchForBillSummary(String entityNumber, BpmnModel bpmnModel) {
		Set<Long> ids = new HashSet<Long>();
		// Without a main process, or when it has no flow elements, no numbers are collected and
		// the result is empty.
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		if (WfUtils.isNullObject(process)) {
			return ids;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		if (CollectionUtil.isEmpty(flowElementList)) {
			return ids;
		}
		// 收集bpmn中的简讯配置number
		Set<String> billSummaryNumbers = new HashSet<String>();
		String processType = process.getProcessType();
		// Summary numbers are gathered by process type. In an audit flow they come from each audit
		// task's mobile form key. In a biz flow they come from the biz-flow and float-layer
		// summary fields of user tasks and call activities. Any other type collects nothing.
		if (ProcessType.AuditFlow.name().equals(processType)) {
			List<AuditTask> auditTasks = process.findFlowElementsOfType(AuditTask.class);
			for (AuditTask auditTask : auditTasks) {
				BillSetting billSetting = auditTask.getBillSetting();
				String mobilFormKey = billSetting.getMobilFormKey();
				if (!WfUtils.isEmpty(mobilFormKey)) {
					String billSummeryNumber = getBillSummeryNumber(mobilFormKey);
					if (WfUtils.isNotEmpty(billSummeryNumber)) {
						billSummaryNumbers.add(billSummeryNumber);
					}
				}
			}
		} else if (ProcessType.BizFlow.name().equals(processType)) {
			for (FlowElement flowElement : flowElementList) {
				if (flowElement instanceof UserTask) {
					UserTask userTask = (UserTask) flowElement;
					String bizFlowBillSummary = userTask.getBizFlowBillSummary();
					if (WfUtils.isNotEmpty(bizFlowBillSummary)) {
						billSummaryNumbers.add(bizFlowBillSummary);
					}
					String floatLayerBillSummary = userTask.getFloatLayerBillSummary();
					if (WfUtils.isNotEmpty(floatLayerBillSummary)) {
						billSummaryNumbers.add(floatLayerBillSummary);
					}
				} else if (flowElement instanceof CallActivity) {
					CallActivity callActivity = (CallActivity) flowElement;
					String bizFlowBillSummary = callActivity.getBizFlowbillSummary();
					if (WfUtils.isNotEmpty(bizFlowBillSummary)) {
						billSummaryNumbers.add(bizFlowBillSummary);
					}
					String floatLayerBillSummary = callActivity.getFloatLayerBillSummary();
					if (WfUtils.isNotEmpty(floatLayerBillSummary)) {
						billSummaryNumbers.add(floatLayerBillSummary);
					}
				}
			}
		}
		// Every record of the entity is loaded, and those whose number is among the collected
		// numbers are kept by primary key.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, IDNUMBER, null);
		for (DynamicObject dynamicObject : dynamicObjects) {
			String number = dynamicObject.getString(NUMBER);
			if (billSummaryNumbers.contains(number)) {
				ids.add((Long) dynamicObject.getPkValue());
			}
		}
		return ids;
	}

	/**
	 * 获取派生的简讯配置标识
	 * 
	 * @param mobilFormKey
	 *            以$结尾的移动端表单标识
	 * @return String
	 */
	private static String getBillSummeryNumber(String mobilFormKey) {
		// Strips one trailing "$". For example "xyz$" gives "xyz", while a key without "$" gives
		// "", which the caller ignores.
		if (WfUtils.isNotEmpty(mobilFormKey) && mobilFormKey.endsWith("$")) {
			return mobilFormKey.substring(0, mobilFormKey.length() - 1);
		}
		return "";
	}

	/**
	 * 根据流程中使用的常用意见获取相应的动态对象并返回对象的id
	 * 
	 * @param entityNumber
	 *            常用意见标识
	 * @param bpmnModel
	 *            bpmn定义对象
	 * @return Set<Long>
	 */
	private static Set<Long> findIdsWhenMatchForAuditComment(String entityNumber, BpmnModel bpmnModel) {
		Set<Long> ids = new HashSet<Long>();
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		if (WfUtils.isNullObject(process)) {
			return ids;
		}
		// Each stored comment is checked against every audit comment of every audit task, and kept
		// when the numbers are exactly equal. Tasks without an audit comment model are skipped.
		List<AuditTask> auditTasks = process.findFlowElementsOfType(AuditTask.class);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, IDNUMBER, null);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Long pkId = (Long) dynamicObject.getPkValue();
			String number = dynamicObject.getString(NUMBER);
			for (AuditTask auditTask : auditTasks) {
				if (auditTask.getAuditCommentModel() == null) {
					continue;
				}
				List<AuditComment> auditComments = auditTask.getAuditCommentModel().getAuditComments();
				for (AuditComment auditComment : auditComments) {
					if (number.equals(auditComment.getNumber())) {
						ids.add(pkId);
					}
				}
			}
		}
		return ids;
	}

	/**
	 * 加载动态对象集合
	 * 
	 * @param entityNumber
	 *            实体ID
	 * @param lists
	 *            集合
	 * @param ids
	 *            IDs
	 */
	private static void addDynamicObjects(String entityNumber, List<DynamicObject> lists, Set<Long> ids) {
		// Loads the full objects by id with the entity's data type and appends them to lists. It
		// does not check whether lists already holds the same records.
		DynamicObject[] objects = BusinessDataReader.load(ids.toArray(new Long[ids.size()]), EntityMetadataCache.getDataEntityType(entityNumber), Boolean.FALSE);
		if (objects != null && objects.length > 0) {
			for (DynamicObject object : objects) {
				lists.add(object);
			}
		}
	}

	/**
	 * 检查流程编码与流程类型是否一致
	 * 
	 * @param processNumber
	 *            流程编码
	 * @param processType
	 *            流程类型
	 * @param manageCenter
	 *            是否从流程管理中心导入流程
	 */
	public static void checkProcessTypeConsistent(String processNumber, String processType, boolean manageCenter) {
		// Fails when a process with the same key but a different type already exists. The check
		// uses definitions when importing into the management center and models otherwise.
		QFilter[] filters = { new QFilter("key", "=", processNumber), new QFilter("type", "!=", processType) };
		String entity = manageCenter ? "wf_processdefinition" : "wf_model";
		if (QueryServiceHelper.exists(entity, filters)) {
			// The message names the type of the conflicting record: importing an AuditFlow means
			// the existing one is shown as a business flow, and any other type as an approval
			// flow.
			String text = ModelType.AuditFlow.name().equals(processType) ? 
					ResManager.loadKDString("业务流", "ImportExportProcessUtil_1", "bos-wf-engine") : ResManager.loadKDString("审批流", "ImportExportProcessUtil_2", "bos-wf-engine");
			throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为 %s 的 %s，流程类型不一致，不能导入。", "ImportExportProcessUtil_3", "bos-wf-engine"), processNumber, text));
		}
	}
	
}
