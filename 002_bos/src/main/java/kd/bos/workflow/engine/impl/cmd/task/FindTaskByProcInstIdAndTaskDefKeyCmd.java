/*
 * Finds the running task of a process instance at a given node for the user of the current
 * request. The user id comes from RequestContext and is parsed as a Long, so a non-numeric id
 * throws NumberFormatException. The query itself is passed to the task entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskInfo;

public class FindTaskByProcInstIdAndTaskDefKeyCmd implements Command<TaskInfo>, Serializable
{
    private static final long serialVersionUID = 1L;
    
    protected Long processInstanceId;
    /**
     * Node key in the process definition, passed unchanged to the manager query.
     */
    protected String taskDefinitionKey;
    
    private Log logger = LogFactory.getLog(this.getClass());
    
    public FindTaskByProcInstIdAndTaskDefKeyCmd(Long processInstanceId,String taskDefinitionKey)
    {
      this.processInstanceId = processInstanceId;
      this.taskDefinitionKey = taskDefinitionKey;
    }
    


    public TaskInfo execute(CommandContext commandContext)
    {
      return findTaskByProcInstIdAndTaskDefKey(commandContext);
    }
    
    private TaskInfo findTaskByProcInstIdAndTaskDefKey(CommandContext commandContext)
    {
    	Long userId = Long.parseLong(RequestContext.get().getUserId());
    	
      return commandContext.getTaskEntityManager().findTaskByProcInstIdAndTaskDefKeyAndUserId(processInstanceId,taskDefinitionKey,userId);
    }
}
