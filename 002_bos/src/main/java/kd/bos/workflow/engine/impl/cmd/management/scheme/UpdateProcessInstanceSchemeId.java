package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Points every process instance of a process definition, running (executions) and in history,
 * at the given scheme. Nothing is done without both ids.
 */
public class UpdateProcessInstanceSchemeId implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String UPDATE_EXECUTION = "UPDATE T_WF_EXECUTION SET FSCHEMEID = ? WHERE FPROCDEFID = ?";
    private static final String UPDATE_HIPROCINST = "UPDATE T_WF_HIPROCINST SET FSCHEMEID = ? WHERE FPROCDEFID = ?";

    private final Long procDefId;
    private final Long schemeId;

    public UpdateProcessInstanceSchemeId(Long procDefId, Long schemeId) {
        this.procDefId = procDefId;
        this.schemeId = schemeId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // If either id is missing, nothing is updated.
        if (procDefId == null || schemeId == null) {
            return null;
        }
        // The order matches the placeholders: the scheme for SET, the definition for WHERE.
        Object[] params = new Object[] { schemeId, procDefId };
        // Running and historic instances are updated by two statements, executions first.
        DB.execute(DBRoute.workflow, UPDATE_EXECUTION, params);
        DB.execute(DBRoute.workflow, UPDATE_HIPROCINST, params);
        return null;
    }
}
