/*
 * Saves an event log record on a pool thread. saveEvtLog wraps the entity in this Runnable and
 * hands it to ThreadPools together with the current request context. run stamps the creation date,
 * then saves the entity's DynamicObject; on failure it logs the stack trace and the log content
 * instead of throwing.
 */
package kd.bos.bec.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

public class EvtLogUtils implements Runnable {

	protected Log log = LogFactory.getLog(this.getClass());

	private EventLogEntity evtLog;

	public EvtLogUtils(EventLogEntity evtLog) {
		this.evtLog = evtLog;
	}
	@Override
	public void run() {
		try {
			// The creation date is set when the task runs, not when saveEvtLog is called.
			evtLog.setCreateDate(KDDateUtils.now());
			SaveServiceHelper.save(new DynamicObject[] {evtLog.getDynamicObject()});
		}catch(Exception e) {
			log.info(String.format("save-event-log-error[\r\n %s \r\n]", WfUtils.getExceptionStacktrace(e)));
			log.info(String.format("eventLog save error, content=%s", evtLog.getContent()));
		}
	}
	
	public static void saveEvtLog(EventLogEntity evtLog) {
		ThreadPools.executeOnceIncludeRequestContext("persistentEventLog", new EvtLogUtils(evtLog));
	}

}
