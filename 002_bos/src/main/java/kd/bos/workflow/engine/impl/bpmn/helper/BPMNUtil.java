package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.util.concurrent.ConcurrentDataUpdateUtil;

/**
 * Updates of the process instance's display data that are written when the command closes (so that
 * concurrent branches do not overwrite each other).
 */
public final class BPMNUtil {

    private BPMNUtil() {
    }

    /** The process instance's current node names (with the bill numbers) are written again. */
    public static void updateActivityName(ExecutionEntity execution) {
        CommandContext commandContext = Context.getCommandContext();
        ConcurrentDataUpdateUtil.updateActivityName(execution, commandContext);
    }

    /** The current handlers shown on the process's task history are written again. */
    public static void updateHitaskInstPresentAssignee(ExecutionEntity execution, Map<String, Object> params) {
        if (execution == null) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        ConcurrentDataUpdateUtil.updatePresentAssignee(execution, commandContext,
            params == null ? new HashMap<>() : params);
    }
}
