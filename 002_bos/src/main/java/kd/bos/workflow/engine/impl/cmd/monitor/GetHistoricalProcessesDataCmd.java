/*
 * Runs a paged query over finished historic process instances, joined to their subject in the
 * request's language. The from method builds the shared FROM and WHERE clauses and adds the bind
 * arguments in the same order as their placeholders. The count command reuses from, so both
 * commands filter identically. Paging reads the first start + limit rows in order, then keeps the
 * slice that begins at start.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the finished processes of a bill type. filterSql is extra SQL on the historic
 * instance (alias A) and its language row (alias B); its values come in params.
 */
public class GetHistoricalProcessesDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The column aliases become the property names of the returned objects.
     */
    static final String FIELDS = "A.FID id, A.FBUSINESSKEY businesskey, A.FENTITYNUMBER entitynumber, A.FBILLNO billno, "
            + "A.FPROCDEFID processdefinitionid, A.FSTARTUSERID startuserid, A.FCREATEDATE createdate, A.FENDTIME endtime, "
            + "A.FPROCESSTYPE processtype, B.FSUBJECT subject";
    private int start;
    private int limit;
    private String entityNumber;
    private String filterSql;
    private List<Object> params;
    private String orderBy;
    private boolean isAuditFlow;

    public GetHistoricalProcessesDataCmd(int start, int limit, String entityNumber, String filterSql, List<Object> params,
            String orderBy, boolean isAuditFlow) {
        this.start = start;
        this.limit = limit;
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        List<Object> args = new ArrayList<>();
        // TOP takes start + limit rows so the page can be cut out afterwards. For example, start
        // 20 and limit 10 read 30 rows and return rows 21 to 30. Without orderBy, the most
        // recently finished instances come first.
        String sql = "SELECT TOP " + (start + limit) + " " + FIELDS + " " + from(entityNumber, filterSql, params, isAuditFlow, args) + " ORDER BY "
                + (WfUtils.isEmpty(orderBy) ? "A.FENDTIME DESC" : orderBy);
        try (DataSet ds = DB.queryDataSet("wf.engine.getHistoricalProcessesData", DBRoute.workflow, sql, args.toArray())) {
            // The DataSet is closed by try-with-resources once the page has been copied into the
            // collection.
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }

    /** FROM and WHERE of finished instances of the bill type; their values are added to args. */
    static String from(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow, List<Object> args) {
        StringBuilder sb = new StringBuilder("FROM T_WF_HIPROCINST A LEFT JOIN T_WF_HIPROCINST_L B ON A.FID = B.FID AND B.FLOCALEID = ? ");
        // The locale placeholder is the first ? in the statement, so its value has to be the first
        // argument added.
        args.add(RequestContext.get().getLang().name());
        // An instance counts as finished only if it has an end time.
        sb.append("WHERE A.FENDTIME IS NOT NULL");
        if (WfUtils.isNotEmpty(entityNumber)) {
            sb.append(" AND A.FENTITYNUMBER = ?");
            args.add(entityNumber);
        }
        if (isAuditFlow) {
            sb.append(" AND A.FPROCESSTYPE = ?");
            args.add("AuditFlow");
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            // The filter is wrapped in parentheses so that an OR inside it cannot escape the AND
            // conditions before it. Its params are appended last, matching its placeholders, which
            // also come last.
            sb.append(" AND (").append(filterSql).append(')');
            // Params given without a filterSql are never added.
            if (params != null) {
                args.addAll(params);
            }
        }
        return sb.toString();
    }
}
