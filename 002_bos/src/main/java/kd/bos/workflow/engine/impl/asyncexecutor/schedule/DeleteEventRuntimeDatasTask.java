/*
 * Scheduled task that, once the process engines are initialized, asks the history service of the
 * workflow service to delete the finished data of event-driven processes. Before initialization it
 * does nothing.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/***
 * 定时任务删除事件驱动流程中的运行期数据
 * 
 * 
 */
public class DeleteEventRuntimeDatasTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        if (!ProcessEngines.isInitialized()){
            return;
        }
        // The service is looked up again from ServiceFactory on every run.
        final WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        service.getHistoryService().deleteEventFinishedDatas();

    }
}
