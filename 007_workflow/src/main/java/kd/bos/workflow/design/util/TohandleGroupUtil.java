package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the groups the to-handle tasks are sorted into.
 */
public class TohandleGroupUtil {

	private TohandleGroupUtil() {
	}

	/**
	 * The groups (id, name) of the user's to-handle tasks, from start, at most limit of them
	 * (limit below 0: all), ordered by orderBy and narrowed by the extra filters when given.
	 */
	public static DynamicObjectCollection getTohandleGroupByUserId(int start, int limit, String userId,
			String orderBy, List<QFilter> filters) {
		DynamicObjectCollection participants = QueryServiceHelper.query("wf_participant", "taskid",
				new QFilter[] {new QFilter("userid", "=", Long.valueOf(userId))});
		// Linked sets drop the duplicate task and group ids while keeping their first-seen order.
		Set<Object> taskIds = new LinkedHashSet<>();
		for (DynamicObject p : participants) {
			taskIds.add(p.get("taskid"));
		}
		Set<Object> groupIds = new LinkedHashSet<>();
		if (!taskIds.isEmpty()) {
			DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "groupNumber",
					new QFilter[] {new QFilter("id", "in", new ArrayList<>(taskIds))});
			for (DynamicObject t : tasks) {
				Object group = t.get("groupNumber");
				// A null group and group 0 are skipped.
				if (group != null && !Long.valueOf(0L).equals(group)) {
					groupIds.add(group);
				}
			}
		}
		List<QFilter> all = new ArrayList<>();
		all.add(new QFilter("id", "in", new ArrayList<>(groupIds)));
		if (filters != null) {
			all.addAll(filters);
		}
		// With no groups nothing is queried, and the extra filters play no part.
		DynamicObjectCollection groups = groupIds.isEmpty() ? new DynamicObjectCollection()
				: QueryServiceHelper.query("wf_tasktodogroup", "id,name", all.toArray(new QFilter[0]), orderBy);
		// A start of 0 or below together with a negative limit returns the query result as it is.
		if (start <= 0 && limit < 0) {
			return groups;
		}
		DynamicObjectCollection page = new DynamicObjectCollection(groups.getDynamicObjectType(), null);
		// A negative start counts as 0, and a limit of 0 gives an empty page. Example: start 2 and
		// limit 3 over 10 groups gives positions 2, 3 and 4.
		for (int i = Math.max(0, start); i < groups.size() && (limit < 0 || page.size() < limit); i++) {
			page.add(groups.get(i));
		}
		return page;
	}
}
