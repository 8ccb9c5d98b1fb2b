/*
 * Counts four workflow totals for one user for the process assistant and returns them under the
 * four public key constants: displayed pending tasks, finished tasks, executions the user created,
 * and ended processes the user created. Each total is its own query, run in that order through
 * executeSql.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ProcessAssistantGetCountCmd implements Command<Map<String, Integer>>, Serializable  {

	private static final long serialVersionUID = 5376675933931358412L;

	public static final String TODOCOUNT = "todoCount";
	
	public static final String DONECOUNT = "doneCount";
	
	public static final String MYTODOCOUNT = "myTodoCount";
	
	public static final String MYDONECOUNT = "myDoneCount";

	/**
	 * Kept as text and parsed with Long.valueOf in each query, so a null or non-numeric id throws
	 * NumberFormatException at the first count.
	 */
	private String userId;

	public ProcessAssistantGetCountCmd(String userId) {
		this.userId = userId;
	}

	@Override
	public Map<String, Integer> execute(CommandContext commandContext) {
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		countMap.put(TODOCOUNT, getTodoTaskCount());
		countMap.put(DONECOUNT, getDoneTaskCount());
		// The "my" keys hold counts of processes the user created, not of tasks assigned to them.
		countMap.put(MYTODOCOUNT, getApplyTaskCount());
		countMap.put(MYDONECOUNT, getApplyedTaskCount());
		return countMap;
	}

	/**
	 * 获取待办任务数
	 */
	private Integer getTodoTaskCount() {
		// A task counts once for each participant row of this user that has no composite task, and
		// only when it is displayed and not marked for the pc end.
		String sql = "select  count(1) count from t_wf_task a"
				+" INNER JOIN t_wf_participant b on a.fid=b.ftaskid  where a.FISDISPLAY = ? and b.ftaskid>0 and b.fuserid = ? and b.fcompositetaskid = 0 "
				+" AND a.fendtype != 'pc' ";
		return executeSql(sql, new Object[] {"1", Long.valueOf(userId)}, "TodoTaskCount");
	}
	
	/**
	 * 获取已办任务数
	 */
	private Integer getDoneTaskCount() {
		String sql = "SELECT count(1) count from t_wf_hitaskinst a "
				+ "where a.FASSIGNEEID=? and a.FISDISPLAY = ? AND a.fendtype != 'pc'  AND a.FENDTIME is not null ";
		return executeSql(sql, new Object[] { Long.valueOf(userId), "1" }, "doneTaskCount");
	}
	
	/**
	 * 获取申请任务数
	 */
	private Integer getApplyTaskCount() {
		// Only executions with FPARENTID 0 that were created by the user are counted.
		String sql = "SELECT count(1) count from t_wf_execution a WHERE a.FPARENTID=0 AND a.fcreatorid =?";
		return executeSql(sql, new Object[] {Long.valueOf(userId)}, "ApplyTaskCount");
	}
	
	/**
	 * 获取已发任务数
	 */
	private Integer getApplyedTaskCount() {
		// Only ended processes are counted, and those whose end type is '20' are left out.
		String sql = "SELECT count(1) count from t_wf_hiprocinst a WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> '20' ";
		return executeSql(sql, new Object[] {Long.valueOf(userId)}, "TodoTaskCount");
	}
	
	/**
	 * 
	 * 执行sql
	 * @param sql
	 * @param params
	 * @param queryKey
	 */
	private Integer executeSql (String sql, Object[] params, String queryKey) {
		// Stays 0 when the query returns no row; only the first row's count column is read.
		Long count = 0l;
		try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		return count.intValue();
		
	}
}
