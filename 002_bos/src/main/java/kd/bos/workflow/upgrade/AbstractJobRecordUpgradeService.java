/*
 * Shared base for upgrade hooks that alter job-record tables. It supplies the result map format
 * and the set of workflow route keys that subclasses skip. It also lists the account's database
 * routes, grouped by physical instance. A subclass's beforeExecuteSql calls getAllDBRoutes, walks
 * each group and reports through wrapResultMap, while afterExecuteSql here only returns success.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;

public abstract class AbstractJobRecordUpgradeService implements IUpgradeService {

    /**
     * Built from getClass(), so entries are logged under the concrete subclass's name.
     */
    protected Log log = LogFactory.getLog(getClass());

    protected static final String TABLE_NAME = "t_wf_jobrecord";

    /**
     * No work is done after the SQL script runs; this hook always reports success with the message
     * "success".
     */
    @Override
    public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>();
        wrapResultMap(resultMap, true, "", "", "success");
        return resultMap;
    }

    /**
     * The progress message goes under errorInfo even when success is true; inside this method the
     * log parameter hides the log field.
     */
    protected Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el, String errorInfo) {
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", el);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }

    /**
     * The keys are lowercase, so callers lowercase a route key before calling contains. A new set
     * is built on each call.
     */
    protected Set<String> getWorkflowRouteKeys() {
        Set<String> wfRouteKeys = new HashSet<>();
        wfRouteKeys.add("wftask");
        wfRouteKeys.add("wfs");
        wfRouteKeys.add("wf");
        return wfRouteKeys;
    }


    /**
     * Instances that share type, IP, port, instance and user form one group. For example, routes
     * "sys" then "bos" on the same server and user give one entry with insid
     * "type.ip.port.inst.user", a DBRoute for "sys" and route keys [sys, bos]. Groups keep the
     * order in which they first appear in the account's list.
     */
    protected List<DBRouteInfo> getAllDBRoutes() {
        List<DBRouteInfo> dbRoutes = new ArrayList<>();
        Map<String, DBRouteInfo> routeMap = new HashMap<>();
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        List<DBInstance> dbs = account.getDBInstanceList();
        DBRouteInfo routeInfo = null;
        for (DBInstance dbInstance : dbs) {
            String routeKey = dbInstance.getRouteKey();

            String insid = String.format("%s.%s.%s.%s.%s", dbInstance.getDbtype(), dbInstance.getDbip(), dbInstance.getDbport(), dbInstance.getDBInsatnce(), dbInstance.getDbuser());
            routeInfo = routeMap.get(insid);
            if (routeInfo == null) {
                // The group's DBRoute is built from the first instance seen. Later instances of
                // the group only add their key to the route key list.
                routeInfo = new DBRouteInfo(insid, dbInstance.getDbtype(), new DBRoute(routeKey));
                routeMap.put(insid, routeInfo);
                dbRoutes.add(routeInfo);
            }
            routeInfo.getRouteKeys().add(routeKey);
        }
        return dbRoutes;
    }
}
