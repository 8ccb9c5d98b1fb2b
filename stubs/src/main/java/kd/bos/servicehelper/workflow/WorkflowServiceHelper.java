// Stand-in for the host platform: the host's door to the product's workflow service, reached
// through the product's ServiceFactory.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowServiceHelper {

    public static void viewFlowchart(String pageId, Object businessKey) {
        ServiceFactory.getService(WorkflowService.class).viewFlowchart(pageId, businessKey);
    }
}
