/*
 * Backfills process definition id, process instance id, business key and bill number on task
 * handle log rows whose FPROCDEFID is 0, copying them from the historical task instance that has
 * the same task id. All matching rows are read first, then applied as a batch update of 1000 per
 * batch inside a new transaction that is rolled back on any exception. The result map carries a
 * success flag and a localized message with the number of repaired rows.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

public class RepairTaskHandleLogUpgradeServiceImpl implements IUpgradeService{

	private static Log logger = LogFactory.getLog(RepairTaskHandleLogUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();

	    boolean success = true;
	    String log = null;
		String info = null;

		TXHandle tx = TX.requiresNew();
	    try {
	    	int count = 0;
	        // The inner join means log rows whose task has no historical task instance are left
	        // unchanged.
	        String sql = "SELECT hitask.FPROCDEFID, hitask.FPROCINSTID, hitask.FBUSINESSKEY, hitask.fbillno, hitask.fid FROM T_WF_TASKHANDLELOG TLOG INNER JOIN t_wf_hitaskinst hitask ON TLOG.FTASKID = hitask.fid WHERE TLOG.FPROCDEFID=0";
	        try (DataSet ds = DB.queryDataSet("RepairTaskHandleLogUpgradeServiceImpl.beforeExecuteSql", DBRoute.workflow, sql)) {
	        	List<Object[]> paramsList = null;
	        	if(!ds.isEmpty()) {
	        		paramsList = new ArrayList<>();
	        		Iterator<Row> rows = ds.iterator();
	        		Object[] params = null;
	        		while (rows.hasNext()) {
	        			Row row = rows.next();
						// Value order matches the update's placeholders: the four SET columns
						// first, then the task id (hitask.fid) for the FTASKID condition.
						params = new Object[] { row.get("FPROCDEFID"), row.get("FPROCINSTID"), row.get("FBUSINESSKEY"), row.get("fbillno"), row.get("fid")};
						paramsList.add(params);
	        		}
	        		
	        		// Repeating FPROCDEFID=0 in the WHERE clause keeps rows that already have a
	        		// definition id from being overwritten.
	        		String updateSql = "UPDATE t_wf_taskhandlelog SET FPROCDEFID =?, FPROCINSTID =?, FBUSINESSKEY =?, fbillno =? WHERE\tFTASKID =? AND FPROCDEFID=0 ";
	        		// count stays 0 when the query returns no rows, which selects the "nothing to
	        		// repair" message.
	        		count = WfUtils.executeBatch(updateSql, paramsList, 1000);
	        	}
	        }
	            
	        log = "RepairTaskHandleLogUpgradeServiceImpl--- upgrade is success!";
	        if(0 == count) {
	        	info = ResManager.loadKDString("没有需要修复的数据！", "RepairTaskHandleLogUpgradeServiceImpl_1", "bos-wf-engine",
						new Object[0]);
	        }else {
	        	info = ResManager.loadKDString("成功修复：", "RepairTaskHandleLogUpgradeServiceImpl_2", "bos-wf-engine", new Object[0])
						+ count + ResManager.loadKDString("条数据！", "RepairTaskHandleLogUpgradeServiceImpl_3", "bos-wf-engine",
								new Object[0]);
	        }
	    }catch (Exception e) {
	    	// Any failure in query or update rolls back all batches, so the table is either fully
	    	// repaired or untouched; the message falls back to the stack trace when blank.
	    	tx.markRollback();
	    	success = false;
	        log = "RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error!";
	        info = e.getMessage();
	        if (StringUtils.isBlank(info)) {
	            info = Arrays.toString(e.getStackTrace());
	        }
	        logger.info("RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error:" + info);
		}finally {
			tx.close();
		}
	    
	    UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info);
	    
		return resultMap;

	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);

	}

}
