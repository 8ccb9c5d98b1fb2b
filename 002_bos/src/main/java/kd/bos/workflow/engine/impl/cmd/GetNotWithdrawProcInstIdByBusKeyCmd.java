/*
 * Returns the process instance id of the most recently modified top-level historic instance for a
 * business key that was not ended by withdrawal, or null when nothing matches.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;

public class GetNotWithdrawProcInstIdByBusKeyCmd implements Command<Long>, Serializable {

	private static final long serialVersionUID = 1806631867229118272L;

	private String businessKey;

	public GetNotWithdrawProcInstIdByBusKeyCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager = commandContext.getHistoricProcessInstanceEntityManager();
		// A superProcessInstanceId of 0 keeps only top-level instances. Rows whose delete reason
		// is the withdraw text are excluded, and sorting modifyDate descending puts the latest
		// first.
		EntityQueryBuilder<HistoricProcessInstanceEntity> eb = historicProcessInstanceEntityManager.createQueryBuilder().addFilter("businessKey", businessKey).addFilter("superProcessInstanceId", 0L).addFilter("deleteReason", "!=", "process instance withdraw").orderBy("modifyDate desc ");
		List<HistoricProcessInstanceEntity> result = historicProcessInstanceEntityManager.findByQueryBuilder(eb);
		// When several instances match, only the first, most recently modified one is used.
		if (result != null && !result.isEmpty()) {
			HistoricProcessInstanceEntity impl = result.get(0);
			return impl.getProcessInstanceId();
		}
		return null;
	}


}
