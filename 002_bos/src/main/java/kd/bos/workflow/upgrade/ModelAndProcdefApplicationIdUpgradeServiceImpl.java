/*
 * Backfills the blank application id of workflow design rows (t_wf_model) and process management
 * rows (t_wf_procdef) during upgrade. For each table, getApplicationIdUpdateParams selects the
 * rows whose fapplicationid is a single space. It maps each row's entry bill id to an application
 * through BizAppServiceHelp and returns {applicationId, fid} pairs. beforeExecuteSql then writes
 * these pairs in batches of 5000, each table in its own transaction, with the model table always
 * before the procdef table. Any exception ends the run and is reported in the result map rather
 * than thrown to the caller.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程设计和流程实例应用标识 初始化数据升级
 */
public class ModelAndProcdefApplicationIdUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ModelAndProcdefApplicationIdUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();
		try {
			// 修复流程设计表 fapplicationid
			int modelCount = 0;
			// 流程设计：设计入口单据Id，维度：wf_model
			List<Object[]> modelParams = getApplicationIdUpdateParams("t_wf_model");
			// The where clause repeats the blank check, so a row filled since the select is left
			// alone and a rerun changes nothing already fixed.
			String updateModelSql = "update t_wf_model set fapplicationid = ? where fid= ? and fapplicationid = ' ' ";
			TXHandle tx = TX.requiresNew();
			try {
				// The batch runs under its own TX.requiresNew handle. A failure marks it for
				// rollback and rethrows, so the outer catch skips the procdef step and records the
				// error.
				modelCount = WfUtils.executeBatch(updateModelSql, modelParams, 5000);
			} catch (Exception e) {
				tx.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				tx.close();
			}
			// The count returned by executeBatch picks the message: zero gives the nothing-to-fix
			// text, while any other count is formatted into the success text, e.g. 3 gives a
			// three-row message.
			if (0 == modelCount) {
				info.append(ResManager.loadKDString("流程设计列表中没有需要修复的数据！",
						"ModelAndProcdefApplicationIdUpgradeServiceImpl_0", "bos-wf-engine", new Object[0]));
			} else {
				info.append(String.format(ResManager.loadKDString("成功修复流程设计列表：%s条数据！",
						"ModelAndProcdefApplicationIdUpgradeServiceImpl_1", "bos-wf-engine", new Object[0]), modelCount));
			}
			// 修复流程实例表 fapplicationid
			int procdefCount = 0;
			// 流程管理：设计入口单据Id，维度：wf_procdef
			List<Object[]> procdefParams = getApplicationIdUpdateParams("t_wf_procdef");
			// Same blank guard and transaction pattern as the model table, applied to the process
			// management table.
			String updateProcdefSql = "update t_wf_procdef set fapplicationid = ? where fid= ? and fapplicationid = ' ' ";
			TXHandle th = TX.requiresNew();
			try {
				procdefCount = WfUtils.executeBatch(updateProcdefSql, procdefParams, 5000);
			} catch (Exception e) {
				th.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				th.close();
			}
			if (0 == procdefCount) {
				info.append(ResManager.loadKDString("流程管理列表中没有需要修复的数据！",
						"ModelAndProcdefApplicationIdUpgradeServiceImpl_2", "bos-wf-engine", new Object[0]));
			} else {
				info.append(String.format(ResManager.loadKDString("成功修复流程管理列表：%s条数据！",
						"ModelAndProcdefApplicationIdUpgradeServiceImpl_3", "bos-wf-engine", new Object[0]), procdefCount));
			}
			log = "ModelAndProcdefApplicationIdUpgradeServiceImpl upgrade success!";
		} catch (Exception e) {
			success = false;
			log = "ModelAndProcdefApplicationIdUpgradeServiceImpl upgrade error!";
			info.append(WfUtils.getExceptionStacktrace(e));
			logger.info("ModelAndProcdefApplicationIdUpgradeServiceImpl upgrade error,reason:" + info);
		}
		// Both success and failure reach this point, so the caller always receives a result map
		// carrying the accumulated info text.
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}

	/**
	 * 获取更新设计或流程管理的应用标识的参数
	 * 
	 * @param tableName 表名
	 * @return List[Object[]] {applicationId,id}
	 */
	private List<Object[]> getApplicationIdUpdateParams(String tableName) {
		List<Object[]> params = new ArrayList<>();
		// The table name is concatenated into the SQL, and only the two fixed names passed by
		// beforeExecuteSql reach it.
		String sql = "select fid,fentrabillid from " + tableName + " where fapplicationid = ' ' ";
		DataSet ds = DB.queryDataSet("ModelAndProcdefApplicationIdUpgradeServiceImpl.beforeExecuteSql",
				DBRoute.workflow, sql);
		try {
			if (!ds.isEmpty()) {
				Iterator<Row> rows = ds.iterator();
				while (rows.hasNext()) {
					getUpdateParam(params, rows);
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return params;
	}

	/**
	 * Each call consumes exactly one row, which the caller's hasNext loop depends on. Rows with an
	 * empty entry bill id, no matching application or an empty application id add nothing. A
	 * lookup exception is only logged, so the remaining rows are still processed.
	 */
	private void getUpdateParam(List<Object[]> params, Iterator<Row> rows) {
		Row row = rows.next();
		String entraBillId = row.getString("fentrabillid");
		if (WfUtils.isNotEmpty(entraBillId)) {
			try {
				DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(entraBillId);
		        if(dynamicObject != null) {
		        	String  applicationId = dynamicObject.getString("id");
		            if (WfUtils.isNotEmpty(applicationId)) {		            	
		            	params.add(new Object[] {applicationId, row.get("fid") });
		            }
		        }			
			} catch (Exception e) {
				logger.error("根据入口单据Id(entraBillId)获取应用Id时出错，原因："+ WfUtils.getExceptionStacktrace(e));
			}
		}
	}
}
