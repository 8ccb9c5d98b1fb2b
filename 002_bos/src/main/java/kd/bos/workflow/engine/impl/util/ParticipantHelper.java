/*
 * Formats task participants' names for display in every supported language and reads who took part
 * in earlier tasks. getParticipantDisplayInfo loads the user row from bos_user, finds the node's
 * display setting through ProcessDefinitionUtil.getFlowElement, and asks ExpressionCalculatorUtil
 * for one value per language. getUserNameFormatValue calls it once per user and joins the results.
 * The remaining methods read stored data instead: formatted names kept on historic identity links,
 * and the participants of a node's latest historic task. The only shared state is the constant
 * list of user fields.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * How participants of tasks are shown: their names formatted by the node's display setting, in
 * every supported language, and who handled a node before.
 */
public class ParticipantHelper {

    /**
     * The user columns queried by getParticipantDisplayInfo; the whole row is handed to
     * ExpressionCalculatorUtil.getParticipantDisplayValue.
     */
    private static final String USER_FIELDS = "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email";

    private ParticipantHelper() {
    }

    /** The user's name as the task's node shows participants, in every supported language. */
    public static ILocaleString getParticipantDisplayInfo(TaskEntity task, Long userId) {
        ILocaleString ret = new LocaleString();
        // An empty locale string, never null, comes back for a missing task, user id or user row,
        // so getUserNameFormatValue can read its items without a null check.
        if (task == null || userId == null) {
            return ret;
        }
        // One query per call, so getUserNameFormatValue runs one query for each user id.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", USER_FIELDS, new QFilter[] { new QFilter("id", "=", userId) });
        if (user == null) {
            return ret;
        }
        // Looked up once, outside the language loop; null when the node is not a user task or has
        // no participant setting.
        String displayInfo = getDisplayInfo(task);
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (Lang lang : WfUtils.getSupportLangs()) {
            Object value = ExpressionCalculatorUtil.getParticipantDisplayValue(user, task, lang.name(), displayInfo,
                    task.getEntityNumber(), task.getBusinessKey(), isDisplaySetting);
            // Languages without a value stay unset instead of holding an empty string.
            if (value != null) {
                ret.setItem(lang.name(), value.toString());
            }
        }
        return ret;
    }

    /** The users' display names, joined with "," per language. */
    public static ILocaleString getUserNameFormatValue(TaskEntity task, java.util.Collection<Long> userIds) {
        ILocaleString ret = new LocaleString();
        if (userIds == null) {
            return ret;
        }
        // Example: users 1 and 2 with zh_CN names "A" and "B" give "A,B". A user without a value
        // in some language is skipped for that language only, so no ",," appears. Duplicate ids
        // are repeated in the text.
        for (Long userId : userIds) {
            ILocaleString name = getParticipantDisplayInfo(task, userId);
            for (Lang lang : WfUtils.getSupportLangs()) {
                String value = name.get(lang.name());
                if (value == null) {
                    continue;
                }
                String joined = ret.get(lang.name());
                // The first value of a language has nothing before it, so no leading comma is
                // added.
                ret.setItem(lang.name(), WfUtils.isEmpty(joined) ? value : joined + "," + value);
            }
        }
        return ret;
    }

    private static String getDisplayInfo(TaskEntity task) {
        // Runs a model lookup command, opening one when no command is running.
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                task.getTaskDefinitionKey());
        if (element instanceof UserTask && ((UserTask) element).getParticipant() != null) {
            return ((UserTask) element).getParticipant().getDisplayInfo();
        }
        return null;
    }

    /** The user's participant row of a task in the given entity, with the given fields. */
    public static DynamicObject getUserNameFormatByDynamicObject(Long userId, Long taskId, String entityNumber, String fields,
            QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        // The user and task filters are always applied; the extra filters can only narrow the row
        // further.
        all.add(new QFilter("userid", "=", userId));
        all.add(new QFilter("taskid", "=", taskId));
        if (filters != null) {
            for (QFilter filter : filters) {
                all.add(filter);
            }
        }
        return BusinessDataServiceHelper.loadSingle(entityNumber, fields, all.toArray(new QFilter[0]));
    }

    /** The formatted name the user had as a participant of the (historic) task. */
    public static ILocaleString getUserNameFormatByHiIdent(CommandContext commandContext, Long userId, Long taskId) {
        // Null rather than an empty locale string, so callers must check before use.
        if (userId == null || taskId == null) {
            return null;
        }
        List<HistoricIdentityLinkEntity> links = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId) });
        // Links with an empty formatter are skipped; the first non-empty one wins, so null means
        // no link of the task and user has one.
        for (HistoricIdentityLinkEntity link : links) {
            if (WfUtils.isNotEmpty(link.getUserNameFormatter())) {
                return link.getUserNameFormatter();
            }
        }
        return null;
    }

    /** The formatted name when there is one, else the plain name. */
    public static ILocaleString getUserName(ILocaleString userName, ILocaleString userNameFormat) {
        // Example: an empty formatted name falls back to the plain name.
        return WfUtils.isNotEmpty(userNameFormat) ? userNameFormat : userName;
    }

    /**
     * The same fallback for plain strings.
     */
    public static String getUserName(String userName, String userNameFormat) {
        return WfUtils.isNotEmpty(userNameFormat) ? userNameFormat : userName;
    }

    /**
     * The users who handled the node last time: the participants of the latest historic task of
     * the node in the instance.
     */
    public static List<Long> getUserIdsForParticipantFromHiActivity(CommandContext commandContext, Long processInstanceId,
            String activityId) {
        List<Long> ret = new ArrayList<>();
        // A node handled more than once in the instance has several historic tasks here.
        List<HistoricTaskInstanceEntity> tasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
                        new QFilter("taskDefinitionKey", "=", activityId) });
        if (tasks == null || tasks.isEmpty()) {
            return ret;
        }
        // The task with the largest id counts as the latest; the list is not empty here, so get()
        // finds a value.
        HistoricTaskInstanceEntity latest = tasks.stream()
                .max(Comparator.comparing(HistoricTaskInstanceEntity::getId)).get();
        List<HistoricIdentityLinkEntity> links = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("taskid", "=", latest.getId()), new QFilter("type", "=", "participant") });
        for (HistoricIdentityLinkEntity link : links) {
            // The contains check drops repeated users while keeping the order in which they first
            // appear.
            if (link.getUserId() != null && !ret.contains(link.getUserId())) {
                ret.add(link.getUserId());
            }
        }
        return ret;
    }

    /** Text put before a message receiver of the given participant type, e.g. "人员：". */
    public static String receiverPrefix(String type) {
        // A null type gets no prefix, the same as an unknown type.
        if (type == null) {
            return "";
        }
        switch (type) {
            case "person":
                // Each prefix is loaded through ResManager under its own key in bos-wf-engine,
                // with the Chinese text as its default.
                return ResManager.loadKDString("人员：", "ParticipantHelper_0", "bos-wf-engine");
            case "role":
                return ResManager.loadKDString("角色：", "ParticipantHelper_1", "bos-wf-engine");
            case "relation":
                return ResManager.loadKDString("关系：", "ParticipantHelper_2", "bos-wf-engine");
            case "position":
                return ResManager.loadKDString("岗位：", "ParticipantHelper_3", "bos-wf-engine");
            case "org":
                return ResManager.loadKDString("组织：", "ParticipantHelper_4", "bos-wf-engine");
            case "plugin":
                return ResManager.loadKDString("插件：", "ParticipantHelper_5", "bos-wf-engine");
            case "expression":
                return ResManager.loadKDString("表达式：", "ParticipantHelper_6", "bos-wf-engine");
            // Unknown participant types get an empty prefix.
            default:
                return "";
        }
    }
}
