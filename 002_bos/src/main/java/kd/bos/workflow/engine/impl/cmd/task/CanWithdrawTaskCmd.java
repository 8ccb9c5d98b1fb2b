/*
 * Sorts a batch of business documents into three primary-key lists: not in a running process,
 * withdrawable through workflow, and withdrawable by abandoning the process. Keys found in the
 * executing-business-key cache are checked against top-level executions joined with their
 * lastUserDealNode variable, in batches of 100. From those rows, keys whose last node is not a
 * start node are removed, the process withdrawProcInAuditing flag is checked, and the withdraw
 * listeners are run through validateCanWithdraw, which can abort the whole command with a
 * KDBizException. BizFlow keys then go through filterSubProcBizFlowPks, keys with no returned row
 * are dropped, and finally keys that still have pending timer jobs are removed.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 单据是否可以撤回
 */
public class CanWithdrawTaskCmd implements Command<Map<String, List<String>>>, Serializable {

	private static Log logger = LogFactory.getLog(CanWithdrawTaskCmd.class);
    private static final long serialVersionUID = 3892395658852847628L;
    /**
     * Only the first element's entity type name is used for the cache lookup, so all elements are
     * treated as that one type; each element's pk toString serves as its business key.
     */
    private DynamicObject[] objs;
    // 撤回校验查询所用的 DataSet 标识
    private static final String WFWITHDRAW = "wf.withdraw";

    public CanWithdrawTaskCmd(DynamicObject[] objs) {
        this.objs = objs;
    }

    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {
        // Keys put here are "notInProcess", "wfCanWithdraw" and "wfCanWithdrawByAbandonProc"; a
        // null or empty objs returns this map empty.
        Map<String, List<String>> notInProcessAndWfCanUnSubmit = new HashMap<String, List<String>>();
        if (objs != null && objs.length != 0) {
            String entityNumber = this.objs[0].getDataEntityType().getName();
            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber);
            // With nothing cached as executing, every pk is reported under "notInProcess" and the
            // other two keys are left out of the map.
            if (businessKeys == null || businessKeys.length == 0) {
                List<String> list = new ArrayList<String>(objs.length);
                for (DynamicObject o : objs) {
                    list.add(o.getPkValue().toString());
                }
                notInProcessAndWfCanUnSubmit.put("notInProcess", list);
                return notInProcessAndWfCanUnSubmit;
            }

            List<String> executingBusinessKeys = Arrays.asList(businessKeys);

            List<String> notInProcessObjs = new ArrayList();
            // 可以撤回的单据，业务缓存key为单据id
            // processType为BizFlow的单据，由流程平台校验以及后续处理
            Set<String> wfCanWithdrawObjs = new HashSet();

            // Keys whose process has withdrawProcInAuditing set to true; they are not removed from
            // wfCanWithdrawObjs here, so a key whose last node is a start node can appear in both
            // lists.
            Set<String> wfCanWithdrawObjsByAbandonProcess = new HashSet<String>();
            // 用于批量查询的业务查询key，防止必现的数单，限制查询条件时特别大，特别保守的限制大小为100
            List<List<String>> inProcessBusinessKeys = new ArrayList<List<String>>();
            // 为inProcessBusinessKeys 服务，用于有效防止in 语句不能超过1000的限制
            int j = 0;
            // j counts the in-cache keys, and each time it reaches a multiple of 100 the batch is
            // closed; for example, 250 keys give batches of 100, 100 and 50.
            List<String> keyBatch = new ArrayList<String>();
            for (int i = 0; i < objs.length; i++) {
                String pkValue = objs[i].getPkValue().toString();
                if (executingBusinessKeys.contains(pkValue)) {// 缓存中没有，必定没有在流程中
                    wfCanWithdrawObjs.add(pkValue);
                    j++;
                    keyBatch.add(pkValue);
                    if (j % 100 == 0) {
                        inProcessBusinessKeys.add(keyBatch);
                        keyBatch = new ArrayList<String>();
                    }

                } else {
                    notInProcessObjs.add(pkValue);
                }
            }
            // Holds the trailing partial batch, so no batch is ever empty and buildInPlaceholders
            // never produces "()".
            if (!keyBatch.isEmpty()) {
                inProcessBusinessKeys.add(keyBatch);
            }
            if (!inProcessBusinessKeys.isEmpty()) {

                // 批量的思路就是减法， 将缓存集合wfCanWithdrawObjs 减去可以撤回的业务流程，剩下的为不能撤回或者是自由流实例，再将节点不可撤回的单据过滤掉。
                // 先执行自由流实例校验，再执行撤回校验
                Set<String> inCacheButNotInDB = new HashSet<String>(wfCanWithdrawObjs);
                // 业务对象在流程中，查询业务对象关联的流程最后一个节点
                StringBuffer sql = new StringBuffer();
                // Selects scope executions with no super execution and a suspension state other
                // than '2'; the filter on b.FNAME keeps only executions that have a
                // lastUserDealNode variable, whose text value comes back as text1.
                sql.append("SELECT ").append("b.ftext text1,")
                        .append("a.FBUSINESSKEY businessKey, a.FPROCDEFID procDefId, a.FPROCINSTID procInstId, a.fprocesstype processType ")
                        .append("FROM  ").append("t_wf_execution a ")
                        .append("LEFT JOIN t_wf_hivarinst b ON b.FPROCINSTID = a.FPROCINSTID ")
                        .append("WHERE ").append("b.FNAME = 'lastUserDealNode' ").append("AND a.FISSCOPE = '1' ")
                        // 找到最上层的流程
                        .append("AND a.FSUPEREXEC = 0 ").append("AND a.FSUSPENSIONSTATE != '2' ")
                        .append("AND a.FBUSINESSKEY IN ");
                // Per-batch results are combined into one DataSet, which the finally block closes
                // even if a later query or check throws.
                DataSet unionDs = null;
                try {
                    for (List<String> businessKeyBatch : inProcessBusinessKeys) {
                        StringBuilder tm = new StringBuilder();
                        // Only the placeholder count varies per batch; the key values are bound as
                        // parameters.
                        tm.append(sql).append(buildInPlaceholders(businessKeyBatch.size()));

                        DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, tm.toString(), businessKeyBatch.toArray());
                        if (unionDs == null) {
                            unionDs = ds;
                            continue;
                        }
                        unionDs = unionDs.union(ds);
                    }
                    Set<String> pkInBizProcess = new HashSet<String>(objs.length);
                    // Caches the process flag under "procDefId_procInstId", for example "12_34",
                    // so each process is loaded once; a null flag is not cached and is loaded
                    // again for the next row.
                    Map<String, Boolean> procsStatus = new HashMap<String, Boolean>();

                    if (null != unionDs) {
                        Iterator<Row> iter = unionDs.iterator();
                        while (iter.hasNext()) {
                            Row r = iter.next();
                            String bk = r.getString("businessKey");
                            Long procDefId = r.getLong("procDefId");
                            Long procInstId = r.getLong("procInstId");
                            String processType = r.getString("processType");
                            // Removed for every row, BizFlow rows included, before any other
                            // check.
                            inCacheButNotInDB.remove(bk);
                            // hi_var inst不等于开始节点，不允许通过业务层撤回
                            String hiVarInst = r.getString("text1");
                            // BizFlow rows skip all checks in this loop and are handled later by
                            // filterSubProcBizFlowPks.
                            if (ProcessType.BizFlow.name().equals(processType)) {
                                // 标记出在业务流中的集合，二次校验下，因为有些嵌套流程，可能只关联了里面的一层，外面一层不是业务流
                                pkInBizProcess.add(bk);
                                continue;
                            } else {
                                // A last user node other than "start" or "startProcessInstance"
                                // makes the key non-withdrawable through workflow.
                                if (!hiVarInst.equals("start") && !hiVarInst.equals("startProcessInstance")) {
                                    // 必有的逻辑，必现的先去除
                                    wfCanWithdrawObjs.remove(bk);
                                }
                                // 处理业务流程和自由流哦
                                StringBuilder prcstatusb = new StringBuilder();
                                prcstatusb.append(procDefId).append('_').append(procInstId);
                                String procsStatusMapKey = prcstatusb.toString();
                                Boolean status = procsStatus.get(procsStatusMapKey);
                                if (status == null) {
                                    kd.bos.workflow.bpmn.model.Process proc = ProcessDefinitionUtil.getProcess(procDefId, procInstId);
                                    status = proc.getWithdrawProcInAuditing();
                                    if (status != null) {
                                        procsStatus.put(procsStatusMapKey, status);
                                    }
                                }
                                // A true flag sends the key to the abandon-process list and skips
                                // the listener check.
                                if (status != null && status) { // 允许通过业务层撤回
                                    wfCanWithdrawObjsByAbandonProcess.add(bk);
                                } else {
                                    // 如果hi_var_inst为数据状态，且放弃流程参数判断为null或者false，执行申请人节点判断
                                    if (hiVarInst.equals("start") || hiVarInst.equals("startProcessInstance")) {
                                        try {
                                            boolean canWithdraw = validateCanWithdraw(bk, commandContext);
                                            if (!canWithdraw) {
                                                // 这里直接抛出异常，不再处理其他的可撤回数据
                                                throw new KDBizException(
                                                        ResManager.loadKDString("\u64a4\u56de\u5931\u8d25\uff0c\u539f\u56e0\uff1a\u5f53\u524d\u8282\u70b9\u4e0d\u5141\u8bb8\u64a4\u56de", "CanWithdrawTaskCmd_0", "bos-wf-engine", new Object[0]));
                                            }
                                        } catch (Exception e) {
                                            // A KDBizException is rethrown as a new KDBizException
                                            // with the same message, and any other exception
                                            // passes through unchanged.
                                            if (e instanceof KDBizException) {
                                                throw new KDBizException(e.getMessage());
                                            } else {
                                                throw e;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        // 再校验一次业务流，防止数据状态是申请人，但是还是一个子流程的中间
                        filterSubProcBizFlowPks(wfCanWithdrawObjs, pkInBizProcess);
                    }
                    // 自由流实例判定
                    if (!inCacheButNotInDB.isEmpty()) {
                        for (String pk : inCacheButNotInDB) {
                            wfCanWithdrawObjs.remove(pk);
                        }
                    }
                } finally {
                    if (unionDs != null) {
                        unionDs.close();
                    }
                }

            }
            // Second pass: any remaining key that has a timer job with one of the listed handler
            // types is removed, whatever the earlier checks decided.
            if (!wfCanWithdrawObjs.isEmpty()) {
                DataSet unionDs = null;
                try {
                    String sql = "SELECT FBUSINESSKEY businesskey FROM t_wf_timerjob where FHANDLERTYPE in ('address-process-event','async-continuation','async-trigger','start-process-event','multi-async-continuation') AND FBUSINESSKEY in ";
                    // 每100个业务key查询一次，距离 in长度 1000 留有余量
                    int t = 0;
                    List<String> pkBatch = new ArrayList<String>();
                    for (String buskey : wfCanWithdrawObjs) {
                        // Same batching by 100 as above, for example 230 keys give queries of 100,
                        // 100 and 30.
                        t++;
                        pkBatch.add(buskey);
                        if (t % 100 == 0) {
                            DataSet ds;
                            StringBuilder batchSql = new StringBuilder();
                            batchSql.append(sql).append(buildInPlaceholders(pkBatch.size()));
                            ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, batchSql.toString(), pkBatch.toArray());
                            if (unionDs == null) {
                                unionDs = ds;
                            } else {
                                unionDs = unionDs.union(ds);
                            }
                            pkBatch = new ArrayList<String>();
                        }

                    }
                    if (!pkBatch.isEmpty()) {
                        // Queries the leftover keys after the loop, because the loop only sends
                        // full batches of 100.
                        DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, sql + buildInPlaceholders(pkBatch.size()), pkBatch.toArray());
                        if (unionDs == null) {
                            unionDs = ds;
                        } else {
                            unionDs = unionDs.union(ds);
                        }
                    }
                    if (null != unionDs) {
                        Iterator<Row> iter = unionDs.iterator();
                        while (iter.hasNext()) {
                            Row r = iter.next();
                            String pk = r.getString("businesskey");
                            wfCanWithdrawObjs.remove(pk);
                        }
                    }
                } finally {
                    if (unionDs != null) {
                        unionDs.close();
                    }
                }
            }
            // notInProcessObjs keeps the input order, while the two set-based lists come back in
            // no fixed order.
            notInProcessAndWfCanUnSubmit.put("notInProcess", notInProcessObjs);
            notInProcessAndWfCanUnSubmit.put("wfCanWithdraw", new ArrayList<String>(wfCanWithdrawObjs));
            notInProcessAndWfCanUnSubmit.put("wfCanWithdrawByAbandonProc", new ArrayList<String>(wfCanWithdrawObjsByAbandonProcess));
            return notInProcessAndWfCanUnSubmit;

        }

        return notInProcessAndWfCanUnSubmit;
    }

    /**
     * For keys found in a BizFlow process, loads every scope execution with that business key and
     * removes the key from wfCanWithdrawObjs when a row's super execution id and key both pass
     * WfUtils.isNotEmpty. Any exception is logged and swallowed, so removals made before the
     * failure stay and the caller goes on. The set contents are logged before and after the pass.
     */
    private void filterSubProcBizFlowPks(Set<String> wfCanWithdrawObjs, Set<String> pkInBizProcess) {
        if (!pkInBizProcess.isEmpty()) {
            logger.info(String.format("\u53bb\u9664\u524d\u96c6\u5408%s\uff0c\u5728\u5de5\u4f5c\u6d41\u4e2d\u7684\u96c6\u5408%s", WfUtils.listToString(wfCanWithdrawObjs, ","), WfUtils.listToString(pkInBizProcess, ",")));
            DataSet bizUnionDs = null;
            try {
                String queryExeSql = "select fbusinesskey businesskey, FSUPEREXEC superExeid, fid id from t_wf_execution where FISSCOPE = '1' and fbusinesskey in ";
                List<List<String>> queryInBizPks = new ArrayList<List<String>>();
                List<String> bizPkBatch = new ArrayList<String>();
                int s = 0;
                for (String pkinbiz : pkInBizProcess) {
                    s++;
                    bizPkBatch.add(pkinbiz);
                    // Keys are grouped four per query; for example, 10 keys give queries of 4, 4
                    // and 2.
                    if (s % 4 == 0) {
                        queryInBizPks.add(bizPkBatch);
                        bizPkBatch = new ArrayList<String>();
                    }
                }
                if (!bizPkBatch.isEmpty()) {
                    queryInBizPks.add(bizPkBatch);
                }
                // 去判断
                for (List<String> queryInBizPk : queryInBizPks) {
                    String exeSql = queryExeSql + buildInPlaceholders(queryInBizPk.size());
                    logger.info(String.format("\u6267\u884csql %s", exeSql));
                    // Uses its own DataSet identifier, separate from WFWITHDRAW.
                    DataSet ds = DB.queryDataSet("withbizflow", DBRoute.workflow, exeSql, queryInBizPk.toArray());
                    if (bizUnionDs == null) {
                        bizUnionDs = ds;
                    } else {
                        bizUnionDs = bizUnionDs.union(ds);
                    }
                }
                if (bizUnionDs != null) {
                    Iterator<Row> it = bizUnionDs.iterator();
                    while (it.hasNext()) {
                        Row row = it.next();
                        String queryedBizPk = row.getString("businesskey");
                        Long superExeId = row.getLong("superExeid");
                        if (WfUtils.isNotEmpty(superExeId) && WfUtils.isNotEmpty(queryedBizPk)) {
                            logger.info(String.format("\u67e5\u8be2\u7ed3\u679c%s-%s,\u53bb\u9664%s", superExeId, queryedBizPk, queryedBizPk));
                            wfCanWithdrawObjs.remove(queryedBizPk);
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("\u8ba1\u7b97\u4e1a\u52a1\u6d41\u64a4\u56de\u51fa\u9519pks%s,error%s", WfUtils.listToString(pkInBizProcess, ","), WfUtils.getExceptionStacktrace(e)));
            } finally {
                if (bizUnionDs != null) {
                    bizUnionDs.close();
                }
                logger.info(String.format("\u53bb\u9664\u540e\u96c6\u5408%s", WfUtils.listToString(wfCanWithdrawObjs, ",")));
            }
        }
    }

    /**
     * Returns one "?" per value inside parentheses, for example size 3 gives "(?,?,?)"; the
     * callers bind the values positionally to match.
     */
    private static String buildInPlaceholders(int size) {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * 验证单据从任务节点是否可以撤回
     *
     * @param businessKey
     * @param commandContext
     * @return boolean
     */
    private boolean validateCanWithdraw(String businessKey, CommandContext commandContext) {
        // Returns true when the business key has no tasks. Otherwise it runs the can-withdraw
        // listeners of each task's user task definition and returns false at the first task whose
        // listeners refuse. A KDException from a listener is rethrown as a KDBizException, using
        // the message template loaded by key "CanWithdrawTaskCmd_1" with the exception's localized
        // message filled in, and any other exception is rethrown as is.
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        // 根据businessKey（单据ID）查询所对应的任务
        List<TaskEntity> taskEntitys = taskEntityManager.findTasksByBusinessKey(businessKey);
        if (taskEntitys == null || taskEntitys.isEmpty()) {
            return true;
        }
        for (TaskEntity taskEntity : taskEntitys) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
            // The element is looked up by the task's definition key and cast to UserTask, because
            // the listener helper takes a UserTask.
            FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
            UserTask userTask = (UserTask) flowElement;
            try {
                boolean result = commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeCanWithdrawListeners(userTask, taskEntity);
                if (result) {
                    continue;
                } else {
                    return result;
                }
            } catch (Exception e) {
                if (e instanceof KDException) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("\u64a4\u56de\u5931\u8d25\uff0c%s", "CanWithdrawTaskCmd_1", "bos-wf-engine", new Object[0]), e.getLocalizedMessage()));
                } else {
                    throw e;
                }
            }
        }
        return true;
    }

}
