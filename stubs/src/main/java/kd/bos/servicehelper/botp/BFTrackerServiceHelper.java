// Stand-in for the host platform: the business-flow tracker, which records which bills were made
// from which; entity bos_bf_tracker (id, sentitynumber, sbillid, tentitynumber, tbillid), one row
// per link.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    static final String TRACKER = "bos_bf_tracker";

    /** Bills made from the given ones, by entity number. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return find("sentitynumber", "sbillid", "tentitynumber", "tbillid", entityNumber, billIds);
    }

    /** Bills the given ones were made from, by entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return find("tentitynumber", "tbillid", "sentitynumber", "sbillid", entityNumber, billIds);
    }

    private static Map<String, HashSet<Long>> find(String fromEntity, String fromId, String toEntity, String toId,
            String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> ret = new HashMap<>();
        QFilter[] filters = {new QFilter(fromEntity, "=", entityNumber), new QFilter(fromId, "in", billIds)};
        for (DynamicObject row : QueryServiceHelper.query(TRACKER, toEntity + "," + toId, filters)) {
            ret.computeIfAbsent(row.getString(toEntity), k -> new HashSet<>()).add(row.getLong(toId));
        }
        return ret;
    }
}
