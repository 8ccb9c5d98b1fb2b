/*
 * Removes the workflow cache entries for the entity/operation pairs listed in t_wf_procdefinfo
 * before the upgrade SQL runs. getAllEntityOperations reads the pairs from the workflow route and
 * turns each into a cache key through WfCacheHelper.getWholeKey. beforeExecuteSql then passes all
 * keys in one call to WfCacheHelper.removeCacheByKeys. Unlike the job-record upgrades, this class
 * does not extend the shared base and keeps its own result map helper.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class ClearEntityOperationCacheServiceImpl implements IUpgradeService {

    private Log log = LogFactory.getLog(getClass());

    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>();
        StringBuilder sb = new StringBuilder("start...");
        boolean success = true;
        try {
            //取得表单和对应操作的缓存key集合
            Set<String> entityOps = getAllEntityOperations();
            // An empty table gives an empty set, and then no removal call is made.
            if (entityOps != null && !entityOps.isEmpty()) {
                String[] keys = new String[entityOps.size()];
                WfCacheHelper.removeCacheByKeys(entityOps.toArray(keys));
            }
            sb.append("finish...");
        } catch (Exception e) {
            log.error("error clear cache when upgrade.");
        }
        wrapResultMap(resultMap, success, "", "", sb.toString());
        return resultMap;
    }

    private Set<String> getAllEntityOperations() {
        // The set drops duplicate pairs, so two process definitions for the same entity and
        // operation yield one key.
        Set<String> set = new HashSet<>(16);
        String sql = "select FENTITYNUMBER,FOPERATION from t_wf_procdefinfo";
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("ClearEntityOperationCache.beforeExecuteSql",
                DBRoute.workflow, sql)) {
            if (!ds.isEmpty()) {
                for (Iterator<Row> rows = ds.iterator(); rows.hasNext(); ) {
                    Row row = rows.next();
                    set.add(WfCacheHelper.getWholeKey(row.getString("FENTITYNUMBER"),
                            row.getString("FOPERATION")));
                }
            }
        }
        return set;
    }

    @Override
    public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>();
        wrapResultMap(resultMap, true, "", "", "success");
        return resultMap;
    }

    /**
     * Uses the same four keys as the base class helper: success, log, el and errorInfo, with the
     * progress text under errorInfo.
     */
    private Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el, String errorInfo) {
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", el);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }
}
