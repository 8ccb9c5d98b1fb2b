package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * One physical database of the account (insid: type, ip, port, instance and user joined by dots)
 * with the route that reaches it and every route key that points at it.
 */
public class DBRouteInfo {
    /**
     * insid identifies the physical database, so routes with equal insid reach the same database.
     */
    private final String insid;
    private final String dbType;
    private final DBRoute dbRoute;
    /**
     * Route keys are filled in by callers through getRouteKeys; every key pointing at this
     * database is listed.
     */
    private final List<String> routeKeys = new ArrayList<>();

    public DBRouteInfo(String insid, String dbType, DBRoute dbRoute) {
        this.insid = insid;
        this.dbType = dbType;
        this.dbRoute = dbRoute;
    }

    public String getInsid() {
        return insid;
    }

    public String getDbType() {
        return dbType;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    /** The live list of route keys. */
    public List<String> getRouteKeys() {
        return routeKeys;
    }
}
