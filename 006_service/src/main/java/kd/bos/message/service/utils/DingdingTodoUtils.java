package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskCreateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskUpdateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskgroupCancelRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskCreateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskUpdateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskgroupCancelResponse;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉待办相关
 */
public class DingdingTodoUtils {

    private static Log logger = LogFactory.getLog(DingdingTodoUtils.class);

    /**
     * Keys of the object built on ApiException. They match the errcode and errmsg literals the
     * other helpers in this package write, so callers can read every helper's failure the same
     * way.
     */
    private static final String ERRORCODE = "errcode";

    private static final String ERRORMSG = "errmsg";

    /**
     * 创建待办
     *
     * @param agentId
     * @param accessToken
     * @param todoInfo
     * @return
     */
    public static JSONObject createTodo(Long agentId, String accessToken, DingdingTodoInfo todoInfo){
        logger.info("DingdingTodoUtils--createTodo--创建待办begin" + todoInfo);
        OapiProcessWorkrecordTaskCreateRequest.TaskTopVo taskTop = new OapiProcessWorkrecordTaskCreateRequest.TaskTopVo();
        taskTop.setUserid(todoInfo.getUserId());
        taskTop.setUrl(todoInfo.getTodoUrl());

        List<OapiProcessWorkrecordTaskCreateRequest.TaskTopVo> taskList = new ArrayList<>();
        taskList.add(taskTop);
        OapiProcessWorkrecordTaskCreateRequest.SaveTaskRequest saveRequest = new OapiProcessWorkrecordTaskCreateRequest.SaveTaskRequest();
        saveRequest.setAgentid(agentId);
        saveRequest.setProcessInstanceId(todoInfo.getProcessInstanceId());
        saveRequest.setTasks(taskList);
        OapiProcessWorkrecordTaskCreateRequest req = new OapiProcessWorkrecordTaskCreateRequest();
        req.setRequest(saveRequest);
        OapiProcessWorkrecordTaskCreateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/create";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.info("DingdingTodoUtils--createTodo--创建待办成功");
            // On success the body is returned as parsed, including any error DingTalk reports in
            // it. Callers look there for the new task's details.
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingTodoUtils--createTodo--创建待办api抛出异常，msg:" +e.getMessage());
            // Only ApiException is mapped here. Other runtime exceptions from the client or the
            // parse reach the caller.
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 更新待办的状态
     * agree (同意)
     * refuse (拒绝)
     *
     * COMPLETED (完成)
     * TERMINATED (终止)
     * CANCELED (放弃)
     *
     * @param agentId
     * @param accessToken
     * @param processInstanceId
     * @param taskId
     * @param status
     * @param result
     * @return
     */
    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String processInstanceId, Long taskId, String status, String result){
        logger.info("DingdingTodoUtils--updateTodoStatus--更新待办状态");
        OapiProcessWorkrecordTaskUpdateRequest.TaskTopVo taskTop = new OapiProcessWorkrecordTaskUpdateRequest.TaskTopVo();
        taskTop.setTaskId(taskId);
        taskTop.setStatus(status);
        taskTop.setResult(result);
        // The SDK takes a list, but this method always fills it with the single task.
        List<OapiProcessWorkrecordTaskUpdateRequest.TaskTopVo> taskList = new ArrayList<>();
        taskList.add(taskTop);
        OapiProcessWorkrecordTaskUpdateRequest req = new OapiProcessWorkrecordTaskUpdateRequest();
        OapiProcessWorkrecordTaskUpdateRequest.UpdateTaskRequest updateRequest = new OapiProcessWorkrecordTaskUpdateRequest.UpdateTaskRequest();
        updateRequest.setAgentid(agentId);
        // The task is addressed inside this instance, so the instance id and the task id must
        // belong together.
        updateRequest.setProcessInstanceId(processInstanceId);
        updateRequest.setTasks(taskList);

        req.setRequest(updateRequest);
        OapiProcessWorkrecordTaskUpdateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/update";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.info("DingdingTodoUtils--updateTodoStatus--更新待办状态成功");
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingTodoUtils--updateTodoStatus--更新待办抛出异常，msg:" + e.getMessage());
            // On ApiException the caller receives errcode "101" and the exception message, not an
            // exception.
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 批量更新任务状态
     *
     * @param agentId
     * @param accessToken
     * @param processInstanceId
     * @param activityId
     * @return
     */
    public static JSONObject cancleTodo(Long agentId, String accessToken, String processInstanceId, String activityId){
        logger.info("DingdingTodoUtils--cancleTodo--批量更新待办状态begin");
        OapiProcessWorkrecordTaskgroupCancelRequest req = new OapiProcessWorkrecordTaskgroupCancelRequest();
        // No task id is given. The request names a task group by instance id and activity id,
        // which is why the log calls it a batch update.
        OapiProcessWorkrecordTaskgroupCancelRequest.UpdateTaskRequest cancelRequest = new OapiProcessWorkrecordTaskgroupCancelRequest.UpdateTaskRequest();
        cancelRequest.setAgentid(agentId);
        cancelRequest.setProcessInstanceId(processInstanceId);
        cancelRequest.setActivityId(activityId);
        req.setRequest(cancelRequest);
        OapiProcessWorkrecordTaskgroupCancelResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            // The path is the taskgroup cancel endpoint. Its domain handling matches the other
            // helpers.
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/taskgroup/cancel";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.info("DingdingTodoUtils--cancleTodo--批量更新待办状态成功");
            // The parsed body is returned unchanged, so a failed cancellation reported by DingTalk
            // appears only in its contents.
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingTodoUtils--cancleTodo--批量更新待办抛出异常，msg:" + e.getMessage());
            // Same failure shape as createTodo and updateTodoStatus: errcode "101" plus the
            // exception message.
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }
}
