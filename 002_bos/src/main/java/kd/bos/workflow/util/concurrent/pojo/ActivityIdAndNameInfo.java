package kd.bos.workflow.util.concurrent.pojo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The current nodes of a process instance: their ids joined by commas and their names, per
 * language, joined the same way. Passed between transactions as JSON.
 */
public class ActivityIdAndNameInfo {
	/**
	 * Ids are joined by commas, so two current nodes give "a,b". Null until set.
	 */
	private String activityIds;
	/**
	 * Names are per language, joined the same way as the ids. Null until set.
	 */
	private LocaleString activityNames;

	public String getActivityIds() {
		return activityIds;
	}

	public void setActivityIds(String activityIds) {
		this.activityIds = activityIds;
	}

	public LocaleString getActivityNames() {
		return activityNames;
	}

	public void setActivityNames(LocaleString activityNames) {
		this.activityNames = activityNames;
	}

	@Override
	public String toString() {
		return String.format("ActivityIdAndNameInfo[activityIds=%s, activityNames=%s]", activityIds, activityNames);
	}
}
