/*
 * Loads the operation log entries of one process instance that have a given type, oldest first. It
 * builds two equality filters that must both match and queries the command context's operation log
 * manager with its default field list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;

public class GetOperationLogsCmd implements Command<List<OperationLogEntity>>,Serializable {
	private static final long serialVersionUID = 1L;
	private Long processInstanceId;
	private String type;
	
	public GetOperationLogsCmd(Long processInstanceId,String type) {
		this.processInstanceId = processInstanceId;
		this.type = type;
	}
	
	@Override
	public List<OperationLogEntity> execute(CommandContext commandContext) {
		// Both filters go in one array, so an entry must match the instance id and the type at
		// once.
		QFilter[] filters = new QFilter[] {
				new QFilter("procinstid","=",this.processInstanceId),
				new QFilter("type","=",this.type)
				};
		OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
		// Ascending "createDate" returns the log entries in the order they were created.
		return manager.findByQueryFilters(filters,manager.getSelectFields(), "createDate");
	}

}
