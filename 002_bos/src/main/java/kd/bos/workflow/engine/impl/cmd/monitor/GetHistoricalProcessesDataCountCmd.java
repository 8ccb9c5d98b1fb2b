/*
 * Counts the finished instances that the paging command pages through. It puts COUNT in front of
 * the FROM and WHERE clauses built by GetHistoricalProcessesDataCmd.from, so both queries share
 * the same filters and the same bind arguments.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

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
 * The number of finished processes that the paging command pages through.
 */
public class GetHistoricalProcessesDataCountCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private String filterSql;
    private List<Object> params;
    private boolean isAuditFlow;

    public GetHistoricalProcessesDataCountCmd(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow) {
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        List<Object> args = new ArrayList<>();
        // There is no ORDER BY or TOP here, so the count covers every matching row, not one page.
        String sql = "SELECT COUNT(A.FID) num " + GetHistoricalProcessesDataCmd.from(entityNumber, filterSql, params, isAuditFlow, args);
        try (DataSet ds = DB.queryDataSet("wf.engine.getHistoricalProcessesDataCount", DBRoute.workflow, sql, args.toArray())) {
            Iterator<Row> iter = ds.iterator();
            // COUNT returns a single row; the 0 fallback only covers an empty result.
            return iter.hasNext() ? iter.next().getLong("num") : 0L;
        }
    }
}
