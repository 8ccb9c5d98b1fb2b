/*
 * Runs as a scheduled task that asks the workflow runtime service to handle failed jobs. It
 * proceeds only when at least one of three configuration switches is enabled and the process
 * engines are initialized. Otherwise it logs or returns without doing any work.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class HandleFailedJobsTask extends AbstractTask {
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The task stops here only when all three switches are disabled, and logs that at info
        // level.
        if (!(WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaeco")||WfConfigurationUtil.isEnabled("welink"))) {
            log.info("未启用云之家！不做处理。");
            return;
        }

        // Checked after the switches, so a disabled configuration is logged even before engine
        // startup.
        if (!ProcessEngines.isInitialized()) {
            return;
        }

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        service.getRuntimeService().scheduleHandleFailedJobs();
    }
}
