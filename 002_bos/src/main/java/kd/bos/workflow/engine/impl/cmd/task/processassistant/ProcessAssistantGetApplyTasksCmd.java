/*
 * Builds the mobile list of processes that one user started, one map per process instance, in
 * three passes. First a paged query on t_wf_execution reads the user's own executions, newest
 * first, into a LinkedHashMap keyed by process instance id, so the returned list keeps query
 * order. Second, for each instance that is not suspended, a participant query fills the "text"
 * entry with comma-joined handler ids or a shared-approval state, and collects user ids. Last, one
 * batched user lookup turns those ids into a "waiting for … to approve/handle" line and replaces
 * the initiator's name and image.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * @Description : 发起人申请的任务
 */
public class ProcessAssistantGetApplyTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

	private static final long serialVersionUID = -5787880624231193278L;

	private Long userId;// 用户id

	/**
	 * 1-based position of the first row to return; together with limit it sets both the TOP bound
	 * and the read offset in execute.
	 */
	private Integer start;

	private Integer limit;

	private String timeFilter;// 时间筛选
	
	private String starterOrSubjectFilter;// 标题筛选
	
	private String entityFilter;// 单据筛选
	
	private String beginDate;// 开始时间

	private String endDate;// 结束时间
	

	private static final String SUBJECT = "subject";

	private static final String PROCESSINSTANCEID = "processinstanceid";

	private static final String INITIATORID = "initiatorId";

	private static final String SUSPENSIONSTATE = "suspensionState";

	private static final String USERNAME = "username";

	private static final String CATEGORY = "category";
	
	private static final String PROCESSASSISTANTGETAPPLYTASKSCMD_6 = "ProcessAssistantGetApplyTasksCmd_6";

	public ProcessAssistantGetApplyTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate) {
		this.userId = userId;
		this.start = start;
		this.limit = limit;
		this.starterOrSubjectFilter = starterOrSubjectFilter;
		this.timeFilter = timeFilter;
		this.entityFilter = entityFilter;
		this.beginDate = beginDate;
		this.endDate = endDate;
	}
	
	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		// Keyed by the process instance id as a string, and insertion order is the result order; a
		// repeated instance id replaces the earlier map but keeps its first position.
		Map<String, Map<String, Object>> proinstMap = new LinkedHashMap<String, Map<String, Object>>();
		// Ids whose names and images are fetched in one batch in the last pass.
		Set<Long> userIds = new HashSet<Long>();
		// Participant id to the localized user name from the participant table, handed to the
		// batched lookup.
		Map<Long, String> userInfoMap = new HashMap<Long, String>();

		// The request language binds the first query's locale join; the participant query below
		// uses Lang.get() instead.
		String lang = RequestContext.get().getLang().toString();

		// 查询申请人的流程
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_execution";
		String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FENTRABILLNAME", "billname", "entrabillname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT",SUBJECT, SUBJECT);
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", "activityname", "activityname");
		StringBuilder proinstIdsSB = new StringBuilder();
		// Only executions created by the caller with FISSCOPE '1' and FSUPEREXEC 0 are read. With
		// start 11 and limit 10 the TOP bound is 20 and reading starts at index 10. The locale
		// condition sits in the LEFT JOIN, so an execution with no translation row is still
		// returned.
		String sql = "SELECT DISTINCT top "+ (start + limit - 1) +" "+ billNameSQL + ","+subjectSQL+","+activityNameSQL+",a.FBUSINESSKEY businesskey,a.FcreateDate createdate" + ",a.FACTID actid" + ",a.FPROCDEFID processdefinitionid"
				+ ",a.FPROCINSTID " + PROCESSINSTANCEID + ",a.FSUSPENSIONSTATE " + SUSPENSIONSTATE + ",a.FENTITYNUMBER entiynumber, a.FSTARTUSERID " + "startUserId" + 
				"  FROM t_wf_execution a  LEFT JOIN t_wf_execution_l b ON a.FID = b.FID AND b.FLOCALEID = ?  WHERE a.fcreatorid = ? AND a.FISSCOPE = '1' AND a.FSUPEREXEC = 0 ";

		// The entity and time filters are appended before the optional subject condition and
		// before ORDER BY, so both can still follow them.
		sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, this.entityFilter);
		sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);
		
		Object[] params;
		// Parameters must follow placeholder order: locale, creator, then the LIKE pattern only
		// when a subject filter is given.
		if (WfUtils.isNotEmpty(this.starterOrSubjectFilter)) {
			// Because this tests the translation table in WHERE, executions with no row for the
			// request locale drop out whenever a subject filter is set.
			sql += " and ( b.fsubject like ? )";
			params = new Object[] {lang, this.userId, "%" + this.starterOrSubjectFilter + "%"};
		} else {
			params = new Object[] {lang, this.userId};
		}
		
		sql += " order by a.FcreateDate desc ";

		try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_task.queryGridData", DBRoute.workflow, sql, params)) {
			// Rows are read from index start - 1, at most limit of them, out of the TOP-bounded
			// result.
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
			// The caller's name, image and openId are read once and put on every row, because
			// every row was created by this user; the last pass may replace name and image.
			Map<String, Object> userInfo = ProcessAssistantUtil.queryUserInfo(userId, null);
			Iterator<DynamicObject> iter = ret.iterator();
			while (iter.hasNext()) {
				DynamicObject row = iter.next();
				Map<String, Object> applyTask = new HashMap<String, Object>();

				applyTask.put("billName", row.get("billname"));
				applyTask.put("createDate", row.get("createdate"));
				applyTask.put("procinstid", row.get(PROCESSINSTANCEID));
				applyTask.put("businessKey", row.get("businesskey"));

				long startUserId = row.getLong("startUserId");
				// An empty start user becomes 0, and the participant pass only adds the initiator
				// to the lookup when it is above 0.
				applyTask.put(INITIATORID, (WfUtils.isNotEmpty(startUserId) ? startUserId : 0));
				applyTask.put("initiator", userInfo.get("name"));
				applyTask.put("userImgUrl", userInfo.get("imgUrl"));
				applyTask.put("openId", userInfo.get("openId"));
				applyTask.put("formId", "wf_approvalpagemobile_bac");
				applyTask.put(SUBJECT, row.get(SUBJECT));
				applyTask.put(SUSPENSIONSTATE, row.get(SUSPENSIONSTATE));
				
				// Suspended instances get a fixed text and stay out of the id list, so the
				// participant query never touches their status.
				if (ManagementConstants.SUSPENDED.getStateCode().equals(row.get(SUSPENSIONSTATE))) {
					applyTask.put("text", ResManager.loadKDString("已挂起", "ProcessAssistantGetApplyTasksCmd_1", "bos-wf-engine", new Object[0]));
				} else {
					proinstIdsSB.append(row.get(PROCESSINSTANCEID)).append(",");
				}
				
				if (WfUtils.isNotEmpty(startUserId)) {
					userIds.add(startUserId);
				}

				// The numeric id is turned into a string so the participant pass can find the
				// entry with the Long it reads and toString().
				proinstMap.put(String.valueOf(row.getLong(PROCESSINSTANCEID)), applyTask);
			}
		}

		// This runs only when at least one non-suspended instance was read; cutting the trailing
		// comma turns "101,102," into "(101,102)" for the IN list.
		if (proinstIdsSB.length() > 0) {
			String inProinstIds = "(" + proinstIdsSB.substring(0, proinstIdsSB.length() - 1) + ")";

			String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "a", "al", "fusername", USERNAME, USERNAME);
			// Only rows of type 'participant' that have a translation for the current Lang are
			// kept, since the condition on al sits in WHERE.
			String sqlForUser = "SELECT a.FUSERID userId," + "b.FPROCINSTID procinstId,"+ "b.fcategory category," +"b.fhandlestate handlestate," + usernameSQL + " from t_wf_task b LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID"
					+ " LEFT JOIN t_wf_participant_l al on a.FID = al.FID" + " WHERE al.FLocaleID = '" + Lang.get().toString() + "' and a.FTYPE = 'participant' and b.FPROCINSTID in " + inProinstIds;

			try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null)) {
				Iterator<Row> iter = dataSet.iterator();
				while (iter.hasNext()) {
					Row r = iter.next();
					Long proinst = r.getLong("procinstId");
					// This local shadows the userId field: from here on it is the participant's
					// id.
					Long userId = r.getLong("userId");
					String category = r.getString(CATEGORY);
					if (WfUtils.isNotEmpty(proinst)) {
						Map<String, Object> applyTask = proinstMap.get(proinst.toString());
						applyTask.put(CATEGORY, category);
						// Shared-approval tasks get a fixed label plus the state name of
						// handlestate; other categories append the participant id, so an instance
						// with handlers 7 and 9 ends up with text "7,9".
						if("SSCApprove".equals(category)) {
							applyTask.put("text", ResManager.loadKDString("共享审批", "ProcessAssistantGetApplyTasksCmd_2", "bos-wf-engine", new Object[0])
									+ GraphCodecUtils.getSSCStateName(String.valueOf(r.get("handlestate"))));
						}else{
							// A row with no participant is skipped entirely, including the id
							// collection below.
							if (WfUtils.isEmpty(userId)) {
								continue;
							}
							if (WfUtils.isEmptyString(applyTask.get("text"))) {
								applyTask.put("text", userId);
							} else {
								String text = applyTask.get("text").toString() + "," + userId;
								applyTask.put("text", text);
							}
						}
						userIds.add(userId);
						userInfoMap.put(userId, r.getString(USERNAME));

						if (applyTask != null) {
							// The start user is added when it differs from this participant, so
							// its name and image can replace the caller's in the last pass.
							long inititor = (long) applyTask.get(INITIATORID);
							if (inititor > 0 && inititor != userId) {
								userIds.add(inititor);
							}
						}
					}
				}
			}
		}

		// This pass runs only when some user id was collected; otherwise each text keeps what the
		// earlier passes left, even an empty one.
		if (!userIds.isEmpty()) {
			Map<String, UserInfo> userInfo = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
			UserInfo user = null;
			for (Map<String, Object> m : proinstMap.values()) {
				// Instances with no recorded handler get a "running" label.
				if (WfUtils.isEmptyString(m.get("text"))) {
					m.put("text", ResManager.loadKDString("正在运行", "ProcessAssistantGetApplyTasksCmd_3", "bos-wf-engine", new Object[0]));
					continue;
				}
				String suffix = ResManager.loadKDString("处理", "ProcessAssistantGetApplyTasksCmd_4", "bos-wf-engine", new Object[0]);
				// The suffix reads "approve" for audit-type categories and "handle" otherwise, and
				// it follows "waiting" in the text.
				if(m.get(CATEGORY) != null && BpmnModelUtil.instanceofAuditTask(m.get(CATEGORY).toString())) {
					suffix = ResManager.loadKDString("审批", "ProcessAssistantGetApplyTasksCmd_5", "bos-wf-engine", new Object[0]);
				}
				String muserIds = m.get("text").toString();
				// Several ids are deduplicated through a HashSet, so names follow the set's order,
				// not the query's.
				if (muserIds.contains(",")) {
					String[] idsStr = muserIds.split(",");
					Set<String> ids = new HashSet<String>(idsStr.length);
					for (int i = 0; i < idsStr.length; i++) {
						ids.add(idsStr[i]);
					}
					StringBuilder sb = new StringBuilder();
					int j = 0;
					String text = "";
					for (String id : ids) {
						// Once three named users are collected, the next id, named or not, ends
						// the loop and adds an "and others" mark; ids with names A, B, C, D give
						// "waiting…: A,B,C" plus the mark, in set order.
						if (j > 2) {
							text = ResManager.loadKDString("等待", PROCESSASSISTANTGETAPPLYTASKSCMD_6, "bos-wf-engine", new Object[0]) + suffix + "：" + sb.substring(0, sb.length() - 1)
							+ ResManager.loadKDString("等", "ProcessAssistantGetApplyTasksCmd_7", "bos-wf-engine", new Object[0]);
							break;
						}
						user = userInfo.get(id);
						if (WfUtils.isNotEmpty(id) && user != null && WfUtils.isNotEmpty(user.getName())) {
							j++;
							sb.append(user.getName()).append(",");
						}
					}
					// With fewer than four names, all found names are listed; if no id resolves to
					// a name, text becomes an empty string.
					if (WfUtils.isEmpty(text) && sb.length() > 0) {
						text = ResManager.loadKDString("等待", PROCESSASSISTANTGETAPPLYTASKSCMD_6, "bos-wf-engine", new Object[0]) + suffix + "：" + sb.substring(0, sb.length() - 1);
					}
					m.put("text", text);
				} else {
					// A single id, or a status label such as the suspended or shared-approval
					// text, is looked up as a key; when no named user comes back, the text stays
					// as it was.
					user = userInfo.get(muserIds);
					if (user != null && WfUtils.isNotEmpty(user.getName())) {
						m.put("text", ResManager.loadKDString("等待", PROCESSASSISTANTGETAPPLYTASKSCMD_6, "bos-wf-engine", new Object[0]) + suffix + "：" + user.getName());
					}
				}
				
				// The initiator's name and image come from the batch lookup keyed by the initiator
				// id as a string, which is "0" when the start user was empty.
				user = userInfo.get(m.get(INITIATORID) + "");
				if (user != null) {
					m.put("initiator", user.getName());
					m.put("userImgUrl", user.getImgUrl());
				}
			}
		}
		return new ArrayList<Map<String, Object>>(proinstMap.values());
	}
}
