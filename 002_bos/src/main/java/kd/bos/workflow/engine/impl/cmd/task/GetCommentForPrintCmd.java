/*
 * Builds the approval-comment rows printed for one business document, each row a string map.
 * getPrintCommentByType first calls getProcess to find the newest top-level process instance for
 * the key and that instance's model. It then has getPrintComment read the formal comment table
 * and, when configuration allows, the third-party table, both appending into one shared list.
 * getPrintCommentSql supplies the query, with language-dependent columns joined for the current
 * locale. Rows of YunzhijiaTask elements are buffered per group until their parent row or the end
 * of the read, and the merged list is finally sorted by time and then step.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * As a command it has no state of its own besides the business key, so the same static helpers can
 * also be called directly without a command context.
 */
public class GetCommentForPrintCmd implements Command<List<Map<String, String>>>, Serializable {

    private static final long serialVersionUID = 7010199708964686839L;

    /**
     * Matched against FBUSINESSKEY in every query this command runs.
     */
    private String businessKey;

    /**
     * Most of these constants serve twice, as SQL column aliases read back from rows and as keys
     * of the maps returned to callers.
     */
    private static final String ASSIGNEE = "assignee";

    private static final String ACTIVITYNAME = "activityName";

    private static final String MESSAGE = "message";

    private static final String RESULTNAME = "resultName";

    private static final String ACTIVITYID = "activityId";

    private static final String TASKID = "taskId";

    private static final String GROUPID = "groupId";

    private static final String FTRUSTNAME = "ftrustname";

    private static final String ASSIGNORNAME = "assignorname";

    private static final String DELEGATE = "delegate";

    private static final String DECISIONTYPE = "decisionType";

    /**
     * 正式审批记录表
     */
    private static final String HICOMMENT = "T_WF_HICOMMENT";

    private static final String HICOMMENTMULTI = "T_WF_HICOMMENT_L";

    /**
     * 三方审批记录表
     */
    private static final String TRDHICOMMENT = "T_WF_TRDHICOMMENT";

    private static final String TRDHICOMMENTMULTI = "T_WF_TRDHICOMMENT_L";

    private static final String TIME = "time";

    private static final String PROCINSTID = "procinstId";

    /**
     * Lower-case alias used only when reading the instance row in getProcess.
     */
    private static final String PROINSTIDLOWER = "proinstid";

    private static final String USERNAMEFORMATTER = "userNameFormatter";

    private static final String BIZIDENTIFYKEY = "bizIdentifyKey";

    private static final String PRODEFID = "prodefid";

    /**
     * PROCESS and PROCINSTID are the keys of the map built by getProcess.
     */
    private static final String PROCESS = "process";

    private static final String THROUGHRULE = "throughRule";

    private static final String OWNERID = "ownerId";

    private static final String COORDINATE = "coordinate";

    private static final String APPROVALTIME = "approvalTime";

    private static final String TRANSFER = "transfer";

    private static final String AUDITPROPNUMBER = "auditPropNumber";

    private static final String AUDITPROPNAME = "auditPropName";

    private static final String COMMENT = "comment";

    private static final String TYPE = "type";

    private static final String STEP = "step";
    /**
     * Holds the flow element's type in a row map; it is set only when the activity id resolves to
     * a Task in the process.
     */
    public static final String ELEMENTTYPE = "elementType";
    /**
     * Selected only by the third-party query; the value is copied into the row map under the
     * upper-case key "SOURCESYSTEM".
     */
    private static final String SOURCESYSTEM = "sourcesystem";

    public GetCommentForPrintCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public List<Map<String, String>> execute(CommandContext commandContext) {

        // Runs the three-argument overload, so rejected and terminated rows are dropped, every
        // approver's comment is kept, order is ascending, user tasks are excluded and image-upload
        // nodes are included.
        return getPrintCommentByType(businessKey, false, false);

    }

    /**
     * 查询审批记录公共部分获取sql语句
     *
     * @param isDesc     true:逆向排序；false：正向排序
     * @param table      审批意见表
     * @param multiTable 多语表
     * @param proinstId  流程实例id
     * @param source     来源[comment:审批记录 thirdComment:三方审批记录 ]
     */
    public static String getPrintCommentSql(Boolean isDesc, String table, String multiTable, Long proinstId, String source) {
        // The same aliases are passed to getGeneralLangSQL and used in the FROM and JOIN clauses
        // below, so the generated column expressions point at the right tables; changing one
        // without the other breaks the query.
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Both the formal and the third-party tables are given this one entity number when the
        // multilingual expressions are built.
        String entityNumber = "wf_hicomment";
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "FASSIGNEE", ASSIGNEE, ASSIGNEE);
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "FACTIVITYNAME", ACTIVITYNAME, ACTIVITYNAME);
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "FMESSAGE", MESSAGE, MESSAGE);
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "FRESULTNAME", RESULTNAME, RESULTNAME.toLowerCase());
        String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                FTRUSTNAME, ASSIGNORNAME, ASSIGNORNAME);
        String subActivitiNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
                "fsubactivityname", "subactivityname", "subactivityname");
        //sql拼接部分
        String sourceSystem="";
        // Only the third-party query selects the source-system column, which getPrintComment then
        // reads only for that source.
        if("thirdComment".equals(source)){
            sourceSystem="a.fsourcesystem sourcesystem, ";
        }
        // Placeholders bind in this order: locale for the join, business key, then optionally the
        // instance id; getPrintComment's params array must follow the same order.
        String sql = "SELECT a.FACTIVITYID activityId,a.FSTEP step, a.FTYPE type,a.FOWNERID ownerId," + sourceSystem +
                //sql拼接部分
                "a.FTASKID taskId, a.FGROUPID groupId, a.FTIME approvalTime, a.FRESULTNUMBER resultNumber, a.FBIZIDENTIFYKEY bizIdentifyKey, " + assigneeSQL
                + ", a.FDECISIONTYPE decisionType, a.fusernameformatter userNameFormatter, " + activityNameSQL + ", " + subActivitiNameSQL + ", " + messageSQL + ", "
                + resultNameSQL + "," + assignorNameSQL + " FROM " + table + " a LEFT JOIN " + multiTable + " b ON a.FID = b.FID and b.flocaleid = ? WHERE a.FBUSINESSKEY = ?";
        // The instance filter is added only for formal records with an instance id, so third-party
        // records match on business key alone; getPrintComment drops the third parameter under
        // exactly the opposite condition.
        if (WfUtils.isNotEmpty(proinstId) && (!"thirdComment".equals(source))) {
            sql += " and a.FPROCINSTID = ?";
        }
        // Step breaks ties between rows saved at the same time, in the same direction as the time
        // order.
        if (isDesc) {
            sql += " order by a.FTIME desc,a.fstep DESC";
        } else {
            sql += " order by a.FTIME asc ,a.fstep asc";
        }
        return sql;
    }

    /**
     * 封装获取审批记录数据
     *
     * @param businessKey            单据id
     * @param proinstId              流程实例id
     * @param hasReject              true:显示驳回记录;false:不显示驳回记录
     * @param isLastConstant         true：只显示有效审批人意见；false：显示所有人意见
     * @param isDesc                 true:逆向排序;false:正向排序
     * @param includeUserTask        审批记录是否包含用户节点 true 包含 false 不包含
     * @param includeSSCImageUpload  审批记录是否包含影像上传/附件专用节点 true 包含 false 不包含
     * @param process                流程模型获取的process对象
     * @param sdf                    格式化时间
     * @param comments               评论集合
     * @param table                  审批意见表 [T_WF_HICOMMENT:审批记录 T_WF_TRDHICOMMENT:三方审批记录 ]
     * @param multiTable             多语表[T_WF_HICOMMENT_L:审批记录 T_WF_TRDHICOMMENT_L:三方审批记录 ]
     * @param source                 来源[comment:审批记录 thirdComment:三方审批记录 ]
     */
    public static List<Map<String, String>> getPrintComment(String businessKey, Long proinstId, boolean hasReject,
                                                            boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload, kd.bos.workflow.bpmn.model.Process process,
                                                            List<Map<String, String>> comments, SimpleDateFormat sdf, String table, String multiTable, String source) {
        // Bound to b.flocaleid, so the joined multilingual columns come back in the caller's
        // language.
        String lang = RequestContext.get().getLang().toString();
        List<String> actIds = new ArrayList<>();
        Object[] params = new Object[]{lang, businessKey, proinstId};
        /**
         * 获取sql语句
         */
        String sql = getPrintCommentSql(isDesc, table, multiTable, proinstId, source);
        // 如果流程实例ID不存在或为三方审批记录则需要修改参数
        if (WfUtils.isEmpty(proinstId) || ("thirdComment".equals(source))) {
            // Without the instance clause the SQL has two placeholders, so passing the
            // three-element array would not match it.
            params = new Object[]{lang, businessKey};
        }
        // 查询数据
        try (DataSet ds = DB.queryDataSet("wf_task.getCommnet", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            Row r;
            // Group ids of YunzhijiaTask parents rejected while only last comments are kept; later
            // child rows of these groups are never buffered.
            List<Long> removeyzjPTaskId = new ArrayList<>();
            // Child comments of YunzhijiaTask groups, keyed by group id; a bucket is flushed into
            // comments when its parent row is read, or else at the end of the read.
            Map<Long, List<Map<String, String>>> yzjs = new HashMap<>();
            String assignee = null;
            String userNameFormatter = null;
            // 封装数据到comments
            while (iter.hasNext()) {
                r = iter.next();
                Map<String, String> c = new HashMap<>();
                assignee = r.getString(ASSIGNEE);
                Long ownerId = r.getLong(OWNERID);
                String assignorName = r.getString(ASSIGNORNAME);
                StringBuilder auditPropNumberSB = new StringBuilder();
                StringBuilder auditPropNameSB = new StringBuilder();
                // A row with both an owner id and an assignor name counts as delegated: the shown
                // assignee is rewritten and "delegate" starts the property tags.
                if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
                    assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName, assignee, "replace");
                    auditPropNumberSB.append(DELEGATE).append(',');
                    auditPropNameSB.append(ResManager.loadKDString("委托", "GetCommentForPrintCmd_4", "bos-wf-engine", new Object[0])).append(',');
                }
                userNameFormatter = r.getString(USERNAMEFORMATTER);
                c.put(ASSIGNEE, assignee);
                String activityId = r.getString(ACTIVITYID);
                String activitiName = r.getString(ACTIVITYNAME);
                Task element = null;
                if (process != null && WfUtils.isNotEmpty(activityId)) {
                    // An activity id that is not a Task in the process leaves the element null.
                    element = process.findFlowElementsOfTypeAndId(Task.class, activityId, false);
                    // For SSCApprove nodes a non-blank sub-activity name is appended, so "Review"
                    // with sub-activity "Finance" prints as "Review-Finance".
                    if (element != null && "SSCApprove".equals(element.getType())){
                        String subActivityName = r.getString("subactivityname");
                        if(StringUtils.isNotBlank(subActivityName)){
                            activitiName = activitiName + '-' +subActivityName;
                        }
                    }
                    if (element != null) {
                        c.put(ELEMENTTYPE, element.getType());
                    }
                }
                c.put(TASKID, r.getString(TASKID));

                c.put("source", source);
                if ("thirdComment".equals(source)) {
                    c.put("SOURCESYSTEM", r.getString(SOURCESYSTEM));
                }
                c.put(ACTIVITYNAME, activitiName);
                c.put(ACTIVITYID, r.getString(ACTIVITYID));
                String resultNameStr = r.getString(RESULTNAME);
                c.put(RESULTNAME, resultNameStr);
                String message = r.getString(MESSAGE);
                // Line-break tags become CRLF so the message wraps in plain-text print output;
                // empty messages are stored as null.
                message = WfUtils.isEmpty(message) ? null : message.replace("<br>", "\r\n");
                c.put(MESSAGE, message);
                c.put(STEP, r.getString(STEP));
                c.put(BIZIDENTIFYKEY, r.getString(BIZIDENTIFYKEY));
                // sortComment parses this text back with the same formatter, so the two must keep
                // one pattern.
                c.put(TIME, sdf.format(r.getDate(APPROVALTIME)));
                // Falls back to the resolved assignee when the row has no formatted user name.
                c.put(USERNAMEFORMATTER, WfUtils.isEmpty(userNameFormatter) ? assignee : userNameFormatter);
                String type = r.getString(TYPE);
                if (COORDINATE.equals(type)) {
                    auditPropNumberSB.append(COORDINATE).append(',');
                    auditPropNameSB.append(WfConfigurationUtil.getCoordinateName()).append(',');
                }
                // An owner without an assignor name marks a transfer, which separates it from the
                // delegation case above.
                if (COMMENT.equals(type) && !WfUtils.isEmpty(ownerId) && WfUtils.isEmpty(assignorName)) {
                    auditPropNumberSB.append(TRANSFER).append(',');
                    auditPropNameSB.append(WfConfigurationUtil.getTransferName()).append(',');
                }
                String auditPropNumber = auditPropNumberSB.toString();
                String auditPropName = auditPropNameSB.toString();
                // Each tag was added with a trailing comma, so the last character is cut:
                // "delegate,coordinate," becomes "delegate,coordinate".
                if (WfUtils.isNotEmpty(auditPropNumber) && WfUtils.isNotEmpty(auditPropName)) {
                    c.put(AUDITPROPNUMBER, auditPropNumber.substring(0, auditPropNumber.length() - 1));
                    c.put(AUDITPROPNAME, auditPropName.substring(0, auditPropName.length() - 1));
                }
                if (element != null && "YunzhijiaTask".equals(element.getType())) {
                    // Equal task id and group id mark the group's parent row; child rows carry the
                    // parent's id as group id, and the parent row itself is never added to
                    // comments.
                    if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()) {
                        // When only last comments are kept, the first non-rejected parent of an
                        // activity opens an empty bucket for its group and records the activity;
                        // any later parent of that activity adds nothing.
                        if (isLastConstant) {
                            if (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
                                if (!actIds.contains(activityId)) {
                                    List<Map<String, String>> yzjcs = new ArrayList<>();
                                    yzjs.put(r.getLong(GROUPID), yzjcs);
                                    actIds.add(activityId);
                                    continue;
                                }
                                if ("reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
                                    removeyzjPTaskId.add(r.getLong(GROUPID));
                                    yzjs.remove(r.getLong(GROUPID));
                                    continue;
                                }
                            } else {
                                // A rejected parent discards its group's buffered children and
                                // blocks later ones.
                                removeyzjPTaskId.add(r.getLong(GROUPID));
                                yzjs.remove(r.getLong(GROUPID));
                            }
                        } else {
                            // Otherwise the children buffered so far are flushed when the parent
                            // was not rejected, or when rejects are wanted, and the bucket is
                            // removed so children read later start a new one.
                            if (yzjs.get(r.getLong(TASKID)) != null && (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE)) || hasReject)) {
                                comments.addAll(yzjs.get(r.getLong(TASKID)));
                            }
                            yzjs.remove(r.getLong(TASKID));
                        }
                        continue;
                    }
                    // Child rows carry the vote rule of their YunzhijiaTask node.
                    c.put(THROUGHRULE, BpmnModelUtil.getYunzhijiaVoteRule((YunzhijiaTask) element));
                    if (yzjs.get(r.getLong(GROUPID)) == null) {
                        // The first child of a group opens its bucket; without last-only mode a
                        // rejected first child is skipped unless rejects are wanted, and with it
                        // the group must not be marked removed.
                        if (!isLastConstant) {
                            if (!hasReject && "reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
                                continue;
                            }
                            List<Map<String, String>> yzjcs = new ArrayList<>();
                            yzjcs.add(c);
                            yzjs.put(r.getLong(GROUPID), yzjcs);
                        } else if (!removeyzjPTaskId.contains(r.getLong(GROUPID))) {
                            List<Map<String, String>> yzjcs = new ArrayList<>();
                            yzjcs.add(c);
                            yzjs.put(r.getLong(GROUPID), yzjcs);
                            actIds.add(activityId);
                        }
                        continue;
                    }
                    // Later children join the existing bucket whatever their decision type.
                    yzjs.get(r.getLong(GROUPID)).add(c);
                    continue;
                }
                if (element != null) {
                    String elementType = element.getType();
                    // Rows without a resolved element pass this filter, for example third-party
                    // rows read when no process was found.
                    if ((!includeUserTask && "UserTask".equals(elementType)) || (!includeSSCImageUpload && ("SSCImageUpload".equals(elementType) || "SSCImageUploadNew".equals(elementType)))) {
                        continue;
                    }
                }
                // Terminated rows are hidden together with rejected ones when hasReject is false.
                if (!hasReject && ("reject".equalsIgnoreCase(r.getString(DECISIONTYPE)) || "terminate".equalsIgnoreCase(r.getString(DECISIONTYPE)))) {
                    continue;
                }
                if (isLastConstant) {
                    // Third-party rows are kept only when a comment with the same activity id and
                    // task id is already in the list; the formal read runs first, so this is a
                    // match against formal records.
                    if ("thirdComment".equals(source)) {
                        boolean include = false;
                        for (Map<String, String> comment : comments) {
                            String taskId = r.getString(TASKID);
                            if (activityId != null && activityId.equals(comment.get(ACTIVITYID))) {
                                if (taskId != null && taskId.equals(comment.get(TASKID))) {
                                    include = true;
                                    break;
                                }
                            }
                        }
                        if (include) {
                            comments.add(c);
                        }
                        continue;
                    }
                    // Rows come newest first here, so the first row per activity is the latest;
                    // actIds is shared with the YunzhijiaTask branch, so an activity recorded
                    // there also blocks rows here.
                    if (isDesc) {
                        if (!actIds.contains(activityId)) {
                            comments.add(c);
                            actIds.add(activityId);
                        }
                    } else {
                        // In ascending order the earlier comment of the same activity is replaced,
                        // which also keeps the latest; the break right after remove stops the
                        // for-each before the changed list is iterated again.
                        for (Map<String, String> comment : comments) {
                            if (activityId != null && activityId.equals(comment.get(ACTIVITYID))) {
                                comments.remove(comment);
                                break;
                            }
                        }
                        comments.add(c);
                    }
                    continue;
                }
                comments.add(c);
            }
            // Leftover buckets are appended in HashMap order, which has no defined sequence; the
            // final sort in getPrintCommentByType puts them in place.
            for (List<Map<String, String>> l : yzjs.values()) {
                comments.addAll(l);
            }
        }
        return comments;
    }

    /**
     * 获取打印审批记录方法
     * true:逆向排序;false:正向排序
     *
     * @param businessKey            单据id
     * @param hasReject              true:显示驳回记录;false:不显示驳回记录
     * @param isLastConstant         true：只显示有效审批人意见；false：显示所有人意见
     * @param isDesc                 true:逆向排序;false:正向排序
     * @param includeUserTask        审批记录是否包含用户节点 true 包含 false 不包含
     * @param includeSSCImageUpload  审批记录是否包含影像上传/附件专用节点 true 包含 false 不包含
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
                                                                  boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload) {
        // One list collects both the formal and the third-party reads, so the third-party matching
        // in getPrintComment can see the formal comments.
        List<Map<String, String>> comments = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The map is empty when nothing was found, leaving both process and proinstId null.
        Map<String, Object> processInfo = getProcess(businessKey);
        kd.bos.workflow.bpmn.model.Process process = (kd.bos.workflow.bpmn.model.Process) processInfo.get(PROCESS);
        Long proinstId = (Long) processInfo.get(PROCINSTID);

        /**
         * 获取审批记录数据
         */
        if (process != null || WfUtils.isNotEmpty(proinstId)) {
            // Formal records are read only when getProcess found an instance.
            getPrintComment(businessKey, proinstId, hasReject, isLastConstant, isDesc, includeUserTask, includeSSCImageUpload, process, comments, sdf, HICOMMENT, HICOMMENTMULTI, COMMENT);
        }

        // Third-party records may still be read when no process was found; their rows then
        // have no flow element.
        Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
        if (printTrdApprovalRecord) {
            /**
             * 获取三方审批记录数据
             */
            getPrintComment(businessKey, proinstId, hasReject, isLastConstant, isDesc, includeUserTask, includeSSCImageUpload, process, comments, sdf, TRDHICOMMENT, TRDHICOMMENTMULTI, "thirdComment");
        }

        // 排序
        if (isDesc) {
            // The sort runs across both sources, so formal and third-party rows interleave by
            // time.
            sortComment(comments, sdf, "desc");
        } else {
            sortComment(comments, sdf, "asc");
        }
        return comments;
    }

    /**
     * 比较排序
     * <pre>
     *     按排序方向返回对应的比较值
     * </pre>
     * @param order 排序 desc倒叙 其他正序
     * @param descValue 倒序时的返回值
     * @param otherValue 正序时的返回值
     */
    private static int compareWithFiled(String order, int descValue, int otherValue) {
        // Maps a comparison result to a direction: for "desc" the first value is returned, for any
        // other order the second.
        if ("desc".equals(order)) {
            return descValue;
        }
        return otherValue;
    }

    /**
     * Sorts in place on the formatted TIME text, with STEP as a tie-breaker.
     */
    private static void sortComment(List<Map<String, String>> comments, SimpleDateFormat sdf, String order) {
        comments.sort(new Comparator<Map<String, String>>() {
            // One logger per comparator, used only for parse failures.
            private Log logger = LogFactory.getLog(this.getClass());
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                try {
                    long o1Time = sdf.parse(o1.get(TIME)).getTime();
                    long o2Time = sdf.parse(o2.get(TIME)).getTime();

                    // Example for "asc": times equal and steps 3 and 5 give -1, so step 3 comes
                    // first; an earlier o1 time falls through to the last return, which also gives
                    // -1.
                    if (o1Time > o2Time) {
                        return compareWithFiled(order, -1, 1);
                    } else if (o1Time == o2Time) {
                        Integer o1Step = Integer.valueOf(o1.get(STEP));
                        Integer o2Step = Integer.valueOf(o2.get(STEP));
                        // Equal steps also take the else branch, so rows with equal time and step
                        // are never reported as equal.
                        if (o1Step > o2Step) {
                            return compareWithFiled(order, -1, 1);

                        } else {
                            return compareWithFiled(order, 1, -1);
                        }
                    }
                } catch (ParseException e) {
                    // An unparsable time is logged and the pair is treated as equal.
                    logger.error(WfUtils.getExceptionStacktrace(e));
                    return 0;
                }
                return compareWithFiled(order, 1, -1);
            }
        });
    }







    /**
     * 默认获取打印审批记录排版记录方法
     *
     * @param businessKey     单据id
     * @param hasReject       true:显示驳回记录;false:不显示驳回记录
     * @param order           true：只显示有效审批人意见；false：显示所有人意见
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject, boolean order) {
        // The order flag is passed as isLastConstant; the sort is ascending, user tasks are
        // excluded and image-upload nodes are included.
        return  getPrintCommentByType(businessKey, hasReject, order, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
    }


    /**
     *根据单据id获取流程模型process对象
     * @param businessKey  单据id
     * @return Map<String, Object>  {process ：流程模型对象; procinstId : 流程实例id }
     */
    public static Map<String, Object> getProcess(String businessKey){
        // The zero defaults are never returned; values go into the map only when a row is found.
        Long processInstanceId = 0L, processDefinitionId = 0L;
        Map<String, Object> result = new HashMap<>();
        if (WfUtils.isNotEmpty(businessKey)) {
            // Only top-level instances whose end type is not "20" are considered, newest by
            // creation date first, and only the first row is used.
            String sql = "select a.FPROCINSTID proinstid,a.FPROCDEFID prodefid from t_wf_hiprocinst a where a.FBUSINESSKEY = ? and a.FSUPERPROCINSTID=0 and a.fendtype<> ? order by a.fcreatedate desc";
            Object[] params = new Object[]{businessKey, "20"};
            try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql, params)) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    Row r = iter.next();
                    processInstanceId = r.getLong(PROINSTIDLOWER);
                    processDefinitionId = r.getLong(PRODEFID);

                    // The model is loaded for that definition and instance, and only its main
                    // process is kept for resolving activity ids to flow elements.
                    BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId,
                            processInstanceId);
                    result.put(PROCESS, bpmnModel.getMainProcess());
                    result.put(PROCINSTID, processInstanceId);
                }
            }
        }
        // Empty when the key is empty or no matching instance exists; otherwise both the process
        // and the instance id are present.
        return result;
    }
}
