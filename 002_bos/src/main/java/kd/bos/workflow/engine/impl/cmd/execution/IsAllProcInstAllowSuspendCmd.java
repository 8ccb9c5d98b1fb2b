/*
 * Checks whether a set of process instances can all be suspended. It counts how many of the given
 * execution ids are already in the SUSPENDED state and answers true only when that count is zero.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * 判断所选流程实例是否都允许暂停：其中存在已暂停的流程实例时不允许
 */
public class IsAllProcInstAllowSuspendCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 8776210176379889385L;
    private List<Long> executionIds;

    public IsAllProcInstAllowSuspendCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }

    public Boolean execute(CommandContext commandContext) {
        return allProcInstAllowSuspend(commandContext);
    }

    private boolean allProcInstAllowSuspend(CommandContext commandContext) {
        boolean allProcInstAllowSuspend = true;
        // Both filters are combined, so only executions that are in the given id list and already
        // suspended are counted.
        QFilter filter1 = new QFilter("id", "in", executionIds.toArray());
        QFilter filter2 = new QFilter("suspensionState", "=", ManagementConstants.SUSPENDED.getStateCode());//暂停
        QFilter[] qFilters = new QFilter[] {filter1, filter2};
        // 统计其中已暂停的流程数量
        long count = commandContext.getExecutionEntityManager().countByFilter("suspensionState", qFilters, false);
        // A single suspended instance among the ids is enough to return false.
        if (count > 0) {
            allProcInstAllowSuspend = false;
        }
        return allProcInstAllowSuspend;
    }
}
