/*
 * Resolves a historic activity instance id to the task behind it. Only the activity's endTime and
 * taskId are loaded. An activity that is still open is looked up first among running tasks, and
 * whenever that finds nothing the historic task with the same id is used. A historic task deleted
 * with reason "task withdraw" is skipped, so the result can be null even when the activity exists;
 * no matching activity also gives null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;

public class FindTaskByActivityInstanceIdCmd implements Command<TaskInfo>, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Id of the historic activity instance, matched against its id column.
     */
    protected Long activityId;
    
    private Log logger = LogFactory.getLog(this.getClass());
    
    public FindTaskByActivityInstanceIdCmd(Long activityId)
    {
      this.activityId = activityId;
    }
    


    public TaskInfo execute(CommandContext commandContext)
    {
      return findTaskByActivityInstanceId(commandContext);
    }
    
    private TaskInfo findTaskByActivityInstanceId(CommandContext commandContext)
    {
    	TaskInfo taskInfo = null;
    	
    	String fields = String.format("%s,%s", "endTime","taskId");
    	List<HistoricActivityInstanceEntity> activityEntities = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[] {new QFilter("id", "=", activityId)}, fields, null, false);
    	
    	if (WfUtils.isNotEmptyForCollection(activityEntities)) {
    		
    		// Only the first row is used, since the filter is on id.
    		HistoricActivityInstanceEntity activityEntity = activityEntities.get(0);
    		Date endTime = activityEntity.getEndTime();
    		Long taskId = activityEntity.getTaskId();
    		// An ended activity skips the running-task lookup and goes straight to history.
    		if (null == endTime) {
    			// 没有结束时间，则任务可能在办理中，可能办结
    			taskInfo = commandContext.getTaskEntityManager().findById(taskId);
    		}
    		if (null == taskInfo) {
    			// 在办任务没有找到，则到历史任务中查找
    			HistoricTaskInstanceEntity entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
    			// 排除已被撤回的历史任务
    			if(null != entity && !"task withdraw".equals(entity.getDeleteReason())){
    				taskInfo = entity;
    			}
    		}
    	}
      return taskInfo;
    }
}
