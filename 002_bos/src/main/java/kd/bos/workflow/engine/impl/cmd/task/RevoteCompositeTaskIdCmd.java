/*
 * Regroups identity links when tasks are about to be deleted. It finds every link whose composite
 * task id is one of the deleted tasks and keeps those that belong to other tasks. For each pair of
 * former composite id and user, it elects one surviving task as the new composite task. The
 * elected link gets composite id 0 and is displayed, the others point to it and are hidden, and
 * the matching historic link is updated the same way. A to-do is then created for each elected
 * task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * <pre>
 * 任务改派到已存在的任务时, 重新计算复合任务Id
 * 注意！！：该方法需要在删除任务之前执行。 此命令不属于通用命令，谨慎使用！
 * </pre>
 */
public class RevoteCompositeTaskIdCmd implements Command<Void> {

    private Collection<Long> taskIds;

    /**
     * <b>注意！</b>：在删除任务之前执行, 传入被删除的任务Id集合即可
     * @param taskIds 被删除的任务Id集合
     */
    public RevoteCompositeTaskIdCmd(Collection<Long> taskIds){
        this.taskIds = taskIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null or empty input does nothing.
        if(taskIds==null||taskIds.isEmpty()){
            return null;
        }

        // 获取复合任务为被删除任务的所有参与者
        QFilter filter = new QFilter("compositetaskid", "in", taskIds);
        List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] { filter });
        if(identityLinkEntities==null||identityLinkEntities.isEmpty()){
            return null;
        }

        // Links of the deleted tasks themselves are dropped, so only links of other tasks can take
        // over.
        List<IdentityLinkEntity> survives = new ArrayList<IdentityLinkEntity>();
        for(IdentityLinkEntity identityLinkEntity:identityLinkEntities){
            if(!taskIds.contains(identityLinkEntity.getTaskId())){
                survives.add(identityLinkEntity);
            }
        }
        if(survives==null||survives.isEmpty()){
            return null;
        }

        // Key is the old composite id and user id joined by a dot, e.g. composite 100 and user 7
        // give 100.7, so each user in each former group gets one elected task.
        Map<String,Long> newCompositeTaskIds=new HashMap<String,Long>();
        for (IdentityLinkEntity identityLinkEntity:survives){
            // First pass: a link with a parent task id is elected for its key; if several share a
            // key, the last one iterated wins, since put overwrites.
            if(WfUtils.isNotEmpty(identityLinkEntity.getParenttaskid())){
                String key=String.format("%s.%s",identityLinkEntity.getCompositeTaskId(),identityLinkEntity.getUserId());
                newCompositeTaskIds.put(key, identityLinkEntity.getTaskId());
            }
        }

        for (IdentityLinkEntity identityLinkEntity :survives) {
            String key=String.format("%s.%s",identityLinkEntity.getCompositeTaskId(),identityLinkEntity.getUserId());
            Long newCompositeTaskId=newCompositeTaskIds.get(key);
            // Second pass: a key with no parent-task candidate takes the first surviving link met
            // for it.
            if(WfUtils.isEmpty(newCompositeTaskId)){
                newCompositeTaskId=identityLinkEntity.getTaskId();
                newCompositeTaskIds.put(key,newCompositeTaskId);
            }

            Boolean isDisplay =identityLinkEntity.isDisplay();
            // Example: deleted task 100, survivors 201 then 202 for user 7, neither with a parent.
            // Task 201 is elected and gets composite 0 and is shown, while 202 gets composite 201
            // and is hidden.
            if(identityLinkEntity.getTaskId().equals(newCompositeTaskId)){
                // 设置为复合任务
                identityLinkEntity.setCompositeTaskId(0L);
                isDisplay = Boolean.TRUE;
            }else{
                identityLinkEntity.setCompositeTaskId(newCompositeTaskId);
                isDisplay = Boolean.FALSE;
            }

            identityLinkEntity.setDisplay(isDisplay);
            commandContext.getIdentityLinkEntityManager().update(identityLinkEntity);

            // 历史表同步处理
            HistoricIdentityLinkEntityManager hilkManager=commandContext.getHistoricIdentityLinkEntityManager();
            // The historic link is found by the runtime link's id and is skipped if absent; the
            // composite id copied is the value just updated.
            HistoricIdentityLinkEntity historicIdentityLinkEntity = hilkManager.findById(identityLinkEntity.getId());
            if(null!=historicIdentityLinkEntity){
                historicIdentityLinkEntity.setCompositeTaskId(identityLinkEntity.getCompositeTaskId());
                historicIdentityLinkEntity.setDisplay(isDisplay);
                hilkManager.update(historicIdentityLinkEntity);
            }
        }

        // 更新任务ToDo
        for(Map.Entry<String, Long> entry:newCompositeTaskIds.entrySet()){
            Long taskId=entry.getValue();
            commandContext.getMessageService().createToDo(taskId);
        }
        return null;
    }

}
