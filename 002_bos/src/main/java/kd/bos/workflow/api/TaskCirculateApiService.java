/*
 * Validates a request to circulate a workflow task to other users and, if every check passes,
 * forwards it to the workflow service's taskCirculate operation. The checks run in a fixed order.
 * First the required keys are checked and the call is logged. Next the task record and its process
 * model are loaded to confirm the node is a user task with circulation enabled. Then the
 * comma-separated user ids are parsed and each one is checked as enabled. Last, the message is
 * turned into a locale string. Every validation failure returns ApiResult.fail instead of
 * throwing, and only a KDException from the final call becomes ApiResult.ex.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 给别人可查
 *
 */
public class TaskCirculateApiService extends AbstractWorkflowApiService {

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // All three keys must be present and non-empty before anything else runs, so a blank
        // circulationMsg fails here even though its content is parsed much later.
        if (WfUtils.isEmptyString(params.get("taskId"))
                || WfUtils.isEmptyString(params.get("userId"))
                || WfUtils.isEmptyString(params.get("circulationMsg")))
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCirculateApiService_0", "bos-wf-engine", new Object[]{}));

        assertInServiceAndLog("taskCirculate", params);

        // These start at defaults so they are definitely assigned for the final call; every path
        // that would leave them at these defaults returns a failure first.
        Long taskId = 0L;
        List<Long> userIds = new ArrayList<>();
        ILocaleString circulationMsg = null;
        try {
            taskId = Long.parseLong(params.get("taskId").toString());
            // 校验taskId属于的是指定任务，节点上工作流配置是支持传阅功能
            DynamicObject taskInfo;
            // This inner catch turns any exception thrown while loading the task, its model or its
            // node into a taskId-specific message, separate from the outer generic format error.
            try {
                // Loads the record from wf_hitaskinst by primary key; null means no row has that
                // id.
                taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                if(taskInfo == null)
                    return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查taskId是否正确。", "TaskCirculateApiService_1", "bos-wf-engine", new Object[]{}));

                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                // The model is resolved from the task's process definition id and process instance
                // id, and the task definition key then picks the node inside it.
                BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(taskInfo.getLong("processdefinitionid"), taskInfo.getLong("processinstanceid"));

                FlowElement flowElement = bpmnModel.getFlowElement(taskInfo.getString("taskdefinitionkey"));
                // 审批流程节点判断
                if (!(flowElement instanceof UserTask)
                        || ((UserTask) flowElement).getCirculateModel() == null
                        || !((UserTask) flowElement).getCirculateModel().isCirculateWhenMatch()) {
                    // Rejected when the node is not a UserTask, has no circulate model, or has one
                    // whose isCirculateWhenMatch is false; the message inserts the configured
                    // circulation name.
                    return ApiResult.fail(String.format(ResManager.loadKDString("该任务节点不支持%s功能，请检查流程配置。", "TaskCirculateApiService_2", "bos-wf-engine", new Object[]{}), WfConfigurationUtil.getCirculationName()));
                }
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("taskId解析节点信息出错，请检查taskId是否正确。", "TaskCirculateApiService_3", "bos-wf-engine", new Object[]{}));
            }

            String userStr = params.get("userId").toString();
            if (WfUtils.isNotEmpty(userStr)){
                // A value such as "1001,1002" yields two ids, but spaces are not stripped, so
                // "1001, 1002" makes Long.valueOf throw and the outer catch reports a format
                // error.
                String []arrs = userStr.split(",");
                for(String val : arrs)
                    userIds.add(Long.valueOf(val));
            }
            // A value made only of commas, such as ",,", splits into an empty array, so no ids are
            // added and this check fails.
            if(userIds.isEmpty())
                return ApiResult.fail(String.format(ResManager.loadKDString("%s人的参数错误，请检查userId是否正确。", "TaskCirculateApiService_4", "bos-wf-engine", new Object[]{}), WfConfigurationUtil.getCirculationName()));
            // Only a list made up solely of the caller's own id is rejected; a list with the
            // caller plus another user passes this check.
            if(userIds.size() == 1 && userIds.contains(Long.valueOf(RequestContext.get().getUserId())))
                return ApiResult.fail(String.format(ResManager.loadKDString("%s不能%s给自己，请检查。", "TaskCirculateApiService_5", "bos-wf-engine", new Object[]{}), WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName()));
            // Stops at the first disabled or unknown id and appends that id to the message, so
            // later ids are not checked.
            for(Long userId : userIds) {
                boolean is = UserServiceHelper.isUserEnable(userId);
                if(!is)
                    return ApiResult.fail(String.format(ResManager.loadKDString("%s人不可用(不存在或禁用状态)：", "TaskCirculateApiService_6", "bos-wf-engine", new Object[]{}),WfConfigurationUtil.getCirculationName()) + userId);
            }

            /*
             * 转换i18n: circulationMsg
             * params.get("circulationMsg") 可能有两种输入格式：1、多语言对象，2、纯字符串
             * 通过多语言对象格式{"zh_CN":"中文", "en_US":"English", "zh_TW":"中国人"} 转换得到 LocaleString
             * */
            String circulatMsgStr = params.get("circulationMsg").toString();
            //多语言对象输入格式
            if (circulatMsgStr != null && circulatMsgStr.startsWith("{") && circulatMsgStr.endsWith("}")) {
                // Text wrapped in braces is parsed as a JSON object, and only its zh_CN, zh_TW and
                // en_US entries feed the locale string; text that has braces at both ends but is
                // not valid JSON throws into the outer catch.
                JSONObject circulatMsg = (JSONObject) JSONObject.parse(circulatMsgStr);
                circulationMsg = WfUtils.getMultiLangValue(circulatMsg.getString(Lang.zh_CN.name()), circulatMsg.getString(Lang.zh_TW.name()), circulatMsg.getString(Lang.en_US.name()));
            //正常字符串输入格式
            } else {
                // Any other text is passed as a single value to WfUtils.getMultiLangValue.
                circulationMsg = WfUtils.getMultiLangValue(circulatMsgStr);
            }
        } catch (Exception e) {
            // Catches parse errors in the task id, the user ids and the message JSON, as well as
            // exceptions from the user-enable checks.
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCirculateApiService_7", "bos-wf-engine", new Object[]{}));}

        try {
            // Reached only when all checks have passed; the task id, id list and locale message
            // are passed by position.
            invokeBOSService("IWorkflowService", "taskCirculate", taskId, userIds, circulationMsg);
            return ApiResult.success("taskCirculate sucesss");
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
