/*
 * Transfers a workflow task to another user. taskId and transfererId must be non-empty, while the
 * opinion and subscribe flag need only be non-null. All four are parsed, and then taskTransferNew
 * is invoked on the workflow service. After that call, a cache check for an already-handled
 * request chooses between an in-progress failure and success, and a KDException from the call
 * becomes ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * 转交任务
 *
 */
public class TaskTransferApiService extends AbstractWorkflowApiService {

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // transferOpinion and transferSubscribe are only checked for null, so an empty opinion
        // string is accepted.
        if (WfUtils.isEmptyString(params.get("taskId"))
                || WfUtils.isEmptyString(params.get("transfererId"))
                || params.get("transferOpinion") == null
                || params.get("transferSubscribe") == null)
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskTransferApiService_1", "bos-wf-engine", new Object[]{}));

        assertInServiceAndLog("taskTransfer", params);

        Long taskId;
        Long transfererId;
        String transferOpinion;
        Boolean transferSubscribe;
        try {
            taskId = Long.parseLong(params.get("taskId").toString());
            transfererId = Long.parseLong(params.get("transfererId").toString());
            transferOpinion = params.get("transferOpinion").toString();
            // Any text other than a case-insensitive "true" gives false.
            transferSubscribe = Boolean.parseBoolean(params.get("transferSubscribe").toString());
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskTransferApiService_2", "bos-wf-engine", new Object[]{}));
        }

        //转交任务时存在并发情况特殊处理
        try {
            invokeBOSService("IWorkflowService", "taskTransferNew", taskId, transfererId, transferOpinion, transferSubscribe);
            // The cache lookup, keyed by TaskTransferCmd and the task id, runs after the invoke
            // has returned, so a true result turns the response into the in-progress failure.
            if(null == taskId || WfCacheHelper.isHandledRequest("TaskTransferCmd",taskId.toString())){
                return ApiResult.fail(ResManager.loadKDString("任务正在处理中，请勿重复请求。", "TaskTransferApiService_3", "bos-wf-engine", new Object[]{}));
            }
            return ApiResult.success("taskTransfer sucesss");
            
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
