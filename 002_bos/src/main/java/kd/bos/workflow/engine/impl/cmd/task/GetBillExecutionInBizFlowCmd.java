/*
 * Collects the active bill executions that are direct children of a root process instance. It
 * loads every active execution under the root id and keeps those whose parent id equals that id
 * and that report both isBillExecution and isActive.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetBillExecutionInBizFlowCmd implements Command<List<ExecutionEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public GetBillExecutionInBizFlowCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<ExecutionEntity> execute(CommandContext commandContext){
        List<ExecutionEntity> result = new ArrayList<>();
        List<ExecutionEntity> activeExecutionEntities = commandContext.getExecutionEntityManager()
            .findActiveExecutionsByRootProcessInstanceId(this.processInstanceId);
        for (ExecutionEntity ec : activeExecutionEntities){
            // Deeper descendants fail the parent test even though they share the root; the null
            // check avoids unboxing a missing parent id.
            if (ec.getParentId() != null && ec.getParentId().longValue() == this.processInstanceId.longValue()
                && ec.isBillExecution() && ec.isActive()){
                result.add(ec);
            }
        }
        return result;

    }
}
