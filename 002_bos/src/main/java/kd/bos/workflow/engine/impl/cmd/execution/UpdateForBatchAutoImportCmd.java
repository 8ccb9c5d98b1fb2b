/*
 * Rewrites the timestamps and user ids on workflow and message records created by a bulk
 * auto-import, spreading record times evenly across a given window and handing out users in
 * rotation. execute calls batchUpdateData, which loads user primary keys once and passes them to
 * three passes in turn: workflow tables, historic messages, then current messages. Each pass
 * builds one parameter array per record and table, and flushes them through WfUtils.executeBatch
 * inside TX.required every 100 records and at the last record. The lists are then cleared for the
 * next batch.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 自动导入后修改数据时间
 */
public class UpdateForBatchAutoImportCmd implements Command<Void> {
    /**
     * Lower bound of the time window; each pass gives its first record exactly this time and moves
     * toward end from there.
     */
    private Date start;
    private Date end;
    /**
     * Passed as the count limit of the user key query, so it bounds how many distinct users the
     * records rotate through.
     */
    private int userAmount;
    private Log log = LogFactory.getLog(getClass());
    /**
     * Used as the flush size in every loop, as the batch size given to executeBatch, and as the
     * initial capacity of each parameter list.
     */
    private static final int BATCH_COUNT = 100;

    /**
     * Only stores the arguments; nothing is validated, so a start after end or a zero count
     * reaches the passes unchanged.
     */
    public UpdateForBatchAutoImportCmd(Date start, Date end, int userAmount) {
        this.start = start;
        this.end = end;
        this.userAmount = userAmount;
    }

    /**
     * Returns null because the command is typed Void; all the work happens in batchUpdateData
     * using the constructor's values.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        // 取指定数量的bos用户用于填充流程相关的创建者、启动者等
        batchUpdateData(start, end, userAmount);
        return null;
    }

    /**
     * Public and parameterised, so it can run with values other than the fields. Every pass that
     * finds records needs at least one user key, because each uses the list size as a modulus.
     */
    public void batchUpdateData(Date start, Date end, int userAmount) {
        // One query serves all three passes, so record i in each pass gets the same user.
        List<Object> userList = QueryServiceHelper.queryPrimaryKeys("bos_user", null, null, userAmount);
        update4Wf(start, end, userList);
        update4HiMsg(start, end, userList);
        update4Msg(start, end, userList);
    }

    /**
     * Selects historic process instances whose billno starts with auto_import. Tables that carry a
     * business key are matched on it; participant, hiparticipant and hiactinst are matched on the
     * process instance id.
     */
    private void update4Wf(Date start, Date end, List<Object> userList) {
        // 修改wf_task、wf_execution、wf_hiprocinst、wf_hicomment、wf_participant、wf_hitaskinst、wf_hiparticipant、wf_hiactinst、wf_evtlog的方法
        // 查历史流程的businesskey
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // 过滤为批量导入的数据
        QFilter[] filters = {new QFilter("billno", "like", "auto_import%")};
        List<HistoricProcessInstanceEntity> hisProcessEntities = service.getRepositoryService().findEntitiesByFilters("wf_hiprocinst", filters);
        // Returning here also keeps the division by the record count below from ever seeing zero.
        if (WfUtils.isEmptyForCollection(hisProcessEntities)) {
            return;
        }
        // 批量导入的流程数量
        int wfdataqty = hisProcessEntities.size();
        // Integer division drops the remainder. For example, 10,000 ms over 3 processes gives a
        // step of 3,333 ms, so times are start, start+3333 and start+6666, and the last one falls
        // short of end. If end precedes start, the step is negative and times run backward.
        long duration = end.getTime() - start.getTime();
        // 根据流程数量分配每个流程的创建时间间隔为多少毫秒
        long wfInterval = duration / wfdataqty;
        //起始时间
        long time = start.getTime();
        // task
        String taskSql = "UPDATE t_wf_task SET FSTARTERID = ?, FSENDERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        // Each Object[] added in the loop must follow its SQL's placeholder order. For hicomment
        // the time comes before the user; for hitaskinst the assignee and starter come before the
        // two date slots.
        List<Object[]> taskParams = new ArrayList<>(BATCH_COUNT);
        // execution
        String executionSql = "UPDATE t_wf_execution SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> executionParams = new ArrayList<>(BATCH_COUNT);
        // hiprocinst
        String hiprocinstSql = "UPDATE t_wf_hiprocinst SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hiprocinstParams = new ArrayList<>(BATCH_COUNT);
        // hicomment
        String hicommentSql = "UPDATE t_wf_hicomment SET FTIME = ?, FUSERID = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hicommentParams = new ArrayList<>(BATCH_COUNT);
        // participant
        String participantSql = "UPDATE t_wf_participant SET FUSERID = ?, FCREATEDATE = ? WHERE FPROCINSTID = ?;";
        List<Object[]> participantParams = new ArrayList<>(BATCH_COUNT);
        // hitaskinst
        String hitaskInstSql = "UPDATE t_wf_hitaskinst SET FASSIGNEE = ?, FSTARTERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hitaskinstParams = new ArrayList<>(BATCH_COUNT);
        // hiparticipant
        String hiparticipantSql = "UPDATE t_wf_hiparticipant SET FUSERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiparticipantParams = new ArrayList<>(BATCH_COUNT);
        // hiactinst
        String hiactinstSql = "UPDATE t_wf_hiactinst SET FASSIGNEE = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiactinstParams = new ArrayList<>(BATCH_COUNT);
        // evtlog
        String evtlogSql = "UPDATE t_wf_evtlog SET FUSERID = ?, FTIMESTAMP = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> evtlogParams = new ArrayList<>(BATCH_COUNT);

        log.info("开始更新工作流相关表");
        // Users rotate by index: with 3 keys, records 0 to 4 get users 0, 1, 2, 0, 1. The key is
        // cast to long, so the query must return Long values.
        for (int i = 0; i < wfdataqty; i++) {
            String businessKey = hisProcessEntities.get(i).getBusinessKey();
            long procinstid = hisProcessEntities.get(i).getProcessInstanceId();
            // The time is formatted before it is advanced, so record 0 gets start itself. The
            // string keeps whole seconds only, so steps under a second can give equal stored
            // times.
            Date newDate = new Date(time);
            String dateStr = getFormatDate(newDate);
            // Create and end times get the same value, so each history row looks instantaneous.
            time = time + wfInterval;

            // 按下标轮流取userList中的用户
            long user = (long) userList.get(i % userList.size());
            // task
            taskParams.add(new Object[]{user, user, dateStr, businessKey});
            // execution
            executionParams.add(new Object[]{user, user, user, dateStr, businessKey});
            // hiprocinst
            hiprocinstParams.add(new Object[]{user, user, user, dateStr, businessKey});
            // hicomment
            hicommentParams.add(new Object[]{dateStr, user, businessKey});
            // participant
            participantParams.add(new Object[]{user, dateStr, procinstid});
            // hitaskinst
            hitaskinstParams.add(new Object[]{user, user, dateStr, dateStr, businessKey});
            // hiparticipant
            hiparticipantParams.add(new Object[]{user, dateStr, dateStr, procinstid});
            // hiactinst
            hiactinstParams.add(new Object[]{user, dateStr, dateStr, procinstid});
            // evtlog
            evtlogParams.add(new Object[]{user, dateStr, dateStr, businessKey});

            // Flushes after every 100th record and after the last one. With 250 processes it
            // flushes at i = 99, 199 and 249, sending batches of 100, 100 and 50.
            if (i == wfdataqty - 1 || (i + 1) % BATCH_COUNT == 0) {
                // All nine table updates for one batch run inside the same TX.required scope, and
                // try-with-resources closes the handle before the lists are cleared. An exception
                // here leaves the method without clearing the lists.
                try (TXHandle h = TX.required()) {
                    // The progress message appends the running record count and closes the
                    // parenthesis that the localized prefix leaves open.
                    log.info(WFMultiLangConstants.getUpdating() + (i + 1) + ")");

                    // The returned count is only logged; it is not compared with the number of
                    // parameter rows.
                    int taskSucc = WfUtils.executeBatch(taskSql, taskParams, BATCH_COUNT);
                    log.info("T_WF_TASK更新成功：" + taskSucc);

                    int executeSucc = WfUtils.executeBatch(executionSql, executionParams, BATCH_COUNT);
                    log.info("T_WF_EXECUTION更新成功：" + executeSucc);

                    int hiprocinstSucc = WfUtils.executeBatch(hiprocinstSql, hiprocinstParams, BATCH_COUNT);
                    log.info("T_WF_HIPROCINST更新成功：" + hiprocinstSucc);

                    int hicommentSucc = WfUtils.executeBatch(hicommentSql, hicommentParams, BATCH_COUNT);
                    log.info("T_WF_HICOMMENT更新成功：" + hicommentSucc);

                    int participantSucc = WfUtils.executeBatch(participantSql, participantParams, BATCH_COUNT);
                    log.info("T_WF_PARTICIPANT更新成功：" + participantSucc);

                    int hitaskinstSucc = WfUtils.executeBatch(hitaskInstSql, hitaskinstParams, BATCH_COUNT);
                    log.info("T_WF_HITASKINST更新成功：" + hitaskinstSucc);

                    int hiparticipantSucc = WfUtils.executeBatch(hiparticipantSql, hiparticipantParams, BATCH_COUNT);
                    log.info("T_WF_HIPARTICIPANT更新成功：" + hiparticipantSucc);

                    int hiactinstSucc = WfUtils.executeBatch(hiactinstSql, hiactinstParams, BATCH_COUNT);
                    log.info("T_WF_HIACTINST更新成功：" + hiactinstSucc);

                    int evtlogSucc = WfUtils.executeBatch(evtlogSql, evtlogParams, BATCH_COUNT);
                    log.info("T_WF_EVTLOG更新成功：" + evtlogSucc);

                    log.info("更新完成(" + (i + 1) + ")");
                }

                // Without clearing, the next flush would resend every earlier row along with the
                // new ones.
                taskParams.clear();
                executionParams.clear();
                hiprocinstParams.clear();
                hicommentParams.clear();
                participantParams.clear();
                hitaskinstParams.clear();
                hiparticipantParams.clear();
                hiactinstParams.clear();
                evtlogParams.clear();
            }
        }
        log.info("工作流相关表更新完成");
    }

    /**
     * Picks historic messages whose content is exactly auto_import and loads only their id. Each
     * message's send and create times get the same spaced value, and its receiver rows get the
     * rotated user.
     */
    private void update4HiMsg(Date start, Date end, List<Object> userList) {
        // wf_msg_himessage、wf_msg_himsgreceiver实体
        QFilter[] filter4Content = {new QFilter("content", "=", "auto_import")};
        DynamicObject[] himessageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_himessage", "id", filter4Content);
        // An empty result returns early, which also protects the interval division from a zero
        // count.
        if (WfUtils.isEmptyForArrays(himessageDynamicObjects)) {
            return;
        }
        int hiMsgQty = himessageDynamicObjects.length;
        String himessageSql = "UPDATE t_wf_himessage SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> himessageParams = new ArrayList<>(BATCH_COUNT);
        String himsgreceiverSql = "UPDATE t_wf_himsgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> himsgreceiverParams = new ArrayList<>(BATCH_COUNT);
        // 起始时间和最终时间所间隔的时间，单位毫秒
        long duration = end.getTime() - start.getTime();
        // Same spacing as the workflow pass, based on the message count: 5 messages over 1,000 ms
        // are 200 ms apart.
        long himsgInterval = duration / hiMsgQty;
        long time = start.getTime();
        log.info("开始更新历史消息相关表");
        for (int i = 0; i < hiMsgQty; i++) {
            Date newDate = new Date(time);
            String dateStr = getFormatDate(newDate);
            time = time + himsgInterval;
            // 按下标轮流取userList中的用户
            long user = (long) userList.get(i % userList.size());
            // The same id drives both statements, matching FID in the message table and FMESSAGEID
            // in the receiver table, so a message and its receivers change in the same batch.
            Long pk = (Long) himessageDynamicObjects[i].get("id");
            himessageParams.add(new Object[]{dateStr, dateStr, pk});
            himsgreceiverParams.add(new Object[]{user, pk});

            // Same flush rule as the workflow pass: every 100 messages and at the last one.
            if (i == hiMsgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
                try (TXHandle h = TX.required()) {
                    log.info(WFMultiLangConstants.getUpdating() + (i + 1) + ")");
                    int himessageSucc = WfUtils.executeBatch(himessageSql, himessageParams, BATCH_COUNT);
                    log.info("T_WF_HIMESSAGE更新成功：" + himessageSucc);
                    int himsgreceiverSucc = WfUtils.executeBatch(himsgreceiverSql, himsgreceiverParams, BATCH_COUNT);
                    log.info("T_WF_HIMSGRECEIVER更新成功：" + himsgreceiverSucc);
                }

                // Cleared after the transaction block so each batch holds only its own rows.
                himessageParams.clear();
                himsgreceiverParams.clear();
            }
        }
        log.info("历史消息相关表更新完成");
    }

    /**
     * Mirrors update4HiMsg for the current message and receiver tables, with the same content
     * filter, spacing and rotation. Because userList is shared, message i here gets the same user
     * as historic message i.
     */
    private void update4Msg(Date start, Date end, List<Object> userList) {
        // wf_msg_message、wf_msg_msgreceiver实体
        QFilter[] filter4Content = {new QFilter("content", "=", "auto_import")};
        DynamicObject[] messageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_message", "id", filter4Content);
        if (WfUtils.isEmptyForArrays(messageDynamicObjects)) {
            return;
        }
        int msgQty = messageDynamicObjects.length;
        String messageSql = "UPDATE t_wf_message SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> messageParams = new ArrayList<>(BATCH_COUNT);
        String msgreceiverSql = "UPDATE t_wf_msgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> msgreceiverParams = new ArrayList<>(BATCH_COUNT);
        // 起始时间和最终时间所间隔的时间，单位毫秒
        long duration = end.getTime() - start.getTime();
        long time = start.getTime();
        // Computing the step after reading the start time makes no difference; time is only
        // advanced inside the loop.
        long msgInterval = duration / msgQty;
        log.info("开始更新消息相关表");
        for (int i = 0; i < msgQty; i++) {
            Date newDate = new Date(time);
            String dateStr = getFormatDate(newDate);
            time = time + msgInterval;
            // 按下标轮流取userList中的用户
            long user = (long) userList.get(i % userList.size());
            Long pk = (Long) messageDynamicObjects[i].get("id");
            messageParams.add(new Object[]{dateStr, dateStr, pk});
            msgreceiverParams.add(new Object[]{user, pk});

            if (i == msgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
                try (TXHandle h = TX.required()) {
                    log.info(WFMultiLangConstants.getUpdating() + (i + 1) + ")");
                    int messageSucc = WfUtils.executeBatch(messageSql, messageParams, BATCH_COUNT);
                    log.info("T_WF_MESSAGE更新成功：" + messageSucc);
                    int msgreceiverSucc = WfUtils.executeBatch(msgreceiverSql, msgreceiverParams, BATCH_COUNT);
                    log.info("T_WF_MSGRECEIVER更新成功：" + msgreceiverSucc);
                }

                messageParams.clear();
                msgreceiverParams.clear();
            }
        }
        log.info("消息相关表更新完成");
    }


    /**
     * Produces the string written into every date column, using the JVM default time zone and
     * second precision. A fresh formatter is built on each call because SimpleDateFormat is not
     * thread-safe.
     */
    private String getFormatDate(Date date) {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
}
