/*
 * Starts coordination on a workflow task. All four keys must be present and non-empty. The task
 * id, a comma-separated user id list, the message text and a public flag are parsed, and the
 * task's existence is confirmed. They are then passed to the workflow service's taskCoordinate,
 * whose return value becomes the success payload.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 发起协办
 *
 */
public class TaskCoorinateApiService extends AbstractWorkflowApiService {

    private static final String TASKID = "taskId";
    private static final String USERIDS = "userIds";
    private static final String COORDINATEMSG = "coordinateMsg";
    private static final String ISPUBLIC = "isPublic";

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // isPublic must be present, even though any value other than "true" later parses as false.
        if (WfUtils.isEmptyString(params.get(TASKID))
                || WfUtils.isEmptyString(params.get(USERIDS))
                || WfUtils.isEmptyString(params.get(COORDINATEMSG))
                || WfUtils.isEmptyString(params.get(ISPUBLIC)))
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCoorinateApiService_0", "bos-wf-engine", new Object[]{}));


        assertInServiceAndLog("taskCoorinate", params);

        long taskId;
        List<Long> userIds;
        ILocaleString coordinateMsg;
        boolean isPublic;

        try {
            taskId = Long.parseLong(params.get(TASKID).toString());
            // Spaces are stripped before splitting, so "5, 6" gives [5, 6]; an empty entry, as in
            // "5,,6", makes Long.parseLong("") throw, and the catch reports a format error.
            String[] userIdsArr = params.get(USERIDS).toString().replace(" ", "").split(",");
            userIds = Stream.of(userIdsArr).map(userId -> Long.parseLong(userId)).collect(Collectors.toList());

            // The message is wrapped as plain text in a LocaleString, with no JSON locale
            // handling.
            coordinateMsg = new LocaleString(params.get(COORDINATEMSG).toString());
            // Boolean.parseBoolean accepts "true" in any letter case; "yes" or "1" becomes false
            // rather than an error.
            isPublic = Boolean.parseBoolean(params.get(ISPUBLIC).toString());
            // The existence check runs inside the same try, so an exception from the lookup is
            // also reported as a format error.
            boolean isTaskExist = isTaskExist(taskId);
            if(!isTaskExist)
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查taskId是否正确。", "TaskCoorinateApiService_2", "bos-wf-engine", new Object[]{}));
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCoorinateApiService_1", "bos-wf-engine", new Object[]{}));
        }

        try {
            Object taskResult = invokeBOSService("IWorkflowService", "taskCoordinate", taskId, userIds, coordinateMsg, isPublic);
            return ApiResult.success(taskResult);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }



}
