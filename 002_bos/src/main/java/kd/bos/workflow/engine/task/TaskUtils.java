/*
 * Static helpers for the workflow task engine. They look up user data in bos_user, find a task's
 * participants, and add or remove rule-task relations through a CommandContext. They also check
 * whether given users approved earlier in a process instance, work out batch-operation flags, and
 * mark requests as handled in a cache under a distributed lock. The approval check runs in two
 * steps: getRepeaterApprovalAllNumber loads every history activity row of the instance with its
 * comment into three maps keyed by row id and by cycle, then getPreNodes recurses backwards from
 * the current activity along sourceId links. On that walk, getLastedCycleNode jumps back out of
 * rejected or jumped loops, and isPassMuster decides which rows are collected.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricActivityInstance;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskUtils {

	private static final String PARENT_TASK_ID = "parentTaskId";

	private static final String ACT_TYPE = "actType";

	private static final String ALGOKEY = TaskUtils.class.getName();

	public static final String BILLSUMMARY = "billSummary";

	private static final String USEROPENID = "useropenid";

	private static final String BOS_USER = "bos_user";

	private static final String ASSIGNEEID = "assigneeId";

	private static final String ACTID = "actId";

	private static final String CYCLE = "cycle";

	private static final String SOURCEID = "sourceId";

	private static final String TASKID = "taskId";

	private static final String COMMENTID = "commentId";

	private static final String DECISIONTYPE = "decisionType";

	private static final String EXECUTIONTYPE = "executionType";

	private static final String RESULTNUMBER = "resultNumber";

	/**
	 * Map key that getLastedCycleNode writes into a row it returns as an earlier cycle's node;
	 * getPreNodes then always continues from that row's own predecessor instead of searching
	 * remainSourceIdKeyMap.
	 */
	private static final String CYCLEFLAG = "cycleFlag";

	/**
	 * 根据userids获取openids
	 *
	 * @param userIds
	 * @return
	 */
	public static List<String> getOpenIds(List<Long> userIds) {

		List<String> openIds = new ArrayList<>();

		// Empty input returns an empty list without running a query.
		if (userIds.isEmpty()) {
			return openIds;
		}

		QFilter[] filters = { new QFilter("id", "in", userIds) };
		DynamicObjectCollection dc = QueryServiceHelper.query(TaskUtils.class.getName(), BOS_USER,
				"id, useropenid", filters, null);
		// Users without an openid are skipped, so the result can be shorter than the input and
		// follows query order, not input order.
		for (DynamicObject obj : dc) {
			String openid = obj.getString(USEROPENID);
			if (WfUtils.isNotEmpty(openid)) {
				openIds.add(openid);
			}
		}
		return openIds;
	}

	/**
	 * Returns an empty map when no user matches; the avatar is converted to an absolute path,
	 * unlike getUserInfoByOpenId.
	 */
	public static Map<String, Object> getUserInfo(Long userId) {

		Map<String, Object> userInfo = new HashMap<>();

		QFilter[] filters = { new QFilter("id", "=", userId) };
		DynamicObjectCollection dc = QueryServiceHelper.query(TaskUtils.class.getName(), BOS_USER,
				"id,picturefield,name,useropenid", filters, null);
		if (null != dc && dc.size() > 0) {
			for (DynamicObject obj : dc) {
				Object picturefield = WfUtils.getAbsAvatarPath(obj.get("picturefield"));
				Object name = obj.get("name");
				Object useropenid = obj.get(USEROPENID);

				userInfo.put("avatar", picturefield);
				// An empty name or openid is stored as "" so callers get a string rather than an
				// empty value.
				userInfo.put("username", WfUtils.isEmptyString(name) ? "" : name);
				userInfo.put("openid", WfUtils.isEmptyString(useropenid) ? "" : useropenid);
			}
		}

		return userInfo;
	}

	/**
	 * Returns null when the task does not exist, or an empty list when it has no participants.
	 */
	public static List<Long> getParticipantIdsByTaskId(Long taskId) {
		List<Long> userIds = new ArrayList<>();
		List<HistoricIdentityLinkEntity> entities = getParticipantEntities(taskId);
		if (null == entities) {
			return null;
		}
		if (0 != entities.size()) {
			for (HistoricIdentityLinkEntity entity : entities) {
				userIds.add(entity.getUserId());
			}
		}
		return userIds;
	}

	/**
	 * Participants of a task with a parent come from the parent task, so all subtasks of one
	 * parent share the same list; returns null when the task is not found.
	 */
	public static List<HistoricIdentityLinkEntity> getParticipantEntities(Long taskId) {
		List<HistoricIdentityLinkEntity> entities = null;
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Task taskEntity = taskService.getTask(taskId);
		if (null != taskEntity) {
			Long parentTaskId = taskEntity.getParentTaskId();
			if (!WfUtils.isEmpty(parentTaskId)) {
				entities = taskService.getHiParticipantByParentTaskId(parentTaskId);
			} else {
				entities = taskService.getHiParticipantByTaskId(taskId);
			}
		}

		return entities;
	}

	/**
	 * Unlike getParticipantIdsByTaskId, it does not load the task or redirect to a parent; it
	 * reads participants by this task id only.
	 */
	public static List<Long> getParticipantIdsByTaskIdWithoutYzj(Long taskId) {
		List<Long> userIds = new ArrayList<>();
		List<HistoricIdentityLinkEntity> entities = null;
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		entities = taskService.getHiParticipantByTaskId(taskId);
		if (0 < entities.size()) {
			for (HistoricIdentityLinkEntity entity : entities) {
				userIds.add(entity.getUserId());
			}
		}
		return userIds;
	}

	/**
	 * Returns null when no user has the openid; the avatar is returned as stored, not converted to
	 * an absolute path.
	 */
	public static Map<String, Object> getUserInfoByOpenId(String openId) {
		DynamicObject obj = QueryServiceHelper.queryOne(BOS_USER, "id,name,picturefield",
				new QFilter[] { new QFilter(USEROPENID, "=", openId) });
		if (obj != null) {
			Map<String, Object> userInfo = new HashMap<>();
			userInfo.put("userid", obj.getLong("id"));
			userInfo.put("username", obj.getString("name"));
			userInfo.put("avatar", obj.get("picturefield"));
			return userInfo;
		}
		return null;
	}

	/**
	 * 根据类型、taskid及userid 插入RuleTaskRelation
	 *
	 * @param commandContext
	 * @param taskId
	 * @param userId
	 * @param type
	 */
	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
			String type) {

		RuleTaskRelationEntity relationEntity = null;

		// For "coordinate" the existing-relation check is skipped, so each call inserts a new row;
		// for other types at most one row per task, type and user is inserted.
		if (!"coordinate".equals(type)) {
			relationEntity = commandContext.getRuleTaskRelationEntityManager()
					.getRelationEntityByTaskIdAndType(taskId, type, userId);
		}

		if (relationEntity == null) {
			// 根据类型查到TaskMarkEntity
			TaskMarkEntity entity = commandContext.getTaskMarkEntityManager().getTaskMarkEntityByNumber(type);

			// If no task mark has this number, nothing is inserted.
			if (entity != null) {
				relationEntity = new RuleTaskRelationEntityImpl();
				relationEntity.setTaskid(taskId);
				relationEntity.setMarkid(entity.getId());
				relationEntity.setRuletype(entity.getNumber());
				relationEntity.setUserid(userId);

				String priority = entity.getValue();

				// The mark's value is parsed as the priority, so a non-numeric value throws
				// NumberFormatException; an empty value leaves priority unset.
				if (WfUtils.isNotEmpty(priority)) {
					relationEntity.setPriority(Integer.valueOf(priority));
				}

				commandContext.getRuleTaskRelationEntityManager().insert(relationEntity);

			}

		}

	}

	/**
	 * 根据taskid 和type 删除Ruletaskrelation数据
	 *
	 *
	 * @param commandContext
	 * @param taskId
	 * @param userId
	 * @param type
	 */
	public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
			String type) {

		// Deletes every relation matching task, user and rule type, one entity at a time; no match
		// means no change.
		RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();

		QFilter filter1 = new QFilter("taskid", "=", taskId);
		QFilter filter2 = new QFilter("userid", "=", userId);
		QFilter filter3 = new QFilter("ruletype", "=", type);
		QFilter[] filters = { filter1, filter2, filter3 };
		List<RuleTaskRelationEntity> ruleTaskRelations = ruleTaskRelationEntityManager.findByQueryFilters(filters);

		if (ruleTaskRelations != null && !ruleTaskRelations.isEmpty()) {
			for (RuleTaskRelationEntity ruleTaskRelationEntity : ruleTaskRelations) {

				ruleTaskRelationEntityManager.delete(ruleTaskRelationEntity);
			}

		}

	}

	/**
	 * 根据userId、processInstanceId 判断该用户是否在流程实例中审批通过过
	 *
	 * @param userId
	 * @param processInstanceId
	 * @return
	 */
	public static boolean isRepeaterAndApproval(Long userId, Long processInstanceId) {
		// Matches on the activity's assignee, not the comment's author; rows sorted by date do not
		// change the answer, since any one match returns true.
		DataSet ds = null;
		if (WfUtils.isEmpty(userId)) {
			return false;
		}

		String sql = "SELECT a.FACTID actId, a.FASSIGNEEID assigneeId, b.FRESULTNUMBER, a.FCREATEDATE "
				+ "FROM t_wf_hiactinst a INNER JOIN t_wf_hicomment b ON a.FTASKID = b.FTASKID "
				+ "WHERE a.FPROCINSTID = ? AND a.FACTTYPE != 'SequenceFlow' AND b.FDECISIONTYPE = 'approve' "
				+ "ORDER BY a.FCREATEDATE DESC ";

		try {

			Object[] params = new Object[] { processInstanceId };

			ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, sql, params);

			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row r = iter.next();
				Long assigneeId = r.getLong(ASSIGNEEID);
				if (WfUtils.isNotEmpty(assigneeId) && assigneeId.longValue() == userId.longValue()) {
					// Returning early still closes the data set through the finally block.
					return true;
				}
			}

		} finally {

			if (ds != null) {
				ds.close();
			}
		}

		return false;
	}

	/**
	 * 查询出所有的审批记录（去除已驳回的会签和驳回退回的记录）
	 *
	 * @param userIds
	 * @param processInstanceId
	 * @return
	 */

	public static List<Map<String, String>> getRepeaterApprovalAllNumber(List<Long> userIds, Long processInstanceId,
			Long prodefid, ExecutionEntity execution, Map<String, String> remainSourceIdKeyMap) {
		// The LEFT JOIN keeps activities with no comment, such as sequence flows, so they stay in
		// allDataMap as links in the sourceId chain; rows arrive by step descending, so for one
		// cycle key the last put, the lowest step, stays in cycleKeyMap.
		DataSet ds = null;
		StringBuilder sbr = new StringBuilder("SELECT ").append("a.FACTID actId,").append("a.FTASKID taskId,")
				.append("a.FID id,").append("a.FSOURCEELEMENTID sourceId,").append("a.FSTEP step,")
				.append("a.Fexecutiontype executionType,").append("b.FUSERID assigneeId,")
				.append("b.FDECISIONTYPE decisionType,").append("b.FRESULTNUMBER resultNumber,")
				.append("b.fid commentId,").append("a.FCYCLE cycle, ").append("a.FACTTYPE actType, ")
				.append("a.FPARENTTASKID parentTaskId ").append("FROM ").append("t_wf_hiactinst a ")
				.append("LEFT JOIN t_wf_hicomment b ON a.FTASKID = b.FTASKID and a.ftaskId != 0 ").append("WHERE ")
				.append("a.FPROCINSTID = ? ").append("ORDER BY ").append("a.FSTEP DESC ");

		// id为键的 动态对象集合map
		Map<String, Map<String, String>> sourceIdKeyMap = new HashMap<>();
		// 循环标志为键的 执行信息动态对象集合 (驳回会出现sourceId相同的)
		Map<String, Map<String, String>> cycleKeyMap = new HashMap<>();
		// 流程实例上的所有节点
		Map<String, Map<String, String>> allDataMap = new HashMap<>();

		// 获取workflow库中的父任务id的集合
		Set<Long> parentTaskIdSet = new HashSet<>();

		// 获取 当前任务节点的当前步骤id
		HistoricActivityInstance instance = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
				.findById(execution.getCurrentActInstId());
		List<Map<String, String>> result = new ArrayList<>();

		// With no current activity instance there is no start point, so the result is empty.
		if (instance == null) {
			return result;
		}

		// Seed of the backward walk; its actId equals currentActId, so isPassMuster never collects
		// it and only its predecessors can be collected.
		Map<String, String> firstVal = new HashMap<>();
		firstVal.put("id", instance.getId().toString());
		firstVal.put(ACTID, instance.getActivityId());
		firstVal.put(CYCLE, instance.getCycle());
		firstVal.put("step", instance.getStep() + "");
		firstVal.put(SOURCEID, instance.getSourceElementId().toString());

		try {
			Object[] finActinstParams = new Object[] { processInstanceId };

			ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, sbr.toString(), finActinstParams);

			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Map<String, String> valMap = new HashMap<>();
				Row r = iter.next();
				String actId = r.getString(ACTID);
				valMap.put(ACTID, actId);
				valMap.put(ACT_TYPE, r.getString(ACT_TYPE));

				Long parentTaskId = r.getLong(PARENT_TASK_ID);
				// A null parent id is stored as the text "null", which matches no key in
				// totalDecisionTypeMap, so such rows are never stopped by a parent rejection.
				valMap.put(PARENT_TASK_ID, String.valueOf(parentTaskId));

				if (WfUtils.isNotEmpty(parentTaskId)) {
					parentTaskIdSet.add(parentTaskId);
				}
				// Null ids become "" so later emptiness checks treat them as missing.
				valMap.put(TASKID, r.getLong(TASKID) == null ? "" : r.getLong(TASKID).toString());
				String id = r.getLong("id").toString();
				String commentId = r.getLong(COMMENTID) == null ? "" : r.getLong(COMMENTID).toString();
				valMap.put("id", id);
				valMap.put(COMMENTID, commentId);

				String sourceId = r.getLong(SOURCEID) == null ? "" : r.getLong(SOURCEID).toString();
				valMap.put(SOURCEID, sourceId);
				valMap.put("step", "" + r.get("step"));
				String cycle = r.getString(CYCLE);
				valMap.put(CYCLE, cycle);

				valMap.put(ASSIGNEEID, r.getLong(ASSIGNEEID) == null ? "" : r.getLong(ASSIGNEEID).toString());
				String decisionType = r.getString(DECISIONTYPE);
				valMap.put(DECISIONTYPE, decisionType);

				String executionType = r.getString(EXECUTIONTYPE);
				valMap.put(EXECUTIONTYPE, executionType);

				valMap.put(RESULTNUMBER, r.getString(RESULTNUMBER));
				// 使用map处理，以覆盖的方式处理多条sourceId相同的任务，取条件的值进行判断是否是驳回，jump也同理
				if (!"reject".equals(decisionType) || actId.contains("YunzhijiaTask")) {
					if (remainSourceIdKeyMap == null) {
						sourceIdKeyMap.put(id, valMap);
						cycleKeyMap.put(cycle, valMap);
					} else {
						sourceIdKeyMap.put(id, valMap);
						cycleKeyMap.put(cycle, valMap);
						// The caller's map is filled with id to sourceId for each kept row and is
						// later trimmed by getPreNodes, so the caller sees these changes.
						remainSourceIdKeyMap.put(id, sourceId);
					}
				}
				allDataMap.put(id, valMap);

			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		Map<String, String> totalDecisionTypeMap = new HashMap<>();
		// Loads the comment result number of each parent task, keyed by task id, for the
		// parent-rejection stop in getPreNodes.
		QFilter filter = new QFilter(TASKID, "in", parentTaskIdSet);
		QFilter[] filters = { filter };
		DynamicObjectCollection parentHicomment = QueryServiceHelper.query("wf_hicomment", "taskId , resultNumber",
				filters);
		for (DynamicObject hicomment : parentHicomment) {
			totalDecisionTypeMap.put(hicomment.getString(TASKID), hicomment.getString(RESULTNUMBER));
		}

		// 处理循环的逻辑
		Map<String, Map<String, String>> preNodes = new HashMap<>();
		getPreNodes(sourceIdKeyMap, cycleKeyMap, allDataMap, firstVal, preNodes, instance.getActivityId(),
				remainSourceIdKeyMap, totalDecisionTypeMap);

		// Only collected rows whose assignee is one of userIds are returned; the order follows
		// HashMap iteration and is not defined.
		for (Map<String, String> preNode : preNodes.values()) {

			String assigneeId = preNode.get(ASSIGNEEID);

			if (WfUtils.isNotEmpty(assigneeId) && userIds.contains(Long.valueOf(assigneeId))) {
				Map<String, String> tmp = new HashMap<>();
				tmp.put(COMMENTID, preNode.get(COMMENTID));
				tmp.put(RESULTNUMBER, preNode.get(RESULTNUMBER));
				tmp.put(ASSIGNEEID, assigneeId);
				result.add(tmp);
			}

		}

		return result;
	}

	/**
	 * Recursive step: collects val if it qualifies, picks the row that came before it, and calls
	 * itself on that row until the chain ends.
	 */
	private static void getPreNodes(Map<String, Map<String, String>> sourceIdKeyMap,
			Map<String, Map<String, String>> cycleKeyMap, Map<String, Map<String, String>> allDataMap,
			Map<String, String> val, Map<String, Map<String, String>> preNodes, String currentActId,
			Map<String, String> remainSourceIdKeyMap, Map<String, String> totalDecisionTypeMap) {

		String sourceId = val.get(SOURCEID);
		// 遇到null值直接跳出循环
		if (WfUtils.isEmpty(sourceId)) {
			return;
		}

		// 如果该节点在同步组件中是驳回则停止生成标签人员
		if ("reject".equalsIgnoreCase(totalDecisionTypeMap.get(val.get(PARENT_TASK_ID)))) {
			return;
		}

		// sourceId is a row id; a predecessor that was excluded as rejected, or is absent, ends
		// the walk here.
		if (sourceIdKeyMap.containsKey(sourceId)) {

			String actId = val.get(ACTID);
			String id = val.get("id");

			// 满足user非空, 审批不为空, preNodes不包含当前节点
			if (isPassMuster(remainSourceIdKeyMap, val, actId, id, preNodes, currentActId)) {
				// Keyed by actId plus row id, so the same activity in different cycles is
				// collected once per row.
				preNodes.put(actId + id, val);
			}

			// 1、判断是否存在一个节点存在多条的可能性，存在：判断是否有驳回 a、有：判断当前的cycle与历史的cycle，取小驳回为此条数据 b、没有：取最大的cycle

			Map<String, String> beforeNode = getLastedCycleNode(cycleKeyMap, allDataMap, val);

			if (beforeNode == null) {
				// 取最大的cycle
				if (remainSourceIdKeyMap == null) {
					val = sourceIdKeyMap.get(sourceId);
				} else {
					// 判断sourceId是否与之前的相符合
					remainSourceIdKeyMap.remove(val.get("id"));
					String key = checkoutSameSourceId(remainSourceIdKeyMap, sourceId);
					if (WfUtils.isNotEmpty(val.get(CYCLEFLAG)) || WfUtils.isEmpty(key)) {
						val = sourceIdKeyMap.get(sourceId);
					} else {
						val = sourceIdKeyMap.get(key);
					}

				}

			} else {
				// 取到真实值
				val = beforeNode;

				// 处理是否存在多个驳回节点的可能性
				while (true) {
					Map<String, String> tmp = getLastedCycleNode(cycleKeyMap, allDataMap, val);
					if (tmp == null) {
						break;
					}
					val = tmp;
				}

			}

			// 递归调用（递归调用对应循环）
			if (val != null) {
				getPreNodes(sourceIdKeyMap, cycleKeyMap, allDataMap, val, preNodes, currentActId, remainSourceIdKeyMap,
						totalDecisionTypeMap);
			}

		}

	}

	/**
	 * 判断是否适格
	 * 
	 * @param remainSourceIdKeyMap
	 * @param val
	 * @param actId
	 * @param id
	 * @param preNodes
	 * @param currentActId
	 * @return
	 */
	private static boolean isPassMuster(Map<String, String> remainSourceIdKeyMap, Map<String, String> val, String actId,
			String id, Map<String, Map<String, String>> preNodes, String currentActId) {

		// A row qualifies only with an assignee and a decision, when not already collected, and
		// when it is not the current activity.
		boolean result = WfUtils.isNotEmpty(val.get(ASSIGNEEID)) && WfUtils.isNotEmpty(val.get(DECISIONTYPE))
				&& !preNodes.containsKey(actId + id) && !currentActId.equals(val.get(ACTID));

		// Without a remaining-source map, as in getRepeaterApprovalAuditNumber, rows of act type
		// YunzhijiaTask are also excluded.
		if (remainSourceIdKeyMap == null) {
			result = result && !val.get(ACT_TYPE).equalsIgnoreCase("YunzhijiaTask");
		}

		return result;

	}

	/**
	 * 检验源id是否一致
	 * 
	 * @param remainSourceIdKeyMap
	 * @param sourceId
	 * @return
	 */
	private static String checkoutSameSourceId(Map<String, String> remainSourceIdKeyMap, String sourceId) {

		// Returns the key of the first entry whose value equals sourceId in HashMap iteration
		// order, or null when the map is null, empty or has no match.
		if (remainSourceIdKeyMap != null && !remainSourceIdKeyMap.isEmpty()) {
			for (Map.Entry<String, String> map : remainSourceIdKeyMap.entrySet()) {
				if (sourceId.equals(map.getValue())) {
					return map.getKey();
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * 查询出所有的审批记录（去除已驳回的会签和驳回退回的记录）
	 *
	 * @param userIds
	 * @param processInstanceId
	 * @return
	 */
	public static List<Map<String, String>> getRepeaterApprovalAuditNumber(List<Long> userIds, Long processInstanceId,
			Long prodefid, ExecutionEntity execution) {

		// Passing null makes the walk exclude YunzhijiaTask rows and always step to the direct
		// predecessor.
		return getRepeaterApprovalAllNumber(userIds, processInstanceId, prodefid, execution, null);
	}

	/**
	 * Assumes the chain activity ← flow ← activity: flowId is val's source row, and that row's own
	 * source is the node before the flow.
	 */
	private static Map<String, String> getLastedCycleNode(Map<String, Map<String, String>> cycleKeyMap,
			Map<String, Map<String, String>> allDataMap, Map<String, String> val) {
		// 排除线相关
		if (val.get(ACTID).contains("SequenceFlow")) {
			return null;
		}
		// 如果存在跳转的情况则排除掉跳转
		String flowId = val.get(SOURCEID);
		if (WfUtils.isNotEmpty(flowId)) {
			Map<String, String> flow = allDataMap.get(flowId);
			Map<String, String> beforeNode = allDataMap.get(flow.get(SOURCEID));
			// The loop is undone on rejection, or on a jump from a shallower cycle; for example, a
			// before-node cycle "1" has 1 part and val's "1_3" has 2, so it qualifies.
			if ("reject".equals(beforeNode.get(DECISIONTYPE))
					|| ("jump".equals(beforeNode.get(EXECUTIONTYPE))
							&& beforeNode.get(CYCLE).split("\\_").length < val.get(CYCLE).split("\\_").length)) {
				String cycle = val.get(CYCLE);
				if (cycle.contains("_")) {
					String step = val.get("step");
					// Removes the trailing "_" + step; for example, cycle "1_3_5" with step "5"
					// gives "1_3", the cycle of the node before the loop.
					String newCycle = cycle.substring(0, cycle.lastIndexOf("_" + step));
					Map<String, String> temp = cycleKeyMap.get(newCycle);
					if (temp != null) {
						temp.put(CYCLEFLAG, "newCycle");
					}
					return temp;
				}
			}
		}
		return null;
	}

	/**
	 * 判断任务是否被暂停
	 * 
	 * @param taskId
	 * @return
	 */
	public static boolean isTaskSuspended(Long taskId) {
		boolean isTaskSuspended = false;
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		// The constant is on the left of equals, so a null state code gives false.
		if (ManagementConstants.SUSPENDED.getStateCode().equals(taskService.getTaskSuspensionState(taskId))) {
			isTaskSuspended = true;
		}
		return isTaskSuspended;
	}

	/***
	 * 计算当前任务的人工批操作
	 * 
	 * @param commandContext
	 * @param execution
	 * @param task
	 * @param auditTask
	 */
	public static void calcBatchOp(CommandContext commandContext, ExecutionEntity execution, TaskEntity task,
			AuditTask auditTask) {
		// Result flags are "1"/"0" for approve and reject; the default "1-0" allows batch approval
		// and denies batch rejection.
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		BatchRejectModel batchReject = auditTask.getBatchReject();
		String batchOpL = "1";// 允许批量审批
		String batchOpR = "0";// 不允许批量驳回
		// One condition key is shared by the approve and reject conditions of this audit node.
		String key = ConditionUtil.getConInstKey(auditTask.getNumber(), "batchOpRule");
		if (null != batchApprove) {

			// 若未启用批量审批，且设置了批量审批说明，则不允许批量审批
			if (!batchApprove.isBatchApprove() && WfUtils.isNotEmpty(batchApprove.getBatchApproveDec())) {
				batchOpL = "0";
			}

			// 若启用审批条件，且条件不成立，则不允许批量审批
			else if (ConditionUtil.isConditionAvailable(batchApprove.getBatchApproveCond())
					&& !ConditionUtil.hasTrueCondition(batchApprove.getBatchApproveCond(), task, key)) {
				batchOpL = "0";
			}

		}
		if (null != batchReject) {
			// 若启用批量驳回
			if (batchReject.isBatchReject()) {

				// 无驳回条件或条件满足，则允许批量驳回
				if (!ConditionUtil.isConditionAvailable(batchReject.getBatchRejectCond())
						|| ConditionUtil.hasTrueCondition(batchReject.getBatchRejectCond(), task, key)) {
					// Batch rejection is allowed only when it is enabled and its condition is
					// absent or true.
					batchOpR = "1";
				}
			}
		}
		task.setBatchOp(String.format("%s-%s", batchOpL, batchOpR));

		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		// The task with its new batchOp is attached to the execution, and the execution is saved
		// so the flag is persisted with it.
		execution.setCurrentTask(task);
		executionEntityManager.update(execution);
	}

	/**
	 * 判断请求是否已处理，未处理则标记为已处理
	 * 
	 * @param scene
	 * @param value
	 * @return
	 */
	public static boolean handledRequest(String scene, String value) {
		// Check and set run under one lock per scene and value, so of two concurrent callers only
		// the first sees the request as not handled.
		try (DLock lock = DLock.create(String.format("wf/handledRequest/%s/%s", scene, value)).fastMode()) {
			// The lock is released when the try-with-resources block exits, including on
			// exceptions.
			lock.lock();
			boolean handledRequest = WfCacheHelper.isHandledRequest(scene, value);
			if (!handledRequest) {
				WfCacheHelper.setHandledRequest(scene, value);
			}
			// Returns the state before the call: false on the first call, which also marks the
			// request, and true on later calls.
			return handledRequest;
		}
	}

	/**
	 * 移除请求的已处理标记
	 * 
	 * @param scene
	 * @param value
	 */
	public static void removeHandledRequest(String scene, String value) {
		// After removal, the next handledRequest call for this scene and value returns false
		// again.
		WfCacheHelper.removeHandledRequest(scene, value);
	}
}
