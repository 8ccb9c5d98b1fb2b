/*
 * Stores and queries the history records of finished or ended workflow tasks, held in entity
 * wf_hitaskinst with its multilingual table t_wf_hitaskinst_l. It builds history entities from
 * runtime tasks, deletes them in a cascade (subtasks first, then their variables, comments,
 * attachments and identity links) and looks up single tasks by key, execution or process instance.
 * It also serves task-center lists, each paired with a count query: tasks a user handled, tasks in
 * a rule folder, tasks a user transferred and tasks handled by delegation. Most list methods send
 * raw SQL with TOP start+limit, cut the page out in memory and then overwrite display fields.
 * Caller-supplied filterSql placeholders are bound by paramsList, which is always appended after
 * the method's own fixed parameters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * 历史任务管理实现类
 */
public class HistoricTaskInstanceEntityManagerImpl extends AbstractEntityManager<HistoricTaskInstanceEntity> implements HistoricTaskInstanceEntityManager {

	public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		// The base entity manager keeps the engine configuration; managers such as the history
		// manager and the comment manager used below are reached through it.
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
		return HistoricTaskInstanceEntityImpl.class;
	}

    @Override
    public String getSelectFields() {
        // Comma-separated property list that findHistoricTaskByTaskDefKey and
        // findHistoricTasksByTaskDefKey select. Every name must be a property of wf_hitaskinst,
        // and adding a name here widens both of those queries.
        return "id,processInstanceId,processDefinitionId,endTime,billNo,durationInMillis,deleteReason,executionId,name,"
                + "parentTaskId,description,owner,assignee,taskDefinitionKey,formKey,priority,dueDate,claimTime,category,display,starterId,startName,"
                + "senderId,senderName,entityName,subject,assigneeId,ownerId,executionType,entityNumber,businessKey,yzjgroupid,processingPage,"
                + "processingMobilePage,handleState,delegationState,mobileFormKey,createDate,modifyDate,subactivityname,endtype,source,"
                + "participantName,validateoperation,groupnumber,realDurationInMillis,batchOp,billtype,biztraceno," + "orgunitid,orgviewid,sendernameformat,startnameformat,presentassignee";
    }

	@Override
	public HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution) {
		// Only builds the entity from the runtime task and its execution; nothing is saved here.
		return new HistoricTaskInstanceEntityImpl(task, execution);
	}

	@Override
	public void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId) {
		// Below the AUDIT history level this method does nothing. Each task found is removed
		// through delete(Long), so its subtasks and related records go with it.
		if (getHistoryManager().isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
			EntityQueryBuilder eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
			List<HistoricTaskInstanceEntity> taskInstances = findByQueryBuilder(eb);
			for (HistoricTaskInstanceEntity historicTaskInstanceEntity : taskInstances) {
				delete(historicTaskInstanceEntity.getId());
			}
		}
	}

	@Override
	public void delete(Long id) {

		// When history is disabled the call does nothing, and an id with no stored task is ignored
		// silently.
		if (getHistoryManager().isHistoryEnabled()) {
			HistoricTaskInstanceEntity historicTaskInstance = findById(id);
			if (historicTaskInstance != null) {
				// Child tasks are found through parentTaskId and deleted recursively before the
				// parent, so the deepest level is removed first.
				EntityQueryBuilder eb = createQueryBuilder().addFilter("parentTaskId",historicTaskInstance.getId());
				List<HistoricTaskInstanceEntity> subTasks = findByQueryBuilder(eb);
				for (HistoricTaskInstance subTask : subTasks) {
					delete(subTask.getId());
				}
				// Records keyed by this task id are removed before the task row itself, so no
				// variable, comment, attachment or identity link is left pointing at a deleted
				// task.
				getHistoricVariableInstanceEntityManager().deleteHistoricVariableInstancesByTaskId(id);
				getCommentEntityManager().deleteCommentsByTaskId(id);
				getHistoricAttachmentEntityManager().deleteAttachmentsByTaskId(id);
				getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(id);

				// Removes the entity loaded above, and only after all of its dependants are gone.
				delete(historicTaskInstance);
			}
		}
	}


	@Override
	public HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId) {
        // Both filters must match. No sort order is passed (null), so if one process instance
        // holds several tasks with this key, this code does not decide which one is returned.
        QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter[] qFilters = new QFilter[] { q1, q2 };
        return findOneByCondition(qFilters, getSelectFields(), null);
	}
	
	@Override
	public List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String businesskey) {
	    QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter q3 = new QFilter("businessKey", "=", businesskey);
        // Matches on process instance, task key and business key together, and sorts the newest
        // createdate first. For example, a node visited twice returns the later visit at index 0.
        QFilter[] qFilters = new QFilter[] { q2, q1, q3 };
        return findByQueryFilters(qFilters,getSelectFields(),"createdate desc");
	}

	@Override
	public HistoricTaskInstanceEntity findHistoricTaskInstanceByExecution(Long executionId) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("executionId",executionId);
		// Returns the first task of the execution, or null when there is none. No ordering is
		// applied, so with several tasks on one execution the choice is not fixed here.
		List<HistoricTaskInstanceEntity> list = findByQueryBuilder(eb);
		return (list != null && list.size() > 0 ? list.get(0) : null);
	}

	@Override
	public String getEntityName() {
		// Entity number of the history task store.
		return "wf_hitaskinst";
	}
	
	@Override
	public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit,
														String filterSql, List<Object> paramsList, String orderBy) {
		// Defaults the view to "pc". That makes the query below drop tasks whose end type is
		// "mobile".
		return getHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit, filterSql, "pc", paramsList, orderBy);
	}

	@Override
	public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql,String showType,List<Object> paramsList, String orderBy) {
        // The request language is bound as the locale of the _l join, and is also used to pick the
        // item out of the multilingual coordinate subject.
        String lang = RequestContext.get().getLang().toString();
		/* 构建sql界面上多语言的字段取值 */
        String endType="";
        // The excluded end type is the opposite of the view. A mobile view hides tasks ended on
        // pc, and a pc view hides tasks ended on mobile. Any other showType leaves endType empty,
        // so no end-type condition is added.
        if("mobile".equals(showType)){
            endType="pc";
        }else if("pc".equals(showType)){
            endType="mobile";
        }
		boolean flag = WfUtils.isEmpty(entityNumber);
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
		// Each getGeneralLangSQL call yields one select-list expression that reads a multilingual
		// column through master alias a or language alias b. The results are spliced into the SQL
		// below.
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSUBJECT", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FNAME", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias,"fpresentassignee",
                "presentassignee","presentassignee");
		// Starts from t_wf_hicomment, giving one row per non-suggestion comment the user left. A
		// task commented on several times can therefore appear several times. TOP start+limit
		// fetches just enough rows for the page: start 20 and limit 10 give TOP 30. Placeholders
		// in order are the locale, the user id, the excluded execution type, then billType and
		// entityNumber only when their clauses are added, then those in filterSql. The caller's
		// orderBy is applied before comment time descending.
		String sql = "SELECT top " + (start+limit) + " a.FID id,a.fbillno billno," + entityNameSQL +"," + senderNameFormatSQL + "," + startNameFormatSQL + "," +startNameSQL + ","
				+ "a.FSTARTERID initiatorId," + subjectSQL + ","
				+ "a.fprocessingmobilepage processingmobilepage,a.FPROCESSINGPAGE processingpage,a.FBUSINESSKEY businesskey,a.FBUSINESSKEY url,"
				+ "a.FHANDLESTATE handlestate,a.FCATEGORY category," + nameSQL + "," + senderNameSQL + ",a.FCREATEDATE createdate,"
				+ "a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId,d.ftype d_type,d.FTIME ENDTIME, " + presentAssigneeSQL + ",a.fendtime  FROM t_wf_hicomment d "
				+ "INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID "
				+ "INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? where d.FUSERID = ? "
				+ "and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = '1'"
                + (WfUtils.isEmpty(endType) ? "" : " AND a.fendtype != '" + endType + "' ")
				+ (WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype = ? ")
				+ (flag ? "" : "and a.fentitynumber=? ")
				+ (WfUtils.isNotEmpty(filterSql) ? " " + filterSql : " ")
				+ " order by " + (WfUtils.isEmpty(orderBy) ? "" : orderBy + ",") + " d.FTIME desc";

		// The parameters are bound by position, so this order must follow the placeholder order in
		// the SQL. Long.valueOf throws NumberFormatException when uid is not numeric.
		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(lang, Long.valueOf(uid), "byAuto"));
		if (!WfUtils.isEmpty(billType)) {
			params.add(billType);
		}
		if (!flag) {
			params.add(entityNumber);
		}
		params.addAll(paramsList);
       
		DynamicObjectCollection ret = null;

		// try-with-resources closes the DataSet even when the ORM conversion or the participant
		// lookup throws.
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql, params.toArray());) {
			ORM create = ORM.create();
			// Skips the first start rows of the TOP start+limit result and keeps at most limit
			// rows. With start 20 and limit 10, that means rows 20 to 29.
			ret = create.toPlainDynamicObjectCollection(ds,start,limit);
            List<Long> coordinateTaskIds = new ArrayList<>();
            // The display setting is read once and applies to every row.
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject d : ret) {
                // With the display setting on, a non-empty formatted name replaces the plain
                // starter or sender name.
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                    d.set("startname", d.get("startnameformat"));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                    d.set("sendername", d.get("sendernameformat"));
                }
				String category = d.getString("category");
				String pCaption = MessageServiceUtil.getPCCaption(d.getString("startname"), d.getString("entityname"));
				String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
				// Replaces the business key placeholder in url with a handled-task link. The
				// user-task-only flag is true only when category is non-empty and
				// instanceofUserTaskOnly accepts it.
				String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"), d.getString("processingmobilepage"), d.getLong("id"), "handled", d.getString("businesskey"),
						WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category), pCaption,mCaption);
                d.set("url", url);
                // For a coordinate comment, the handle state is forced to "handled" and the task
                // id is kept for the participant lookup that follows.
                if ("coordinate".equals(d.getString("d_type"))) {
                    d.set("HANDLESTATE", "handled");
                    coordinateTaskIds.add(d.getLong("id"));
                }
            }

            // 获取任务的征询状态
            QFilter q1 = new QFilter("type", "=", "coordinate");
            // Loads this user's coordinate participant records for the collected task ids, so each
            // matching row can show participant data.
            QFilter q2 = new QFilter("taskid", "in", coordinateTaskIds);
            QFilter q3 = new QFilter("userid", "=", Long.valueOf(uid));
            DynamicObject[] hiparticipants = BusinessDataServiceHelper.load("wf_hiparticipant", "id,taskid,createdate,currentsubject", new QFilter[] { q1, q2, q3 });
            if (hiparticipants != null && hiparticipants.length > 0) {
                // Keyed by task id as a string. If one task has several records, the last one
                // loaded wins.
                Map<String, DynamicObject> coordinateTaskInfos = new HashMap<>(hiparticipants.length);
                for (DynamicObject hiparticipant : hiparticipants) {
                    coordinateTaskInfos.put(hiparticipant.getString("taskid"), hiparticipant);
                }
                for (DynamicObject d : ret) {
                    // A matching row takes the participant's createdate in place of the task's. It
                    // also gets currentsubject, but only when the localized item for the request
                    // language is non-empty.
                    if (coordinateTaskInfos.get(d.getString("id")) != null) {
                        d.set("createdate", coordinateTaskInfos.get(d.getString("id")).get("createdate"));
                        Object currentsubject = coordinateTaskInfos.get(d.getString("id")).get("currentsubject");
                        if (currentsubject != null &&
                                WfUtils.isNotEmpty((ILocaleString)currentsubject) && WfUtils.isNotEmpty(((ILocaleString)currentsubject).getItem(lang))) {
                            d.set("currentsubject", ((ILocaleString)currentsubject).getItem(lang));
                        }
                    }
                }
            }
		}
		return ret;
	}

	@Override
	public long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql,List<Object> paramsList) {
        // Counts joined comment rows, not distinct tasks, under the same user, execution type,
        // suggestion and display rules as the list. The end-type condition here is fixed to
        // excluding "mobile".
        String lang = RequestContext.get().getLang().toString();

        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from t_wf_hicomment d ")
                .append("INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID ")
                .append("INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID ")
                .append("where d.fuserid=? and a.fexecutiontype != ? and d.ftype != 'suggestion' ")
                .append("and b.flocaleid = ? and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        // The entityNumber clause is appended before the billType clause. The parameter list below
        // must add them in that same order, which is the reverse of the order the list query uses.
        sql.append(WfUtils.isEmpty(entityNumber) ? " " : "and a.fentitynumber=? ");
        sql.append(WfUtils.isEmpty(billType) ? " " : "and a.fbilltype=? ");
        sql.append(WfUtils.isEmpty(filterSql) ? "" : filterSql);

        List<Object> params = new ArrayList<>();
        // The fixed parameters run user id, "byAuto", locale, then entityNumber when present. This
        // order matches the placeholders above.
        if (WfUtils.isEmpty(entityNumber)) {
            params.addAll(Arrays.asList(Long.valueOf(uid), "byAuto", lang));
        } else {
            params.addAll(Arrays.asList(Long.valueOf(uid), "byAuto", lang, entityNumber));
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        params.addAll(paramsList);
        long count = 0;

        // If the query returns no row, count stays 0.
        try (DataSet ds = DB.queryDataSet("WFTASK.hitasksCount", DBRoute.workflow, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }
		return count;
	}

	@Override
	public DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        // The language is bound twice, once for each multilingual join.
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String participantTableAlias = "d";
        String participantMultiLangTableAlias = "f";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSUBJECT", "SUBJECT", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FNAME", "NAME", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias,"fpresentassignee",
                "presentassignee","presentassignee");
        // currentsubject is read from the participant tables, through aliases d (participant) and
        // f (its language rows).
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiparticipant", participantTableAlias, participantMultiLangTableAlias,"fcurrentsubject",
                "currentsubject","currentsubject");
        // Lists finished tasks linked to the given rule through t_wf_rtrelation.FRULEID. It
        // excludes byAuto and skip executions and tasks ended on mobile. The language join also
        // requires a non-zero assignee; otherwise the multilingual columns come back null.
        // Placeholders in order are the locale for b, the current user for d, the locale for f,
        // the folder id, then those in filterSql. The caller's orderBy runs before id descending.
        String sql = new StringBuilder().append("SELECT top ").append(start+limit)
                .append(" a.FID id,a.fbillno billno,").append(entityNameSQL)
                .append(",").append(startNameSQL)
                .append(",").append(subjectSQL)
                .append(",").append(nameSQL).append(",a.FHANDLESTATE handlestate,")
                .append(senderNameSQL)
                .append(",").append(senderNameFormatSQL)
                .append(",").append(startNameFormatSQL)
                .append(",a.FCREATEDATE createdate,")
                .append(presentAssigneeSQL)
                .append(",a.FENDTIME endtime,")
                .append(currentSubjectSQL)
                .append(" FROM t_wf_hitaskinst a LEFT JOIN t_wf_hitaskinst_l b ON a.FID = b.FID and b.FLOCALEID = ? AND a.FASSIGNEEID != 0 ")
                .append("LEFT JOIN t_wf_rtrelation c ON c.FTASKID = a.FID ")
                .append("left join t_wf_hiparticipant d on a.fid=d.ftaskid and d.fuserid = ? ")
                .append("left join t_wf_hiparticipant_l f on d.fid=f.fid and f.FLOCALEID = ? ")
                .append("WHERE ").append(" a.FEXECUTIONTYPE not in (")
                .append("'").append("byAuto")
                .append("'").append(",").append("'")
                .append("skip").append("'").append(")")
                .append(" and c.FRULEID = ? AND a.FENDTIME is not null AND a.fendtype != 'mobile'")
            .append(WfUtils.isNotEmpty(filterSql) ? " "+filterSql :" ")
            .append("ORDER BY ").append((WfUtils.isEmpty(orderBy) ? "" : orderBy + ","))
                .append("a.FID DESC").toString();

        List<Object> params = new ArrayList<>();
        // The user comes from the request context, not from a parameter, so the participant join
        // always reflects the caller's own records.
        params.addAll(Arrays.asList(lang, Long.parseLong(RequestContext.get().getUserId()), lang, folderId));
		params.addAll(paramsList);

		DynamicObjectCollection ret = null;
		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData",
				DBRoute.workflow, sql, params.toArray())) {
			ORM create = ORM.create();
			// Trims the TOP start+limit result to the requested page.
			ret = create.toPlainDynamicObjectCollection(ds,start,limit);
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject dynamicObject : ret) {
                // A formatted starter name replaces the plain one only when the display setting is
                // on.
                if (null != dynamicObject && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("startnameformat"))) {
                    dynamicObject.set("startname", dynamicObject.getString("startnameformat"));
                }
                if (null != dynamicObject && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("sendernameformat"))) {
                    dynamicObject.set("sendername", dynamicObject.getString("sendernameformat"));
                }
                // A non-empty subject from the current user's participant record overrides the
                // task subject, whatever the display setting.
                if (null != dynamicObject && WfUtils.isNotEmpty(dynamicObject.getString("currentsubject"))) {
                    dynamicObject.set("subject", dynamicObject.getString("currentsubject"));
                }
            }
		}
        return ret;
	}

	@Override
	public long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
        String lang = RequestContext.get().getLang().toString();
        // Counts finished folder tasks that were not ended on mobile. The placeholders are the
        // folder id and then the locale, so filterSql placeholders follow these two. The count
        // query does not filter on execution type and does not join participants.
        String sql = "SELECT count(1) count FROM t_wf_hitaskinst a LEFT JOIN t_wf_rtrelation c ON c.FTASKID = a.FID LEFT JOIN t_wf_hitaskinst_l b ON a.FID = b.FID WHERE c.FRULEID = ? and b.FLOCALEID = ? AND a.fendtype != 'mobile' " + (WfUtils.isNotEmpty(filterSql) ? " "+filterSql :" ") + "AND a.FENDTIME is not null ";

        List<Object> params = new ArrayList<>();
        params.addAll(Arrays.asList(folderId, lang));
		params.addAll(paramsList);
		long count = 0;

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData",
				DBRoute.workflow, sql, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				// The count stays 0 when no row comes back.
				count = row.getLong("count");
			}
		}
		return count;
	}
	
	@Override
	public HistoricTaskInstanceEntity findTaskByProcInstIdAndTaskDefKeyAndUserId(Long processInstanceId, String taskDefinitionKey, Long userId) {
	    HistoricTaskInstanceEntity taskEntity = null;
        // Without a user, the task is matched on process instance and task key only. With a user,
        // the raw SQL below also requires a participant row for that user.
        if(null == userId) {
            EntityQueryBuilder eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId).addFilter("taskDefinitionKey", taskDefinitionKey);
            taskEntity = findOneByCondition(eb);
        }else {
            // The selected columns become the returned entity through findDBOneByCondition.
            // Columns left out of this list will not be filled on the result.
            String sql = "SELECT t_wf_hitaskinst.ftaskdefkey ftaskdefid,t_wf_hitaskinst.fentitynumber,t_wf_hitaskinst.fbusinesskey,t_wf_hitaskinst.fexecutionid," + 
                    "t_wf_hitaskinst.fformkey,t_wf_hitaskinst.fmobileformkey,t_wf_hitaskinst.fid,t_wf_hitaskinst.fprocessingpage,t_wf_hitaskinst.fprocinstid,t_wf_hitaskinst.fprocdefid" + 
                    " ,t_wf_hitaskinst.fcreatedate" + 
                    " ,t_wf_hitaskinst.fstarterid" + 
                    " ,t_wf_hitaskinst_l.fentityname" + 
                    " ,t_wf_hitaskinst_l.fsubject" + 
                    " ,t_wf_hitaskinst.fparenttaskid" + 
                    " , t_wf_hitaskinst.fdeletereason" + 
                    " FROM t_wf_hitaskinst inner join t_wf_hitaskinst_l on t_wf_hitaskinst.fid=t_wf_hitaskinst_l.fid inner join "
                    + "t_wf_hiparticipant on t_wf_hitaskinst.fid=t_wf_hiparticipant.ftaskid where t_wf_hitaskinst.fprocinstid = ? "
                    + "and t_wf_hitaskinst.ftaskdefkey =? and t_wf_hiparticipant.fuserid =? ";
            // The order must match the three placeholders: process instance, task key, user.
            Object[] params = new Object[] {processInstanceId,taskDefinitionKey,userId};
            taskEntity = findDBOneByCondition(sql, params);
        }
        
        return taskEntity;
	}

	@Override
	public DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FSUBJECT", "SUBJECT", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "FNAME", "NAME", "name");
        // Unlike the other lists, this sender-name expression reads column fassignee.
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fassignee", "sendername", "assignee");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias,"fpresentassignee",
                "presentassignee","presentassignee");
        // Joins t_wf_taskhandlelog, so there is one row per transfer log entry. That means the
        // task was finished and handled by hand, the user owned the entry, and it was not an admin
        // forward. A task transferred several times appears several times. createdate here is the
        // log's time. Placeholders are the locale, the owner id, then those in filterSql.
        String sql = "SELECT top " + (start+limit) + " a.FID id,a.fbillno billno,a.FHANDLESTATE handlestate," + entityNameSQL +"," + startNameSQL + "," + senderNameFormatSQL + "," + startNameFormatSQL + "," + subjectSQL + ","
                     + nameSQL + ","+senderNameSQL+"," + presentAssigneeSQL + ",a.FENDTIME endtime,c.ftype type,c.FCREATEDATE createdate "
                     +"FROM t_wf_hitaskinst a LEFT JOIN t_wf_hitaskinst_l b ON a.FID = b.FID and b.FLOCALEID = ? "
                     +"LEFT JOIN t_wf_taskhandlelog c ON c.FTASKID = a.FID "
                     +"WHERE c.FOWNERID = ?  AND a.FENDTIME is not null AND a.fendtype != 'mobile' AND c.fisadminforward = '0' AND c.FTYPE = 'transfer' AND a.fexecutionType = 'byHand' "
                     + (WfUtils.isNotEmpty(filterSql) ? filterSql :" ")+" ORDER BY "+(WfUtils.isEmpty(orderBy) ? "" : orderBy+",")+" a.FID DESC";
        
        List<Object> params = new ArrayList<>();
        // Long.parseLong throws NumberFormatException when uid is not numeric.
        params.addAll(Arrays.asList(lang, Long.parseLong(uid)));
		params.addAll(paramsList);
		DynamicObjectCollection ret = null;
		
		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql, params.toArray())) {
			ORM create = ORM.create();
			ret = create.toPlainDynamicObjectCollection(ds,start,limit);
			// An empty page comes back as is, without deduplication or the participant lookup.
			if (ret == null || ret.size() == 0) {
				return ret;
			}
			
			DynamicObjectCollection col = new DynamicObjectCollection();
			// p maps each task id to its index in col, so the page is reduced to one row per task
			// and keeps the latest log entry. For example, rows for task 7 logged at 09:00 and
			// then 10:00 leave the 10:00 row in col. Deduplication runs after paging, so a page
			// can hold fewer than limit rows.
			Map<Long, Object> p = new HashMap<>();
			DynamicObject dyObject = null;
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            // 获取任务ID
            List<Long> coordinateTaskIds =  new ArrayList<>(ret.size());
			for (int i = 0; i < ret.size(); i++) {
				dyObject = ret.get(i);
				Long taskId = dyObject.getLong("id");
				Object indexTemp = p.get(taskId);
                String senderNameFormat = dyObject.getString("sendernameformat");
                String startNameFormat = dyObject.getString("startnameformat");
                if (isDisplaySetting && WfUtils.isNotEmpty(senderNameFormat)) {
                    dyObject.set("sendername", senderNameFormat);
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                    dyObject.set("startname", startNameFormat);
                }
                if (indexTemp != null) {
                    Date dateOfCurrent = dyObject.getDate("createdate");
                    // The stored index is turned back into an Integer through its string form.
                    Integer index = Integer.valueOf(String.valueOf(p.get(taskId)));
                    Date dateInMap = col.get(index).getDate("createdate");
                    if (dateOfCurrent.after(dateInMap)) {
                        col.set(index.intValue(), dyObject);
                    }
                } else {
                    col.add(dyObject);
                    p.put(taskId, col.size() - 1);
                }
                if ("coordinate".equals(dyObject.get("type"))) {
                    coordinateTaskIds.add(taskId);
                }
            }
			
            // 获取任务的征询状态
            QFilter q1 = new QFilter("type", "=", "coordinate");
            // Same coordinate participant lookup as the handled list, but it loads only the
            // subject.
            QFilter q2 = new QFilter("taskid", "in", coordinateTaskIds);
            QFilter q3 = new QFilter("userid", "=", Long.valueOf(uid));
            DynamicObject[] hiparticipants = BusinessDataServiceHelper.load("wf_hiparticipant", "id,taskid,currentsubject", new QFilter[] { q1, q2, q3 });
            if (hiparticipants != null && hiparticipants.length > 0) {
                Map<String, DynamicObject> coordinateTaskInfos = new HashMap<>(hiparticipants.length);
                for (DynamicObject hiparticipant : hiparticipants) {
                    coordinateTaskInfos.put(hiparticipant.getString("taskid"), hiparticipant);
                }
                // This updates rows in ret. col holds the same row objects, so the returned rows
                // see the changes.
                for (DynamicObject d : ret) {
                    if (coordinateTaskInfos.get(d.getString("id")) != null) {
                        Object currentsubject = coordinateTaskInfos.get(d.getString("id")).get("currentsubject");
                        if (currentsubject != null &&
                                WfUtils.isNotEmpty((ILocaleString)currentsubject) && WfUtils.isNotEmpty(((ILocaleString)currentsubject).getItem(lang))) {
                            d.set("currentsubject", ((ILocaleString)currentsubject).getItem(lang));
                        }
                    }
                }
            }
			
			// Returns the deduplicated collection, not the raw page.
			return col;
		}
	}

	@Override
	public int getTransferHandledTaskCount(String uid, String filterSql, List<Object> paramsList) {
        String lang = RequestContext.get().getLang().toString();
        // The IN subquery counts each task once, however many transfer entries it has. The
        // placeholders are the owner id and then the locale.
        String sql = "select count(*) count from t_wf_hitaskinst a left join t_wf_hitaskinst_l b on a.fid = b.fid "
                      +"WHERE a.fid in (SELECT ftaskId FROM t_wf_taskhandlelog WHERE FOWNERID = ? AND fisadminforward = '0' AND FTYPE = 'transfer' ) "
                      +"and b.FLOCALEID = ? and FENDTIME is not null AND a.fendtype != 'mobile' and a.fexecutionType = 'byHand' "
                      + (WfUtils.isNotEmpty(filterSql) ? filterSql :" ");
        List<Object> params = new ArrayList<>();
        params.addAll(Arrays.asList(Long.valueOf(uid), lang));
		params.addAll(paramsList);
		int count = 0;

		try (DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				// Read as an int, in line with the method's return type.
				count = row.getInteger("count");
			}
		}

		return count;
	}

	@Override
	public DynamicObjectCollection getDelegateHandledTask(int start, int limit, List<QFilter> qFilters, String orderby) {
		// Filters are split by source. One list narrows the wf_hitaskinst query, the other narrows
		// the wf_hiparticipant query, and whereBuilder holds one expression that is applied again
		// to the joined rows.
		List<QFilter> taskQFilters = new ArrayList<>();
		List<QFilter> participantQFilters = new ArrayList<>();
		
		StringBuilder whereBuilder = new StringBuilder();
		Map<String, Object> whereParam = new HashMap<>();
		
		// The common conditions must go in first. whereBuilder has to start with a complete
		// condition, because every caller filter is then appended as " and ...".
		wrapCommonQFiter(taskQFilters, participantQFilters, whereBuilder);
		
		splitQFilters(qFilters, taskQFilters, participantQFilters, whereBuilder, whereParam);
		
		QFilter[] filters1 = taskQFilters.toArray(new QFilter[taskQFilters.size()]);
		String taskFields = "id,billno,entityname,startname,startnameformat,subject,handlestate,name,sendername,sendernameformat,presentassignee,"
				+ "endtype,executiontype";
		String participantFields = "taskid,createdate,endtime,username trustee,usernameformatter,ownerid,delegateid,type";
		// Each query gets its own algo key from createAlgoKey.
		DataSet hitaskDataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_hitaskinst", taskFields, filters1, null);

		QFilter[] filters2 = participantQFilters.toArray(new QFilter[participantQFilters.size()]);
		DataSet hiparticipantDataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_hiparticipant", participantFields, filters2, null);

		// Without an order, the newest participant end time comes first. endtime in the joined row
		// comes from the participant fields, because the task field list has none.
		if (WfUtils.isEmpty(orderby)) {
			orderby = "endtime desc";
		}

		DataSet dataSet = null;
		// A LEFT JOIN on task id keeps every task field and adds the participant fields. The
		// named-parameter where clause runs after the join, then the sort, then limit(start,
		// limit). The page is cut here, not in the ORM call.
		dataSet = hitaskDataSet.join(hiparticipantDataSet, JoinType.LEFT)
						   .on("id", "taskid")
						   .select(taskFields.split(","), "taskid,createdate,endtime,trustee,usernameformatter,ownerid,delegateid,type".split(",")).finish()
						   .where(whereBuilder.toString(), whereParam)
						   .orderBy(new String[] {orderby})
    					   .limit(start, limit);

		try {
			// No start or limit is passed, because the joined DataSet is already limited to the
			// page.
			DynamicObjectCollection resultDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
			for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
                if (null != resultDynamicObject && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                    resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
                }
                // A trustee's formatted name replaces the plain name unless it is empty or the
                // literal "false". The same rule then applies to the sender.
                if (null != resultDynamicObject && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("usernameformatter")) && !"false".equals(resultDynamicObject.getString("usernameformatter"))) {
                    resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
                }
                if (null != resultDynamicObject && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("sendernameformat")) && !"false".equals(resultDynamicObject.getString("sendernameformat"))) {
                    resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
                }
            }
			return resultDynamicObjectCollection;
		} finally {
			// Closes the joined DataSet even when conversion throws.
			dataSet.close();
		}


	}

	@Override
	public int getDelegateHandledTaskCount(List<QFilter> qFilters) {
		// Builds the same two filtered queries and the same join and where clause as
		// getDelegateHandledTask, but without sort or limit, so the count covers every matching
		// row.
		List<QFilter> taskQFilters = new ArrayList<>();
		List<QFilter> participantQFilters = new ArrayList<>();
		
		StringBuilder whereBuilder = new StringBuilder();
		Map<String, Object> whereParam = new HashMap<>();
		
		wrapCommonQFiter(taskQFilters, participantQFilters, whereBuilder);
		
		splitQFilters(qFilters, taskQFilters, participantQFilters, whereBuilder, whereParam);
		
		QFilter[] filters1 = taskQFilters.toArray(new QFilter[taskQFilters.size()]);
		String taskFields = "id,billno,entityname,startname,startnameformat,subject,handlestate,name,sendername,sendernameformat,presentassignee,"
				+ "endtype,executiontype";
		String participantFields = "taskid,createdate,endtime,username trustee,usernameformatter,ownerid,delegateid,type";
		DataSet hitaskDataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_hitaskinst", taskFields, filters1, null);

		QFilter[] filters2 = participantQFilters.toArray(new QFilter[participantQFilters.size()]);
		DataSet hiparticipantDataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_hiparticipant", participantFields, filters2, null);

		DataSet dataSet = hitaskDataSet.join(hiparticipantDataSet, JoinType.LEFT).on("id", "taskid")
					.select(taskFields.split(","), "taskid,createdate,endtime,trustee,usernameformatter,ownerid,delegateid,type"
							.split(",")).finish().where(whereBuilder.toString(), whereParam);
		
		try {
			// Counts the id column of the joined rows, with true passed as the second argument.
			return dataSet.count("id", true);
		} finally {
			dataSet.close();
		}
	}
	
    /**
     * Each base rule is added twice: as QFilters to narrow each source query, and as text in
     * whereBuilder to be applied after the join. After the LEFT JOIN, tasks with no matching
     * participant carry null participant columns. The repeated where clause, for example "endtime
     * is not null", then drops them.
     */
    private void wrapCommonQFiter(List<QFilter> taskQFilters, List<QFilter> participantQFilters, StringBuilder whereBuilder) {
        taskQFilters.add(new QFilter("endtype", "!=", "mobile")); 
        taskQFilters.add(new QFilter("executiontype", "=", "byHand"));
        participantQFilters.add(new QFilter("endtime", "is not null", null));
        // A delegate id of 0 means no delegate, so only delegated participant rows remain.
        participantQFilters.add(new QFilter("delegateid", "!=", Integer.valueOf(0)));
        participantQFilters.add(new QFilter("type", "=", "participant"));
        whereBuilder.append("endtype != 'mobile' and executiontype = 'byHand' and endtime is not null and delegateid != 0 and type = 'participant' ");
    }
	
	/**
	 * porpertiesImmaping routes a filter to the source query that has its property. A filter on
	 * any other property narrows neither source query, but still goes into the joined where
	 * clause.
	 */
	private String splitQFilters(List<QFilter> qFilters, List<QFilter> taskQFilters, List<QFilter> participantQFilters, StringBuilder whereBuilder,
		Map<String, Object> whereParam) {
		Map<String, String> porpertiesImmaping = new HashMap<>();
		porpertiesImmaping.put("id", "hitaskinst");
		porpertiesImmaping.put("endtime", "hitaskinst");
		porpertiesImmaping.put("billno", "hitaskinst");
		porpertiesImmaping.put("entityNumber", "hitaskinst");
		porpertiesImmaping.put("handlestate", "hitaskinst");
		porpertiesImmaping.put("presentassignee", "hitaskinst");
		porpertiesImmaping.put("subject", "hitaskinst");
		porpertiesImmaping.put("entityname", "hitaskinst");
		porpertiesImmaping.put("startname", "hitaskinst");
		porpertiesImmaping.put("sendername", "hitaskinst");
		porpertiesImmaping.put("name", "hitaskinst");
		porpertiesImmaping.put("usernameformatter", "hiparticipant");
		porpertiesImmaping.put("createdate", "hiparticipant");
		porpertiesImmaping.put("ownerid", "hiparticipant");
		
		if (qFilters != null && !qFilters.isEmpty()) {
			for (int i = 0; i < qFilters.size(); i++) {
				QFilter filter = qFilters.get(i);
				// Every filter reaches getWhereCondition, whether or not its property was mapped
				// to a source.
				String entity = porpertiesImmaping.get(filter.getProperty());
				if ("hitaskinst".equals(entity)) {
					taskQFilters.add(filter);	
				} else if ("hiparticipant".equals(entity)) {
					participantQFilters.add(filter);
				}
				getWhereCondition(filter, whereBuilder, whereParam);
			}
		}
		
		return whereBuilder.toString();
    }
	
	/**
	 * Date filters become named parameters. With an empty map, a createdate ">=" filter appends "
	 * and createdate >= var1" and binds var1. Its first nested filter, if any, becomes var2.
	 * Nested filters after the first are not carried over. Filters without a Date value are
	 * appended through their own toString.
	 */
	private void getWhereCondition(QFilter filter, StringBuilder whereBuilder, Map<String, Object> whereParam) {
		if (filter == null) {
			return;
		}

		if (filter.getValue() instanceof Date) {
			// The name comes from the current map size, so names stay unique across all filters
			// added to the same map.
			String paramName = "var" + (whereParam.size() + 1);
			whereBuilder.append(" and").append(" ").append(filter.getProperty()).append(" ").append(filter.getCP())
					.append(" ").append(paramName);
			whereParam.put(paramName, filter.getValue());
			if (filter.getNests(Boolean.TRUE).size() > 0) {
				QFilter f1 = filter.getNests(Boolean.TRUE).get(0).getFilter();
				String nestedParamName = "var" + (whereParam.size() + 1);
				whereBuilder.append(" and").append(" ").append(f1.getProperty()).append(" ").append(f1.getCP())
						.append(" ").append(nestedParamName);
				whereParam.put(nestedParamName, f1.getValue());
			}
		} else {
			String f = filter.toString();
			whereBuilder.append(" and ").append(f);
		}
	}
	
    @Override
	public List<Map<String, Object>> getEntityByUser(Long userId) {
		// Lists distinct entity, business key and bill type values of finished, displayed tasks
		// the user was assignee of. The filter excludes tasks ended on "pc".
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", "a", "b", "fentityName", "entityname", "entityname");
		String sql = "SELECT distinct " + entityNameSQL + ",a.FENTITYNUMBER entitynumber, a.fbusinesskey businesskey, "
				+ "a.fbilltype billtype from t_wf_hitaskinst a INNER JOIN t_wf_hitaskinst_l b on a.FID = b.FID "
				+ "where a.FASSIGNEEID=? AND a.FENDTIME is not null and a.FISDISPLAY = ? AND a.fendtype != 'pc' AND b.FLOCALEID =? ";
       
		// Bound in placeholder order: assignee id, the display flag "1", then the request locale.
		Object[] params = { userId, "1", RequestContext.get().getLang().toString() };
        return WfUtils.getEntityProperties(sql, params);
	}

	@Override
	public HistoricTaskInstanceEntity findEntityForMyInitiation(Long processInstanceId) {
		// Returns the most recently created task of the process instance, or null when it has
		// none.
		EntityQueryBuilder queryBuilder = createQueryBuilder().addFilter("processInstanceId", processInstanceId).orderBy("createDate desc");
		List<HistoricTaskInstanceEntity> entities = findByQueryBuilder(queryBuilder);
        if(null == entities || 0 == entities.size()) {
            return null;
        }
		return entities.get(0);
	}

	@Override
	public List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId) {
		// Finds tasks of the process whose participant rows point at taskId as their composite
		// task. The ftaskid>0 condition skips participant rows with no task. A task with several
		// such participant rows is returned once per row.
		String sql = "SELECT a.FTASKDEFKEY, a.fid, a.FFORMKEY, a.FCATEGORY, a.FMOBILEFORMKEY, a.FENDTIME, a.fprocinstid  FROM t_wf_hitaskinst a inner join t_wf_hiparticipant b on a.fid=b.ftaskid "
				+ " where a.fprocinstid = ? and b.ftaskid>0 and b.fcompositetaskid =? ";
       
		// The order must match the placeholders: process instance first, then the composite task
		// id.
		Object[] params = { processInstanceId, taskId };
		return findEntityBySQLFilter(sql, params);
	}

    @Override
    public List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long procInstanceId, Long parentTaskId) {
        QFilter proInst = new QFilter("processInstanceId", "=", procInstanceId);
        QFilter parent = new QFilter("parentTaskId", "=", parentTaskId);
        // Only child tasks that have an end time, meaning finished ones, are returned.
        QFilter endtime = new QFilter("endTime", "is not null", null);
        QFilter[] fs = new QFilter[] {proInst, parent, endtime};
        return findByQueryFilters(fs);
    }

	@Override
	public DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();

        /* 构建sql界面上多语言的字段取值 */
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsubject", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fname", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");
        
        StringBuilder sql = new StringBuilder();
        // DISTINCT applies to the whole selected row, and that row includes the delegate id. A
        // task delegated to two people therefore appears twice. TOP start+limit fetches enough
        // rows for the page, which is trimmed after the query.
        sql.append("select distinct top ").append(start + limit)
           .append(" a.fid id,a.fbillno billno,").append(entityNameSQL).append(",");
        sql.append(startNameSQL).append(",").append(subjectSQL).append(",").append("a.fhandlestate handlestate,");
        sql.append(nameSQL).append(",").append(senderNameSQL).append(",").append("a.fcreatedate createdate ").append(", ")
           .append("c.fdelegateid delegateid ");
        sql.append("from t_wf_hitaskinst a left join t_wf_hitaskinst_l b on a.fid = b.fid ");
        sql.append("left join t_wf_hiparticipant c on a.fid = c.ftaskid ");
        // Placeholders are the excluded execution type "byAuto", the locale, then those in
        // filterSql.
        sql.append(" where a.fexecutiontype != ? and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        sql.append("and b.flocaleid = ? and c.fdelegateid != 0 ");

        if (!WfUtils.isEmpty(filterSql)) {
        	sql.append(filterSql).append(" ");
        }
        
        // Without a caller order, the newest task creation comes first. A caller order replaces
        // the default entirely.
        if (WfUtils.isEmpty(orderBy)) {
        	sql.append(" order by a.fcreatedate desc");
        } else {
        	sql.append(" order by ").append(orderBy);
        }

        List<Object> params = new ArrayList<>();
        params.add("byAuto");
        params.add(lang);
        params.addAll(paramsList);
        
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray())) {
			ORM create = ORM.create();
			// Skips start rows and keeps at most limit.
			return create.toPlainDynamicObjectCollection(ds, start, limit);
		}
	}

	@Override
	public long getDelegateTasksDataCount(String filterSql, List<Object> paramsList) {
		String lang = RequestContext.get().getLang().toString();
        StringBuilder sql = new StringBuilder();
        // Counts distinct task ids. Each task counts once, even when several delegate rows make it
        // appear more than once in the list.
        sql.append("select count(distinct a.fid) count from t_wf_hitaskinst a ");
        sql.append("left join t_wf_hitaskinst_l b on a.fid = b.fid ");
        sql.append("left join t_wf_hiparticipant c on a.fid = c.ftaskid ");
        sql.append("where a.fexecutiontype != ? and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        sql.append("and b.flocaleid = ? and c.fdelegateid != 0 ");
        sql.append(WfUtils.isEmpty(filterSql) ? "" : filterSql);
        List<Object> params = new ArrayList<>();
        // The parameter order matches the list query: "byAuto", the locale, then the caller's
        // values.
        params.add("byAuto");
        params.add(lang);
        params.addAll(paramsList);
        long count = 0;

        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
            params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                // If the query returns no row, count stays 0.
                count = iter.next().getLong("count");
            }
        }
		return count;
	}

}
