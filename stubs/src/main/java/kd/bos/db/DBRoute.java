// Stand-in for the host platform: a database route key (every route goes to the one embedded database).
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && String.valueOf(routeKey).equals(String.valueOf(((DBRoute) o).routeKey));
    }

    @Override
    public int hashCode() {
        return String.valueOf(routeKey).hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
