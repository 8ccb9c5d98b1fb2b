/*
 * Exposes a task's history record: everything in TaskInfo and HistoricData, plus a delete reason,
 * end and claim times, and two durations in milliseconds.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

import kd.bos.workflow.engine.task.TaskInfo;

public interface HistoricTaskInstance extends TaskInfo, HistoricData {
	String getDeleteReason();

	Date getEndTime();

	Long getDurationInMillis();

	Long getWorkTimeInMillis();

	Date getClaimTime();
}
