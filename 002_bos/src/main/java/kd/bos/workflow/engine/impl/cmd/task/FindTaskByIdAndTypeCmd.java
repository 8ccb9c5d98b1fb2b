/*
 * Finds the task to show for an id whose meaning depends on type. toHandle and circulation look up
 * a running task and fall back to history; handled reads only history. applyed and toApply treat
 * the id as a process instance started by the current user and take its first historic task by
 * createDate. dynApply and dynnApply also treat it as a process instance and prefer the current
 * user's running task. When such an instance has no task, a transient historic task is built from
 * the instance itself. An unknown type returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;

public class FindTaskByIdAndTypeCmd implements Command<TaskInfo>, Serializable {
	private static final long serialVersionUID = 1L;

	protected Long taskId;
	/**
	 * Chooses the lookup branch; it is compared with equals, so case and spelling must match
	 * exactly.
	 */
	protected String type;

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * taskId一般为任务Id；type为applyed、toApply、dynApply、dynnApply时为流程实例Id
	 * @param taskId
	 */
	public FindTaskByIdAndTypeCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	public TaskInfo execute(CommandContext commandContext) {
		return findTaskByIdAndType(commandContext);
	}

	private TaskInfo findTaskByIdAndType(CommandContext commandContext) {
		TaskInfo entity = null;
		EntityQueryBuilder queryBuilder = null;
		Long processInstanceId = null;

		logger.info("接收的参数type：" + type);
		logger.info("接收的参数taskId：" + taskId);

		// queryTask also drives the history fallback below when no running task is found.
		boolean queryTask = ("toHandle".equals(type) || "circulation".equals(type));
		// 待办
		if (queryTask) {
			entity = commandContext.getTaskEntityManager().findById(taskId);
		}
		
		// 已办，或待办中未找到
		if ("handled".equals(type) || (queryTask && entity == null)) {
			entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		}

		// 已申请或待申请：当前用户发起的流程实例，取按创建时间升序的第一条历史任务
		if ("applyed".equals(type) || "toApply".equals(type)) {
			// The current user id is parsed from the request context; a non-numeric id would throw
			// NumberFormatException.
			Long assignId = Long.parseLong(RequestContext.get().getUserId());
			processInstanceId = taskId;
			QFilter filterForProcInstId = new QFilter("id", "=", taskId);
			QFilter filterForCreateId = new QFilter("creatorid", "=", assignId);
			QFilter[] filters = { filterForProcInstId, filterForCreateId };
			// Only an instance created by the current user is searched; otherwise entity stays
			// null and null is returned.
			boolean exists = QueryServiceHelper.exists("wf_hiprocinst", filters);
			if (exists) {
				queryBuilder = commandContext.getHistoricTaskInstanceEntityManager().createQueryBuilder()
						.addFilter("processInstanceId", processInstanceId).orderBy("createDate");
				List<HistoricTaskInstanceEntity> entities = commandContext.getHistoricTaskInstanceEntityManager()
						.findByQueryBuilder(queryBuilder);
				// A null or empty list means the instance has no historic task, so the built
				// entity is returned at once.
				if (null == entities || 0 == entities.size()) {
					// 没有历史任务时，从流程实例生成一个任务实体
					return getHiTaskEntityByProcessInstanceId(commandContext);
				} else {
					// The first entry of the createDate-ordered list, which is the earliest task.
					entity = entities.get(0);
				}
			}
		}

		// 注意dynnApply(拼写有误)
		if ("dynApply".equals(type) || "dynnApply".equals(type)) {
			entity = findEntityForDingDing(commandContext);
		}

		return entity;
	}

	private TaskInfo findEntityForDingDing(CommandContext commandContext) {
		// 此时传入的taskId为流程实例Id
		EntityQueryBuilder queryBuilder = commandContext.getTaskEntityManager().createQueryBuilder().addFilter("processInstanceId", taskId)
				.orderBy("createDate");
		// 先从待办里面找
		List<TaskEntity> entitiesForCurrent = commandContext.getTaskEntityManager().findByQueryBuilder(queryBuilder);
		// The ids are copied into an array for the taskid "in" filter on identity links.
		if (WfUtils.isNotEmptyForCollection(entitiesForCurrent)) {
			int index = 0;
			Long[] taskIds = new Long[entitiesForCurrent.size()];
			Long taskIdForCurrent = null;
			for (TaskEntity taskEntity : entitiesForCurrent) {
				taskIdForCurrent = taskEntity.getId();
				taskIds[index] = taskIdForCurrent;
				index++;
			}
			// 待办中的任务偶有多个
			queryBuilder = commandContext.getIdentityLinkEntityManager().createQueryBuilder()
					.addFilter("userid", Long.parseLong(RequestContext.get().getUserId())).addFilter("taskid", "in", taskIds);
			List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
					.findByQueryBuilder(queryBuilder);
			// Among several running tasks, one the current user is linked to wins; the task comes
			// from the first link returned.
			if (WfUtils.isNotEmptyForCollection(identityLinkEntities)) {
				// 优先返回当前用户参与的任务
				return identityLinkEntities.get(0).getTask();
			} else {
				// 找不到自己的任务时返回最新的一条待办
				return entitiesForCurrent.get(entitiesForCurrent.size() - 1);
			}
		} else {
			// 没有待办的去已办里找
			queryBuilder = commandContext.getHistoricTaskInstanceEntityManager().createQueryBuilder()
					.addFilter("processInstanceId", taskId).orderBy("createDate");
			List<HistoricTaskInstanceEntity> entitiesForHis = commandContext.getHistoricTaskInstanceEntityManager()
					.findByQueryBuilder(queryBuilder);
			if (WfUtils.isNotEmptyForCollection(entitiesForHis)) {
				// With no running task, the last historic task in createDate order is returned,
				// which is the most recent.
				return entitiesForHis.get(entitiesForHis.size() - 1);
			}
			
			// 待办中没有，已办中也没有，从流程实例取信息构造一个临时任务用的实体
			return getHiTaskEntityByProcessInstanceId(commandContext);
		}
	}
	
	/**
	 * 以taskId作为流程实例Id取流程实例，用其中的信息构造一个临时的历史任务实体
	 * @param commandContext
	 * @return
	 */
	private HistoricTaskInstanceEntity getHiTaskEntityByProcessInstanceId(CommandContext commandContext) {
		// Here taskId holds a process instance id; a missing instance gives null.
		HistoricProcessInstanceEntity processInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(taskId);
		if (null == processInstanceEntity) {
			return null;
		}
		// Filled in memory only by this method; no task id is set on it.
		HistoricTaskInstanceEntityImpl hiTaskEntity = new HistoricTaskInstanceEntityImpl();
		String entityNumber = null;
		entityNumber = processInstanceEntity.getEntitynumber();
		hiTaskEntity.setProcessInstanceId(taskId);
		
		hiTaskEntity.setProcessDefinitionId(processInstanceEntity.getProcessDefinitionId());
		hiTaskEntity.setEntityNumber(entityNumber);
		hiTaskEntity.setBusinessKey(processInstanceEntity.getBusinessKey());
		hiTaskEntity.setBillNo(processInstanceEntity.getBillNo());
		hiTaskEntity.setSubject(processInstanceEntity.getSubject());
		hiTaskEntity.setEntityName(processInstanceEntity.getEntraBillName());
		hiTaskEntity.setStarterId(processInstanceEntity.getStartUserId());
		hiTaskEntity.setFormKey(entityNumber);
		// The mobile form key is set only when such a form exists: entity "bill" leads to a check
		// for "bill_mob".
		String mobileFormKey = entityNumber + "_mob";
		if (BillPagePluginUtil.isExistForFormId(mobileFormKey)) {
			hiTaskEntity.setMobileFormKey(mobileFormKey);
		}	
		// Fixed approval pages for PC and for mobile.
		hiTaskEntity.setProcessingPage("wf_approvalbill");
		hiTaskEntity.setProcessingMobilePage("wf_approvalbillmob");
		ILocaleString startName = processInstanceEntity.getStartName();
		// The start name is stored as its current-locale text.
		if (null != startName) {
			hiTaskEntity.setStartName(startName.getLocaleValue());
		}
		return hiTaskEntity;
	}
}
