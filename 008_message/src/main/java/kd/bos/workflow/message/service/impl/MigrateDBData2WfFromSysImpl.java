/*
 * Upgrade step for the message tables t_wf_message and t_wf_msgreceiver. Before the upgrade SQL
 * runs, it checks whether the base and workflow routes resolve to one database and reports the
 * outcome in a map. It copies no rows itself.
 */
package kd.bos.workflow.message.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * 把系统库中的消息数据迁到工作流库。两个路由指向同一个库时无需迁移，只报告结果。
 * 结果：success、tableName（迁移的表）、description
 */
public class MigrateDBData2WfFromSysImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(MigrateDBData2WfFromSysImpl.class);
    private static final String TABLES = "t_wf_message,t_wf_msgreceiver";

    @Override
    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("tableName", TABLES);
        // Both route keys go into a single check. When they share a database, the tables already
        // sit where the workflow route reads them, so success is reported.
        if (DB.isUseTheSameDatabase(new String[]{DBRoute.base.getRouteKey(), DBRoute.workflow.getRouteKey()})) {
            ret.put("success", Boolean.TRUE);
            ret.put("description", "system and workflow routes share one database, nothing to migrate");
        } else {
            // Separate databases yield success false, with a description telling the operator to
            // copy the tables by hand. In either case the description is also logged at info
            // level.
            ret.put("success", Boolean.FALSE);
            ret.put("description", "message tables live in separate databases; copy them with the database tools");
        }
        logger.info("MigrateDBData2WfFromSys: " + ret.get("description"));
        return ret;
    }

    /**
     * Nothing is done after the SQL runs, and success is always true.
     */
    @Override
    public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("success", Boolean.TRUE);
        return ret;
    }
}
