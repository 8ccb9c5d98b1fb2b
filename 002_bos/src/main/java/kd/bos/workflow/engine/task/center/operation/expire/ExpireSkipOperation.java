/*
 * Skips a timed-out task by running ExpireSkipCmd on its process instance. It returns early when
 * the task no longer exists or has a parent task id. Otherwise it takes the same per-task
 * distributed lock as the auto-audit operation, waiting up to 60 seconds, and runs the command
 * only if it gets the lock.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.management.ExpireSkipCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 超时跳过
 *
 */

public class ExpireSkipOperation implements IExpireOperation {

    protected static Log logger = LogFactory.getLog(ExpireSkipOperation.class);

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // Only a top-level task that still exists is skipped; a task with a parent task id is left
        // to its parent.
        TaskEntity task =  Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        //已经被处理了，或者会审节点的子节点，不处理
        if(task == null || task.getParentTaskId() != null) {
            logger.info("task Id 为：" + context.getTaskId() + "的任务已经被处理，或者是云之家会审节点的子节点！不处理");
            return;
        }
        String str =
            ResManager.loadKDString("执行过期跳过[", "ExpireSkipOperation_1", "bos-wf-engine")
                + context.getTaskId() + "]";
            // The key depends only on the task id and matches ExpireAutoAuditOperation, so an
            // auto-audit and a skip never run at once on one task; the lock is released when the
            // try block ends.
            try (DLock lock = DLock.create(String.format("wf/expireOperation/%s", context.getTaskId()),
                str).fastMode()) {
                boolean lockNotNeededOrSuccess =
                    lock.tryLock(60000L);
                if(lockNotNeededOrSuccess) {
                    // The command is given the process instance id, not the task id.
                    new ExpireSkipCmd(context.getProcessInstanceId()).execute(Context.getCommandContext());
                }else{
                    logger.info("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
                }
            }   
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        // No form id is set, unlike the other expire operations.
        meta.put("value", "skipExpire");
        meta.put("name", ResManager.loadKDString("跳过", "ExpireSkipOperation_2", "bos-wf-engine"));

        return meta;
    }
}
