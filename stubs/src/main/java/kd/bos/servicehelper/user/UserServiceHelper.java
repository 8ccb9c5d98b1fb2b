// Stand-in for the host platform: user look-ups over bos_user (id, number, name, username, phone,
// email, enable, useropenid, eid, picturefield; entry entryentity: dpt -> bos_org, position,
// isincharge, ispartjob, superior -> bos_user).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

public class UserServiceHelper {
    private static final String USER = "bos_user";
    private static final String ENTRY = "entryentity";
    private static final String JOB_FIELDS = "entryentity.dpt,entryentity.position,entryentity.isincharge,entryentity.ispartjob,entryentity.superior";
    private static final String[] BASE_FIELDS = {"id", "number", "name", "username", "phone", "email"};

    public static boolean isUserEnable(long userId) {
        return QueryServiceHelper.exists(USER, new QFilter[]{new QFilter("id", "=", userId), new QFilter("enable", "=", "1")});
    }

    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> ret = new HashMap<>();
        for (Long id : userIds) {
            ret.put(id, Boolean.FALSE);
        }
        for (DynamicObject row : QueryServiceHelper.query(USER, "id, enable", new QFilter[]{new QFilter("id", "in", userIds)})) {
            ret.put(row.getLong("id"), row.getBoolean("enable"));
        }
        return ret;
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        List<Long> ids = new ArrayList<>();
        ids.add(userId);
        List<Map<String, Object>> list = getUserInfoByID(ids);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        return get(userIds, BASE_FIELDS, null);
    }

    /** User fields, and under "entryentity" one map per job with the given entry fields. */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] userFields, String[] entryFields) {
        StringBuilder select = new StringBuilder("id");
        for (String f : userFields == null ? new String[0] : userFields) {
            if (!"id".equals(f)) {
                select.append(',').append(f);
            }
        }
        for (String f : entryFields == null ? new String[0] : entryFields) {
            select.append(",entryentity.").append(f);
        }
        List<Map<String, Object>> ret = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load(USER, select.toString(), new QFilter[]{new QFilter("id", "in", userIds)})) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", user.getPkValue());
            for (String f : userFields == null ? new String[0] : userFields) {
                m.put(f, user.get(f));
            }
            if (entryFields != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject job : user.getDynamicObjectCollection(ENTRY)) {
                    Map<String, Object> r = new HashMap<>();
                    for (String f : entryFields) {
                        r.put(f, job.get(f));
                    }
                    rows.add(r);
                }
                m.put(ENTRY, rows);
            }
            ret.add(m);
        }
        return ret;
    }

    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        return get(userIds, null, new String[]{"dpt", "position", "isincharge", "ispartjob", "superior"});
    }

    /** Department of the user's main job (first job not part-time), 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null || job.getDynamicObject("dpt") == null ? 0L : (Long) job.getDynamicObject("dpt").getPkValue();
    }

    /** Position of the user's main job. */
    public static String getUserMainJob(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null ? null : job.getString("position");
    }

    public static boolean isUserBelongTo(long userId, long orgId) {
        for (DynamicObject job : jobs(userId)) {
            DynamicObject dpt = job.getDynamicObject("dpt");
            if (dpt != null && (Long) dpt.getPkValue() == orgId) {
                return true;
            }
        }
        return false;
    }

    /** The users in charge of the org. */
    public static List<Long> getManagersOfOrg(long orgId) {
        Set<Long> ret = new LinkedHashSet<>();
        for (DynamicObject user : BusinessDataServiceHelper.load(USER, "id," + JOB_FIELDS, new QFilter[]{new QFilter("entryentity.dpt", "=", orgId)})) {
            for (DynamicObject job : user.getDynamicObjectCollection(ENTRY)) {
                DynamicObject dpt = job.getDynamicObject("dpt");
                if (dpt != null && (Long) dpt.getPkValue() == orgId && job.getBoolean("isincharge")) {
                    ret.add((Long) user.getPkValue());
                }
            }
        }
        return new ArrayList<>(ret);
    }

    /** The direct superiors of the user (the superior of each job). */
    public static List<Long> getUsersBySuperior(long userId) {
        Set<Long> ret = new LinkedHashSet<>();
        for (DynamicObject job : jobs(userId)) {
            DynamicObject sup = job.getDynamicObject("superior");
            if (sup != null) {
                ret.add((Long) sup.getPkValue());
            }
        }
        return new ArrayList<>(ret);
    }

    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> ret = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(USER, "id, picturefield", new QFilter[]{new QFilter("id", "in", userIds)})) {
            ret.put(row.getLong("id"), row.getString("picturefield"));
        }
        return ret;
    }

    /**
     * Adds to result the persons related to userId (in org orgId, or the user's main department
     * when orgId is 0) as type asks; answers an error text, or null when the look-up ran.
     */
    public static String getPerson(long orgId, long userId, PersonQueryType type, List<Long> result) {
        long dept = orgId != 0L ? orgId : getUserMainOrgId(userId);
        switch (type) {
            case MANAGER_OF_ORG:
                result.addAll(getManagersOfOrg(orgId));
                return null;
            case MANAGER_OF_SUPERIOR:
                result.addAll(superiorsOf(userId, dept));
                return null;
            case MANAGER_OF_INDIRECT_SUPERIOR:
                for (Long s : superiorsOf(userId, dept)) {
                    result.addAll(superiorsOf(s, getUserMainOrgId(s)));
                }
                return null;
            case ALL_OF_EQUATIVE:
                for (Long u : membersOf(dept)) {
                    if (u != userId) {
                        result.add(u);
                    }
                }
                return null;
            case ALL_OF_SUBORDINATE:
                result.addAll(subordinatesOf(userId));
                return null;
            case ALL_OF_INDIRECT_SUBORDINATE:
                Set<Long> all = new LinkedHashSet<>();
                List<Long> level = subordinatesOf(userId);
                while (!level.isEmpty()) {
                    List<Long> next = new ArrayList<>();
                    for (Long u : level) {
                        if (u != userId && all.add(u)) {
                            next.addAll(subordinatesOf(u));
                        }
                    }
                    level = next;
                }
                result.addAll(all);
                return null;
            default:
                return "unknown query type " + type;
        }
    }

    /** The superior set on the user's job in dept; else the managers of dept (of its parent when the user is in charge). */
    private static List<Long> superiorsOf(long userId, long dept) {
        List<Long> ret = new ArrayList<>();
        for (DynamicObject job : jobs(userId)) {
            DynamicObject dpt = job.getDynamicObject("dpt");
            if (dpt == null || (Long) dpt.getPkValue() != dept) {
                continue;
            }
            DynamicObject sup = job.getDynamicObject("superior");
            if (sup != null) {
                ret.add((Long) sup.getPkValue());
                return ret;
            }
            if (job.getBoolean("isincharge")) {
                for (Long parent : OrgServiceHelper.getSuperiorOrgs(dept)) {
                    ret.addAll(getManagersOfOrg(parent));
                }
                return ret;
            }
        }
        ret.addAll(getManagersOfOrg(dept));
        ret.remove(Long.valueOf(userId));
        return ret;
    }

    private static List<Long> membersOf(long dept) {
        return membersWhere(new QFilter("entryentity.dpt", "=", dept));
    }

    /** Users whose job names userId as superior. */
    private static List<Long> subordinatesOf(long userId) {
        return membersWhere(new QFilter("entryentity.superior", "=", userId));
    }

    private static List<Long> membersWhere(QFilter filter) {
        List<Long> ret = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(USER, "id", new QFilter[]{filter})) {
            if (!ret.contains(row.getLong("id"))) {
                ret.add(row.getLong("id"));
            }
        }
        return ret;
    }

    private static List<DynamicObject> jobs(long userId) {
        List<DynamicObject> ret = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load(USER, "id," + JOB_FIELDS, new QFilter[]{new QFilter("id", "=", userId)})) {
            ret.addAll(user.getDynamicObjectCollection(ENTRY));
        }
        return ret;
    }

    private static DynamicObject mainJob(long userId) {
        for (DynamicObject job : jobs(userId)) {
            if (!job.getBoolean("ispartjob")) {
                return job;
            }
        }
        return null;
    }
}
