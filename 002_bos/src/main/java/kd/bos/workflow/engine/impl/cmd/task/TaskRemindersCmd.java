/*
 * Reminds the other handlers of a process instance's tasks, or checks in advance whether such a
 * reminder is possible. execute first calls findAssignInfosById, which reads each participant of
 * the instance's tasks into one map. That map holds a detail map per task definition plus summary
 * entries for all names, the ids of handlers other than the current user, their names, the
 * instance id and a display flag. A query turns the summary into a refusal message or null. A
 * submit logs the reminder and then sends one message per task and handler. The logging step must
 * run first because sending strips the summary entries from the shared map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 流程实例发消息提醒
 */
public class TaskRemindersCmd implements Command<Map<String,Object>>, Serializable {

    private static final String BOS_WF_ENGINE = "bos-wf-engine";
    private static final long serialVersionUID = 1L;
    private static final String REMINDER = "reminder";

    /**
     * Bound as the fprocinstid parameter of the task query, so it is matched against process
     * instance ids.
     */
    protected Long executionId;
    protected ILocaleString reminderMsg;

    /**
     * Only used by saveOperationLog, and only written to the log when WfUtils.isNotEmpty accepts
     * it; the three-argument constructor leaves it null.
     */
    protected Long taskId;

    /**
     * Selects the branch in execute: TYPEQUERY or TYPESUBMIT; any other value makes execute return
     * null.
     */
    protected String type;

    public static final String TYPEQUERY = "query";
    public static final String TYPESUBMIT = "submit";

    public static final String ALLUSERNAME = "allUserName";

    public static final String ALLUSERIDLIST = "allUserIdList";
    public static final String PROCINSTID = "procInstId";

    public static final String VALIDUSERNAME = "validUserName";

    private static final String DISPLAYTASK = "displayTask";

    private Log logger = LogFactory.getLog(this.getClass());

    public TaskRemindersCmd(Long executionId,ILocaleString reminderMsg,String type){
        this.executionId = executionId;
        this.reminderMsg = reminderMsg;
        this.type = type;
    }

    public TaskRemindersCmd(Long executionId,ILocaleString reminderMsg,String type,Long taskId){
        this.executionId = executionId;
        this.reminderMsg = reminderMsg;
        this.type = type;
        this.taskId = taskId;
    }

    /**
     * Both branches share the map built by findAssignInfosById. The query branch returns that map
     * itself with a "message" entry added, while the submit branch returns a new map holding only
     * "showMsg".
     */
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String,Object> assignInfos = findAssignInfosById(commandContext);
        Map<String,Object> returnInfo = null;
        if(TYPESUBMIT.equals(type)){
            //保存操作日志
            saveOperationLog(commandContext, assignInfos);
            //一对一发送消息
            returnInfo = sendTextMessageOneByOne(commandContext,assignInfos);
        }else if(TYPEQUERY.equals(type)){
            returnInfo = assignInfos;
            String allUserName = "";
            if(null != assignInfos.get(ALLUSERNAME)){
                allUserName = assignInfos.get(ALLUSERNAME).toString();
            }
            List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
            String message = null;
            // 无处理人
            if(WfUtils.isEmptyString(allUserName)){
                // DISPLAYTASK is always put once the query has run, so unboxing here finds a
                // value; false means a hidden task row stopped the scan.
                if (!(Boolean)returnInfo.get(DISPLAYTASK)) {
                    message = String.format(ResManager.loadKDString("该任务在任务中心不显示，不能进行%s。请联系管理员处理。",
                            "TaskRemindersCmd_6", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
                } else {
                    message = String.format(ResManager.loadKDString("无处理人，不能进行%s。",
                            "TaskRemindersCmd_1", BOS_WF_ENGINE ), WfConfigurationUtil.getUrgeName());
                }
            } else if(0==allUserIdList.size()){
                message = String.format(ResManager.loadKDString("当前任务处理人是自己，不能进行%s。",
                        "TaskRemindersCmd_2", BOS_WF_ENGINE ), WfConfigurationUtil.getUrgeName());
            }
            // A null message means at least one other handler was found and a reminder may be
            // sent.
            returnInfo.put("message",message);
        }
        return  returnInfo;
    }

    /**
     * 功能描述:按照procInstId 查询出任务节点ids 及处理人 username
     *
     * @param commandContext 上下文
     *
     * @return 查询结果
     */
    private Map<String,Object> findAssignInfosById(CommandContext commandContext) {
        String currentUserIdObj = RequestContext.get().getUserId();
        // With no user id in the request context, no handler counts as "other", so validUserName
        // and allUserIdList stay empty.
        Long currentUserId = WfUtils.isNotEmpty(currentUserIdObj) ? Long.parseLong(currentUserIdObj) : null;

        Map<String, Object> assignInfo = new HashMap<>();
        Map<String,Object> assignInfoDetail = null;
        Map<String,Object> userInfo = null;
        Long procinstid = null;
        Long procdefid = null;
        String taskdefid = null;
        String entityname = null;
        String businesskey = null;
        Long starterid = null;
        List<Long> userIdList = null;
        List<Long> taskIdList = null;
        Long userId = null;
        Object userName = null;
        Object userNumber = null;
        String userIdShow = null;
        StringBuilder userNameShow = new StringBuilder();

        StringBuilder allUserName = new StringBuilder();
        StringBuilder validUserName = new StringBuilder();

        List<Long> allUserIdList = new ArrayList<>();
        // 防止查询出重复的人
        List<Long> userIdsForExist = new ArrayList<>();
        // 名称多语言化
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task","a","b","fentityName","fentityName","entityname");
        // Joins each task to its localized row for the request language and to its participants of
        // type "participant". Rows are ordered only by process instance, so rows of one task
        // definition need not be adjacent.
        String sql = "SELECT c.fuserid,a.fprocinstid,a.ftaskdefid ,a.fprocdefid,a.fid ," + entityNameSQL + ",a.fbusinesskey ,a.fstarterid ,a.FISDISPLAY " +
                "FROM t_wf_task a INNER JOIN t_wf_task_l b on a.FID=b.FID INNER JOIN t_wf_participant c ON a.fid = c.ftaskid " +
                "where a.fprocinstid=? and c.FTYPE = ? and b.FLOCALEID = ? ORDER BY a.FPROCINSTID";
        String algoKey = "ApprovalPageListPlugin.t_wf_task.findAssignIdsById";

        // The three values fill the placeholders in order: process instance id, participant type,
        // locale.
        Object[] params = new Object[]{executionId, "participant", RequestContext.get().getLang().toString()};

        logger.info("催办参数--sql：" + sql);
        logger.info("催办参数--executionId：" + executionId);

        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {
            // Latches: once a row's FISDISPLAY is not "1", this stays false and every later row is
            // skipped. Rows read before that have already been collected. For example, with rows
            // flagged "1", "0", "1", only the first is used.
            boolean displayTask = true;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if(null == row)
                    continue;
                if(displayTask){
                    displayTask = "1".equals(row.get("FISDISPLAY"));
                }
                if(!displayTask){
                    continue;
                }
                // 任务定义id发生改变，即用户节点发生改变，创建新的map映射关系
                if (null == taskdefid || !taskdefid.equals(row.get("ftaskdefid"))) {
                    taskdefid = row.get("ftaskdefid").toString();
                    assignInfoDetail = (Map<String, Object>) assignInfo.get(taskdefid);
                    if (null != assignInfoDetail) {
                        userIdList = (List<Long>) assignInfoDetail.get("userIdList");
                        taskIdList = (List<Long>) assignInfoDetail.get("taskIdList");
                        userNameShow = (StringBuilder) assignInfoDetail.get("returnDataUserName");
                        userIdShow = (String) assignInfoDetail.get("returnDataUserId");
                    } else {
                        assignInfoDetail = new HashMap<>();
                        userIdList = new ArrayList<>();
                        taskIdList = new ArrayList<>();
                        userNameShow = new StringBuilder();
                        // The first user added to a new group becomes that group's
                        // returnDataUserId.
                        userIdShow = null;
                    }
                }
                if (null != row.get("fuserid")) {
                    // 获取用户id
                    userId = row.getLong("fuserid");
                    // 防止查询出重复的人
                    if(WfUtils.isNotEmptyForCollection(userIdsForExist) && userIdsForExist.contains(userId))
                        continue;
                    userIdsForExist.add(userId);
                    if (null == userIdShow && WfUtils.isNotEmpty(userId)) {
                        userIdShow = userId.toString();
                    }
                    // 获取用户名
                    userInfo = UserServiceHelper.getUserInfoByID(userId);
                    userName = userInfo.get("name");
                    userNumber = userInfo.get("number");

                    // Every handler, including the current user, goes into allUserName. This is
                    // the string used to tell "no handler" apart from "only yourself".
                    if (!WfUtils.isEmpty(userId)) {
                        userNameShow.append(userName).append(",");
                        // 如果用户名为空，先展示工号
                        if (WfUtils.isEmptyString(userName) && null != userNumber) {
                            allUserName.append(ResManager.loadKDString("工号_","TaskRemindersCmd_3", BOS_WF_ENGINE)).append(userNumber).append(",");
                        } else {
                            allUserName.append(userName).append(",");
                        }
                    }

                    // Only handlers other than the current user are added to the reminder lists
                    // and the valid-name string.
                    if (null != currentUserId && !currentUserId.equals(userId)) {
                        // 如果用户名为空，先展示工号
                        if (WfUtils.isEmptyString(userName)) {
                            validUserName.append(ResManager.loadKDString("工号_","TaskRemindersCmd_3", BOS_WF_ENGINE)).append(userNumber).append(",");
                        } else {
                            validUserName.append(userName).append(",");
                        }

                        // 判断用户id和任务id对应关系是否存在，不存在创建
                        if (null == userIdList) {
                            userIdList = new ArrayList<>();
                        }
                        if (null == taskIdList) {
                            taskIdList = new ArrayList<>();
                        }
                        // The user is added here, but the task id only when fid is present;
                        // sending pairs the two lists by index.
                        userIdList.add(userId);
                        // 放入用户对应节点任务的id
                        if (null != row.get("fid")) {
                            taskIdList.add(Long.parseLong(row.get("fid").toString()));
                        }

                        allUserIdList.add(userId);
                    }
                }

                // 判断基本属性是否存在，不存在赋值
                if (null == procinstid || !procinstid.equals(row.get("fprocinstid"))) {
                    procinstid = Long.parseLong(row.get("fprocinstid").toString());
                }
                if (null == procdefid || !procdefid.equals(row.get("fprocdefid"))) {
                    procdefid = Long.parseLong(row.get("fprocdefid").toString());
                }
                if (null == entityname || !entityname.equals(row.get("fentityname"))) {
                    entityname = row.get("fentityname").toString();
                }
                if (null == businesskey || !businesskey.equals(row.get("fbusinesskey"))) {
                    businesskey = row.get("fbusinesskey").toString();
                }
                if (null == starterid || !starterid.equals(row.get("fstarterid"))) {
                    starterid = (Long) row.get("fstarterid");
                }

                // Every detail map is rewritten on each row, so it always reflects the lists and
                // values current for its definition.
                if (null == assignInfoDetail) {
                    assignInfoDetail = new HashMap<>();
                }
                // 组成返回封装的map
                assignInfoDetail.put("taskdefinitionkey", taskdefid);
                assignInfoDetail.put("userIdList", userIdList);
                assignInfoDetail.put("taskIdList", taskIdList);
                assignInfoDetail.put("returnDataUserName", userNameShow);
                assignInfoDetail.put("returnDataUserId", userIdShow);
                assignInfoDetail.put("processInstanceId", procinstid);
                assignInfoDetail.put("processDefinitionId", procdefid);
                assignInfoDetail.put("entityname", entityname);
                assignInfoDetail.put("businesskey", businesskey);
                assignInfoDetail.put("starterid", starterid);

                // Detail maps share the outer map with the summary keys; keys are task definition
                // ids.
                assignInfo.put(taskdefid, assignInfoDetail);
                assignInfo.put(PROCINSTID,procinstid);
            }
            // Written only inside the try block, after the loop, so they are present even when no
            // rows match. PROCINSTID, by contrast, is only set when at least one row is collected.
            assignInfo.put(ALLUSERNAME, allUserName.toString());
            assignInfo.put(ALLUSERIDLIST, allUserIdList);

            assignInfo.put(VALIDUSERNAME, validUserName.toString());
            assignInfo.put(DISPLAYTASK, displayTask);
        }

        logger.info("催办查询结果--assignInfo：" + assignInfo);
        return assignInfo;
    }

    /**
     * 功能描述: 取到任务节点ids和对应的用户userids将要发送消息提醒
     * @param commandContext
     * @param assignInfos
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String,Object> sendTextMessageOneByOne(CommandContext commandContext,Map<String,Object> assignInfos){
        Map<String,Object> returnInfo = null;
        String showMsg = null;
        if(!WfUtils.isEmptyString(assignInfos.get(ALLUSERNAME))){
            List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
            if(0 != allUserIdList.size()) {
                String validUserName = assignInfos.get(VALIDUSERNAME).toString();
                // validUserName is non-empty here because it grows in the same branch as
                // allUserIdList. The substring drops its trailing comma, so "Li,Wang," becomes
                // "Li,Wang".
                showMsg = String.format(ResManager.loadKDString("已成功%s至 -- ", "TaskRemindersCmd_4", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName()) + validUserName.substring(0, validUserName.length() - 1) + "！";
                // 删除槽位值
                assignInfos.remove(ALLUSERNAME);
                assignInfos.remove(ALLUSERIDLIST);
                assignInfos.remove(VALIDUSERNAME);
                assignInfos.remove(PROCINSTID);
                assignInfos.remove(DISPLAYTASK);

                Long senderUserId = Long.parseLong(RequestContext.get().getUserId());
                Map<String,Object> assignInfo = null;

                if(WfUtils.isNotEmptyForMap(assignInfos)){
                    Set<Map.Entry<String, Object>> entrySet = assignInfos.entrySet();
                    if(null != entrySet){
                        for(Map.Entry<String,Object> entry : entrySet){
                            assignInfo = (Map<String, Object>) entry.getValue();
                            List<Long> userIdList = (List<Long>) assignInfo.get("userIdList");
                            List<Long> taskIdList = (List<Long>) assignInfo.get("taskIdList");

                            //发送消息
                            logger.info("催办userIds:" + userIdList.toString());
                            // A definition whose rows were all the current user or duplicates has
                            // an empty task list and sends nothing.
                            if(0 != taskIdList.size()){
                                int taskIdListSize = taskIdList.size();
                                Long taskId = null;
                                // taskIdList/userIdList要一一对应
                                for(int i = 0; i< taskIdListSize;i++){
                                    taskId = taskIdList.get(i);
                                    WFMessageServiceHelper.sendLinkMessageForReminders(taskId, reminderMsg, Collections.singletonList(userIdList.get(i)), senderUserId);
                                    //插入催办关联表
                                    TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId,userIdList.get(i), REMINDER);
                                }
                            }
                        }
                    }
                }
            } else {
                showMsg = String.format(ResManager.loadKDString("当前任务处理人是自己，不能进行%s。",
                        "TaskRemindersCmd_2", BOS_WF_ENGINE ), WfConfigurationUtil.getUrgeName());
            }
        }else{
            // Reached when no participant row was read at all, or every row read came after a
            // hidden task.
            showMsg = String.format(ResManager.loadKDString("当前任务没有下一步处理人，不能够进行%s。", "TaskRemindersCmd_5", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
        }
        returnInfo = new HashMap<>();
        returnInfo.put("showMsg", showMsg);
        return returnInfo;
    }

    /**
     * Writes one "reminders" operation log entry. It is skipped when there is no other handler or
     * no process instance id was collected.
     */
    private void saveOperationLog(CommandContext commandContext, Map<String,Object> assignInfos){
        List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
        if(!allUserIdList.isEmpty()){
            Object procInstIdStr = assignInfos.get(PROCINSTID);
            if(null != procInstIdStr) {
                Long procInstId = Long.parseLong(procInstIdStr.toString());
                OperationLogEntity operationLog = new OperationLogEntityImpl();
                // The timestamp comes from the engine clock rather than the system time.
                Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                operationLog.setCreateDate(date);
                operationLog.setProcInstId(procInstId);
                if (WfUtils.isNotEmpty(taskId)) {
                    operationLog.setTaskId(taskId);
                }
                operationLog.setType("reminders");
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                operationLog.setOwnerId(userId);
                operationLog.setOwner(WfUtils.findUserName(userId));
                StringBuilder sb = new StringBuilder();
                // Each id gets a leading comma that substring(1) removes: [5, 9] gives ",5,9",
                // which becomes "5,9".
                for (Long id : allUserIdList) {
                    sb.append(",").append(id);
                }
                operationLog.setAssigneeId(sb.substring(1));
                // Uses allUserName, so the assignee names can include the current user even though
                // the assignee ids above cannot.
                Object allUserName = assignInfos.get(ALLUSERNAME);
                if (WfUtils.isNotEmptyString(allUserName)) {
                    String userNames = allUserName.toString();
                    // allUserName always ends with a comma when non-empty, so the last character
                    // is dropped: "Li,Wang," becomes "Li,Wang".
                    if (userNames.endsWith(",")) {
                        userNames = userNames.substring(0,userNames.length()-1);
                    }
                    operationLog.setAssignee(new LocaleString(userNames));
                }
                operationLog.setOpinion(reminderMsg);
                WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
            }
        }
    }
}
