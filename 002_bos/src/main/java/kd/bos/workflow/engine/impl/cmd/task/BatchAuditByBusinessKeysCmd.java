/*
 * Approves or rejects in one pass the audit-flow tasks that one user holds for a set of business
 * keys. A first query maps each key to the user's task through the participant table. A second
 * query finds which of those tasks forbid the requested batch operation, and they are dropped. The
 * rest go to BatchCompleteTask as one comma-joined id string. The result map holds successIds (the
 * kept keys joined by commas) and errorInfos (one message per refused or unmatched key), or only a
 * parameter error when input is missing.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据业务主键批量同意或驳回
 * 1、通过业务主键过滤任务
 * 2、通过任务id，过滤不可处理的任务
 * 3、处理任务
 *
 */
public class BatchAuditByBusinessKeysCmd implements Command<Map<String, Object>> {

	protected List<String> businessIds;

	protected Map<String, Object> variables;

	public BatchAuditByBusinessKeysCmd(List<String> businessKeys, Map<String, Object> param) {
		this.businessIds = businessKeys;
		this.variables = param;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		// 处理结果
		Map<String, Object> ret = new HashMap<>();
		// 成功业务id集
		Map<String, Object> successIds = new HashMap<>();
		// 已校验业务id集
		Map<String, Object> checkedIds = new HashMap<>();
		// 错误描述信息
		List<String> errorInfos = new ArrayList<>();
		// Stays true, and yields only the parameter error, unless variables is non-null,
		// businessIds is non-empty and both auditUserId and batchOpType are present.
		boolean paramError = true;
		if (variables != null && WfUtils.isNotEmptyForCollection(businessIds)) {
			Object pAuditUserId = variables.get("auditUserId");// 当前用户
			Object pBatchOpType = variables.get("batchOpType");// approve或reject
			if (pAuditUserId != null && pBatchOpType != null) {
				paramError = false;
				// 要处理的任务，有效任务
				StringBuilder taskIds = new StringBuilder();
				// 过滤出本次可处理的任务
				Long userId = Long.parseLong(pAuditUserId.toString());
				// 每个业务主键对应一个参数占位符
				StringBuilder placeholders = new StringBuilder();
				// One more slot than keys, because the user id binds to the final ? after the key
				// list.
				List<Object> params = new ArrayList<>(businessIds.size() + 1);
				for (String businessId : businessIds) {
					placeholders.append(placeholders.length() > 0 ? ",?" : "?");
					params.add(businessId);
				}
				params.add(userId);
				StringBuilder sql1 = new StringBuilder();
				sql1.append("select a.fbusinesskey,b.ftaskid from t_wf_execution a left join t_wf_participant b on a.fid=b.fprocinstid ");
				sql1.append("where a.fprocesstype='AuditFlow' and a.fisscope='1' and b.ftype='participant' and a.fbusinesskey in (").append(placeholders).append(") and b.fuserid=? ");
				try (DataSet ds = DB.queryDataSet("BatchAuditByBusinessKeys1", DBRoute.workflow, sql1.toString(), params.toArray())) {
					Iterator<Row> iter = ds.iterator();
					while (iter.hasNext()) {
						Row row = iter.next();
						Long taskId = row.getLong("ftaskid");
						String businessKey = row.getString("fbusinesskey");
						// Each id is prefixed with a comma, so three tasks give ",101,102,103";
						// substring(1) later strips the leading comma.
						taskIds.append(",").append(taskId);
						successIds.put(businessKey, taskId);
					}
				}
				// 过滤出不可处理的任务
				String taskIdsStr = taskIds.toString();
				if (!successIds.isEmpty()) {
					StringBuilder sql2 = new StringBuilder();
					sql2.append("select fid,fbusinesskey from t_wf_task where fid in (").append(taskIds.substring(1)).append(") ");
					// fbatchop is matched as two parts around a dash. Approval keeps only tasks
					// starting with "1-" and rejection only those ending with "-1", so this query
					// returns the tasks to refuse.
					if ("approve".equals(pBatchOpType)) {
						sql2.append("and fbatchop not like '1-%' ");
					}
					if ("reject".equals(pBatchOpType)) {
						sql2.append("and fbatchop not like '%-1' ");
					}
					try (DataSet ds = DB.queryDataSet("BatchAuditByBusinessKeys2", DBRoute.workflow, sql2.toString())) {
						Iterator<Row> iter = ds.iterator();
						while (iter.hasNext()) {
							Row row = iter.next();
							String businessKey = row.getString("fbusinesskey");
							Long fid = row.getLong("fid");
							successIds.remove(businessKey);
							checkedIds.put(businessKey, businessKey);
							if ("approve".equals(pBatchOpType)) {
								errorInfos.add("[" + businessKey + "]" + ResManager.loadKDString("处理失败，不可批量同意。", "BatchAuditByBusinessKeysCmd_0", "bos-wf-engine", new Object[0]));
							}
							if ("reject".equals(pBatchOpType)) {
								errorInfos.add("[" + businessKey + "]" + ResManager.loadKDString("处理失败，不可批量驳回。", "BatchAuditByBusinessKeysCmd_1", "bos-wf-engine", new Object[0]));
							}
							// The lookahead removes only a whole id: removing 102 from
							// ",101,102,1020" leaves ",101,1020".
							taskIdsStr = taskIdsStr.replaceAll("," + fid + "(?=,|$)", "");
						}
					}
				}
				// 可处理
				if (taskIdsStr.length() > 0) {
					BatchCompleteTask cmd = new BatchCompleteTask(taskIdsStr.substring(1), null, false, variables);
					cmd.execute(commandContext);// 处理结果
				}
				List<String> successIdList = new ArrayList<>();
				// Walks the input keys, so keys never matched by the first query, and not refused,
				// get the no-task message.
				for (String s : businessIds) {
					if (successIds.containsKey(s)) {
						successIdList.add(s);
					} else if (!checkedIds.containsKey(s)) {
						errorInfos.add("[" + s + "]" + ResManager.loadKDString("处理失败，没有满足的任务。", "BatchAuditByBusinessKeysCmd_2", "bos-wf-engine", new Object[0]));
					}
				}
				ret.put("successIds", WfUtils.listToString(successIdList, ","));
				ret.put("errorInfos", errorInfos);
			}
		}
		if (paramError) {
			errorInfos.add(ResManager.loadKDString("参数错误，请检查。", "BatchAuditByBusinessKeysCmd_3", "bos-wf-engine", new Object[0]));
			ret.put("errorInfos", errorInfos);
		}
		return ret;
	}

}
