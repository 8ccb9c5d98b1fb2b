/*
 * Returns the bill circulation relations stored for one process instance id by delegating the
 * lookup to the circulate relation entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetBillCirculateRelationsCmd implements Command<List<BillRelation>> {

    private Long procInstId;
    
    public GetBillCirculateRelationsCmd(Long procInstId) {
        this.procInstId = procInstId;
    }
    
    @Override
    public List<BillRelation> execute(CommandContext commandContext) {
        // The id is passed on as given, even when null; the result list comes straight from the
        // manager.
        return commandContext.getCirculateRelationEntityManager().getBillCirculateRelations(procInstId);
    }

}
