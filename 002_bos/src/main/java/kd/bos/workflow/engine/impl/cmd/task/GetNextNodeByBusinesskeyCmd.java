/*
 * Collects the next usable user-task nodes for every task bound to one business key. For each
 * task, GetNextUseableUserTaskNodeCmd runs through the engine's command executor in its own new
 * transaction. It receives the same preset variables, which simulate an "approve" with "Consent",
 * and all results are appended into one list. No tasks give an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetNextNodeByBusinesskeyCmd implements Command<List<Map<String, Object>>>, Serializable{

	private static final long serialVersionUID = -8439229734984154192L;
	
	private Log logger = LogFactory.getLog(getClass());
	
	private String businesskey;
	
	public GetNextNodeByBusinesskeyCmd(String businesskey) {
		this.businesskey = businesskey;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByBusinessKey(businesskey);
		logger.info("GetNextNodeByBusinesskeyCmd : tasks数量："+tasks.size());
		CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
		//设置预提交参数
		Map<String, Object> variables = new HashMap<String, Object>();
		// Marks the run as a pre-assignment, so the next nodes are worked out for an assumed
		// approval rather than a real one.
		variables.put("isPreAssign", Boolean.TRUE);
		variables.put("auditType", "approve");
		variables.put("auditNumber", "Consent");
		for (TaskEntity t : tasks) {
			logger.info("GetNextNodeByBusinesskeyCmd : task的Id："+t.getId());
			// transactionRequiresNew runs each task's lookup in a separate transaction from this
			// command's.
			CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
			// The same variables map is passed to every task's command.
			result.addAll(commandExecutor.execute(commandConfig,new GetNextUseableUserTaskNodeCmd(businesskey,t,variables)));
		}
		return result;
	}

}
