/*
 * Lists, newest first, the workflow tasks that a user has left a comment on, for the process
 * assistant's handled page. One paged query joins historic comments to their historic task and to
 * its translation row for the request language. It applies the shared entity and time filters plus
 * an optional subject filter, then maps each row to a task map with a status text. The initiator's
 * image and openId are fetched separately for each row.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * @Description : 已办
 */
public class ProcessAssistantGetHandledTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

	private static final long serialVersionUID = 7689957569521600593L;

	private Long userId;// 用户id

	/**
	 * 1-based; the query's TOP bound is start + limit - 1 and rows are read from index start - 1.
	 */
	private Integer start;

	private Integer limit;

	private String timeFilter;// 时间筛选
	
	private String starterOrSubjectFilter;// 标题筛选
	
	private String entityFilter;// 单据筛选
	
	private String beginDate;// 开始时间

	private String endDate;// 结束时间
	
	private static final String BILLNAME = "billName";
	private static final String INITIATOR = "initiator";
	private static final String SUBJECT = "subject";
	
	public ProcessAssistantGetHandledTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate ) {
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

		String lang = RequestContext.get().getLang().toString();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_hitaskinst";
		String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fentityname", BILLNAME, "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", INITIATOR, "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT",SUBJECT, SUBJECT);
		
		List<Map<String, Object>> handledTaskList = new ArrayList<Map<String, Object>>();
		// The query gives one row per comment, not per task, and has no DISTINCT, so a task the
		// user commented on twice can appear twice. The INNER JOIN to the translation table drops
		// tasks with no row for the request locale. Rows with execution type 'byAuto', hidden
		// tasks and pc-end tasks are left out.
		String sql = "SELECT top "+ (start + limit - 1) +" a.FID taskId," + billNameSQL + ",a.FBUSINESSKEY billId," + startNameSQL + ",a.FSTARTERID initiatorId,a.fhandlestate handlestate,"+subjectSQL+",a.FPROCESSINGMOBILEPAGE processingMobilePage,d.ftype type, d.FTIME endTime"
				+ " FROM t_wf_hicomment d INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID AND b.FLOCALEID = ?"
				+ " where a.FEXECUTIONTYPE != ? and d.FUSERID =? and a.FISDISPLAY = ?  AND a.fendtype != 'pc'";

		// The filters go in before the subject condition and ORDER BY, so both can still be
		// appended.
		sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, this.entityFilter);
		sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);
		
		Object[] params;
		// Parameters follow placeholder order: locale, the excluded execution type, the commenter,
		// the display flag, then the LIKE pattern when a subject filter is set.
		if (WfUtils.isNotEmpty(this.starterOrSubjectFilter)) {
			sql += " and ( b.fsubject like ? )";
			params = new Object[] {lang, "byAuto", userId, "1", "%" + this.starterOrSubjectFilter + "%"};
		} else {
			params = new Object[] {lang, "byAuto", userId, "1"};
		}

		// Sorting by comment time makes paging follow when the user acted, not when the task was
		// created.
		sql += " order by d.FTIME desc ";

		try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params)) {
			// With start 21 and limit 10 the query returns at most 30 rows, and reading starts at
			// index 20 for at most 10 rows.
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
			Iterator<DynamicObject> iter = ret.iterator();
			while (iter.hasNext()) {
				DynamicObject row = iter.next();
				Map<String, Object> handledTask = new HashMap<String, Object>();
				handledTask.put("taskId", row.get("taskId"));
				handledTask.put(BILLNAME, row.get(BILLNAME));
				handledTask.put("billId", row.get("billId"));
				handledTask.put(INITIATOR, row.get(INITIATOR));
				// The start user id is stored in the result and also used as the key of a user
				// lookup made once per row.
				Long initiatorId = (Long)row.get("initiatorId");
				handledTask.put("initiatorId", initiatorId);
				Map<String, Object> map = ProcessAssistantUtil.queryUserInfo(initiatorId);
				handledTask.put("userImgUrl", map.get("imgUrl"));
				handledTask.put("openId", map.get("openId"));
				handledTask.put("endTime", row.get("endTime"));
				handledTask.put(SUBJECT, row.get(SUBJECT));
				// formId is the mobile processing page stored on the historic task, so each item
				// opens in its own page.
				handledTask.put("formId", row.get("processingMobilePage"));
				// The default status text is derived from the stored handle state.
				handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
				// 协办记录统一显示为已处理
				if ("coordinate".equals(row.getString("type"))) {
					handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine", new Object[0]));
		        }
				handledTaskList.add(handledTask);
			}
		}
		return handledTaskList;
	}
}
