/*
 * Deletes a batch of workflow tasks by id, along with their runtime identity links, historic task
 * records and historic identity links, and then removes each deleted task's to-do messages for its
 * participants. execute runs deleteTasks first because the map it returns, from task id to
 * participant ids, is the only input deleteChannelTodo uses. Ids with no task are skipped and get
 * no map entry, so their to-dos are left alone. Any exception from either step is caught and
 * returned as a failure result rather than thrown.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;

/**
 *
 * 根据任务id删除指定的任务
 */
public class BatchDeleteTasksCmd implements Command<Map<String,Object>> {

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Iterated in order by deleteTasks; a null list makes taskIds.size() throw, which execute
     * turns into a failure result.
     */
    private List<Long> taskIds;

    public BatchDeleteTasksCmd(List<Long> taskIds){
        this.taskIds = taskIds;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // This initial map is always replaced by one of the two CustomTaskUtils results below.
        Map<String,Object> res = new HashMap<>();
        try{
           // If deleteTasks throws partway, deleteChannelTodo never runs.
           Map<Long,Set<Long>> taskUserIds= this.deleteTasks(commandContext);
           this.deleteChannelTodo(commandContext,taskUserIds);
           // The payload is the map's toString, for example "{101=[7, 8]}" for task 101 with
           // participants 7 and 8.
           res = CustomTaskUtils.getResult(Boolean.TRUE,"deleteTasks success",taskUserIds.toString());
        }catch (Exception e){
            // The full stack trace goes into both the info log and the returned failure
            // description.
            String description = String.format("deleteTasks exeception is %s", WfUtils.getExceptionStacktrace(e));
            logger.info(description);
            res = CustomTaskUtils.getResult(Boolean.FALSE,description);
        }

        return res;
    }

    private Map<Long,Set<Long>> deleteTasks(CommandContext commandContext){
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager = commandContext.getHistoricTaskInstanceEntityManager();
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();

        // Sized to the number of requested ids, which is an upper bound on the entries added.
        Map<Long,Set<Long>> taskUserIds = new HashMap<>(taskIds.size());
        for(Long taskId:this.taskIds) {
           TaskEntity taskEntity =  taskEntityManager.findById(taskId);
           if(taskEntity==null){
               continue;
           }
          // Participants are read from the in-memory entity after the delete call, so the to-do
          // cleanup can still reach those users.
          taskEntityManager.delete(taskEntity);
          Set<Long> participants = taskEntity.getParticipants();
          identityLinkEntityManager.deleteIdentityLinksByTask(taskEntity);
          taskUserIds.put(taskId,participants);

          // Historic rows are removed by id alone, so this step does not need the runtime entity.
          historicTaskInstanceEntityManager.delete(taskId);
          historicIdentityLinkEntityManager.deleteHistoricIdentityLinksByTaskId(taskId);
        }
        return taskUserIds;
    }

    private void deleteChannelTodo(CommandContext commandContext,Map<Long,Set<Long>> taskUserIds){
        if(!taskUserIds.isEmpty()){
            Set<Map.Entry<Long,Set<Long>>> entrySet = taskUserIds.entrySet();
            for(Map.Entry<Long,Set<Long>> entry : entrySet){
                Long taskId = entry.getKey();
                // The participant set is copied into a list because that is the form deleteToDo
                // receives.
                List<Long> userIds = new ArrayList<>();
                userIds.addAll(entry.getValue());
                commandContext.getMessageService().deleteToDo(taskId,userIds);
            }
        }
    }

}
