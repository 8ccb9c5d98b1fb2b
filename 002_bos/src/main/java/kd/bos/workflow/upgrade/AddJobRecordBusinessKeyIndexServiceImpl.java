/*
 * Creates index IDX_WF_JOBREC_BUSKEY on t_wf_jobrecord.FBUSINESSKEY across the account's
 * non-workflow database instances. beforeExecuteSql walks the route groups built by the base class
 * and skips null routes and groups whose route key is a workflow key. It sends the rest to
 * addBizTraceNoField, which here issues the index SQL. An error on one group sets success to false
 * and is logged with its stack trace while the loop moves on. The collected progress text is
 * returned under errorInfo.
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

public class AddJobRecordBusinessKeyIndexServiceImpl extends AbstractJobRecordUpgradeService {

    /**
     * The guard in SQL matches KSQL_INDEXES on this index name only, without naming the table.
     */
    private static final String IDX_WF_JOBREC_BUSKEY = "IDX_WF_JOBREC_BUSKEY";

    private static final String FBUSINESSKEY = "FBUSINESSKEY";

    // t_wf_jobrecord 在 FBUSINESSKEY 上新增索引
    private static final String SQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') " +
            "CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBREC_BUSKEY, IDX_WF_JOBREC_BUSKEY, TABLE_NAME, FBUSINESSKEY);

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

                // Lowercased because getWorkflowRouteKeys holds lowercase keys, so a route key
                // "WF" is skipped as well.
                if (wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
                    //流程库跳过
                    continue;
                }

                // The begin and end markers around the call show in the result which group was in
                // progress when a failure occurred.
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
     * Runs the guarded CREATE INDEX only when DB.exitsTable reports t_wf_jobrecord on this route.
     * Otherwise the group is logged and left without error.
     */
    protected void addBizTraceNoField(DBRouteInfo routeInfo) {
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = DB.exitsTable(dbRoute, TABLE_NAME);
        if (existTable) {
            // The statement runs in a new transaction. On error it is marked for rollback and the
            // exception is rethrown so the caller records the failure, and end() in finally closes
            // the handle.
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
