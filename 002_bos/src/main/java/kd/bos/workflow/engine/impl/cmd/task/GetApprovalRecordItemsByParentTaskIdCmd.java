/*
 * Builds the approval-record entries for the participants recorded under one parent task, as plain
 * maps for display. One SQL query joins participant history rows of type 'participant' to their
 * comment rows and to the comment translation row for the request language, ordered by comment
 * time. Each row becomes one map with avatar, openId, userName, resultName, message, decisionType
 * and time. A row without a comment time is shown as still waiting: it gets a localized prefix on
 * the user name and empty result fields.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskUtils;

public class GetApprovalRecordItemsByParentTaskIdCmd implements Command<List<Map<String, Object>>>,Serializable{

	private static final long serialVersionUID = 4208032629262236184L;
	
	/**
	 * Matched against FPARENTTASKID of t_wf_hiparticipant.
	 */
	private Long parentTaskId;
	
	private static final String FRESULTNAME = "fresultname";
	
	private static final String FMESSAGE = "fmessage";
	
	private static final String MESSAGE = "message";
	
	public GetApprovalRecordItemsByParentTaskIdCmd(Long parentTaskId){
		this.parentTaskId = parentTaskId;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		Map<String,Object> child = null;
		//多语言处理
		String masterTableAlias = "c";
		String multiLangTableAlias = "d";
		String entityNumber = "wf_hicomment";
		// These expressions are built for entity wf_hicomment with alias c for the comment table
		// and d for its translation table, so they must match the aliases in the joins below;
		// their values are later read under fresultname and fmessage.
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FRESULTNAME,
				FRESULTNAME, "resultname");
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE,
				FMESSAGE, MESSAGE);
		// The LEFT JOINs keep participants who have no comment yet; such rows return a null ftime
		// and null comment fields. The locale condition sits in the ON clause of the translation
		// join, so it does not drop those rows.
		String sql =  "SELECT a.fuserid, "+resultNameSQL+","+messageSQL+", c.ftime from t_wf_hiparticipant a "
				+ "LEFT JOIN t_wf_hicomment c on c.FTASKID = a.FTASKID "
				+ "LEFT JOIN t_wf_hicomment_l d on d.fid = c.FID  and d.FLOCALEID = ? "
				+ "where a.FPARENTTASKID = ?  AND a.FTYPE = 'participant'"
				+ "ORDER BY c.ftime ";

		// Parameters follow the placeholder order: the request locale for the translation join
		// first, then the parent task id.
		Object[] params = {RequestContext.get().getLang().toString(), this.parentTaskId };
		String algoKey = WfUtils.createAlgoKey(this.getClass().getName());
		Map<String, Object> userInfo = null;
		// try-with-resources closes the DataSet even if iteration or a user lookup throws.
		try(DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params);){
			for(Iterator<Row> rows = ds.iterator(); rows.hasNext();){
				Row row = rows.next();
				// The user lookup runs once per row and supplies the avatar, openid and username
				// entries.
				userInfo = TaskUtils.getUserInfo(row.getLong("fuserid"));
				child = new HashMap<String,Object>();
				child.put("avatar", userInfo.get("avatar"));
				child.put("openId", userInfo.get("openid"));
				// A missing comment time means the participant has not approved yet; the name then
				// gets the localized waiting prefix, and time stays null.
				if(WfUtils.isEmptyString(row.getDate("ftime"))){
					child.put("userName", ResManager.loadKDString("等待审批：","GetApprovalRecordItemsByParentTaskIdCmd_3", "bos-wf-engine", new Object[0]) + userInfo.get("username"));
					child.put("resultName", "");
					child.put("message", "");
					child.put("decisionType", "");
					child.put("time", null);
				}else {
					child.put("userName", userInfo.get("username"));
					child.put("resultName", row.getString(FRESULTNAME));
					child.put("message", row.getString(FMESSAGE));
					// Every row that has a time is tagged "approve", and its time is converted to
					// a string in the user's zone.
					child.put("decisionType", "approve");
					child.put("time", WfUtils.parseToUserZoneDateString(row.getDate("ftime")));
				}
				children.add(child);
			}
		}
		return children;
	}

}
