/*
 * Returns task categories for an array of task ids as a DynamicObjectCollection. The whole query
 * is passed to the task entity manager, and the id array is handed over as given, without copying
 * or checking.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据给定的任务id数组获取任务类型
 */
public class FindTaskCategorysByTaskIdsCmd implements Command<DynamicObjectCollection>, Serializable
{
    private static final long serialVersionUID = 1L;
    
    protected Long[] taskIds;
    
    private Log logger = LogFactory.getLog(this.getClass());
    
    public FindTaskCategorysByTaskIdsCmd(Long[] taskIds)
    {
      this.taskIds = taskIds;
    }
    


    public DynamicObjectCollection execute(CommandContext commandContext)
    {
      return commandContext.getTaskEntityManager().findTaskCategorysByTaskIds(taskIds);
    }
}
