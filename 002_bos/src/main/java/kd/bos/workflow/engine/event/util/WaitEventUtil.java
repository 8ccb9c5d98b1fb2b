/*
 * Holds the variable keys used to store event data for wait tasks and for event-started processes.
 */
package kd.bos.workflow.engine.event.util;

import kd.bos.workflow.bpmn.model.WaitTask;

public class WaitEventUtil {

	private WaitEventUtil() {
	}

	// 表单变量保存事件信息的key
	public static final String KEY_EVENT_PARAMS = "params";

	public static final String START_PROCESS_EVENT_ID = "event_id_to_start_process";

	/**
	 * 事件参数变量key
	 *
	 * @param waitTask
	 * @return
	 */
	public static String getEventParamsVariableKey(WaitTask waitTask) {
		// The key is the wait task id and its timing event joined by a dot; for example, id
		// "wait1" and event "submit" give "wait1.submit".
		return String.format("%s.%s", waitTask.getId(), waitTask.getTimingModel().getEvent());
	}

}
