/*
 * Records a coordinator's reply opinion on a workflow task. It checks both keys, parses the task
 * id, wraps the opinion text in a LocaleString and confirms the task exists through the inherited
 * isTaskExist. It then calls the workflow service's taskCoordinateReply and returns that call's
 * result as the success payload.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 被协办填写意见
 *
 */
public class TaskCoordinateReplyApiService extends AbstractWorkflowApiService {

    /**
     * Key names read from params, so callers must send exactly these names.
     */
    private static final String TASKID = "taskId";
    private static final String TASK_COORDINATE_OPINION = "taskCoordinateOpinion";

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get(TASKID))
                || WfUtils.isEmptyString(params.get(TASK_COORDINATE_OPINION)))
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCoordinateReplyApiService_0", "bos-wf-engine", new Object[]{}));

        assertInServiceAndLog("taskCoordinateReply", params);

        long taskId;
        ILocaleString taskCoordinateOpinion;

        try {
            taskId = Long.parseLong(params.get(TASKID).toString());
            // The opinion is taken as plain text; unlike the circulation message, brace-wrapped
            // locale objects are not unpacked here.
            taskCoordinateOpinion = new LocaleString(params.get(TASK_COORDINATE_OPINION).toString());
            // Any exception from the id parse or the existence lookup falls into the catch below
            // and is reported as a format error.
            boolean isTaskExist = isTaskExist(taskId);
            if(!isTaskExist)
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查taskId是否正确。", "TaskCoordinateReplyApiService_2", "bos-wf-engine", new Object[]{}));
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCoordinateReplyApiService_1", "bos-wf-engine", new Object[]{}));
        }

        try {
            // The third argument is passed as null.
            Object taskResult = invokeBOSService("IWorkflowService", "taskCoordinateReply", taskId, taskCoordinateOpinion, null);
            return ApiResult.success(taskResult);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
