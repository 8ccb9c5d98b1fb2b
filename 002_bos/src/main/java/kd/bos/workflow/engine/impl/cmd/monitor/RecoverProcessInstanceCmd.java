/*
 * Reactivates a process instance through the management service, either directly by process
 * instance id or through a dead letter job id, and returns null whenever it does not throw.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class RecoverProcessInstanceCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = -8205191735752830825L;
	private Long deadLetterJobId;
	private Long processInstanceId;

	public RecoverProcessInstanceCmd(Long deadLetterJobId, Long processInstanceId) {
		this.deadLetterJobId = deadLetterJobId;
		this.processInstanceId = processInstanceId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// At least one id is required. When both are set, the process instance id wins and the
		// dead letter job id is ignored; if neither id counts as non-empty to WfUtils.isNotEmpty,
		// nothing is activated.
		if(deadLetterJobId==null && processInstanceId==null){
			throw new WFIllegalArgumentException("deadLetterJobId And processInstanceId is null");
		}
		ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
		if (WfUtils.isNotEmpty(processInstanceId)) {
			processEngineConfiguration.getManagementService().activateProcessInstanceByProcessInstanceId(processInstanceId);
		} else if (WfUtils.isNotEmpty(deadLetterJobId)) {
			processEngineConfiguration.getManagementService().activateProcessInstanceByDeadLetterJob(deadLetterJobId);
		}
		return null;
	}

}
