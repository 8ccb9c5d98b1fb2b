/*
 * Cleans up after a workflow task ends by removing pending to-do messages, expiry timer jobs and
 * open coordination records tied to it. notify handles only a TaskEntity that has an id. It reads
 * the transient local variable "deleteReason"; when that marks a multi-instance delete, only this
 * task's own execution is handled and parent-level cleanup is skipped. The three cleanup steps
 * then run in order, each through the current CommandContext, so the listener must be called
 * inside a running engine command.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskCompleteListener implements TaskListener {

    /**
     * Used only to log the case of a task that has no id.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    private static final long serialVersionUID = 1252361324507445939L;

    @Override
    public void notify(AgentTask entity) {
        if (entity instanceof TaskEntity) {
        	TaskEntity task = (TaskEntity)entity;
        	
        	// A task without an id logs its bill number and node key, then returns, so none of the
        	// cleanup below runs.
        	if (WfUtils.isEmpty(task.getId()))
        	{
        		logger.info(String.format("[%s]在节点[%s]创建的任务为空", task.getBillNo(), task.getTaskDefinitionKey()));
        		return;
        	}

            // 如果是多实例删除的判断参数
            String deleteReason = (String) task.getTransientVariableLocal("deleteReason");
            // The flag is true only for a non-empty reason equal to "multiInstance delete" with
            // case ignored, so "MULTIINSTANCE DELETE" gives true and null gives false.
            boolean onlyRemoveSignleExecution = WfUtils.isNotEmpty(deleteReason)
                    && "multiInstance delete".equalsIgnoreCase(deleteReason);
            // 删除待办
            deleteTaskToDo(task, onlyRemoveSignleExecution);
            // 删除过期任务的定时器
            deleteExpireTimerJob(task, onlyRemoveSignleExecution);
			
			// 删除协办数据
            deleteCooperateData(task.getId());
        }
    }
	
	/**
	* @Description 删除协办数据
	*/
    private void deleteCooperateData(Long taskId)
    {
        CommandContext commandContext = Context.getCommandContext() ;

        QFilter taskFilter = new QFilter("taskid", "=", taskId) ;
        QFilter typeFilter = new QFilter("type", "=", "coordinate") ;
        // Both filters are reused in the deletes below, so the same task id and type "coordinate"
        // limit every removal in this method.
        List<HistoricIdentityLinkEntity> historicIdentityLinkEntities  = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters( new QFilter[]{taskFilter,typeFilter}) ;
        if(null!=historicIdentityLinkEntities && 0!=historicIdentityLinkEntities.size()){
            List<Long> userIds=new ArrayList<>() ;
            for (HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
                // Only links with an empty end time, meaning coordinators still active, are
                // collected; finished coordination links are left in place.
                if(WfUtils.isEmptyString(entity.getEndTime())){
                    userIds.add(entity.getUserId()) ;
                }
            }
            if(0!=userIds.size()){
                // The to-do messages go first, then the runtime and historic links for exactly the
                // collected users.
                commandContext.getMessageService().deleteToDo(taskId,userIds) ;
                QFilter userFilter = new QFilter("userid", "in", userIds) ;
                //删除 IdentityLink and historicIdentityLinks
                commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter}) ;
                commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
                //删除 任务过滤关系
                userFilter = new QFilter("userid", "in", userIds) ;
                QFilter ruleTypeFilter = new QFilter("ruletype", "=", "coordinate") ;
                // Task-rule relations store the type in "ruletype", so that filter replaces
                // typeFilter while taskFilter and the user list stay the same.
                commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{taskFilter, ruleTypeFilter, userFilter});
            }
        }
    }
    
    
    /**
     * @Description 删除过期定时器
     * @param task
     * @param onlyRemoveSignleExecution
     */
    private void deleteExpireTimerJob(TaskEntity task, boolean onlyRemoveSignleExecution) {
		Long parentTaskId = task.getParentTaskId();
		
		//先删除本任务的定时器
		QFilter handlerTypeFilter = new QFilter("jobHandlerType", "=", "expireModelJobHandler");
		// Expiry jobs are found by matching the serialized handler configuration text, e.g. task
		// 123 gives the pattern %"taskId":123%.
		QFilter taskIdFilter = new QFilter("jobHandlerConfiguration", "like", "%\"taskId\":" + task.getId() + "%");

		Context.getCommandContext().getTimerJobEntityManager().deleteByFilters(new QFilter[] { handlerTypeFilter, taskIdFilter });

		
		//如果本任务有父任务，而且不是多实例删除，则删除父任务的定时器
		if (!onlyRemoveSignleExecution)
		{
			if (WfUtils.isNotEmpty(parentTaskId))
			{
				taskIdFilter = new QFilter("jobHandlerConfiguration", "like", "%\"taskId\":" + parentTaskId + "%");
				Context.getCommandContext().getTimerJobEntityManager().deleteByFilters(new QFilter[] { handlerTypeFilter, taskIdFilter });
			}
		}
	}

	private void deleteTaskToDo(TaskEntity task,boolean onlyRemoveSignleExecution){
        // 自动执行的任务不处理待办
        if("byAuto".equalsIgnoreCase(task.getExecutionType())){
            return;
        }

        List<Long> ups = new ArrayList<Long>();
        HistoricTaskInstanceEntityManager manager = Context.getCommandContext().getHistoricTaskInstanceEntityManager();
        Long parentTaskId=null;
        if(!onlyRemoveSignleExecution){
            // The parent id is read from the history record, not from the runtime entity.
            parentTaskId = manager.findById(task.getId()).getParentTaskId();
            if(WfUtils.isEmpty(parentTaskId))
            {
                //当前任务本身是父任务（存在子任务）的情况
                long count = manager.countByFilter("id", new QFilter[]{new QFilter("parenttaskid", "=", task.getId())},false) ;
                if(count>0 ){
                    parentTaskId=task.getId();
                }
            }
        }


        // With a parent, to-dos are cleared for participants across all its subtasks; otherwise
        // only this task's own runtime links are used.
        if(WfUtils.isNotEmpty(parentTaskId)){

            //删除当前待办和父任务下办理人。
            HistoricTaskInstanceEntity  t =null;

            //根据父任务ID查询所涉及的子任务的参与人
            List<HistoricIdentityLinkEntity> lentitys =Context.getCommandContext().getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByParentTaskId(parentTaskId);
            for(HistoricIdentityLinkEntity l:lentitys){
                t=Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(l.getTaskId());
                // A link whose task has no history record is treated as a deleted subtask. Its
                // user and owner to-dos are removed without the coordinate or assignee checks.
                if(t==null)
                {
                    // 子任务已删除
                    if(l.getUserId() != null && WfUtils.isNotEmpty(l.getUserId())&& -1!=l.getUserId()) {
                        ups.add(l.getUserId());
                        if (l.getOwnerId() != null && WfUtils.isNotEmpty(l.getOwnerId())&& -1!=l.getOwnerId()) ups.add(l.getOwnerId());
                        Context.getCommandContext().getMessageService().deleteToDo(l.getTaskId(),ups,false);
                        // ups is cleared after each call, so every delete carries at most one user
                        // and one owner, for that link's own task.
                        ups.clear();
                    }
                    continue;
                }
                //跳过协办人和任务办理人
                if("coordinate".equals(l.getType()))continue;
                if(l.getUserId() == null || l.getUserId().equals(t.getAssigneeId()))continue;
                if(WfUtils.isNotEmpty(l.getUserId())&& -1!=l.getUserId()) {
                    ups.add(l.getUserId());
                    if (l.getOwnerId() != null && WfUtils.isNotEmpty(l.getOwnerId())&& -1!=l.getOwnerId()) ups.add(l.getOwnerId());
                    Context.getCommandContext().getMessageService().deleteToDo(l.getTaskId(),ups,false);
                    ups.clear();
                }
            }

        }
        else {
            // Unlike the parent branch, the owner is added on its own check even when the user id
            // is -1, and every id goes into one list.
            List<IdentityLinkEntity> users = task.getIdentityLinks();
            if (users != null && users.size() > 0) {
                for (IdentityLinkEntity user : users) {
                    if ("coordinate".equals(user.getType())) continue;
                    if (user.getUserId() == null || user.getUserId().equals(task.getAssigneeId())) continue;
                    if (WfUtils.isNotEmpty(user.getUserId()) && -1 != user.getUserId()) {
                        ups.add(user.getUserId());
                    }
                    if (user.getOwnerId() != null && WfUtils.isNotEmpty(user.getOwnerId()) && -1 != user.getOwnerId()) {
                        ups.add(user.getOwnerId());
                    }
                }
            }
            if(ups.size()>0){
                // A single delete for this task covers all collected ids and runs only when at
                // least one was found.
                Context.getCommandContext().getProcessEngineConfiguration().getMessageService().deleteToDo(task.getId(), ups, false);
            }
        }
    }
}
