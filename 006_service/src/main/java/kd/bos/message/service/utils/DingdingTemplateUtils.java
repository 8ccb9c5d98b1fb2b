/*
 * Saves and deletes DingTalk approval templates, and looks up a template by name. createTemplate
 * saves a template in fake mode with form editing disabled and one optional multi-line text field.
 * deleteTemplate removes a template by process code. Both return the parsed response body, or an
 * object with errcode "101" on ApiException, like the other DingTalk helpers in this package.
 * getDingTplCode works differently: it reads the dingding channel from MsgServiceCache, gets its
 * own access token, queries by name, and reports through MessageUtils.wrapResult maps instead of
 * JSON. The first two methods need the caller to supply the agent id and the token.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessDeleteRequest;
import com.dingtalk.api.request.OapiProcessGetByNameRequest;
import com.dingtalk.api.request.OapiProcessSaveRequest;
import com.dingtalk.api.response.OapiProcessDeleteResponse;
import com.dingtalk.api.response.OapiProcessGetByNameResponse;
import com.dingtalk.api.response.OapiProcessSaveResponse;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

public class DingdingTemplateUtils {

    private static Log logger = LogFactory.getLog(DingdingTemplateUtils.class);

    /**
     * Component type of the single form field. Together with the fixed id below, it means every
     * template saved by createTemplate has this same one field.
     */
    private final static String COMPONMENTNAME = "TextareaField";

    private final static String COMPONMENTID = "TextareaField-J78F056D";

    /**
     * Channel key used both to read the message channel cache and in the token request in
     * getDingTplCode.
     */
    private final static String DINGDING = "dingding";

    /**
     * 创建模板
     *
     * @param agentId
     * @param accessToken
     * @param todoInfo
     * @return
     */
    public static JSONObject createTemplate(Long agentId, String accessToken, DingdingTodoInfo todoInfo){
        logger.info("DingdingTemplateUtils--createTemplate--创建模板begin");
        //多行输入框
        OapiProcessSaveRequest.FormComponentVo multipleInput =
                new OapiProcessSaveRequest.FormComponentVo();
        multipleInput.setComponentName(COMPONMENTNAME);
        OapiProcessSaveRequest.FormComponentPropVo multipleInputProp =
                new OapiProcessSaveRequest.FormComponentPropVo();
        // Required is false, so the template does not demand content in this field.
        multipleInputProp.setRequired(false);
        // The label is localized through ResManager with the default text 審批内容. This is the same
        // text createProcessInstance uses as its component name.
        multipleInputProp.setLabel(ResManager.loadKDString("审批内容","DingdingTemplateUtils_0", "bos-mservice-message"));
        multipleInputProp.setId(COMPONMENTID);
        multipleInput.setProps(multipleInputProp);

        List<OapiProcessSaveRequest.FormComponentVo> formComponentList = new ArrayList<>();
        formComponentList.add(multipleInput);

        OapiProcessSaveRequest.SaveProcessRequest saveProcessRequest = new OapiProcessSaveRequest.SaveProcessRequest();

        if(StringUtils.isNotBlank(todoInfo.getTplProcessCode())){
            saveProcessRequest.setProcessCode(todoInfo.getTplProcessCode());
        }

        //审批实例是否支持编辑
        saveProcessRequest.setDisableFormEdit(true);
        //审批内置模式
        saveProcessRequest.setFakeMode(true);
        //微应用Id
        saveProcessRequest.setAgentid(agentId);
        //审批模板名称
        saveProcessRequest.setName(todoInfo.getTplName());
        //审批模板描述
        saveProcessRequest.setDescription(todoInfo.getTplDescription());
        //审批表单组件 列表
        saveProcessRequest.setFormComponentList(formComponentList);


        OapiProcessSaveRequest request = new OapiProcessSaveRequest();
        request.setSaveProcessRequest(saveProcessRequest);
        OapiProcessSaveResponse response = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/save";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            // The token comes from the caller. A new client is built for this one request.
            response = client.execute(request,accessToken);
            logger.info("DingdingTemplateUtils--createTemplate--创建模板成功");
            // On success the parsed body is returned as is. Callers must check its contents to see
            // whether DingTalk accepted the template.
            resultJson = JSONObject.parseObject(response.getBody());
        } catch (ApiException e) {
            logger.info("DingdingTemplateUtils--createTemplate--创建模板api抛出异常，msg:"+e.getMessage());
            // Same failure shape as the other helpers: errcode "101" plus the ApiException
            // message.
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

    /**
     * 删除消息模板
     *
     * @param agentId
     * @param accessToken
     * @param processCode
     * @return
     */
    public static JSONObject deleteTemplate(Long agentId, String accessToken, String processCode){
        logger.info("DingdingTemplateUtils--createTemplate--删除模板begin");
        OapiProcessDeleteRequest req = new OapiProcessDeleteRequest();
        OapiProcessDeleteRequest.DeleteProcessRequest deleteRequest = new OapiProcessDeleteRequest.DeleteProcessRequest();
        deleteRequest.setAgentid(agentId);
        // Deletion is keyed only by agent id and process code. A blank code is sent unchanged.
        deleteRequest.setProcessCode(processCode);
        req.setRequest(deleteRequest);
        OapiProcessDeleteResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/delete";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.info("DingdingTemplateUtils--deleteTemplate--创建模板成功");
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingTemplateUtils--deleteTemplate--创建模板api抛出异常，msg:"+e.getMessage());
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

    /**
     * getDingTplCode
     * @param entityName
     * @return Map
     */
    public static Map<String, Object> getDingTplCode(String entityName) {
        logger.info("get dingtpl code start");

        // If no channel entry exists, the method returns a failure map (result false, code "400")
        // with a localized configuration hint. This happens before any token is requested.
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);

        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(
                    ResManager.loadKDString("未配置钉钉服务，请在系统管理-消息平台检查", "DingdingHandler_0", "bos-mservice-message"));
        } else {
            //获取accessToken
            String accessToken = AccessTokenUtils.getDinddingAccessToken(
                    DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(),
                    null);
            // Only whether the token is blank is logged. A present token is shown as asterisks.
            logger.info("getDingTplCode--accessToken：" + (StringUtils.isBlank(accessToken) ? "blank" : "******"));
            // A blank token stops the lookup with a failure map whose description ends with the
            // given text.
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
            }
            try {
                String ddDomain = MessageServiceProperties.ddDomain;
                String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/get_by_name";
                DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
                OapiProcessGetByNameRequest req = new OapiProcessGetByNameRequest();
                // The entity name is used as the template name to search for.
                req.setName(entityName);
                OapiProcessGetByNameResponse rsp = client.execute(req, accessToken);
                // The success map is built and logged before tplCode is added, so the logged map
                // does not contain the response.
                Map<String, Object> result = MessageUtils.wrapResult("success");
                logger.info("getDingTplCode--getTplCode result：" + result.toString());
                // tplCode holds the raw response body string, not an extracted process code.
                // Callers must parse it themselves.
                result.put("tplCode", rsp.getBody());
                return result;
            } catch (Exception e) {
                return MessageUtils.wrapResult(e.getMessage());
            }
        }

    }



}
