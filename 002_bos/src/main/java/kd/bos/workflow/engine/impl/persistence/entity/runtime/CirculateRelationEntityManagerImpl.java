/*
 * Records and reads the chain of bills that a business flow passes through.
 * recordCirculateRelationShip writes one row per direct source bill of the bill being processed,
 * or one row with no source when it has none. insertEntity turns a repeat of the same bill and
 * source into an update of the activity fields. getBillCirculateRelations rebuilds the chain as a
 * tree: rows whose source id is a single space are roots, and each row's targets are the rows
 * whose source id equals its business key. updateCriculateRelation later moves rows onto a
 * historic activity instance, for business flow processes only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class CirculateRelationEntityManagerImpl extends AbstractEntityManager<CirculateRelationEntity>
		implements CirculateRelationEntityManager {

	public CirculateRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends CirculateRelationEntity> getManagedEntityClass() {
		return CirculateRelationEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Fifteen names fill fifteen placeholders; creatorid and modifierid are not selected.
		return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
				BillCirculateRelationConstants.ENTITYNUMBER,
				BillCirculateRelationConstants.BUSINESSKEY,
				BillCirculateRelationConstants.SOURCEID,
				BillCirculateRelationConstants.BIZTRACENO,
				BillCirculateRelationConstants.PROCINSTID,
				BillCirculateRelationConstants.PARENTPROCINSTID,
				BillCirculateRelationConstants.EXECUTIONID,
				BillCirculateRelationConstants.ACTIVITYID,
				BillCirculateRelationConstants.ACTINSTID,
				BillCirculateRelationConstants.BIZEVENTID,
				BillCirculateRelationConstants.BIZTRACEDESC,
				BillCirculateRelationConstants.ACTIVITYTYPE,
				BillCirculateRelationConstants.BILLNO,
				BillCirculateRelationConstants.STATUS,
				BillCirculateRelationConstants.TYPE);
	}

	@Override
	public void recordCirculateRelationShip(ExecutionEntity execution, FlowElement currentElement) {
		// Only bill tasks, start events, user tasks, call activities and auto tasks are recorded;
		// any other element, or null, returns without writing anything.
		if (!isMatchedElementType(currentElement)) {
			return;
		}
		try {
			// 找出直接源单
			Set<String> srcBillIds = BizFlowUtil.getDirectSourceBillIds(execution.getEntityNumber(), execution.getBusinessKey());
			CirculateRelationEntity entity;
			if (!srcBillIds.isEmpty()) {
				// The bill number is looked up once and copied into every row written for this
				// bill.
				String billNo = TaskBehaviorUtil.getTaskBillNo(execution.getEntityNumber(), execution.getBusinessKey());
				// 一对多数据存储
				for (String srcBill : srcBillIds) {
					// Built from the execution's current flow element, not from currentElement;
					// for example, sources {A, B} give two rows with source ids A and B that are
					// otherwise alike.
					entity = createEntity(execution);
					entity.setSourceBillId(srcBill);
					entity.setBillNo(billNo);
					insertEntity(entity);
				}
			} else {
				// 源单为空
				entity = createEntity(execution, currentElement);
				insertEntity(entity);
			}
		} catch (Exception e) {
			logger.error(String.format("find %s %s source error! %s", execution.getEntityNumber(),
					execution.getBusinessKey(), WfUtils.getExceptionStacktrace(e)));
		}
	}

	private boolean isMatchedElementType(FlowElement currentElement) {
		if (currentElement instanceof BillTask || currentElement instanceof StartEvent
				|| currentElement instanceof UserTask || currentElement instanceof CallActivity
				|| currentElement instanceof AutoTask) {
			return true;
		}
		return false;
	}

	private boolean isMatchedActivityType(String type) {
		if ("BillTask".equals(type)
				|| "StartSignalEvent".equals(type)
				|| "UserTask".equals(type)
				|| "CallActivity".equals(type)
				|| "AutoTask".equals(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Entity number, business key and source id together identify a row; an existing match makes
	 * this an update rather than a second insert.
	 */
	private void insertEntity(CirculateRelationEntity entity) {
		QFilter[] filters = new QFilter[3];
		filters[0] = new QFilter(BillCirculateRelationConstants.ENTITYNUMBER, "=", entity.getEntityNumber());
		filters[1] = new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", entity.getBusinessKey());
		filters[2] = new QFilter(BillCirculateRelationConstants.SOURCEID, "=", entity.getSourceBillId());
		List<CirculateRelationEntity> result = findByQueryFilters(filters, getSelectFields(), null);
		if (result != null && !result.isEmpty()) {
			// 存在则更新数据
			CirculateRelationEntity relationEntity = result.get(0);
			relationEntity.setActInstId(entity.getActInstId());
			relationEntity.setActivityId(entity.getActivityId());
			relationEntity.setActivityType(entity.getActivityType());
			update(relationEntity);
			logger.info(String.format("entityNumber: %s businessKey: %s hiactInstId: %s empty sourceId exists!",
					entity.getEntityNumber(), entity.getBusinessKey(), entity.getActInstId()));
		} else {
			insert(entity);
		}
	}

	private CirculateRelationEntity createEntity(ExecutionEntity execution) {
		return createEntity(execution, execution.getCurrentFlowElement());
	}

	private CirculateRelationEntity createEntity(ExecutionEntity execution,
			FlowElement currentElement) {
		// Every new row starts with status underway and type bizflow, and carries the execution's
		// bill, trace number, process instance, execution and current activity instance.
		CirculateRelationEntity entity = create();
		entity.setBillNo(execution.getBillNo());
		entity.setEntityNumber(execution.getEntityNumber());
		entity.setBusinessKey(execution.getBusinessKey());
		entity.setBizTraceNo(execution.getBizTraceNo());
		entity.setProcinstId(execution.getProcessInstanceId());
		entity.setExecutionId(execution.getId());
		entity.setActInstId(execution.getCurrentActInstId());
		entity.setStatus(BillCirculateRelationConstants.STATUS_UNDERWAY);
		entity.setType(BillCirculateRelationConstants.TYPE_BIZFLOW);
		// With no element, the activity id and type stay unset; updateCriculateRelation's
		// single-row path then applies only when the historic instance has no source element id.
		if (currentElement != null) {
			entity.setActivityId(currentElement.getId());
			entity.setActivityType(currentElement.getType());
		}
		return entity;
	}

	@Override
	public List<BillRelation> getBillCirculateRelations(Long processInstanceId) {
		List<BillRelation> datas = new ArrayList<>(16);
		HistoricProcessInstanceEntity processInstance = getHistoricProcessInstanceEntityManager()
				.findById(processInstanceId);
		EntityQueryBuilder<CirculateRelationEntity> queryBuilder = createQueryBuilder();
		// Filtering by trace number returns rows from every process instance recorded with that
		// number; without a historic instance or trace number, only this process instance's rows
		// are read.
		if (processInstance != null && WfUtils.isNotEmpty(processInstance.getBizTraceNo())) {
			queryBuilder.addFilter(BillCirculateRelationConstants.BIZTRACENO, processInstance.getBizTraceNo());
		} else {
			queryBuilder.addFilter(BillCirculateRelationConstants.PROCINSTID, processInstanceId);
		}
		// Only rows whose source id is a single space are taken as roots here; getBillRelation
		// gathers their descendants.
		queryBuilder.addFilter(BillCirculateRelationConstants.SOURCEID, " ");
		List<CirculateRelationEntity> entities = findByQueryBuilder(queryBuilder);
		if (entities.isEmpty()) {
			return datas;
		}
		// A display-name cache shared by the whole tree build, so each entity number's metadata is
		// read at most once per call when the lookup succeeds.
		Map<String, String> entityMap = new HashMap<>();
		for (CirculateRelationEntity entity : entities) {
			datas.add(getBillRelation(entity, entityMap));
		}
		return datas;
	}

	private List<CirculateRelationEntity> findTargetBillDatas(String sourceBillId) {
		EntityQueryBuilder<CirculateRelationEntity> queryBuilder = createQueryBuilder();
		queryBuilder.addFilter(BillCirculateRelationConstants.SOURCEID, sourceBillId);
		return findByQueryBuilder(queryBuilder);
	}

	/**
	 * Recurses depth-first: for a bill with business key K it loads every row whose source id is K
	 * and builds each as a child, so a chain A to B to C yields A with target B, which has target
	 * C.
	 */
	private BillRelation getBillRelation(CirculateRelationEntity entity, Map<String, String> entityMap) {
		BillRelation data = new BillRelation();
		data.setId(entity.getId());
		data.setBillNo(entity.getBillNo());
		data.setStatus(entity.getStatus());
		data.setActivityType(entity.getActivityType());
		data.setActivityInstId(entity.getActInstId());
		data.setBusinessKey(entity.getBusinessKey());
		data.setEntityNumber(entity.getEntityNumber());
		data.setEntityName(getEntityName(entityMap, entity.getEntityNumber()));
		List<CirculateRelationEntity> entities = findTargetBillDatas(data.getBusinessKey());
		if (!entities.isEmpty()) {
			for (CirculateRelationEntity et : entities) {
				data.getTargets().add(getBillRelation(et, entityMap));
			}
		}
		return data;
	}

	private String getEntityName(Map<String, String> entityMap, String entityNumber) {
		String entityName = entityMap.get(entityNumber);
		if (entityName == null) {
			try {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				entityMap.put(entityNumber, entityName = entityType.getDisplayName().get(RequestContext.get().getLang().toString()));
			} catch (Exception e) {
				// On failure the entity number stands in as the name and nothing is cached, so the
				// lookup is retried for the next row with that number.
				entityName = entityNumber;
				logger.error(String.format("get %s entityName failed, %s", entityNumber, WfUtils.getExceptionStacktrace(e)));
			}
		}
		return entityName;
	}

	@Override
	public void updateCriculateRelation(HistoricActivityInstanceEntity hisActInst) {
		String type = hisActInst.getActivityType();
		// Any other activity type is logged and ignored.
		if (!isMatchedActivityType(type)) {
			logger.info(String.format("sourceElementId: %s, activityType: %s", hisActInst.getSourceElementId(), type));
			return;
		}
		HistoricProcessInstanceEntity hisProcInst = getHistoricProcessInstanceEntityManager()
				.findById(hisActInst.getProcessInstanceId(), "processtype");
		if (!ModelType.BizFlow.name().equals(hisProcInst.getProcessType())) {
			logger.info(String.format("businessKey: %s, processInstanceId: %s, hiactinstId: %s is not BizFlow.",
					hisActInst.getBusinessKey(), hisActInst.getProcessInstanceId(), hisActInst.getId()));
			return;
		}
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter(BillCirculateRelationConstants.ENTITYNUMBER, "=", hisActInst.getEntityNumber());
		filters[1] = new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", hisActInst.getBusinessKey());
		List<CirculateRelationEntity> result = findByQueryFilters(filters, getSelectFields(), null);
		if (result != null && !result.isEmpty()) {
			CirculateRelationEntity relationEntity = null;
			// A single row is overwritten in full when its type is StartSignalEvent or when the
			// historic instance has no source element; for example, a StartSignalEvent row takes
			// the new instance's id, activity id and type.
			if (result.size() == 1) {
				relationEntity = result.get(0);
				if ("StartSignalEvent".equals(relationEntity.getActivityType())
						|| WfUtils.isEmpty(hisActInst.getSourceElementId())) {
					relationEntity.setActInstId(hisActInst.getId());
					relationEntity.setActivityId(hisActInst.getActivityId());
					relationEntity.setActivityType(hisActInst.getActivityType());
					update(relationEntity);
					return;
				}
			}
			// Otherwise each row whose activity instance id equals the historic instance's source
			// element id gets the new instance id, while its activity id and type stay as they
			// were; rows that match nothing are left unchanged.
			for (CirculateRelationEntity entity : result) {
				if (WfUtils.isNotEmpty(hisActInst.getSourceElementId())
						&& hisActInst.getSourceElementId().equals(entity.getActInstId())) {
					relationEntity = entity;
					relationEntity.setActInstId(hisActInst.getId());
					update(relationEntity);
					continue;
				}
			}
		} else {
			logger.info(String.format("EntityNumber: %s BusinessKey: %s ActInstId: %s can not found!",
					hisActInst.getEntityNumber(), hisActInst.getBusinessKey(), hisActInst.getSourceElementId()));
		}
	}
}
