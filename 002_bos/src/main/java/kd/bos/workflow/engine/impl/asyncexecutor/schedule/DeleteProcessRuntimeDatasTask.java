/*
 * Runs as a scheduled task that asks the workflow history service to delete data of finished
 * processes, and returns without doing anything while the process engines are not yet initialized.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class DeleteProcessRuntimeDatasTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A schedule firing before engine startup is skipped silently instead of failing.
        if (!ProcessEngines.isInitialized()) {
            return;
        }
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        service.getHistoryService().deleteFinishedProcessDatas();
    }
}
