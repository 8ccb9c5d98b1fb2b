/*
 * Adds an FBIZTRACENO column to t_wf_jobrecord on the account's non-workflow database instances.
 * beforeExecuteSql takes the grouped routes from the base class and skips groups whose DBRoute is
 * null or whose route key is a workflow key. It calls addBizTraceNoField for the rest. A failure
 * on one group is recorded and the loop goes on, so the returned map holds overall success plus a
 * running log of begin, end and failure entries.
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

public class AddJobRecordBizTraceNoFieldServiceImpl extends AbstractJobRecordUpgradeService {

    /**
     * The SQL guard looks the column up in KSQL_USERCOLUMNS, so a second run skips the ALTER.
     * Existing rows receive a single space through the NOT NULL default.
     */
    private static final String FIELD_BIZTRACENO = "FBIZTRACENO";
    // t_wf_jobrecord 新增 biztraceno字段
    private static final String SQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') " +
            "ALTER TABLE %s ADD (%s VARCHAR(255) DEFAULT ' ' NOT NULL );", TABLE_NAME, FIELD_BIZTRACENO, TABLE_NAME, FIELD_BIZTRACENO);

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

                // Only the key of the group's DBRoute is tested. For example, a group with keys
                // [sys, wf] whose route was built from "sys" is still altered.
                if (wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
                    //流程库跳过
                    continue;
                }

                sb.append(key).append(routeKeys).append(" begin! ");
                addBizTraceNoField(routeInfo);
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
     * Overridden by EvtJobRecordAddFieldsServiceImpl to alter t_evt_jobrecord instead. A missing
     * table is only logged, not counted as a failure.
     */
    protected void addBizTraceNoField(DBRouteInfo routeInfo) {
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = DB.exitsTable(dbRoute, TABLE_NAME);
        if (existTable) {
            // The statement runs in a new transaction. On error it is marked for rollback and the
            // exception is rethrown so beforeExecuteSql records the failure, and end() in finally
            // closes the handle either way.
            TXHandle h = TX.beginNew();
            try {
                DB.execute(dbRoute, SQL);
            } catch (Exception e) {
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
