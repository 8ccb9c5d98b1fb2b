/*
 * Reads the operation log entries of one task or, failing that, of one process instance, newest
 * first, through the command context's operation log manager. The task id takes priority, and the
 * process instance id is used only when the task id is empty.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;

public class GetOperationLogsByTaskIdOrProcessInstanceIdCmd implements Command<List<OperationLogEntity>>,Serializable {
	private static final long serialVersionUID = 1L;
	private Long taskId;
	private Long processInstanceId;
	private String selectedFields;//所需字段，为空时查所有字段
	
	public GetOperationLogsByTaskIdOrProcessInstanceIdCmd(Long taskId,Long processInstanceId,String selectedFields) {
		this.taskId = taskId;
		this.processInstanceId = processInstanceId;
		this.selectedFields = selectedFields;
	}
	
	@Override
	public List<OperationLogEntity> execute(CommandContext commandContext) {
		OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
		QFilter[] filters = null;
		// The two filters are exclusive: when a task id is present, the process instance id is
		// ignored completely, even if it was also given.
		if(WfUtils.isNotEmpty(this.taskId))
		{
			filters = new QFilter[] {
					new QFilter("taskid","=",this.taskId)
					};
		}
		else {
			// Reached whenever the task id is empty, so the query filters on the process instance
			// id as passed, whatever its value.
			filters = new QFilter[] {
					new QFilter("procinstid","=",this.processInstanceId)
					};
		}
		
		 
		// The manager's default field list is written back into the field, so a later execute on
		// the same command reuses it.
		if(WfUtils.isEmpty(selectedFields))
			selectedFields = manager.getSelectFields();
		// The sort "createDate desc" puts the most recently created log first.
		return manager.findByQueryFilters(filters,selectedFields, "createDate desc");
	}

}
