/*
 * Creates and updates DingTalk approval instances in work records. createProcessInstance builds an
 * instance from a DingdingTodoInfo. updateProcessInstanceStatus changes the status and result of
 * an instance that already exists, found by its id. Both methods follow one path: build the SDK
 * request, form the endpoint from MessageServiceProperties.ddDomain and a fixed path, pass it
 * through DingdingMessageUtils.wrapDingdingUrl, execute with the caller's access token, and return
 * the response body parsed as JSON. An ApiException becomes a JSON object with errcode "101" and
 * the exception message, so callers learn the outcome from the returned object rather than from a
 * thrown ApiException. Each call builds its own client, and nothing is kept between calls.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordCreateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordUpdateRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordCreateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordUpdateResponse;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉工作待办中，审批实例相关接口。
 */
public class DingdingProcessInstanceUtils {

    private static Log logger = LogFactory.getLog(DingdingProcessInstanceUtils.class);

    /**
     * 创建一个工作待办中的审批实例
     *
     * @param agentId
     * @param accessToken
     * @param todoInfo
     * @return
     */
    public static JSONObject createProcessInstance(Long agentId, String accessToken, DingdingTodoInfo todoInfo){
        logger.info("DingdingProcessInstanceUtils--createProcessInstance--创建审批实例begin");
        OapiProcessWorkrecordCreateRequest.FormComponentValueVo formValue = new OapiProcessWorkrecordCreateRequest.FormComponentValueVo();
        formValue.setName("审批内容");
        formValue.setValue(todoInfo.getContent());
        List<OapiProcessWorkrecordCreateRequest.FormComponentValueVo> formValues = new ArrayList<>();
        formValues.add(formValue);

        OapiProcessWorkrecordCreateRequest.SaveFakeProcessInstanceRequest instanceRequest = new OapiProcessWorkrecordCreateRequest.SaveFakeProcessInstanceRequest();
        instanceRequest.setAgentid(agentId);
        instanceRequest.setProcessCode(todoInfo.getTplProcessCode());
        instanceRequest.setOriginatorUserId(todoInfo.getOriginatorUserId());
        instanceRequest.setFormComponentValues(formValues);
        instanceRequest.setTitle(todoInfo.getTitle());
        instanceRequest.setUrl(todoInfo.getInstanceUrl());

        OapiProcessWorkrecordCreateRequest req = new OapiProcessWorkrecordCreateRequest();
        req.setRequest(instanceRequest);
        OapiProcessWorkrecordCreateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            // ddDomain is a static field read on every call, so a change to it takes effect on the
            // next request.
            String ddDomain = MessageServiceProperties.ddDomain;
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/create";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.info("DingdingProcessInstanceUtils--createProcessInstance--创建审批实例success");
            // On success the result is whatever the response body holds, so an error that DingTalk
            // reports inside the body comes back here as a normal return, not as an exception.
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingProcessInstanceUtils--createProcessInstance--创建审批实例异常 msg:" + e.getMessage());
            // The string "101" marks a failure of the SDK call itself, as distinct from an errcode
            // parsed from a response body.
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

    /**
     * 更新实例的状态
     * @param agentId
     * @param accessToken
     * @param processInstanceId
     * @param status
     * @param result
     * @return
     */
    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken, String processInstanceId, String status, String result){
        logger.info("DingdingProcessInstanceUtils--updateProcessInstanceStatus--更新实例状态begin");
        OapiProcessWorkrecordUpdateRequest req = new OapiProcessWorkrecordUpdateRequest();
        OapiProcessWorkrecordUpdateRequest.UpdateProcessInstanceRequest updateRequest = new OapiProcessWorkrecordUpdateRequest.UpdateProcessInstanceRequest();
        updateRequest.setAgentid(agentId);
        // The instance id is the one returned when the instance was created. Status and result are
        // sent exactly as the caller passes them.
        updateRequest.setProcessInstanceId(processInstanceId);
        updateRequest.setStatus(status);
        updateRequest.setResult(result);
        // This asks DingTalk to cancel tasks still running under the instance when its status is
        // updated.
        updateRequest.setCancelRunningTask(true);
        req.setRequest(updateRequest);
        OapiProcessWorkrecordUpdateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/update";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.info("DingdingProcessInstanceUtils--updateProcessInstanceStatus--更新实例状态success");
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingProcessInstanceUtils--updateProcessInstanceStatus--更新实例状态异常 msg:" + e.getMessage());
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

}
