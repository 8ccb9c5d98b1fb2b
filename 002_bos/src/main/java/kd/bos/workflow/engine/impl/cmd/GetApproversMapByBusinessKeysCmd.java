/*
 * Maps each given business key to the user ids of its task participants. The values come from one
 * SQL query on the workflow database that joins participant rows to their tasks. The constructor
 * builds one bind placeholder per key and keeps the keys as parameters. execute wraps the
 * placeholders in parentheses and groups the returned rows by business key.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetApproversMapByBusinessKeysCmd implements Command<Map<String, List<Long>>> {

    // placeholder list for the IN clause, one "?" per business key
    private String businesskeys = "";
    private Object[] params;

    public GetApproversMapByBusinessKeysCmd(String[] businesskeysParam) {
        for (int i = 0; i < businesskeysParam.length; i++) {
            this.businesskeys += "?,";
        }
        // Cloning the array keeps later changes to the caller's array out of the bound parameters.
        this.params = businesskeysParam.clone();

    }

    @Override
    public Map<String, List<Long>> execute(CommandContext commandContext) {
        // No keys means no placeholders, so an empty map is returned without running the query.
        if (WfUtils.isEmpty(businesskeys)) {
            return Collections.emptyMap();
        }

        Map<String, List<Long>> approversMap = new HashMap<>();

        // Example: three keys build "?,?,?,", and trimming the last comma and adding parentheses
        // gives "(?,?,?)".
        businesskeys = "(" + businesskeys.substring(0, businesskeys.length() - 1) + ")";
        String sql = "SELECT a.FUSERID userId, b.FBUSINESSKEY businesskey FROM t_wf_participant a " +
                "INNER JOIN t_wf_task b on a.FTASKID = b.FID " +
                "WHERE b.FBUSINESSKEY in " + businesskeys + " AND a.FTYPE = 'participant'";
        try (DataSet ds = DB.queryDataSet("GetApproverByBusinessKeyCmd", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String businesskey = row.getString("businesskey");
                Long userId = row.getLong("userId");

                // Each key gets one list holding every participant user id from its rows, repeats
                // included. Keys with no rows are absent from the map.
                if (WfUtils.isNullObject(approversMap.get(businesskey))) {
                    List<Long> userIds = new ArrayList<>();
                    userIds.add(userId);
                    approversMap.put(businesskey, userIds);
                } else {
                    List<Long> userIds = approversMap.get(businesskey);
                    userIds.add(userId);
                }
            }
        }

        return approversMap;
    }
}
