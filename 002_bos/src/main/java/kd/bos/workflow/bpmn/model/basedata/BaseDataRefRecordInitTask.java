/*
 * A scheduled task that rebuilds base data references for every dynamic configuration scheme whose
 * process definition is enabled. It first reads all scheme and definition id pairs into memory,
 * which closes the query before the slower per-pair work begins. It then calls the management
 * service's initBaseDataRef for each pair, reporting progress before each call and checking for a
 * stop request. Failures are counted per pair without ending the loop, and the success count,
 * failure count and failure messages are reported as custom data at the end. When no pair is
 * found, the task returns without reporting any result.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 初始化基础资料引用数据
 */
public class BaseDataRefRecordInitTask extends AbstractTask {

    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 1.查询全部数据
        StringBuilder sql = new StringBuilder();
        // The inner join keeps only schemes whose definition has FENABLE set to 'enable'.
        sql.append("SELECT a.FID schemeid,a.FPROCDEFID procdefid ").append("FROM t_wf_dynconfscheme a ")
            .append("INNER JOIN t_wf_procdef b ").append("ON a.FPROCDEFID = b.FID ")
            .append("WHERE b.FENABLE = 'enable';");

        // 2.存至List中
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        ManagementService mService = wfService.getManagementService();
        List<DataInfo> dataInfos = new ArrayList<>(16);
        // Try-with-resources closes the DataSet as soon as the ids are copied into the list.
        try (DataSet ds = DB.queryDataSet("InitBaseDataRefRecordCmd", DBRoute.workflow, sql.toString())) {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long procDefId = (Long) row.get("procdefid");
                Long schemeId = (Long) row.get("schemeid");
                DataInfo dataInfo = new DataInfo();
                dataInfo.setProcDefId(procDefId);
                dataInfo.setSchemeId(schemeId);
                dataInfos.add(dataInfo);
            }
        }
        // Returns before feedbackCustomdata, so no counts are reported for an empty result.
        if (dataInfos.isEmpty()) {
            return;
        }
        //3.遍历存储好的数据，逐个初始化
        int progress = 0;
        int success = 0;
        int fail = 0;
        StringBuilder failedMsg = new StringBuilder();
        int size = dataInfos.size();
        for (int i = 0; i < size; i++) {
            String desc =
                String.format(ResManager.loadKDString("初始化基础资料引用数据  %s / %s", "BaseDataRefRecordInitTask_0", "bos-wf-engine"),
                    i + 1, size);
            // Integer division of the index before processing. With 4 pairs this reports 0, 25, 50
            // and 75, so the loop itself never reports 100.
            progress = 100 * i / size;
            feedbackProgress(progress, desc, null);
            // The stop flag is polled once per pair, before that pair is initialised.
            if (isStop()) {
                stop();
            }
            DataInfo dataInfo = dataInfos.get(i);
            Long procDefId = dataInfo.getProcDefId();
            Long schemeId = dataInfo.getSchemeId();
            // Each pair is wrapped separately, so one failure is counted and logged while the
            // remaining pairs still run.
            try {
                mService.initBaseDataRef(procDefId, schemeId);
                success++;
            } catch(Exception e) {
                failedMsg.append(String.format(
                    ResManager.loadKDString("流程：%s，方案：%s，失败原因：%s", "BaseDataRefRecordInitTask_1", "bos-wf-engine"), procDefId,
                    schemeId, e.getMessage()));
                // 打印堆栈信息
                log.error(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
                fail++;
            }
        }
        // The keys "success", "failed" and "failedMessage" carry the totals and the concatenated
        // failure texts.
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("failed", fail);
        result.put("failedMessage", failedMsg.toString());
        feedbackCustomdata(result);

    }

    /**
     * 存储数据
     */
    private static class DataInfo {
        /**
         * Both ids are copied from the query row as Long.
         */
        private Long procDefId;
        private Long schemeId;

        public Long getProcDefId() {
            return procDefId;
        }

        public void setProcDefId(Long procDefId) {
            this.procDefId = procDefId;
        }

        public Long getSchemeId() {
            return schemeId;
        }

        public void setSchemeId(Long schemeId) {
            this.schemeId = schemeId;
        }

    }

}
