/*
 * Backfills the blank bill number of process instances during upgrade.
 * getProcessInstanceUpdateParams joins history process instances whose fbillno is a single space
 * with their history tasks. From tasks that carry a bill number it collects {billno, instance id}
 * pairs. beforeExecuteSql applies the same pairs first to t_wf_execution, matched by fprocinstid,
 * and then to t_wf_hiprocinst, matched by fid, each in its own transaction of 5000-row batches.
 * Errors are caught and reported in the result map.
 */
package kd.bos.workflow.upgrade;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

public class ProcessInstanceUpgradeServiceImpl implements IUpgradeService {
	
	private static Log logger = LogFactory.getLog(ProcessInstanceUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
        boolean success = true;
        String log = null;
        StringBuffer info = new StringBuffer();
        try {
        	// 修复 t_wf_execution fbillno 字段
        	int executionCount = 0;
        	// 流程实例
        	List<Object[]> params = getProcessInstanceUpdateParams();
        	// Matching is by process instance id, so every execution row of an instance gets the
        	// bill number, whatever its current value.
        	String updateExecutionSql = "update t_wf_execution set fbillno = ? where fprocinstid= ? ";
        	// A failure here is rolled back and rethrown, so the history table step is skipped and
        	// the outer catch records the error.
        	TXHandle tx = TX.requiresNew();
			try {
				executionCount = WfUtils.executeBatch(updateExecutionSql, params, 5000);
			} catch (Exception e) {
				tx.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				tx.close();
			}
			if (0 == executionCount) {
				info.append(ResManager.loadKDString("流程实例表中没有需要修复的数据！",
						"ProcessInstanceUpgradeServiceImpl_1", "bos-wf-engine", new Object[0]));
			} else {
				info.append(String.format(ResManager.loadKDString("成功修复流程实例表：%s条数据！",
						"ProcessInstanceUpgradeServiceImpl_2", "bos-wf-engine", new Object[0]), executionCount));
			}
			
			// 修复 t_wf_hiprocinst fbillno 字段
			int hiprocinstCount = 0;
			// 历史流程实例
			String updateHiprocinstSql = "update t_wf_hiprocinst set fbillno = ? where fid= ? ";
			// This step reuses the pairs built above, whose second value is the history instance
			// fid, so here it matches the primary key.
			TXHandle th = TX.requiresNew();
			try {
				hiprocinstCount = WfUtils.executeBatch(updateHiprocinstSql, params, 5000);
			} catch (Exception e) {
				th.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				th.close();
			}
			if (0 == hiprocinstCount) {
				info.append(ResManager.loadKDString("历史流程实例表中没有需要修复的数据！",
						"ProcessInstanceUpgradeServiceImpl_3", "bos-wf-engine", new Object[0]));
			} else {
				info.append(String.format(ResManager.loadKDString("成功修复历史流程实例表：%s条数据！",
						"ProcessInstanceUpgradeServiceImpl_4", "bos-wf-engine", new Object[0]), hiprocinstCount));
			}

			log = "ProcessInstanceUpgradeServiceImpl upgrade success!";
		} catch (Exception e) {
			success = false;
			log = "ProcessInstanceUpgradeServiceImpl upgrade error!";
			info.append(WfUtils.getExceptionStacktrace(e));
			logger.info("ProcessInstanceUpgradeServiceImpl upgrade error,reason:" + info);

		}
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}
	
	private List<Object[]> getProcessInstanceUpdateParams() {
		List<Object[]> paramsList = null;
		// The left join keeps instances that have no tasks, but their fbillno is null and they are
		// dropped below. distinct collapses tasks with the same number, e.g. instance 100 with two
		// tasks billed B1 yields one pair {B1, 100}. Tasks with different numbers give one pair
		// each, and these are applied in turn, so a later pair overwrites an earlier one.
		String sql = "select distinct hip.fid,hitask.fbillno from t_wf_hiprocinst hip left join t_wf_hitaskinst hitask on hip.fid = hitask.fprocinstid where hip.fbillno = ' ' ";
		DataSet ds = DB.queryDataSet("ProcessInstanceUpgradeServiceImpl.beforeExecuteSql", DBRoute.workflow, sql);
		try {
			if (!ds.isEmpty()) {
				paramsList = new ArrayList<>();
				Iterator<Row> rows = ds.iterator();
				Object[] params = null;
				while (rows.hasNext()) {
					Row row = rows.next();
					if (WfUtils.isNotEmpty(row.getString("fbillno"))) {
						params = new Object[] { row.get("fbillno"), row.get("fid") };
						paramsList.add(params);
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		// This is null when the query returns no rows.
		return paramsList;
	}
}
