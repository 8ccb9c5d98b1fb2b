package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The ids of the historic participants that belong to no task (FTASKID = 0) of the given process
 * instances, one row {id} each, for deleting their language rows.
 */
public class QueryHiParticipantInfoCmd implements Command<List<Object[]>>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * FTASKID = 0 selects participants tied to the instance itself rather than to one of its
     * tasks.
     */
    private static final String SQL = "SELECT FID FROM T_WF_HIPARTICIPANT WHERE FPROCINSTID = ? AND FTASKID = 0";
    private List<Object[]> procInstIds;

    /** @param procInstIds rows whose first value is a process instance id */
    public QueryHiParticipantInfoCmd(List<Object[]> procInstIds) {
        this.procInstIds = procInstIds;
    }

    @Override
    public List<Object[]> execute(CommandContext commandContext) {
        List<Object[]> ret = new ArrayList<>();
        // A null list yields an empty result, not an error.
        if (procInstIds == null) {
            return ret;
        }
        // One query runs per process instance. Results follow the input order, with each
        // instance's ids together.
        for (Object[] procInstId : procInstIds) {
            try (DataSet ds = DB.queryDataSet("wf.engine.queryHiParticipantInfo", DBRoute.workflow, SQL,
                    new Object[] { procInstId[0] })) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    ret.add(new Object[] { iter.next().getLong("FID") });
                }
            }
        }
        return ret;
    }
}
