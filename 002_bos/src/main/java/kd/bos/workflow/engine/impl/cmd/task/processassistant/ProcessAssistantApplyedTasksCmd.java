/*
 * Lists the requesting user's ended process instances, except those with the withdraw delete
 * reason, as one display map per instance. It builds a paged SQL query over the historic process
 * instance table joined to its multilingual table, then extends it with entity, time, subject and
 * bill name filters. Each row becomes a map holding title, subject, end time, link and initiator
 * id. A second pass looks up user details for every initiator collected and adds name, image and
 * open id to each map.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * @desc 我申请的查询
 */

public class ProcessAssistantApplyedTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -6763502634294991131L;
    /**
     * Creator whose instances are listed; also the initiator used for rows without a start user.
     */
    private Long userId;
    private Integer start, limit;
    private String timeFilter;
    private String starterOrSubjectFilter;
    private String entityFilter;
    private String beginDate, endDate;
    private String entityName;
    /**
     * BILLNAME, SUBJECT, STARTNAME and PROCINSTID are used as SQL aliases and read back from rows
     * under the same names; INITIATORID is only a key in the result maps.
     */
    private static final String BILLNAME = "billName";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String INITIATORID = "initiatorId";
    private static final String PROCINSTID = "procinstid";

    public ProcessAssistantApplyedTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter,
        String entityFilter, String beginDate, String endDate, String entityName) {
        super();
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.entityName = entityName;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // Maps each row's start user id to that row's start name, and is handed to queryUserInfos
        // together with the id set.
        Map<Long, String> userInfoMap = new HashMap<Long, String>();
        List<Map<String, Object>> applyedInstances = new ArrayList<Map<String, Object>>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hiprocinst";
        // Each getGeneralLangSQL result is a select fragment for a localized column of
        // wf_hiprocinst over aliases a and b, and is concatenated into the column list of the main
        // query.
        String billNameSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FENTRABILLNAME", BILLNAME, "entrabillname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", SUBJECT, SUBJECT);
        String startnameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fstartname", STARTNAME, STARTNAME);
        // Caps the result at the end of the requested page: start 11 and limit 10 give top 20,
        // newest first by creation date.
        String sql = "SELECT top " + (start + limit - 1) + " a.FID " + PROCINSTID + ", a.FENDTIME endTime," + billNameSQL + "," + subjectSQL
            + ", a.FBUSINESSKEY businesskey," + "\ta.FSTARTUSERID startUserId, a.FENTITYNUMBER formId," + startnameSQL + " from " + "t_wf_hiprocinst a "
            + "LEFT JOIN t_wf_hiprocinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? " + "WHERE a.fcreatorid =? AND a.FENDTIME is not NULL "
            + "AND a.FDELETEREASON!=? ";
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);
        // Values bind in placeholder order: locale for the join, creator id, then the excluded
        // delete reason; the optional like values follow in the order their clauses are appended.
        List<Object> paramList = new ArrayList<Object>();
        paramList.add(lang);
        paramList.add(userId);
        paramList.add("process instance withdraw");
        // Subject match is a contains search: filter "abc" binds "%abc%".
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            sql += " and ( b.fsubject like ? )";
            paramList.add("%" + starterOrSubjectFilter + "%");
        }
        // Bill name match is a prefix search: "Pur" binds "Pur%".
        if (WfUtils.isNotEmpty(entityName)) {
            sql += " and ( b.fentrabillname like ? )";
            paramList.add(entityName + "%");
        }
        sql += " order by a.FcreateDate desc ";
        Set<Long> userIds = new HashSet<Long>();

        // The requesting user is always looked up, because rows without a start user fall back to
        // this id as initiator.
        userIds.add(userId);
        // Try-with-resources closes the DataSet once its rows have been copied into the
        // collection.
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", DBRoute.workflow, sql, paramList.toArray())) {
            String startName = null;
            // For start 11 and limit 10 this passes 10 and 10, matching the top-20 cap in the
            // query.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            for (Iterator<DynamicObject> iter = ret.iterator(); iter.hasNext();) {
                Map<String, Object> instance = new HashMap<String, Object>();
                DynamicObject row = iter.next();
                Long startUserId = row.getLong("startUserId");
                startName = row.getString(STARTNAME);
                // Only rows with a start user add to the lookup set and name map; others get the
                // requesting user as initiator.
                if (WfUtils.isNotEmpty(startUserId)) {
                    userInfoMap.put(startUserId, startName);
                    userIds.add(startUserId);
                    instance.put(INITIATORID, startUserId);
                } else {
                    instance.put(INITIATORID, userId);
                }
                instance.put(BILLNAME, row.get("billName"));
                instance.put("endTime", row.get("endTime"));
                instance.put(PROCINSTID, row.get(PROCINSTID));
                instance.put("businessKey", row.getString("businesskey"));
                // Every entry points at the same mobile approval view form, whatever the
                // instance's entity.
                instance.put("formId", "wf_approvalmobileview_bac");
                instance.put(SUBJECT, row.get(SUBJECT));
                // The same localized completed label is used for every row.
                instance.put("text", ResManager.loadKDString("已完成", "ProcessAssistantApplyedTasksCmd_1", "bos-wf-engine", new Object[0]));
                String url = MessageServiceUtil.buildWebPageUrlForMyApplyed((Long)row.get(PROCINSTID));
                instance.put("url", url);
                applyedInstances.add(instance);
            }
        }

        // The returned map is keyed by string ids, which is why the loop below converts each
        // initiator id with String.valueOf.
        Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);

        for (Map<String, Object> m : applyedInstances) {
            String initiatorId = String.valueOf(m.get(INITIATORID));
            // With no match, the entry gets no initiator, userImgUrl or openId keys.
            UserInfo userInfo = userInfos.get(initiatorId);
            if (userInfo != null) {
                m.put("initiator", userInfo.getName());
                m.put("userImgUrl", userInfo.getImgUrl());
                m.put("openId", userInfo.getOpenId());
            }
        }

        return applyedInstances;
    }

}
