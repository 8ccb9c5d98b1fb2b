/*
 * Keeps the link between workflow data and the Dingding channel in two entities: wf_msg_dingtpl
 * holds one template per business entity, agent and corp, and wf_msg_dingtodo holds one row per
 * created Dingding to-do with its workflow process instance, task, user and Dingding-side ids. A
 * to-do row starts as tohandle/incomplete in saveDingTodo, updateDingTodo marks it handled by
 * Dingding to-do id, updateDingProcess marks every row of a process instance complete, and the two
 * delete methods remove only rows that have reached both states, so both updates must run before a
 * delete has any effect. getDingTpl and saveDingTpl use the same corpid and agentid from the
 * cached channel, and getOpenIds maps user ids to IM open ids.
 */
package kd.bos.workflow.engine.msg.util.dingding;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.DingdingTemplateUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;

public class DingdingCommonUtil {
    private static Log logger = LogFactory.getLog(DingdingCommonUtil.class);
    private static final String DINGDIGNTODO = "wf_msg_dingtodo";
    private static final String DINDDINGTPL = "wf_msg_dingtpl";
    private static final String TPLID = "tplid";
    private static final String TPLNAME = "tplname";
    private static final String TPLDESCRIPTION = "tpldescription";
    private static final String PROCINSTID = "procinstid";
    private static final String TASKID = "taskid";
    private static final String DPROCINSTID = "dprocinstid";
    private static final String DTODOID = "dtodoid";
    private static final String TODOSTATE = "todostate";
    private static final String INSTSTATE = "inststate";
    private static final String TODOOKSTATE = "handled";
    private static final String INSTOKSTATE = "complete";

    public static JSONObject getDingTpl(String entityNumber, String entityName) {
        MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel("dingding");
        // Returns null when the Dingding channel has no agent id; otherwise a map whose ishastpl
        // flag says whether a saved template matched entity number, agent id and corp id. With a
        // match it carries tplid, tplname and tpldescription; without one it carries tplcode only
        // if the template service returned a process code. The agent id goes through Long.valueOf,
        // so it must be numeric.
        if (StringUtils.isBlank(msgChannel.getAgentid())) {
            return null;
        } else {
            JSONObject map = new JSONObject();
            QFilter filter1 = new QFilter("entitynumber", "=", entityNumber);
            QFilter filter2 = new QFilter("agentid", "=", Long.valueOf(msgChannel.getAgentid()));
            QFilter filter3 = new QFilter("corpid", "=", msgChannel.getCorpid());
            QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
            DynamicObject dingTplObject = BusinessDataServiceHelper.loadSingle(DINDDINGTPL, "id, entitynumber, entityname, tplid, tplname, tpldescription, agentid, corpid", filters);
            if (dingTplObject == null) {
                String tplCode = getDingTplCode(entityName);
                logger.info("getDingTpl--TPLID:" + tplCode);
                if (tplCode != null) {
                    map.put("tplcode", tplCode);
                }

                map.put("ishastpl", false);
            } else {
                map.put("ishastpl", true);
                map.put("tplid", dingTplObject.getString(TPLID));
                map.put("tplname", dingTplObject.getString(TPLNAME));
                map.put("tpldescription", dingTplObject.getString(TPLDESCRIPTION));
            }

            return map;
        }
    }

    private static String getDingTplCode(String entityName) {
        Map<String, Object> resultObj = DingdingTemplateUtils.getDingTplCode(entityName);
        // Succeeds only when the service's "code" is "0"; the "tplCode" value is then parsed as
        // JSON and its non-blank process_code is returned, and every other outcome gives null.
        if (null != resultObj && null != resultObj.get("code")) {
            String errcode = String.valueOf(resultObj.get("code"));
            if ("0".equals(errcode)) {
                JSONObject tplCode = JSONObject.parseObject(String.valueOf(resultObj.get("tplCode")));
                logger.info("getDingTplCode-- tplCode result is :" + tplCode.toString());
                Object processCode = tplCode.get("process_code");
                logger.info("getDingTplCode-- tplCode is :" + processCode);
                if (StringUtils.isNotBlank(processCode)) {
                    return String.valueOf(processCode);
                }
            }
        }

        return null;
    }

    public static void saveDingTpl(MessageContext ctx, DingdingTodoInfo todoInfo, Map<String, Object> todoResult) {
        // A template row is written only for a result whose code is "0"; its tplid comes from the
        // result, while corpid and agentid come from the current channel so that getDingTpl's
        // lookup filters find this row later. Otherwise nothing is saved and only the description,
        // or a fixed note for a null result, is logged.
        if (todoResult != null && todoResult.get("code").equals("0")) {
            MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel("dingding");
            DynamicObject dingTpl = ORM.create().newDynamicObject(DINDDINGTPL);
            dingTpl.set("entitynumber", ctx.getEntityNumber());
            dingTpl.set("entityname", ctx.getEntityName());
            dingTpl.set(TPLID, todoResult.get("tplid"));
            dingTpl.set(TPLNAME, todoInfo.getTplName());
            dingTpl.set(TPLDESCRIPTION, todoInfo.getTplDescription());
            dingTpl.set("corpid", msgChannel.getCorpid());
            dingTpl.set("agentid", msgChannel.getAgentid());
            SaveServiceHelper.save(new DynamicObject[]{dingTpl});
            logger.info("saveDingTpl---保存钉钉模板信息成功 tplid=" + todoResult.get("tplid"));
        } else {
            Object s = null;
            if (todoResult != null) {
                s = todoResult.get("description");
            } else {
                s = "todoResult is null";
            }

            logger.info("saveDingTpl---创建钉待办失败，信息" + s);
        }

    }

    public static void saveDingTodo(Long processInstanceId, Long taskId, Long userId, DingdingTodoInfo todoInfo, Map<String, Object> todoResult) {
        // Result key "taskid" is the Dingding to-do id and goes to dtodoid, and
        // "processinstanceid" goes to dprocinstid; the row starts as tohandle and incomplete,
        // which the update methods later move to the states the delete methods require.
        if (todoResult != null && todoResult.get("code").equals("0")) {
            DynamicObject dingTodo = ORM.create().newDynamicObject(DINGDIGNTODO);
            dingTodo.set(PROCINSTID, processInstanceId);
            dingTodo.set(TASKID, taskId);
            dingTodo.set("userid", userId);
            dingTodo.set("dtplid", todoResult.get("tplid"));
            dingTodo.set(DPROCINSTID, todoResult.get("processinstanceid"));
            dingTodo.set(DTODOID, todoResult.get("taskid"));
            dingTodo.set("createdate", System.currentTimeMillis());
            dingTodo.set("modifydate", System.currentTimeMillis());
            dingTodo.set(TODOSTATE, "tohandle");
            dingTodo.set(INSTSTATE, "incomplete");
            SaveServiceHelper.save(new DynamicObject[]{dingTodo});
            logger.info("saveDingTodo--钉待办创建成功，dingtodoid=" + todoResult.get("taskid"));
        } else {
            logger.info("saveDingTodo--钉待办创建失败，未保存数据库");
        }

    }

    public static void updateDingTodo(List<String> taskIds) {
        // Matches on dtodoid, the Dingding to-do id, not the workflow task id; a null or empty
        // list does nothing, and ids with no row are ignored.
        if (taskIds != null && !taskIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter(DTODOID, "in", taskIds)};
            DynamicObject[] dingTodo = BusinessDataServiceHelper.load(DINGDIGNTODO, "procinstid, dtplid, dprocinstid, todostate", filters);

            for(int i = 0; i < dingTodo.length; ++i) {
                dingTodo[i].set(TODOSTATE, TODOOKSTATE);
            }

            SaveServiceHelper.update(dingTodo);
        }

    }

    public static void updateDingProcess(Long processInstanceId) {
        QFilter[] filters = new QFilter[]{new QFilter(PROCINSTID, "=", processInstanceId)};
        DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDIGNTODO, "inststate", filters);

        for(int i = 0; i < dingTodoList.length; ++i) {
            dingTodoList[i].set(INSTSTATE, INSTOKSTATE);
        }

        SaveServiceHelper.update(dingTodoList);
    }

    public static String getDingProcessInstance(Long processInstanceId) {
        String dingProcessInsatnceId = "";
        // Reads only the first stored row of the process instance and returns its Dingding process
        // instance id, or "" when the instance has no rows.
        QFilter[] filters = new QFilter[]{new QFilter(PROCINSTID, "=", processInstanceId)};
        DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDIGNTODO, "procinstid, dtplid, dprocinstid", filters);
        if (dingTodoList != null && dingTodoList.length != 0) {
            dingProcessInsatnceId = dingTodoList[0].getString(DPROCINSTID);
        }

        return dingProcessInsatnceId;
    }

    public static JSONArray getdingTodoInfo(ToDoInfo info) {
        // Matches rows by workflow task id and the to-do's user ids and returns, per row, the
        // Dingding to-do id under "taskid" and the Dingding process instance id under
        // "processinstanceid", the same keys the create result uses in saveDingTodo; the array is
        // empty when nothing matches.
        QFilter[] filters = new QFilter[]{new QFilter(TASKID, "=", info.getTaskId()), new QFilter("userid", "in", info.getUserIds())};
        DynamicObject[] objist = BusinessDataServiceHelper.load(DINGDIGNTODO, "procinstid, taskid, dtplid, dprocinstid, dtodoid", filters);
        JSONArray array = new JSONArray();
        if (objist != null && objist.length != 0) {
            for(int i = 0; i < objist.length; ++i) {
                JSONObject map = new JSONObject();
                map.put("taskid", objist[i].getString(DTODOID));
                map.put("processinstanceid", objist[i].getString(DPROCINSTID));
                array.add(map);
            }

            return array;
        } else {
            return array;
        }
    }

    public static void deleteTodoInfo(List<Long> dingTodoIDs) {
        // The ids are Dingding to-do ids matched against dtodoid; rows that are not both handled
        // and complete stay in place.
        QFilter todoFilter = new QFilter(TODOSTATE, "=", TODOOKSTATE);
        QFilter instFilter = new QFilter(INSTSTATE, "=", INSTOKSTATE);
        QFilter[] filters = new QFilter[]{new QFilter(DTODOID, "in", dingTodoIDs.toArray()), todoFilter, instFilter};
        DeleteServiceHelper.delete(DINGDIGNTODO, filters);
    }

    public static void deleteTodoInfoByProcessInstanceId(Long processInstanceId) {
        // Same state guard as deleteTodoInfo, but selecting all rows of one workflow process
        // instance.
        QFilter todoFilter = new QFilter(TODOSTATE, "=", TODOOKSTATE);
        QFilter instFilter = new QFilter(INSTSTATE, "=", INSTOKSTATE);
        QFilter[] filters = new QFilter[]{new QFilter(PROCINSTID, "=", processInstanceId), todoFilter, instFilter};
        DeleteServiceHelper.delete(DINGDIGNTODO, filters);
    }

    public static List<MessageUser> getOpenIds(List<Long> userIdList, int type) {
        List<MessageUser> users = new ArrayList();
        // An empty list returns at once, before the IN clause is built, since with no ids the
        // clause would be left without its closing parenthesis.
        if (userIdList.isEmpty()) {
            return users;
        } else {
            List<Object> params = new ArrayList(userIdList.size());
            StringBuilder sb = new StringBuilder();
            // type is an int concatenated into the SQL, while each user id is bound through its
            // own placeholder; for three ids the clause ends "FUserID in (?,?,?);".
            sb.append("SELECT FIMTypeID, FUserID, FOpenID FROM t_bas_immapping WHERE FIMTypeID = ");
            sb.append(type);
            sb.append(" AND FUserID in (");

            for(int i = 0; i < userIdList.size(); ++i) {
                if (i == userIdList.size() - 1) {
                    sb.append("?);");
                } else {
                    sb.append("?,");
                }

                params.add(userIdList.get(i));
            }

            DynamicObjectCollection ObjectCollection = null;
            DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds.queryDingOpenId", DBRoute.base, sb.toString(), params.toArray());

            // The data set is closed in finally even when the conversion throws.
            try {
                ObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
            } finally {
                ds.close();
            }

            if (ObjectCollection != null && !ObjectCollection.isEmpty()) {
                for (DynamicObject im : ObjectCollection) {
                    // Each mapping row becomes a MessageUser carrying only the user id and open
                    // id; users without a mapping for this IM type are absent from the result.
                    users.add(new MessageUser(im.getLong("FUserID"), im.getString("FOpenID"), null, null));
                }

                return users;
            } else {
                return users;
            }
        }
    }

    public static ILocaleString wrapContent(ILocaleString content) {
        ILocaleString contentPrefix = WfUtils.getPromptWordLocaleString("请处理：", "DingdingServiceHandler_2", "bos-wf-engine");
        ILocaleString titlePrefix = WfUtils.getPromptWordLocaleString("请处理", "DingdingServiceHandler_3", "bos-wf-engine");
        // A new locale string is built rather than editing the input; empty translations are
        // dropped and the rest lose every occurrence of their language's prompt prefixes.
        ILocaleString newContent = new LocaleString();

        // strip the localized prompt prefixes from every non-empty translation
        for (Map.Entry<String, String> entry : content.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!WfUtils.isEmpty(value)) {
                // The content prefix is removed first because in its default wording it is the
                // title prefix plus a trailing full-width colon; removing the shorter prefix first
                // would leave that colon behind.
                if (value.contains((CharSequence)contentPrefix.get(key))) {
                    value = value.replace((CharSequence)contentPrefix.get(key), "");
                }

                if (value.contains((CharSequence)titlePrefix.get(key))) {
                    value = value.replace((CharSequence)titlePrefix.get(key), "");
                }

                newContent.setItem(key, value);
            }
        }

        return newContent;
    }
}
