package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoResult;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class YunzhijiaToDoUtil {

    private static Log logger = LogFactory.getLog(YunzhijiaToDoUtil.class);
    /**
     * Entity holding one push-state record per task and user; every load, save and delete in this
     * class filters it by task id and user id, or by process instance.
     */
    private static final String MSGYZJTODO = "msg_yzjtodo";

    private static final String TASKID = "taskid";
    private static final String USERID = "userid";
    private static final String MSGSTATE = "msgstate";
    private static final String MODIFYDATE = "modifydate";
    private static final String MSGRESULT = "msgresult";
    private static final String TITLE = "title";
    /**
     * Parameter key under which the rebuild methods store the localized task name, which
     * buildYzjNewBodyData then copies into the CREATE body.
     */
    private static final String ACTIVITYNAME = "activityName";
    /**
     * Query fragments appended after a URL that already carries a query string, which is why both
     * begin with '&'.
     */
    private static final String ACCOUNTIDPART = "&accountId=";
    private static final String APPIDPART = "&appId=";


    /**
     * 云之家是否可以快速审批的参数
     */
    private static final String ISQUICKAGREE = "isquickagree";

    /**
     * 从ToDo消息信息中提取ToDo数据库表msg_yzjtodo的信息
     *
     * @param ctx
     * @param todoInfo
     * @param state
     * @param type
     * @return
     */
    public static List<YzjToDoProperty> transformToDo(MessageContext ctx, ToDoInfo todoInfo, YzjToDoState state, String type) {
        // The result mixes two kinds of entries: ones rebuilt from stored rows, which carry their
        // row id, and fresh ones for users who have no row yet for this task.
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();

        String selectFields = "id, userid, username, openid, type, eid, ecosecret, appid, appsecret, authurl, createurl, checkurl, dealurl";
        DynamicObject[] yzjTodoStates = null;

        List<Long> userIds = cloneUserList(todoInfo.getUserIds());
        QFilter f1 = new QFilter(TASKID, QCP.equals, todoInfo.getTaskId());
        QFilter f2 = new QFilter(USERID, QCP.in, todoInfo.getUserIds());
        yzjTodoStates = BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[]{f1, f2});

        if (yzjTodoStates != null && yzjTodoStates.length != 0) {
            for (DynamicObject yzjtodoState : yzjTodoStates) {
                // A null MessageUser makes buildYzjToDoProperty copy eid, secrets and URLs from
                // the stored row, and the row's own type is used instead of the type argument.
                YzjToDoProperty yzjTodoProperty = buildYzjToDoProperty(ctx, todoInfo, null, yzjtodoState.getString("type"), state, yzjtodoState);
                yzjToDoProperties.add(yzjTodoProperty);
                // Long.valueOf selects the remove(Object) overload, so the id is removed by value
                // and not treated as an index; for example ids [7, 9] with a stored row for 9
                // leave [7].
                userIds.remove(Long.valueOf(yzjtodoState.getString(USERID)));
            }
        }

        // Users without stored rows go through the bos_user lookup, where those lacking an open id
        // are dropped, so the result can hold fewer entries than there are recipients.
        if (userIds.size() != 0) {

            List<YzjToDoProperty> otherYzjToDoProperties = wrapYzjToDo(ctx, todoInfo, userIds, null, state, type);
            if (otherYzjToDoProperties.size() != 0) {
                yzjToDoProperties.addAll(otherYzjToDoProperties);
            }
        }

        return yzjToDoProperties;
    }


    /**
     * 为尚无记录的用户及可重试的待办记录生成云之家待办参数
     *
     * @param ctx
     * @param todoInfo
     * @param userNotTable
     * @param canRetryTodoList
     * @param state
     * @param type
     * @return
     */
    private static List<YzjToDoProperty> wrapYzjToDo(MessageContext ctx, ToDoInfo todoInfo, List<Long> userNotTable, List<DynamicObject> canRetryTodoList, YzjToDoState state, String type) {
        // Fresh users are added first and retry rows after them; either list may be null or empty,
        // and both empty gives an empty result.
        List<YzjToDoProperty> yzjTodoProperties = new ArrayList<YzjToDoProperty>();
        if (userNotTable != null && userNotTable.size() != 0) {
            List<MessageUser> messageUsers = getMessageUsers(userNotTable);

            // getMessageUsers skips users without an open id, so some ids in userNotTable produce
            // no entry at all.
            for (int i = 0; i < messageUsers.size(); i++) {
                yzjTodoProperties.add(buildYzjToDoProperty(ctx, todoInfo, messageUsers.get(i), type, state, null));
            }

        }

        if (canRetryTodoList != null && canRetryTodoList.size() != 0) {

            for (DynamicObject retryTodoState : canRetryTodoList) {
                yzjTodoProperties.add(buildYzjToDoProperty(ctx, todoInfo, null, type, state, retryTodoState));
            }

        }

        return yzjTodoProperties;
    }

    /**
     * 合并user信息、ToDo消息和state信息，生成发送给云之家的参数数据
     *
     * @param ctx
     * @param todoInfo
     * @param messageUser
     * @param type
     * @param todoState
     * @param retryTodoState
     * @return
     */
    private static YzjToDoProperty buildYzjToDoProperty(MessageContext ctx, ToDoInfo todoInfo, MessageUser messageUser, String type, YzjToDoState todoState, DynamicObject retryTodoState) {
        YzjToDoProperty yzjTodo = new YzjToDoProperty();
        // Two sources: a MessageUser means a new record whose connection data comes from channel
        // configuration for the given type; otherwise retryTodoState must be non-null and supplies
        // every value, including the row id.
        if (messageUser != null) {
            yzjTodo.setUserid(String.valueOf(messageUser.getUserId()));
            yzjTodo.setUserName(messageUser.getUserName());
            yzjTodo.setOpenId(messageUser.getOpenId());
            yzjTodo.setTaskId(String.valueOf(todoInfo.getTaskId()));
            yzjTodo.setProcinstid(String.valueOf(ctx.getProcessInstanceId()));
            yzjTodo.setType(type);
            // The plain "yunzhijia" channel sends a blank eid and eco secret; any other type reads
            // both from the "flowassist" configuration for that type.
            if ("yunzhijia".equals(type)) {
                yzjTodo.setEid("");
                yzjTodo.setEcoSecret("");
            } else {
                yzjTodo.setEid(WfConfigurationUtil.getEcoMainEid(type, "flowassist", null));
                yzjTodo.setEcoSecret(WfConfigurationUtil.getEcoSecret(type, "flowassist", null));
            }
            yzjTodo.setAuthUrl(WfConfigurationUtil.getAuthURL(type, "flowassist", null));
            yzjTodo.setAppId(WfConfigurationUtil.getLightAppId(type, "flowassist", null));
            yzjTodo.setCheckUrl(WfConfigurationUtil.getCheckTodoUrl(type, "flowassist", null));
            yzjTodo.setHandleUrl(WfConfigurationUtil.getHandleTodoUrl(type, "flowassist", null));
            yzjTodo.setAppSecret(WfConfigurationUtil.getLightAppSecret(type, "flowassist", null));
            yzjTodo.setCreateUrl(WfConfigurationUtil.getGenerateTodoUrl(type, "flowassist", null));
        } else {
            // Keeps the stored row id; buildYzjTodoState copies it into any record built from this
            // property.
            yzjTodo.setId(retryTodoState.getLong("id"));
            yzjTodo.setUserid(retryTodoState.getString(USERID));
            // The stored user name is a locale string, and only its value for the current locale
            // is carried over.
            yzjTodo.setUserName(retryTodoState.getLocaleString("username").getLocaleValue());
            yzjTodo.setOpenId(retryTodoState.getString("openid"));
            yzjTodo.setTaskId(String.valueOf(todoInfo.getTaskId()));
            yzjTodo.setProcinstid(String.valueOf(ctx.getProcessInstanceId()));
            yzjTodo.setType(retryTodoState.getString("type"));
            yzjTodo.setEcoSecret(retryTodoState.getString("ecosecret"));
            yzjTodo.setEid(retryTodoState.getString("eid"));
            yzjTodo.setAppId(retryTodoState.getString("appid"));
            yzjTodo.setAppSecret(retryTodoState.getString("appsecret"));
            yzjTodo.setAuthUrl(retryTodoState.getString("authurl"));
            yzjTodo.setCreateUrl(retryTodoState.getString("createurl"));
            yzjTodo.setCheckUrl(retryTodoState.getString("checkurl"));
            yzjTodo.setHandleUrl(retryTodoState.getString("dealurl"));
        }

        return yzjTodo;
    }

    /**
     * 获取云之家的消息参数体数据，返回带有bodyData内容的JSONObject
     *
     * @param todoInfo
     * @param yzjToDoProperty
     * @param opendIds
     * @param state
     * @param type
     * @return
     */
    public static JSONObject buildYzjBodyData(ToDoInfo todoInfo, YzjToDoProperty yzjToDoProperty, List<String> opendIds, YzjToDoState state, String type) {
        JSONObject bodyData = new JSONObject();
        // CREATE sends the full item with a status per recipient; DEAL and DELETE address an
        // existing item for the property's single open id; CHECK asks about one user's item. Any
        // other state returns an empty object.
        if (YzjToDoState.CREATE == state) {
            bodyData.put("appId", yzjToDoProperty.getAppId());
            bodyData.put("sourceId", yzjToDoProperty.getTaskId());
            bodyData.put("title", WfConfigurationUtil.getPubAppName(type, "flowassist", null));
            bodyData.put("url", todoInfo.getUrl());
            bodyData.put("headImg", WfConfigurationUtil.getPubAppIcon(type, "flowassist", null));
            // passUrl is added only when quick approval is allowed for this channel, bill and
            // to-do, and the task is neither a coordinate to-do nor in the "UserTask" category.
            if (isQuickApprove(todoInfo, type) && isNeedPassUrl(todoInfo)) {
                String domain = UrlService.getDomainContextUrl();
                StringBuilder purl = new StringBuilder(domain);
                // Inserts one slash only when the domain lacks one, so a domain ending in "ctx"
                // gives "ctx/kapi/app/wf/batchAgreeTask?accountId=" followed by the current
                // account id.
                if (!(domain.trim().endsWith("/"))) {
                    purl.append("/");
                }
                // 附加accountId
                purl.append("kapi/app/wf/batchAgreeTask?accountId=");
                purl.append(RequestContext.get().getAccountId());
                logger.info("taskId=" + todoInfo.getTaskId() + " yunzhijia fast deal todo passUrl=" + purl);
                bodyData.put("passUrl", purl.toString());
            }

            // 暂留的两个字段
            bodyData.put("senderId", null);
            bodyData.put("itemtitle", null);

            bodyData.put("content", todoInfo.getContent());

            // One status object, with both counters at zero, is shared by every recipient entry,
            // so changing it later would change all of them.
            JSONObject status = new JSONObject();
            status.put("READ", 0);
            status.put("DO", 0);

            JSONArray params = new JSONArray();
            // opendIds must be non-null; each open id becomes one {openId, status} entry, and an
            // empty list sends an empty params array.
            for (String openId : opendIds) {
                JSONObject someOneAndTheStatus = new JSONObject();
                someOneAndTheStatus.put("openId", openId);
                someOneAndTheStatus.put("status", status);

                params.add(someOneAndTheStatus);
            }
            bodyData.put("params", params);
            bodyData.put("sync", true);

        } else if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
            // These states use a different key set from CREATE: the app id goes under sourcetype
            // and the task id under sourceitemid.
            bodyData.put("sourcetype", yzjToDoProperty.getAppId());
            bodyData.put("sourceitemid", yzjToDoProperty.getTaskId());
            // Only the property's own open id is targeted, wrapped as a one-element array, so one
            // call per user is needed.
            bodyData.put("openids", turnToJSONArray(yzjToDoProperty.getOpenId()));
            JSONObject actiontype = new JSONObject();
            // DEAL marks the item read and dealt without deleting it; DELETE sends only delete=2.
            if (YzjToDoState.DEAL == state) {
                actiontype.put("read", 1);
                actiontype.put("deal", 1);
                actiontype.put("delete", 0);
            } else {
                actiontype.put("delete", 2);
            }
            bodyData.put("actiontype", actiontype);
            bodyData.put("sync", true);
        } else if (YzjToDoState.CHECK == state) {
            bodyData.put("sourcetype", yzjToDoProperty.getAppId());
            bodyData.put("sourceitemid", yzjToDoProperty.getTaskId());
            // CHECK sends the open id as a plain string under "openId", not as an array.
            bodyData.put("openId", yzjToDoProperty.getOpenId());
        }
        return bodyData;
    }

    /**
     * 判断待办消息中是否需要 passUrl 字段：COORDINATE类型的任务和分类为"UserTask"的任务不需要传 passUrl
     */
    public static boolean isNeedPassUrl(ToDoInfo info) {
        boolean needPassUrl = true;
        if (WfUtils.isNotEmpty(info.getTodoType()) && info.getTodoType().equals(MessageTypeEnum.COORDINATE.getNumber())) {
            needPassUrl = false;
        }
        if (WfUtils.isNotEmpty(info.getCategory()) && info.getCategory().equals("UserTask")) {
            needPassUrl = false;
        }
        return needPassUrl;
    }

    /**
     * 将string转换成JSONArray
     *
     * @param userOpenId
     * @return
     */
    private static JSONArray turnToJSONArray(String userOpenId) {
        // A null open id still yields a one-element array holding null.
        JSONArray array = new JSONArray();
        array.add(userOpenId);
        return array;
    }

    /**
     * 保存消息处理状态 YzjToDoState
     *
     * @param pId
     * @param todoInfo
     * @param successTodoProperties
     * @param failTodoProperties
     * @param state
     * @param type
     */
    public static void updateYzjTodoState(Long pId, ToDoInfo todoInfo, List<YzjToDoProperty> successTodoProperties, List<YzjToDoProperty> failTodoProperties, YzjToDoState state, String type) {
        // For CREATE, DEAL and CHECK the code either inserts fresh rows when none exist for the
        // task's recipients or rewrites the state, date and result of every loaded row. DELETE is
        // handled below, and any other state writes nothing.
        if (YzjToDoState.CREATE == state || YzjToDoState.DEAL == state || YzjToDoState.CHECK == state) {
            QFilter f1 = new QFilter(TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(USERID, QCP.in, todoInfo.getUserIds());
            String selectFields = "id, userid, msgstate, msgresult, retries, modifydate";
            DynamicObject[] todoStates = BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[]{f1, f2});
            if (todoStates == null || todoStates.length == 0) {
                saveYzjTodoState(pId, todoInfo.getTaskId(), successTodoProperties, failTodoProperties, state, type);
            } else {
                // The batch is judged as a whole: if any property succeeded, every loaded row is
                // marked SUCCESS, including rows of users that appear in failTodoProperties.
                boolean success = (successTodoProperties != null) && (!successTodoProperties.isEmpty());
                for (DynamicObject todoState : todoStates) {
                    todoState.set(MSGSTATE, state.getNumber());
                    todoState.set(MODIFYDATE, new Date());
                    if (success) {
                        todoState.set(MSGRESULT, YzjToDoResult.SUCCESS.getNumber());
                    } else {
                        todoState.set(MSGRESULT, YzjToDoResult.FAIL.getNumber());
                    }
                }
                // pId and type are used only on insert, so updated rows keep their stored process
                // id and type.
                SaveServiceHelper.save(todoStates);
            }
            logger.info("save yunzhijia create todo state is ok");
        } else if (YzjToDoState.DELETE == state) {
            QFilter f1 = new QFilter(TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(USERID, QCP.in, todoInfo.getUserIds());
            String selectFields = "id, userid, msgstate, msgresult, retries, modifydate";
            DynamicObject[] yzjTodoStates = BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[]{f1, f2});

            List<Long> deleteSuccessIds = new ArrayList<Long>();
            List<DynamicObject> failDeleteTodo = new ArrayList<DynamicObject>();
            boolean success = (successTodoProperties != null) && (!successTodoProperties.isEmpty());
            // No rows and a successful delete writes nothing; no rows and a failure inserts
            // failure rows built from failTodoProperties.
            if (yzjTodoStates == null || yzjTodoStates.length == 0) {
                if (!success) {
                    saveYzjTodoState(pId, todoInfo.getTaskId(), null, failTodoProperties, state, type);
                }
            } else {
                for (DynamicObject todoState : yzjTodoStates) {
                    // A successful delete removes every loaded row for the recipients, not only
                    // those of users listed in successTodoProperties.
                    if (success) {
                        deleteSuccessIds.add(todoState.getLong("id"));
                    } else {
                        todoState.set(MSGSTATE, state.getNumber());
                        todoState.set(MSGRESULT, YzjToDoResult.FAIL.getNumber());
                        todoState.set(MODIFYDATE, new Date());
                        failDeleteTodo.add(todoState);
                    }
                }
            }

            // Rows are deleted by id in one call; an empty id list skips the call.
            if (deleteSuccessIds.size() > 0) {
                DeleteServiceHelper.delete(MSGYZJTODO, new QFilter[]{new QFilter("id", QCP.in, deleteSuccessIds)});
                logger.info("delete yzj todo state is success");
            }

            if (failDeleteTodo.size() != 0) {
                SaveServiceHelper.save(failDeleteTodo.toArray(new DynamicObject[0]));
                logger.info("update yzj delete todo state is success");
            }
        }
    }

    /**
     * 新建并保存消息处理状态记录
     *
     * @param pId
     * @param tId
     * @param successTodoProperties
     * @param failTodoProperties
     * @param todoState
     * @param type
     */
    private static void saveYzjTodoState(Long pId, Long tId, List<YzjToDoProperty> successTodoProperties, List<YzjToDoProperty> failTodoProperties, YzjToDoState todoState, String type) {
        // Success rows are built before failure rows, and both use the same state and type. save
        // still runs, with an empty array, when both lists are empty.
        List<DynamicObject> dynamicList = new ArrayList<DynamicObject>();
        if (successTodoProperties != null && successTodoProperties.size() > 0) {
            for (int i = 0; i < successTodoProperties.size(); i++) {
                YzjToDoProperty successTodo = successTodoProperties.get(i);
                dynamicList.add(buildYzjTodoState(pId, tId, successTodo, todoState, type, YzjToDoResult.SUCCESS));
            }
        }
        if (failTodoProperties != null && failTodoProperties.size() > 0) {
            for (int j = 0; j < failTodoProperties.size(); j++) {
                YzjToDoProperty errorTodo = failTodoProperties.get(j);
                dynamicList.add(buildYzjTodoState(pId, tId, errorTodo, todoState, type, YzjToDoResult.FAIL));
            }
        }
        SaveServiceHelper.save(dynamicList.toArray(new DynamicObject[0]));
    }

    /**
     * 生成消息处理状态数据对象
     *
     * @param pId
     * @param tId
     * @param todo
     * @param todoState
     * @param type
     * @param result
     * @return
     */
    private static DynamicObject buildYzjTodoState(Long pId, Long tId, YzjToDoProperty todo, YzjToDoState todoState, String type, YzjToDoResult result) {
        // Builds an unsaved record whose id comes from the property, so a property rebuilt from a
        // stored row keeps that row's id.
        DynamicObject yzjtodoState = ORM.create().newDynamicObject(MSGYZJTODO);

        yzjtodoState.set("id", todo.getId());
        yzjtodoState.set(USERID, todo.getUserid());
        ILocaleString username = new LocaleString();
        username.setLocaleValue(todo.getUserName());
        yzjtodoState.set("username", username);
        yzjtodoState.set("openid", todo.getOpenId());
        // Stores the type argument rather than the property's own type.
        yzjtodoState.set("type", type);
        // A blank eco secret is stored as a single space and a blank eid as "0", so a plain
        // "yunzhijia" record, built with blank values, reads back " " and "0" when rebuilt for
        // retry.
        yzjtodoState.set("ecosecret", StringUtils.isBlank(todo.getEcoSecret()) ? " " : todo.getEcoSecret());
        yzjtodoState.set("eid", StringUtils.isBlank(todo.getEid()) ? "0" : todo.getEid());
        yzjtodoState.set("appid", todo.getAppId());
        yzjtodoState.set("appsecret", todo.getAppSecret());
        yzjtodoState.set("authurl", todo.getAuthUrl());
        yzjtodoState.set("createurl", todo.getCreateUrl());
        yzjtodoState.set("checkurl", todo.getCheckUrl());
        yzjtodoState.set("dealurl", todo.getHandleUrl());
        yzjtodoState.set(TASKID, todo.getTaskId());
        yzjtodoState.set("procinstid", todo.getProcinstid());
        yzjtodoState.set(MSGSTATE, todoState.getNumber());
        yzjtodoState.set(MSGRESULT, result.getNumber());
        // New records start with zero retries; the create and modify dates come from two separate
        // new Date() calls.
        yzjtodoState.set("retries", 0);
        yzjtodoState.set("createdate", new Date());
        yzjtodoState.set(MODIFYDATE, new Date());

        return yzjtodoState;
    }

    /**
     * 从数据库中获取user信息
     *
     * @param userIdList
     * @return List<MessageUser>
     */
    public static List<MessageUser> getMessageUsers(List<Long> userIdList) {
        List<MessageUser> users = new ArrayList<MessageUser>();

        // An empty list returns at once without a query.
        if (userIdList.isEmpty()) {
            return users;
        }

        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, userIdList)};
        // One IN query reads id, open id, eid and name for all ids; ids with no bos_user row are
        // simply absent from the result.
        DynamicObject[] UserObjects = BusinessDataServiceHelper.load("bos_user", "id, useropenid, eid, name", filters);

        if (UserObjects != null && UserObjects.length != 0) {

            for (DynamicObject userObj : UserObjects) {
                // 确定当前用户的openid是有效的
                if (StringUtils.isNotBlank(userObj.getString("useropenid"))) {
                    // The name is reduced to its value for the current locale, and eid is passed
                    // through as a string.
                    MessageUser mu = new MessageUser(userObj.getLong("id"), userObj.getString("useropenid"), userObj.getLocaleString("name").getLocaleValue(), userObj.getString("eid"));
                    users.add(mu);
                }
            }

        }

        return users;
    }

    /**
     * 根据流程实例id删除此流程实例下检查成功的消息推送记录
     *
     * @param processInstanceId
     */
    public static void deleteYzjTodoStateByProcessInstanceId(Long processInstanceId) {
        // Only rows in CHECK state with a SUCCESS result are removed; rows of the same process in
        // any other state, or with a FAIL result, stay.
        QFilter f1 = new QFilter("procinstid", QCP.equals, processInstanceId);
        QFilter f2 = new QFilter(MSGSTATE, QCP.equals, YzjToDoState.CHECK.getNumber()).and(MSGRESULT, QCP.equals, YzjToDoResult.SUCCESS.getNumber());
        DeleteServiceHelper.delete(MSGYZJTODO, new QFilter[]{f1, f2});
    }


    /**
     * 复制用户ID列表
     *
     * @param uIds
     * @return 复制之后的ID列表
     */
    protected static List<Long> cloneUserList(List<Long> uIds) {

        // Always returns a new list, even for null or empty input, so callers can change it
        // without touching the source list.
        List<Long> userIds = new ArrayList<Long>();

        if (uIds == null || uIds.size() == 0) {
            return userIds;
        }

        for (Long u : uIds) {
            userIds.add(u);
        }

        return userIds;
    }

    /**
     * 重新整合用户ID列表
     *
     * @param message 待发送给云之家的消息模型
     * @return 多组用户ID相同组成的消息体模型 List<MessageInfo>
     */
    public static List<MessageInfo> rebuildMessage(MessageInfo message) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        List<Long> userIds = message.getUserIds();

        // With no recipients, the original message itself, not a copy, is returned as the only
        // element.
        if (userIds == null || userIds.size() == 0) {
            messages.add(message);
            return messages;
        }

        // Users whose default language matches no supported language fall into no group and
        // receive no copy.
        Map<String, List<Long>> userLangs = getUserLangs(userIds);

        for (Entry<String, List<Long>> entry : userLangs.entrySet()) {
            String key = entry.getKey();
            List<Long> values = entry.getValue();

            if (values == null || values.isEmpty()) {
                continue;
            }

            // Each language group gets its own copy, so title, content, user ids and the "lang"
            // parameter are set separately for each group.
            MessageInfo messageInfo = (MessageInfo) message.copy();
            ILocaleString title = message.getMessageTitle();
            // An empty locale string leaves the copy's existing title; otherwise the title is
            // taken for the group's language key.
            if (!WfUtils.isEmpty(title)) {
                messageInfo.setTitle(title.get(key));
            }
            ILocaleString content = message.getMessageContent();
            if (!WfUtils.isEmpty(content)) {
                messageInfo.setContent(content.get(key));
            }
            messageInfo.setUserIds(values);
            messageInfo.getParams().put("lang", key);

            messages.add(messageInfo);
        }

        return messages;
    }

    /**
     * 以userIds获取用户defaultlang分组的map
     */
    public static Map<String, List<Long>> getUserLangs(List<Long> userIds) {
        // Groups users by exact string match of Lang.toString() against each user's default
        // language; for example users 1, 2 and 3 with defaults zh_CN, en_US and zh_CN give
        // {zh_CN=[1, 3], en_US=[2]}. getUserDefaultLang runs once per user for each supported
        // language.
        Map<String, List<Long>> userLangs = new HashMap<>();
        for (Lang lang : WfUtils.getSupportLangs()) {
            // Null entries in the supported-language list are skipped.
            if (lang == null) {
                continue;
            }
            List<Long> langUserIds = new ArrayList<>();
            for (Long userId : userIds) {
                String userDefaultLang = WfMultiLangUtils.getUserDefaultLang(userId);
                if (lang.toString().equals(userDefaultLang)) {
                    langUserIds.add(userId);
                }
            }
            // Languages without users are left out, so the map never holds an empty list.
            if (!langUserIds.isEmpty()) {
                userLangs.put(lang.toString(), langUserIds);
            }
        }
        return userLangs;
    }

    /**
     * Splits a to-do by recipient language as rebuildMessage does, taking title and content from
     * the to-do's own locale strings; an empty user list yields an empty list instead of the
     * original to-do.
     */
    public static List<ToDoInfo> rebuildToDoInfo(ToDoInfo model) {
        Map<String, List<Long>> userLangs = getUserLangs(model.getUserIds());
        List<ToDoInfo> toDoInfos = new ArrayList<>();
        for (Entry<String, List<Long>> entry : userLangs.entrySet()) {
            String key = entry.getKey();
            List<Long> values = entry.getValue();

            if (values == null || values.isEmpty()) {
                continue;
            }

            ToDoInfo toDoInfo = (ToDoInfo) model.copy();
            ILocaleString title = toDoInfo.getToDoTitle();
            if (!WfUtils.isEmpty(title)) {
                toDoInfo.setTitle(title.get(key));
            }
            ILocaleString content = toDoInfo.getToDoContent();
            if (!WfUtils.isEmpty(content)) {
                toDoInfo.setContent(content.get(key));
            }
            toDoInfo.setUserIds(values);
            toDoInfo.getParams().put("lang", key);

            toDoInfos.add(toDoInfo);
        }

        return toDoInfos;
    }

    /**
     * Variant for the new interface: the title comes from the task's subject and the activity name
     * from the task's name, each in the group's language, with the default item when that language
     * has no value.
     */
    public static List<ToDoInfo> rebuildNewYzjToDoInfo(ToDoInfo model) {
        Map<String, List<Long>> userLangs = getUserLangs(model.getUserIds());

        Long taskId = model.getTaskId();
        // Needs an active command context and a task found by id; the task is loaded once and
        // shared by all language groups.
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

        List<ToDoInfo> toDoInfos = new ArrayList<>();
        for (Entry<String, List<Long>> entry : userLangs.entrySet()) {
            String key = entry.getKey();
            List<Long> values = entry.getValue();

            if (values == null || values.isEmpty()) {
                continue;
            }
            ToDoInfo toDoInfo = (ToDoInfo) model.copy();
            ILocaleString procTitle = task.getSubject();
            if (!WfUtils.isEmpty(procTitle)) {
                if (!WfUtils.isEmpty(procTitle.get(key))) {
                    toDoInfo.setTitle(procTitle.get(key));
                } else {
                    toDoInfo.setTitle(procTitle.getDefaultItem());
                }
            }
            ILocaleString name = task.getName();
            if (!WfUtils.isEmpty(name)) {
                if (!WfUtils.isEmpty(name.get(key))) {
                    toDoInfo.getParams().put(ACTIVITYNAME, name.get(key));
                } else {
                    toDoInfo.getParams().put(ACTIVITYNAME, name.getDefaultItem());
                }
            }

            // The group's users replace the copied user list, so each copy addresses only its own
            // language group.
            toDoInfo.setUserIds(values);
            toDoInfo.getParams().put("lang", key);

            toDoInfos.add(toDoInfo);
        }

        return toDoInfos;
    }

    /**
     * 生成云之家新接口参数体数据
     *
     * @param todoInfo
     * @param todoProperty
     * @param userOpenIdList
     * @param state
     * @return
     */
    public static JSONObject buildYzjNewBodyData(ToDoInfo todoInfo, YzjToDoProperty todoProperty, List<String> userOpenIdList, YzjToDoState state) {
        // The body shape depends on the state; other states, including CHECK, return an empty
        // object after logging.
        JSONObject bodyData = new JSONObject();
        Long taskId = todoInfo.getTaskId();
        CommandContext commandContext = Context.getCommandContext();
        // Loads the task through the command context, so this must run inside a workflow command.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
        String appName = WfConfigurationUtil.getLightAppName("yunzhijiaup", "flowassist", null);
        // INIT describes the bill type as a template: creator, type id and name, entry URLs and
        // the title field names.
        if (YzjToDoState.INIT == state) {
            bodyData.put("buid", "");
            // 设置创建者
            MessageUser yzjTplCreator = getYzjTplCreator(task);
            // When no candidate has an open id the method returns null, so callers must handle a
            // null body.
            if (yzjTplCreator == null) {
                logger.info(String.format("用户[%s]数据库中缺少openid", task.getProcessInstance().getCreatorId()));
                return null;
            }
            // Template texts use the creator's default language, not any recipient's.
            String lang = WfMultiLangUtils.getUserDefaultLang(yzjTplCreator.getUserId());
            bodyData.put("creator", yzjTplCreator.getOpenId());
            bodyData.put("typeId", task.getEntityNumber());
            bodyData.put("typeName", getCurrentLangValue(task.getEntityName(), lang));
            bodyData.put("appId", appId);
            bodyData.put("appName", appName);
            StringBuilder webUrl = new StringBuilder();
            StringBuilder mobileUrl = new StringBuilder();
            // Web URL: domain, "/index.html?formId=" and the entity number, then the appId and
            // accountId fragments.
            bodyData.put("webUrl",
                    webUrl.append(UrlService.getDomainContextUrl()).append("/index.html?formId=").append(task.getEntityNumber())
                            .append(APPIDPART).append(appId).append(ACCOUNTIDPART).append((Object) RequestContext.get().getAccountId()).toString());
            // The mobile URL uses the mobile form key resolved from design metadata, with "_mob"
            // appended to the entity number as the fallback.
            bodyData.put("mobileUrl", mobileUrl.append(UrlService.getDomainContextUrl()).append("/mobile.html?form=")
                    .append(getMobEntityNumber(task.getEntityNumber()))
                    .append(APPIDPART).append(appId).append(ACCOUNTIDPART).append((Object) RequestContext.get().getAccountId())
                    .toString());
            // Only field titles are sent for the template; the values are sent per item in CREATE.
            bodyData.put("field", getMainField(task.getEntityNumber(), lang));
            if (WfUtils.isNotEmpty(task.getProcessInstance().getDescription())) {
                bodyData.put("description", getCurrentLangValue(task.getProcessInstance().getDescription(), lang));
            }
        } else if (YzjToDoState.CREATE == state) {
            // Web and mobile links are both the to-do URL.
            bodyData.put("webLink", todoInfo.getUrl());
            bodyData.put("mobileLink", todoInfo.getUrl());
            String businessKey = (String) todoInfo.getParams().get("businessKey");

            // 获取我发起页面的跳转链接
            bodyData.put("webFlowLink", getMyInitiatedUrl(task.getProcessInstanceId(), appId));
            bodyData.put("mobileFlowLink", getMyInitiatedUrl(task.getProcessInstanceId(), appId));

            bodyData.put("appId", appId);
            JSONArray todoArray = new JSONArray();
            for (String openId : userOpenIdList) {
                JSONObject someOneAndTheStatus = new JSONObject();
                someOneAndTheStatus.put("approver", openId);
                // bizId is the task id and open id joined as text, so task 1001 and open id "u42"
                // give "1001u42"; DEAL and DELETE rebuild the same string to address the item.
                someOneAndTheStatus.put("bizId", taskId + openId);

                todoArray.add(someOneAndTheStatus);
            }
            bodyData.put("todo", todoArray);
            bodyData.put("typeId", task.getEntityNumber());
            bodyData.put("urgency", getTransformUrgency(task.getPriority()));
            // Same quick-approval rule and URL shape as the CREATE branch of buildYzjBodyData, but
            // sent under "processUrl".
            if (isNeedPassUrl(todoInfo) && isQuickApprove(todoInfo, "yunzhijiaup")) {
                String domain = UrlService.getDomainContextUrl();
                StringBuilder purl = new StringBuilder(domain);
                if (!(domain.trim().endsWith("/"))) {
                    purl.append("/");
                }
                // 附加accountId
                purl.append("kapi/app/wf/batchAgreeTask?accountId=");
                purl.append(RequestContext.get().getAccountId());
                logger.info("taskId=" + todoInfo.getTaskId() + " yunzhijia fast deal todo passUrl=" + purl);
                bodyData.put("processUrl", purl.toString());
            }
            bodyData.put("flowId", String.valueOf(task.getBusinessKey()));
            bodyData.put("title", todoInfo.getTitle());
            bodyData.put("serialNo", task.getBillNo());
            // The "lang" parameter set by the rebuild methods picks the field names' language, and
            // the values come from the bill whose id is the businessKey parameter.
            bodyData.put("field", getMainFieldValue(task.getEntityNumber(), businessKey, (String) todoInfo.getParams().get("lang")));
            // The process creator must have an open id; otherwise the whole body becomes null.
            List<Long> list = new ArrayList<Long>(1);
            list.add(task.getProcessInstance().getCreatorId());
            List<MessageUser> messageUsers = getMessageUsers(list);
            // 发起人没有有效的openid时不会被查出
            if (messageUsers.isEmpty()) {
                logger.info(String.format("用户[%s]数据库中缺少openid", task.getProcessInstance().getCreatorId()));
                return null;
            }
            String creatorOpenId = messageUsers.get(0).getOpenId();
            if (StringUtils.isBlank(creatorOpenId)) {

                logger.info(String.format("用户[%s]数据库中缺少openid", messageUsers.get(0).getUserName()));
                return null;
            }
            bodyData.put("creator", creatorOpenId);
            bodyData.put("creatorOrgId", getYzjOrgIdByUserId(task.getProcessInstance().getCreatorId()));
            // Due time minus create time in milliseconds is sent as whole minutes rounded up, so
            // 90,000 ms gives 1.5 and is sent as 2. With no due date (0), or a due date not after
            // creation, no ttl is sent.
            double expireTime = getTaskExpireTime(task.getCreateDate(), task.getDueDate());
            if (expireTime > 0) {
                bodyData.put("ttlType", "standard");
                bodyData.put("ttl", (int) Math.ceil(expireTime / (1000 * 60)));
            }
            bodyData.put("activityId", task.getTaskDefinitionKey());
            bodyData.put(ACTIVITYNAME, todoInfo.getParams().get(ACTIVITYNAME));
        } else if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
            // DEAL and DELETE send only the app id and a one-element bizId array; the difference
            // between them is left to the endpoint that receives the body.
            bodyData.put("appId", todoProperty.getAppId());
            // 生成bizIds
            List<String> bizIds = new ArrayList<String>(1);
            bizIds.add(taskId + todoProperty.getOpenId());
            bodyData.put("bizId", bizIds.toArray());
        }
        logger.info("body data is :" + bodyData.toString());
        return bodyData;
    }

    public static long getTaskExpireTime(Date createDate, Date dueDate) {
        // createDate is read only when a due date exists; the result can be negative when the due
        // date precedes creation.
        if (null == dueDate) {
            return 0L;
        } else {
            return dueDate.getTime() - createDate.getTime();
        }
    }

    /**
     * 抽取单据中mainField对应字段以及字段的值，组成JSONArray并返回
     *
     * @param entityNumber
     * @return
     */
    public static JSONArray getMainFieldValue(String entityNumber, String businessKey, String lang) {

        // The main-field list comes from the command context's bill subject manager when a context
        // is active, and otherwise from a direct query of wf_billsubjectmodel.
        String mainField = null;
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            BillSubjectModelEntity billSubject = commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
            if (billSubject != null) {
                mainField = billSubject.getMainField();
            }
        } else {
            DynamicObject dyObj = QueryServiceHelper.queryOne("wf_billsubjectmodel", "mainfield",
                    new QFilter[]{new QFilter("entitynumber", QCP.equals, entityNumber)});
            if (dyObj != null) {
                try {
                    mainField = dyObj.getString("mainfield");
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
        }
        JSONArray fieldsArr = new JSONArray();
        if (mainField != null && WfUtils.isNotEmpty(mainField)) {
            // mainField以","开头时去掉首尾字符，避免查询异常
            if (mainField.startsWith(",")) {
                // Drops the first and last characters, so ",a,b," becomes "a,b".
                mainField = mainField.substring(1, mainField.length() - 1);
            }
            String[] mainfield = mainField.split(",");

            // 针对mainField中每个元素查询对应的值，然后封装到JSONArray中
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> fields = entityType.getAllFields();
            QFilter f1 = new QFilter("id", QCP.equals, businessKey);
            // Loads only the listed columns of the bill whose id equals businessKey, and the first
            // loaded record supplies every value.
            DynamicObject[] dyobj = BusinessDataServiceHelper.load(entityNumber, mainField, new QFilter[]{f1});
            for (int i = 0, len = mainfield.length; i < len; i++) {
                // Names unknown to the entity metadata, or whose values are blank, are skipped, so
                // the array can be shorter than the list.
                if (fields.get(mainfield[i]) != null && StringUtils.isNotBlank(dyobj[0].get(mainfield[i]))) {
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("name", getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang));
                    fieldObj.put("value", dyobj[0].get(mainfield[i]));
                    fieldsArr.add(fieldObj);
                }
            }
        }
        return fieldsArr;
    }

    /**
     * 使用原生SQL，根据当前用户ID查询出对应的云之家组织ID
     *
     * @param userId
     * @return 云之家orgid
     */
    public static Object getYzjOrgIdByUserId(Long userId) {
        StringBuilder sql = new StringBuilder();
        // Joins position records to organizations through the department column and filters the
        // position table's fid column by the given id.
        sql.append("select c.fid fid, c.fyzjorgid fyzjorgid ");
        sql.append("from t_sec_userposition a ");
        sql.append("inner join t_org_org c on a.fdptid = c.fid ");
        sql.append("where a.fid = ?");
        // try-with-resources closes the DataSet; when several rows match, the first row's
        // Yunzhijia org id is returned, and when none match, null.
        try (DataSet ds = DB.queryDataSet("YunzhijiaToDoUtil.getYzjOrgIdByUserId", DBRoute.basedata, sql.toString(), new Object[]{userId})) {
            DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(ds);
            if (collection.isEmpty()) {
                return null;
            } else {
                return collection.get(0).getString("fyzjorgid");
            }
        }
    }

    public static int getTransformUrgency(int priority) {
        // Priority 100 maps to urgency 5; every other priority, including higher ones, maps to 1.
        if (priority == 100) {
            return 5;
        } else {
            return 1;
        }
    }

    /**
     * 获取单据头设置的标题字段
     *
     * @param entityNumber
     * @param lang
     * @return
     */
    private static JSONArray getMainField(String entityNumber, String lang) {
        // Requires an active command context, unlike getMainFieldValue, which can fall back to a
        // query.
        BillSubjectModelEntity billSubject = Context.getCommandContext().getBillSubjectModelEntityManager()
                .findBillSubjectByEntityNumber(entityNumber);
        JSONArray fieldsArr = new JSONArray();
        if (StringUtils.isNotBlank(billSubject)) {
            String mainField = billSubject.getMainField();
            if (WfUtils.isNotEmpty(mainField)) {
                // The list is split as stored, without removing a leading comma; names unknown to
                // the metadata are skipped and only titles are emitted.
                String[] mainfield = mainField.split(",");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, IDataEntityProperty> fields = entityType.getAllFields();
                for (int i = 0, len = mainfield.length; i < len; i++) {
                    if (fields.get(mainfield[i]) != null) {
                        JSONObject fieldObj = new JSONObject();
                        fieldObj.put(TITLE, getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang));
                        fieldsArr.add(fieldObj);
                    }
                }
            }
        }
        return fieldsArr;
    }

    /**
     * 获取云之家消息模板的发起者
     *
     * @param taskEntity
     * @return MessageUser
     */
    private static MessageUser getYzjTplCreator(TaskEntity taskEntity) {
        // The candidates are the process creator and the task starter; getMessageUsers queries
        // them with one IN filter, so results follow the query's order, not this list's, and a
        // shared id yields one user.
        List<Long> userIdList = new ArrayList<Long>(2);
        userIdList.add(taskEntity.getProcessInstance().getCreatorId());
        userIdList.add(taskEntity.getStarterId());
        List<MessageUser> messageUsers = getMessageUsers(userIdList);
        for (int i = 0, len = messageUsers.size(); i < len; i++) {
            // Returns the first user with a non-null open id, or null when none qualifies.
            if (messageUsers.get(i).getOpenId() != null) {
                return messageUsers.get(i);
            }
        }
        return null;
    }

    /**
     * 获取当前语言的值，如果没有，返回默认语言的值
     *
     * @param value
     * @param lang
     * @return lang_string
     */
    private static String getCurrentLangValue(ILocaleString value, String lang) {
        // value must be non-null; an empty item for lang falls back to the default item.
        if (WfUtils.isEmpty(value.getItem(lang))) {
            return value.getDefaultItem();
        }
        return value.getItem(lang);
    }

    /**
     * 修改云之家跳转链接中的domain
     *
     * @param url
     * @return
     */
    public static String editYzjupUrlWithDomain(String url) {
        String domainName = WfConfigurationUtil.getDomainName("yunzhijiaup", "flowassist", null);
        if (StringUtils.isBlank(domainName)) {
            logger.info("YunzhijiaToDoUtil：the domainname of yunzhijiaup is null");
            return url;
        }
        StringBuilder sb = new StringBuilder();
        if (!domainName.startsWith("https://")) {
            sb.append("https://");
        }
        sb.append(domainName);
        sb.append(url);
        return sb.toString();
    }

    /**
     * 重新整合用户ID列表
     *
     * @param message      待发送给云之家的消息模型
     * @param taskDynobj
     * @return 多组用户ID相同组成的消息体模型 List<MessageInfo>
     */
    public static List<MessageInfo> rebuildNewYzjMessage(MessageInfo message, DynamicObject taskDynobj) {
        // Same grouping as rebuildNewYzjToDoInfo, but subject and name are read from the given
        // task record's "subject" and "name" fields, so no command context is needed; an empty
        // recipient list returns the original message.
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        List<Long> userIds = message.getUserIds();

        if (userIds == null || userIds.isEmpty()) {
            messages.add(message);
            return messages;
        }

        Map<String, List<Long>> userLangs = getUserLangs(userIds);

        for (Entry<String, List<Long>> entry : userLangs.entrySet()) {
            String key = entry.getKey();
            List<Long> values = entry.getValue();

            if (values == null || values.isEmpty()) {
                continue;
            }

            MessageInfo messageInfo = (MessageInfo) message.copy();
            ILocaleString procTitle = taskDynobj.getLocaleString("subject");
            if (!WfUtils.isEmpty(procTitle)) {
                if (!WfUtils.isEmpty(procTitle.get(key))) {
                    messageInfo.setTitle(procTitle.get(key));
                } else {
                    messageInfo.setTitle(procTitle.getDefaultItem());
                }
            }
            ILocaleString name = taskDynobj.getLocaleString("name");
            if (!WfUtils.isEmpty(name)) {
                if (!WfUtils.isEmpty(name.get(key))) {
                    messageInfo.putParam(ACTIVITYNAME, name.get(key));
                } else {
                    messageInfo.putParam(ACTIVITYNAME, name.getDefaultItem());
                }
            }
            messageInfo.getParams().put("lang", key);
            messageInfo.setUserIds(values);

            messages.add(messageInfo);
        }

        return messages;
    }



    /**
     * 根据接口传入的参数以及云之家接收单位的配置判断是否需要显示快速审批链接
     *
     * @param todoInfo
     * @param type
     * @return
     */
    private static final boolean isQuickApprove(ToDoInfo todoInfo, String type) {
        // A channel missing from the message service cache disables quick approval.
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(type);
        if (msgChannelInfo == null) {
            logger.info("it's impossiable!");
            return false;
        }
        boolean isQuickApprove = true;
        String config = msgChannelInfo.getConfig();
        // Precedence: the channel config, when it contains a quicklyagreeconfig object; otherwise
        // the config-center property msg.yzj.quicklyAgree; otherwise the default of true.
        if (StringUtils.isNotBlank(config) && config.contains("quicklyagreeconfig")) {
            JSONObject configJson = JSONObject.parseObject(config.trim());
            JSONObject quickAgreeJson = configJson.getJSONObject("quicklyagreeconfig");
            String quickRule = quickAgreeJson.getString("quickrule");
            // "alldisable" turns quick approval off for every bill; "partdisable" with a non-blank
            // billdisable list turns it off only for the listed entity numbers.
            if ("alldisable".equals(quickRule)) {
                isQuickApprove = false;
            } else if ("partdisable".equals(quickRule)) {
                Object billDisabled = quickAgreeJson.get("billdisable");
                // 详细配置快速审批
                if (StringUtils.isNotBlank(billDisabled)) {
                    Long taskId = todoInfo.getTaskId();
                    CommandContext commandContext = Context.getCommandContext();
                    TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
                    // The task is loaded here only to learn its entity number, which needs an
                    // active command context.
                    isQuickApprove = isBillDisabled(billDisabled, task.getEntityNumber());
                }
            }
        } else {
            Object quicklyAgree = MessageServiceUtil.getConfigCenterProperty("message", "msg.yzj.quicklyAgree");
            if (StringUtils.isNotBlank(quicklyAgree)) {
                // Boolean.parseBoolean returns true only for "true", ignoring case, so any other
                // text disables quick approval.
                isQuickApprove = Boolean.parseBoolean((String) quicklyAgree);
            }
        }

        // 接口传值也影响是否需要快速审批链接
        if (isQuickApprove && todoInfo.getParams() != null) {
            // isquickagree为TRUE 或 没设置（默认允许审批）
            Map<String, Object> params = todoInfo.getParams();
            // The to-do parameter can only narrow the result: an absent key keeps true, false
            // clears it, and a present value must be a Boolean or the cast fails.
            isQuickApprove = params.get(ISQUICKAGREE) == null || (params.get(ISQUICKAGREE) != null && (boolean) params.get(ISQUICKAGREE));

        }

        return isQuickApprove;
    }

    /**
     * 判断当前单据是否设置了快速审批
     *
     * @param billDisabled
     * @param entityNumber
     * @return
     */
    private static boolean isBillDisabled(Object billDisabled, String entityNumber) {
        // Returns false when entityNumber equals a comma-separated entry exactly; entries are not
        // trimmed, so "a, b" does not match "b".
        String[] billArr = billDisabled.toString().split(",");
        for (int i = 0, len = billArr.length; i < len; i++) {
            if (entityNumber.equals(billArr[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从设计器元数据中解析出移动端表单的标识
     */
    public static final String getMobEntityNumber(String entityNumber) {
        // Reads the entity's design metadata and parses its data XML with dom4j.
        DesignFormMeta designMeta = (DesignFormMeta) BusinessDataReader.read(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
                OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        String content = designMeta.getDataXml();
        SAXReader reader = new SAXReader();
        Reader strReader = new StringReader(content);
        try {
            Document doc = reader.read(strReader);
            // The path leads into the mobile metadata nested inside the bill form, and its Key
            // node holds the mobile form id.
            Node selectSingleNode = doc.selectSingleNode("/FormMetadata/Items/BillFormAp/MobMeta/FormMetadata/Key");
            if (selectSingleNode != null) {
                return selectSingleNode.getStringValue();
            }
        } catch (Exception e) {
            logger.info("get mobil's entityNumber is error, errorinfo is :" + e.getMessage());
        }
        // A missing node or a parse error falls back to the entity number plus "_mob", so "bill"
        // becomes "bill_mob".
        return entityNumber + "_mob";
    }

    /**
     * 拼接“我发起”页面的跳转链接
     *
     * @param processInstanceId
     * @param appId
     * @return
     */
    private static String getMyInitiatedUrl(Long processInstanceId, String appId) {
        StringBuilder sb = new StringBuilder();
        sb.append(MessageServiceUtil.buildWebPageUrlForMyApplyed(processInstanceId));
        sb.append(APPIDPART).append(appId);
        // The config flag chooses between opentype=100 and device=mob for how the page opens.
        if (isYzjOpenDevicePropCanChange()) {
            sb.append("&opentype=100");
        } else {
            sb.append("&device=mob");
        }
        // The replacement applies to every occurrence anywhere in the built URL.
        return sb.toString()
                .replace("type=dynApply", "type=dynnApply");
    }

    public static boolean isYzjOpenDevicePropCanChange() {
        boolean yzjDevicePropCanChange = false;
        try {
            QFilter qs = new QFilter("key", "=", "msg.yzj.OpenDevicePropCanChange");
            // Reads the flag from the cached wf_confcenter records with key
            // "msg.yzj.OpenDevicePropCanChange"; no record leaves it false.
            Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter", "value", new QFilter[]{qs});
            if (null != ret && ret.size() > 0) {
                Set<Map.Entry<Object, DynamicObject>> entrySet = ret.entrySet();
                // When several records match, the last one iterated decides the value.
                for (Iterator<Map.Entry<Object, DynamicObject>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                    DynamicObject t = (iterator.next().getValue());
                    yzjDevicePropCanChange = t.getBoolean("value");
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the method returns false.
            logger.info("IsYzjOpenDevicePropCanChange function has exception:" + e.getMessage());
        }
        return yzjDevicePropCanChange;
    }

}
