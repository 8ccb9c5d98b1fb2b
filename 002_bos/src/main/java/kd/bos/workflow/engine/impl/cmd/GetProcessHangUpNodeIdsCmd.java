/*
 * Collects the element ids of nodes where a suspended process instance is held. It finds them by
 * joining the instance's executions to its dead-letter jobs of asynchronous handler types. Any
 * query failure is logged and yields an empty or partial set instead of an exception.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * 流程挂起节点id
 */
public class GetProcessHangUpNodeIdsCmd implements Command<Set<String>>, Serializable {
	private static final long serialVersionUID = 6643555299386985632L;
	private Log logger = LogFactory.getLog(this.getClass());
	private Long procInstId;

	public GetProcessHangUpNodeIdsCmd(Long procInstId) {
		this.procInstId = procInstId;
	}

	@Override
	public Set<String> execute(CommandContext commandContext) {
        // Keeps only scope executions of the given instance that are in the suspended state, and
        // dead-letter jobs whose handler type is one of the listed asynchronous kinds.
        String sql =
                "SELECT D.FELEMENTID " +
                "FROM T_WF_EXECUTION E INNER JOIN T_WF_DEADLETTERJOB D ON E.FPROCINSTID = D.FPROCESSINSTANCEID " +
                "WHERE E.FPROCINSTID = ? AND E.FSUSPENSIONSTATE = ? AND E.FISSCOPE = '1' " +
                "AND D.FHANDLERTYPE IN ('address-process-event', 'async-continuation', 'async-trigger', 'start-process-event', 'multi-async-continuation', 'async-compensationTaskJob', 'async-executionConversion') ";
        String algoKey = "wf.engine.viewflowchart.querySuspend";
        // Each element id appears once, because several executions or jobs can match the same
        // node.
        Set<String> ret = new HashSet<>();
        try {
			// Parameter order follows the placeholders: the instance id, then the suspended state
			// code.
			try(DataSet ds = DB.queryDataSet(algoKey,DBRoute.workflow, sql,new Object[]{procInstId,ManagementConstants.SUSPENDED.getStateCode()})){
				Iterator<Row>  rows = ds.iterator();
				while(rows.hasNext()) {
					Row row = rows.next();
					ret.add(row.getString("FELEMENTID"));
				}
			} 
		} catch (Exception e) {
			logger.error(String.format("查询流程挂起节点出错！ 流程实例ID: %s  原因: %s", procInstId, WfUtils.getExceptionStacktrace(e)));
		}
        return ret;
        
    }

}
