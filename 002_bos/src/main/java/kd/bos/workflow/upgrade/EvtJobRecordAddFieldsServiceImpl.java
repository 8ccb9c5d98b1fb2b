/*
 * Adds the FBIZKEY, FSRCTRACEID and FROOTEVENTINSTID columns to t_evt_jobrecord. It inherits
 * beforeExecuteSql from the biztraceno upgrade, so route grouping, workflow skipping and per-group
 * error collection work the same way. Only the per-route work is replaced by the override below.
 */
package kd.bos.workflow.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class EvtJobRecordAddFieldsServiceImpl extends AddJobRecordBizTraceNoFieldServiceImpl {

    /**
     * EVT_SQL repeats the column-existence guard for each of the three columns, so a rerun adds
     * only the missing ones. The two string columns default to a single space and FROOTEVENTINSTID
     * defaults to 0.
     */
    protected static final String EVTTABLE_NAME = "t_evt_jobrecord";
    protected static final String FIELD_FBIZKEY = "FBIZKEY";
    protected static final String FIELD_FSRCTRACEID = "FSRCTRACEID";
    protected static final String FIELD_FROOTEVENTINSTID = "FROOTEVENTINSTID";
    // t_evt_jobrecord 新增 FBIZKEY、FSRCTRACEID、FROOTEVENTINSTID 字段
    private static final String EVT_SQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') " +
                    "ALTER TABLE %s ADD (%s VARCHAR(500) DEFAULT ' ' NOT NULL );" +
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') " +
                    "ALTER TABLE %s ADD (%s VARCHAR(100) DEFAULT ' ' NOT NULL );" +
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') " +
                    "ALTER TABLE %s ADD (%s bigint NOT NULL DEFAULT 0 );",
            EVTTABLE_NAME, FIELD_FBIZKEY, EVTTABLE_NAME, FIELD_FBIZKEY, EVTTABLE_NAME, FIELD_FSRCTRACEID, EVTTABLE_NAME, FIELD_FSRCTRACEID, EVTTABLE_NAME, FIELD_FROOTEVENTINSTID, EVTTABLE_NAME, FIELD_FROOTEVENTINSTID);

    @Override
    protected void addBizTraceNoField(DBRouteInfo routeInfo) {
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = DB.exitsTable(dbRoute, EVTTABLE_NAME);
        if (existTable) {
            TXHandle h = TX.beginNew();
            try {
                DB.execute(dbRoute, EVT_SQL);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            } finally {
                h.end();
            }
        } else {
            log.info(String.format("%s %s 库中不存在 %s！", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTTABLE_NAME));
        }
    }

}
