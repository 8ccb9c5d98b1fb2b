// Stand-in for the host platform: the organisation tree read from bos_org (id, parent); one tree
// serves every view and function.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

final class OrgTree {
    private final Map<Long, Long> parentOf = new HashMap<>();

    OrgTree() {
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id, parent.id parentid", new QFilter[0])) {
            parentOf.put(row.getLong("id"), row.getLong("parentid"));
        }
    }

    /** Superiors nearest first. */
    List<Long> superiors(long orgId) {
        List<Long> ret = new ArrayList<>();
        Long p = parentOf.get(orgId);
        while (p != null && p != 0L && !ret.contains(p) && p != orgId) {
            ret.add(p);
            p = parentOf.get(p);
        }
        return ret;
    }

    List<Long> subordinates(List<Long> orgIds, boolean includeSelf) {
        Set<Long> ret = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            ret.addAll(orgIds);
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Map.Entry<Long, Long> e : parentOf.entrySet()) {
                if (level.contains(e.getValue()) && !orgIds.contains(e.getKey()) && ret.add(e.getKey())) {
                    next.add(e.getKey());
                }
            }
            level = next;
        }
        return new ArrayList<>(ret);
    }

    long root() {
        for (Map.Entry<Long, Long> e : parentOf.entrySet()) {
            if (e.getValue() == null || e.getValue() == 0L) {
                return e.getKey();
            }
        }
        return 0L;
    }
}
