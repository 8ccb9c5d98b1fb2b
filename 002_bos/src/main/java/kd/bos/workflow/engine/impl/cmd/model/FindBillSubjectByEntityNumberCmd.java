package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * The bill process settings (单据流程属性: subject, refer organisation, …) of an entity, or null
 * when the entity has none or no entity number is given.
 */
public class FindBillSubjectByEntityNumberCmd implements Command<BillSubjectModelEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    public FindBillSubjectByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        // A null or empty number returns null without any query.
        if (WfUtils.isEmpty(entityNumber)) {
            return null;
        }
        return commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
    }
}
