/*
 * Before the upgrade SQL runs, fills the multilingual participant name tables for both the running
 * and the historical participant tables. For each pair, getParamsList checks whether the
 * multilingual table is empty and, only then, builds one row per participant: a new id, the
 * participant fid, the Simplified Chinese locale and the user's name. getInfoForInsert
 * batch-inserts those rows and turns the inserted count into a localized message. beforeExecuteSql
 * runs both pairs in one new transaction and wraps the joined messages and a success flag into the
 * result map.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

public class RepairParticipantNameUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(RepairParticipantNameUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();

		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();

		try {
			// A new transaction keeps these inserts apart from any transaction the caller holds,
			// so they commit or roll back on their own.
			TXHandle tx = TX.requiresNew();
			try {
				log = "RepairParticipantNameUpgradeServiceImpl--- insert is success!";

				// The running table is processed before the historical one, and each call appends
				// its own message, so info carries one message per table.
				info.append(getInfoForInsert("t_wf_participant", "wf_participant", "t_wf_participant_l"))
						.append(getInfoForInsert("t_wf_hiparticipant", "wf_hiparticipant", "t_wf_hiparticipant_l"));

			} catch (Exception e) {
				// Marking rollback discards batches already inserted in this transaction;
				// rethrowing hands the error to the outer catch, which builds the failure result.
				tx.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				tx.close();
			}
		} catch (Exception e) {
			success = false;
			log = "RepairParticipantNameUpgradeServiceImpl--- insert is error!";
			info.append(e.getMessage());
			// If the exception has no message, the stack trace is used instead, so the result
			// never carries a blank failure text.
			if (StringUtils.isBlank(info)) {
				info.append(Arrays.toString(e.getStackTrace()));
			}
			logger.info("RepairParticipantNameUpgradeServiceImpl--- insert is error:" + info);
		}

		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());

		return resultMap;

	}

	/**
	 * Returns the per-table message; count stays 0 both when nothing needs repair and when the
	 * batch insert fails, because that failure is only logged, so both cases give the "nothing to
	 * repair" text. With count 3 the text is the success prefix, the table name, a colon, 3 and
	 * the suffix.
	 */
	private String getInfoForInsert(String tableName, String entityName, String tableNameForMul) {
		String info = null;
		int count = 0;

		List<Object[]> paramsList = getParamsList(tableName, entityName, tableNameForMul);
		if (WfUtils.isNotEmptyForCollection(paramsList)) {
			// The insert names no columns, so the four values are bound by the table's column
			// order: new id, participant fid, locale, user name; batches hold 1000 rows.
			String insertSql = "INSERT into " + tableNameForMul + " VALUES(?, ?, ?, ?) ";
			try {
				count = WfUtils.executeBatch(insertSql, paramsList, 1000);
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}
		}

		if (0 == count) {
			info = tableNameForMul
					+ ResManager.loadKDString("没有需要修复的数据！", "RepairParticipantNameUpgradeServiceImpl_1",
							"bos-wf-engine", new Object[0]);
		} else {
			info = ResManager.loadKDString("成功修复", "RepairParticipantNameUpgradeServiceImpl_2", "bos-wf-engine",
					new Object[0]) + tableNameForMul + "："
					+ count + ResManager.loadKDString("条数据！", "RepairParticipantNameUpgradeServiceImpl_3",
							"bos-wf-engine", new Object[0]);
		}

		return info;
	}

	/**
	 * Returns null when the multilingual table already has rows or any query fails (errors are
	 * logged, not thrown); otherwise returns a list, which may be empty.
	 */
	private List<Object[]> getParamsList(String tableName, String entityName, String tableNameForMul) {
		List<Object[]> paramsList = null;

		StringBuilder sql = new StringBuilder();
		// Counting the multilingual rows first makes the repair run once: any existing row skips
		// the table entirely.
		sql.append("SELECT count(1) num from ").append(tableNameForMul);

		try (DataSet dsForMul = DB.queryDataSet(
				"RepairParticipantNameUpgradeServiceImpl.beforeExecuteSql." + tableNameForMul, DBRoute.workflow,
				sql.toString())) {
			if (!dsForMul.isEmpty()) {
				Iterator<Row> rows = dsForMul.iterator();
				Row row = null;
				int count = 0;
				if (null != rows && rows.hasNext()) {
					row = rows.next();
					if (null != row) {
						count = row.getInteger("num");
					}
				}

				if(count == 0) {
					sql = new StringBuilder();
					sql.append("SELECT fid, fuserid from ").append(tableName);

					try (DataSet ds = DB.queryDataSet(
							"RepairParticipantNameUpgradeServiceImpl.beforeExecuteSql." + tableName, DBRoute.workflow,
							sql.toString())) {
						if (null != ds) {
							paramsList = new ArrayList<>();

							Object[] params = null;
							String fpkid = null;
							Long userId = null;
							String userName = null;
							rows = ds.iterator();
							if (null != rows) {
								try {
									// One new string id is requested per fid row, so the ids line
									// up one-to-one with the rows read below.
									String[] fpkids = ORM.create().genStringIds(entityName, ds.count("fid", false));

									int i = 0;
									// Since i is 0 here, the length check only confirms that at
									// least one id was generated.
									if (WfUtils.isNotEmptyForArrays(fpkids) && i < fpkids.length) {
										while (rows.hasNext()) {
											row = rows.next();
											if (null != row) {
												userId = row.getLong("fuserid");
												userName = WfUtils.findUserNameForSimplifiedCHINESE(userId);
												// Users with no Simplified Chinese name are skipped,
												// but i still advances below, so row n is always
												// paired with fpkids[n] and the ids of skipped rows
												// go unused.
												if (null != userName) {
													fpkid = fpkids[i];
													if (WfUtils.isNotEmpty(fpkid)) {
														// Locale.SIMPLIFIED_CHINESE.toString() yields
														// "zh_CN", stored as the language column of the new
														// row.
														params = new Object[] { fpkid, row.get("fid"),
																Locale.SIMPLIFIED_CHINESE.toString(), userName };
														paramsList.add(params);
													}
												}

											}

											++i;
										}
									}
								} catch (Exception ex) {
									logger.error(WfUtils.getExceptionStacktrace(ex));
								}
							}
						}
					} catch (Exception ex) {
						logger.error(WfUtils.getExceptionStacktrace(ex));
					}

				}
				
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}

		return paramsList;
	}

	/**
	 * No post-SQL work; the shared helper builds the result from a null input.
	 */
	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);

	}

}
