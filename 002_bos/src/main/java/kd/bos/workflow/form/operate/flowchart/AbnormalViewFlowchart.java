/*
 * Turns a dead-letter job row into flowchart parameters. The value is parsed as a job id and the
 * job's process instance id is passed on, together with the showButtons flag. A missing job sets a
 * tip and returns false, so the base class shows that tip.
 */
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.FormShowParameter;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AbnormalViewFlowchart extends AbstractViewFlowchart {
	
	@Override
	protected boolean setClientParam(FormShowParameter parameter, String value) {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		Long procInstId = null;
		// Long.valueOf throws NumberFormatException if the value is not numeric.
		DeadLetterJobEntity deadJob = wfService.getRuntimeService().getDeadLetterJob(Long.valueOf(value));
		if(deadJob != null){
			procInstId = deadJob.getProcessInstanceId();
		} else {
			setTip(WFMultiLangConstants.getNotExistTryRefreshTip());
		}

		if (WfUtils.isEmpty(procInstId)) 
			return false;

		parameter.setClientParam("procInstId", String.valueOf(procInstId));
		parameter.setClientParam("showButtons", "true");
		parameter.setCustomParam("procInstId", String.valueOf(procInstId));
		return true;
	}
}
