package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;

/**
 * Helpers of the process assistant (the mobile list of a user's applications and handled tasks):
 * user display data and the list filters.
 * <p>
 * The filters are appended to SQL whose parameters the callers have already fixed, so their values
 * go in as literals; only entity numbers made of letters, digits and "_" and dates this class
 * formats itself are ever written.
 */
public class ProcessAssistantUtil {

    /**
     * Only numbers that match this pattern go into the IN list. Anything else, such as a number
     * with a quote or an inner space, is dropped rather than escaped.
     */
    private static final Pattern ENTITY_NUMBER = Pattern.compile("^[A-Za-z0-9_]+$");
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private ProcessAssistantUtil() {
    }

    /** Name, picture and open id of a user. */
    public static Map<String, Object> queryUserInfo(Long userId) {
        return queryUserInfo(userId, null);
    }

    /** Name (the given one, else the user's), picture and open id of a user. */
    public static Map<String, Object> queryUserInfo(Long userId, String userName) {
        Map<String, Object> ret = new HashMap<>();
        if (userId == null) {
            return ret;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name,picturefield,useropenid",
                new QFilter[] { new QFilter("id", "=", userId) });
        if (user == null) {
            return ret;
        }
        ret.put("name", WfUtils.isNotEmpty(userName) ? userName : user.getString("name"));
        ret.put("imgUrl", WfUtils.getAbsAvatarPath(user.get("picturefield")));
        ret.put("openId", user.getString("useropenid"));
        return ret;
    }

    /** Display data of users by id (as text); names already known are used as they are. */
    public static Map<String, UserInfo> queryUserInfos(Collection<Long> userIds, Map<Long, String> knownNames) {
        Map<String, UserInfo> ret = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return ret;
        }
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,name,picturefield,useropenid",
                new QFilter[] { new QFilter("id", "in", userIds) });
        for (DynamicObject user : users) {
            Long id = user.getLong("id");
            UserInfo info = new UserInfo();
            info.setId(String.valueOf(id));
            String known = knownNames == null ? null : knownNames.get(id);
            info.setName(WfUtils.isNotEmpty(known) ? known : user.getString("name"));
            Object avatar = WfUtils.getAbsAvatarPath(user.get("picturefield"));
            info.setImgUrl(avatar == null ? null : avatar.toString());
            info.setOpenId(user.getString("useropenid"));
            ret.put(info.getId(), info);
        }
        return ret;
    }

    /** Keeps the bills of the given entities (comma-separated entity numbers; empty keeps all). */
    public static String sqlAddEntityNumberFilter(String sql, String entityFilter) {
        if (WfUtils.isEmpty(entityFilter)) {
            return sql;
        }
        StringBuilder in = new StringBuilder();
        for (String number : entityFilter.split(",")) {
            String n = number.trim();
            // Each number is trimmed before it is checked. For example, "a_1, b c,d2" gives
            // 'a_1','d2'.
            if (ENTITY_NUMBER.matcher(n).matches()) {
                in.append(in.length() == 0 ? "" : ",").append('\'').append(n).append('\'');
            }
        }
        // If no number survives, the sql comes back unfiltered rather than with an empty IN ().
        return in.length() == 0 ? sql : sql + " AND a.FENTITYNUMBER IN (" + in + ")";
    }

    /**
     * Keeps what was created in a period: "today", "week" (7 days), "month" (30 days),
     * "threemonth" (90 days), or "custom" from beginDate to endDate (yyyy-MM-dd, both included).
     */
    public static String sqlAddfilterCustome(String sql, String timeFilter, String beginDate, String endDate) {
        if (WfUtils.isEmpty(timeFilter)) {
            return sql;
        }
        // SimpleDateFormat is not thread-safe, so each call creates its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        Calendar from = Calendar.getInstance();
        // Stays null for the preset periods, which are open at the end.
        Calendar to = null;
        switch (timeFilter) {
            // "from" stays at now, but only its day is written, so "today" starts at the beginning
            // of the day.
            case "today":
                break;
            case "week":
                // The preset periods count whole days back from today. For example, "week" run on
                // day 10 of a month gives FCREATEDATE >= day 3.
                from.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case "month":
                from.add(Calendar.DAY_OF_MONTH, -30);
                break;
            case "threemonth":
                from.add(Calendar.DAY_OF_MONTH, -90);
                break;
            case "custom":
            case "timecustom": // the mobile list's name; its bounds come as date-times of the server's format
                try {
                    // An empty bound leaves that side open. A bound that parses in neither format
                    // drops the whole time filter.
                    from = WfUtils.isEmpty(beginDate) ? null : toCalendar(parseDay(format, beginDate));
                    to = WfUtils.isEmpty(endDate) ? null : toCalendar(parseDay(format, endDate));
                } catch (ParseException e) {
                    return sql;
                }
                break;
            default:
                // An unknown filter name leaves the sql unchanged.
                return sql;
        }
        StringBuilder sb = new StringBuilder(sql);
        if (from != null) {
            sb.append(" AND a.FCREATEDATE >= '").append(format.format(from.getTime())).append("'");
        }
        if (to != null) {
            // The end day is made inclusive by comparing below the next day: an endDate of day 15
            // gives < day 16.
            to.add(Calendar.DAY_OF_MONTH, 1);
            sb.append(" AND a.FCREATEDATE < '").append(format.format(to.getTime())).append("'");
        }
        return sb.toString();
    }

    /**
     * Tries the JVM's default date-time format first, then yyyy-MM-dd. If both fail, the exception
     * from the second attempt is thrown.
     */
    private static java.util.Date parseDay(SimpleDateFormat format, String day) throws ParseException {
        try {
            return java.text.DateFormat.getDateTimeInstance().parse(day);
        } catch (ParseException e) {
            return format.parse(day);
        }
    }

    private static Calendar toCalendar(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
