/*
 * Replaces the participants of a workflow task. It fetches the task with findTaskById. It then
 * builds the user id list either from userNumbers, resolved through getUserIdsByNumbers, or from
 * userIds, and passes the task and the list to updateTaskInfoAndParticipant. userNumbers takes
 * precedence whenever it is a non-empty list.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 修改任务参与人信息
 *
 */
public class UpdataTaskInfoAndParticipantApiService extends AbstractWorkflowApiService {

    @SuppressWarnings({  "rawtypes", "unchecked" })
	@Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Only nulls are checked here, so an empty string or an empty list still passes.
        if (params.get("taskId") == null
                || (params.get("userIds") == null
                    && params.get("userNumbers") == null))
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "UpdataTaskInfoAndParticipantApiService_0", "bos-wf-engine", new Object[]{}));

        assertInServiceAndLog("updataTaskInfoAndParticipant", params);

        // Parsed before the try, whose catch handles only KDException, so a NumberFormatException
        // from this line is not turned into an ApiResult.
        Long taskId = Long.valueOf(String.valueOf(params.get("taskId")));
        try {
            TaskInfo taskInfo = (TaskInfo) invokeBOSService("IWorkflowService", "findTaskById", taskId);
            if (taskInfo != null) {
                List<Long> userIds = Collections.emptyList();
                List<Object> userNumbers = (List<Object>) params.get("userNumbers");
                if (userNumbers != null && userNumbers.size() > 0) {
                    List<String> formatUserNumbers = new ArrayList<>(userNumbers.size());
                    // Integer and Long entries become strings, String entries are kept as they
                    // are, and duplicates are dropped, so [7, "7", 8] becomes ["7", "8"]; entries
                    // of other types are ignored.
                    for (Object userNumber : userNumbers) {
                        if (userNumber instanceof Integer || userNumber instanceof Long) {
                            String formatUserNumber = String.valueOf(userNumber);
                            if (!formatUserNumbers.contains(formatUserNumber))
                                formatUserNumbers.add(formatUserNumber);
                        } else if (userNumber instanceof String) {
                            if (!formatUserNumbers.contains(userNumber))
                                formatUserNumbers.add((String) userNumber);
                        }
                    }
                    // If no entry was usable, userIds stays the empty list, passes the null check,
                    // and updateTaskInfoAndParticipant is called with no participants.
                    if (formatUserNumbers.size() > 0)
                        userIds = getUserIdsByNumbers(formatUserNumbers);
                } else
                    userIds = (List<Long>) params.get("userIds");
                // Null is possible only on the userIds branch, when userNumbers is absent or empty
                // and userIds is also null.
                if (userIds == null)
                    return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "UpdataTaskInfoAndParticipantApiService_0", "bos-wf-engine", new Object[]{}));
                List<Long> participantList = new ArrayList<>(userIds.size());
                // Each element goes through String.valueOf and then Long.valueOf, so Integer, Long
                // or numeric String ids all end up as Long.
                for (Object userId : userIds)
                    participantList.add(Long.valueOf(String.valueOf(userId)));
                invokeBOSService("IWorkflowService", "updateTaskInfoAndParticipant", taskInfo, participantList);
                return ApiResult.success("updataTaskInfoAndParticipant sucesss");
            } else
                return ApiResult.fail("updataTaskInfoAndParticipant taskInfo is null");
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
