/*
 * Looks up, for a batch of business keys, the suspension state, localized current node name and
 * task participant name of the matching process instances. Results are grouped into a map keyed by
 * business key. The overrides supply the full key list, the SQL text and bound parameters for one
 * sub-list of keys, the empty result map, and the per-row merge into that map.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;

/**
 * 按业务主键批量查询流程状态、当前节点名称和参与人
 * 
 */
public class GetBizProcessStatusCmd extends AbstractBatchQueryCmd<Map<String, List<BizProcessStatus>>> {

    private String[] businessKeys = null;

    public GetBizProcessStatusCmd(String[] businessKeys) {
        super();
        // The keys are copied, so later changes to the caller's array do not affect the query; a
        // null array fails here with NullPointerException.
        this.businessKeys = businessKeys.clone();
    }

    private String getStatusName(String status) {
        return SuspensionState.SuspensionStateUtil.getStateCaption(status);
    }

    @Override
    protected void handleResult(Map<String, List<BizProcessStatus>> ret, Row r) {
        // The raw state code is kept alongside its caption, which the SuspensionState utility
        // derives from the code.
        String status = r.getString("FSUSPENSIONSTATE");
        String statusName = getStatusName(status);
        String nodeName = r.getString("FACTIVITYNAME");
        String participantName = r.getString("FPARTICIPANTNAME");
        String businesskey = r.getString("fbusinesskey");
        // Because tasks are left-joined, an instance with several tasks yields several rows and
        // thus several entries under the same key. An instance with no task gives one entry whose
        // participant name is null.
        List<BizProcessStatus> bizProcesses = ret.get(businesskey);
        if (bizProcesses == null) {
            bizProcesses = new ArrayList<>();
        }
        bizProcesses.add(new BizProcessStatus(status, statusName, participantName, nodeName));
        ret.put(businesskey, bizProcesses);
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            params[i] = t;
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        // The current request language filters both localized tables. Rows without a name in that
        // locale are dropped by the inner join, while a missing task name leaves the participant
        // null.
        String lang = RequestContext.get().getLang().toString();
        String sql = "select a.fbusinesskey,a.FSUSPENSIONSTATE,b.FACTIVITYNAME,d.FPARTICIPANTNAME from t_wf_execution a "
                + " INNER JOIN t_wf_execution_l b on a.fid = b.fid AND b.FLOCALEID = '" + lang + "' "
                + "LEFT JOIN t_wf_task c on a.FPROCINSTID = c.FPROCINSTID "
                + "LEFT JOIN t_wf_task_l d on d.FID = c.FID AND d.FLOCALEID = '" + lang +
                "' where a.fisscope='1' and a.fbusinesskey in (";
        int length = subList.size();
        StringBuilder queryBuilder = new StringBuilder(sql);
        // One placeholder per key; for three keys the clause ends "in ( ?, ?, ?)". createParameter
        // binds the keys in the same order.
        for (int i = 0; i < length; i++) {
            queryBuilder.append(" ?");
            if (i != length - 1) {
                queryBuilder.append(',');
            }
        }
        queryBuilder.append(')');
        return queryBuilder.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        return Arrays.asList(businessKeys);
    }

    @Override
    protected Map<String, List<BizProcessStatus>> createRet() {
        return new HashMap<>();
    }

}
