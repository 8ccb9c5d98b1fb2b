/*
 * Defers two process-instance updates until the command context closes by registering close
 * listeners. Each listener gets a key made of the process instance id plus a fixed suffix,
 * together with the execution.
 */
package kd.bos.workflow.util.concurrent;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @描述 并发数据更新工具类
 */
public class ConcurrentDataUpdateUtil {
	
    /**
     * 在命令上下文关闭时更新流程实例的活动名称
     * 
     * @param execution 执行对象
     * @param commandContext  流程上下文
     */
	public static void updateActivityName(ExecutionEntity execution, CommandContext commandContext) {
        // The key is the process instance id joined to "updProcinstAct" with a dot, so a process
        // 1001 gives "1001.updProcinstAct".
        commandContext.addCloseListener(new ActivityNameUpdater(String.format("%s.%s", execution.getProcessInstanceId(), "updProcinstAct"), execution));
    }
	/**
	 * 更新当前处理人
	 * @param execution
	 * @param commandContext
	 */
	public static void updatePresentAssignee(ExecutionEntity execution, CommandContext commandContext, Map<String,Object> params) {
		// Same key scheme, with the suffix "upHitaskNowAssigen"; params carries the withdraw flag
		// and the task ids to reload.
		commandContext.addCloseListener(new HiTaskPresentAssigneeUpdater(String.format("%s.%s", execution.getProcessInstanceId(), "upHitaskNowAssigen"), execution,params));
	}
}
