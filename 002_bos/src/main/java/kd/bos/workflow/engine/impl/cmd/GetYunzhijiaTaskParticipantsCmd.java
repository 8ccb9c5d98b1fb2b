/*
 * Reads the stored "participant" long values from the history variables of every execution that
 * shares a parent with the given child execution, the child itself included. The results come back
 * as a list in query order.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetYunzhijiaTaskParticipantsCmd implements Command<List<Long>>{
	
	private Long childExecutionId;

	public GetYunzhijiaTaskParticipantsCmd(Long childExecutionId) {
		super();
		this.childExecutionId = childExecutionId;
	}

	@Override
	public List<Long> execute(CommandContext commandContext) {
		// The innermost subquery finds the child's parent, and the middle one gathers all
		// executions under that parent.
		String sql = "SELECT FLONG FROM T_WF_HIVARINST WHERE FNAME = ? and FEXECUTIONID in (SELECT FID FROM T_WF_EXECUTION WHERE FPARENTID=(select FPARENTID FROM T_WF_EXECUTION where FID=?))";
		List<Long> ids = new ArrayList<>();
		// Values bind in order: the variable name first, then the child execution id.
		Object[] params = {"participant",childExecutionId};
		
        DataSet ds = DB.queryDataSet("wf.engine.getYunzhijiaTaskParticipants",
				DBRoute.workflow, sql, params);
        // Try-with-resources closes the dataset even if reading a row fails.
        try (DataSet dataSet = ds) {
            Iterator<Row> iter = dataSet.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Duplicates are kept, so one participant stored on several sibling executions
                // appears more than once.
                ids.add(row.getLong("FLONG"));
            }
        }
        return ids;
	}

}
