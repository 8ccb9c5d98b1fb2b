/*
 * Reads bill information for one workflow record. The type string picks which table to query by
 * its fid: running tasks, historic tasks, historic process instances or executions. Each query
 * joins the bill subject model on the entity number to add the form key used for viewing. It maps
 * the first row into a map of strings.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTCBillInfoCmd implements Command<Map<String, String>>, Serializable {
	private static final long serialVersionUID = 1L;
	private Long fId;
	private String type;

	public GetTCBillInfoCmd(Long fId, String type) {
		this.fId = fId;
		this.type = type;
	}

	@Override
	public Map<String, String> execute(CommandContext commandContext) {
		Map<String, String> billInfo = null;
		// A switch on a String throws NullPointerException when type is null. An unrecognised type
		// falls through to default and returns null, not an empty map.
		switch (type) {
			case "toHandle":
				billInfo = getToHandleBillInfo();
				break;
			case "handled":
				billInfo = getHandledBillInfo();
				break;
			case "applyed":
				billInfo = getApplyedBillInfo();
				break;
			case "toApply":
				billInfo = getToApplyBillInfo();
				break;
			default:
				break;
		}

		return billInfo;
	}
	
	public Map<String, String> getToHandleBillInfo() {
		// The left join means formkeyview comes back null when the entity number has no bill
		// subject model row, while the task columns are still returned.
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,a.fformkey formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid,a.FTASKDEFID taskDefinitionKey " 
				+ " from t_wf_task a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = new Object[] { fId };
		return exeSql(sql, "WfTaskCenter.wf_task.queryBillInfo", params);
	}

	public Map<String, String> getHandledBillInfo() {
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,a.fformkey formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid,a.FTASKDEFKEY taskDefinitionKey  from t_wf_hitaskinst a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = new Object[] { fId };
		return exeSql(sql, "WfTaskCenter.wf_hitaskinst.queryBillInfo", params);
	}

	public Map<String, String> getApplyedBillInfo() {
		// Here fid is the process instance itself, so its own id is returned as processinstanceid.
		// There is no task, so formkey and taskDefinitionKey are constant empty strings.
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,'' formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fid processinstanceid, '' taskDefinitionKey  from t_wf_hiprocinst a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = new Object[] { fId };
		return exeSql(sql, "WfTaskCenter.wf_hiprocinst.queryBillInfo", params);
	}

	public Map<String, String> getToApplyBillInfo() {
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,'' formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid, '' taskDefinitionKey from t_wf_execution a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = new Object[] { fId };
		return exeSql(sql, "WfTaskCenter.wf_execution.queryBillInfo", params);
	}
	
	/**
	 * The query key labels the query for the DB layer. The result holds at most one row's values,
	 * and the map is empty when no row matches.
	 */
	private Map<String, String> exeSql(String sql, String queryKey, Object[] params) {
		Map<String, String> billInfo = new HashMap<>();
		// try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params);) {
			Iterator<Row> iter = ds.iterator();
			// Only the first row is read. Any further rows are ignored.
			if (iter.hasNext()) {
				Row row = iter.next();
				billInfo.put("entitynumber", row.getString("entitynumber"));
				billInfo.put("businesskey", row.getString("businesskey"));
				billInfo.put("formkey", row.getString("formkey"));
				billInfo.put("formkeyview", row.getString("formkeyview"));
				billInfo.put("billtype", row.getString("billtype"));
				billInfo.put("taskDefinitionKey", row.getString("taskDefinitionKey"));
				Long procInstanceId = row.getLong("processinstanceid");
				// processinstanceid is stored as a decimal string only when present, so the key
				// can be missing even when the row exists.
				if (WfUtils.isNotEmpty(procInstanceId)) {
					billInfo.put("processinstanceid", String.valueOf(procInstanceId));
				}
			}
		}
		return billInfo;
	}
}
