/*
 * Converts the FHANDLERCFG column of t_wf_jobrecord to NCLOB. It does this on the account's
 * database instances that are neither workflow routes nor share a database with one.
 * beforeExecuteSql walks the base class's route groups and calls alterTableField for each group
 * that is not skipped. alterTableField copies the column through a temporary FHANDLERCFGTEMP
 * column in six statements. A failure on one group is caught, sets success to false and appends
 * the stack trace, so the remaining groups are still processed.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.WfUtils;

/**
 * The six statements must run in this order: the data sits in FHANDLERCFGTEMP while FHANDLERCFG is
 * dropped and recreated as NCLOB, then it is copied back. Stopping after step 3 leaves the values
 * only in the temporary column.
 */
public class AlterJobRecordFieldServiceImpl extends AbstractJobRecordUpgradeService {

    // 1.新增一个临时字段
    private static final String ALTER_SQL_1 = "ALTER TABLE t_wf_jobrecord ADD FHANDLERCFGTEMP NCLOB; ";
    // 2.保存数据到临时字段
    private static final String ALTER_SQL_2 = "UPDATE t_wf_jobrecord SET FHANDLERCFGTEMP = FHANDLERCFG;";
    // 3.删除原字段
    private static final String ALTER_SQL_3 = "ALTER TABLE t_wf_jobrecord DROP COLUMN FHANDLERCFG; ";
    // 4.新建NCLOB字段
    private static final String ALTER_SQL_4 = "ALTER TABLE t_wf_jobrecord ADD FHANDLERCFG NCLOB; ";
    // 5.复制数据到新字段
    private static final String ALTER_SQL_5 = "UPDATE t_wf_jobrecord SET FHANDLERCFG = FHANDLERCFGTEMP; ";
    // 6.删除临时字段
    private static final String ALTER_SQL_6 = "ALTER TABLE t_wf_jobrecord DROP COLUMN FHANDLERCFGTEMP; ";

    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>();
        Set<String> wfRouteKeys = getWorkflowRouteKeys();
        List<DBRouteInfo> dbRoutes = getAllDBRoutes();
        StringBuilder sb = new StringBuilder("start...");
        boolean success = true;
        for (DBRouteInfo routeInfo : dbRoutes) {
            String key = routeInfo.getInsid();
            List<String> routeKeys = routeInfo.getRouteKeys();
            try {
                DBRoute dbRoute = routeInfo.getDbRoute();
                if (dbRoute == null) {
                    log.info("dbRoute is null!");
                    continue;
                }

                // Lowercased to match the lowercase keys from getWorkflowRouteKeys.
                String route = dbRoute.getRouteKey().toLowerCase();
                // The second test catches routes whose database is also used by wf, wfs or wftask.
                // A "sys" route pointing at the workflow database, for example, passes the name
                // check alone but is skipped here.
                if (wfRouteKeys.contains(route) || isSameDatabaseWithWorkflow(wfRouteKeys, route)) {
                    //流程库跳过
                    continue;
                }

                sb.append(key).append(routeKeys).append(" begin! ");
                alterTableField(routeInfo);
                sb.append(key).append(routeKeys).append(" end! ");
            } catch (Exception e) {
                success = false;
                String err = WfUtils.getExceptionStacktrace(e);
                sb.append(key).append(routeKeys).append(" alter failed! ").append(err);
                log.info(String.format("%s alter failed! %s", routeKeys, err));
            }
        }
        sb.append("finish...");
        wrapResultMap(resultMap, success, "", "", sb.toString());
        return resultMap;
    }

    /**
     * Pairs route with each of the three workflow keys and asks DB.isUseTheSameDatabase about the
     * pair. It logs and returns true at the first match, and returns false only when no pair
     * matches.
     */
    private boolean isSameDatabaseWithWorkflow(Set<String> wfRouteKeys, String route) {
        for (String wfRoute : wfRouteKeys) {
            if (DB.isUseTheSameDatabase(new String[]{route, wfRoute})) {
                log.info(String.format("%s and %s in the same database", route, wfRoute));
                return true;
            }
        }
        return false;
    }

    /**
     * A missing table is logged and not treated as a failure. Otherwise all six statements run
     * under one new transaction handle.
     */
    private void alterTableField(DBRouteInfo routeInfo) {
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = DB.exitsTable(dbRoute, TABLE_NAME);
        if (existTable) {
            TXHandle h = TX.beginNew();
            try {
                DB.execute(dbRoute, ALTER_SQL_1);
                DB.execute(dbRoute, ALTER_SQL_2);
                DB.execute(dbRoute, ALTER_SQL_3);
                DB.execute(dbRoute, ALTER_SQL_4);
                DB.execute(dbRoute, ALTER_SQL_5);
                DB.execute(dbRoute, ALTER_SQL_6);
            } catch (Exception e) {
                // Marks the transaction for rollback and rethrows so beforeExecuteSql records the
                // failure. end() in finally closes the handle either way.
                h.markRollback();
                throw e;
            } finally {
                h.end();
            }
        } else {
            log.info(String.format("%s %s 库中不存在 %s！", routeInfo.getInsid(), routeInfo.getRouteKeys(), TABLE_NAME));
        }
    }

}
