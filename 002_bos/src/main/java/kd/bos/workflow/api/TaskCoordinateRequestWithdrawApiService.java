/*
 * Lets a requester withdraw coordination requests on a workflow task, optionally limited to given
 * coordinator user ids. It parses the optional comma-separated coordinaterId list and the task id,
 * then loads the task from wf_hitaskinst. For each listed user, the task service must report a
 * coordinate participant, and the task must have no end time. Only when every listed user passes
 * is taskCoordinateRequestWithdraw called with the task id and the list, which stays empty when no
 * ids were given.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 发起协办人或审批人取消协办请求
 *
 */
public class TaskCoordinateRequestWithdrawApiService extends AbstractWorkflowApiService {

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Only taskId is required; coordinaterId is optional.
        if (WfUtils.isEmptyString(params.get("taskId")))
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCoordinateRequestWithdrawAPIService_1", "bos-wf-engine", new Object[]{}));

        assertInServiceAndLog("taskCoordinateRequestWithdraw", params);

        Long taskId = 0L;
        List<Long> coordinaterIds = new ArrayList<>();
        try {
            if(!WfUtils.isEmptyString(params.get("coordinaterId"))){
                // Spaces are removed before splitting, so "11, 12" yields ids 11 and 12; a
                // non-numeric entry throws NumberFormatException and reaches the outer catch.
                String arrs[] = params.get("coordinaterId").toString().replace(" ", "").split(",");
                coordinaterIds = Stream.of(arrs).map(userId -> Long.parseLong(userId)).collect(Collectors.toList());
            }
            // This runs after the coordinator list is parsed, so a malformed list fails before the
            // task id is examined.
            taskId = Long.parseLong(params.get("taskId").toString());
            DynamicObject taskInfo;
            try {
                taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                if(taskInfo == null)
                    return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查taskId是否正确。", "TaskCoordinateRequestWithdrawApiService_3", "bos-wf-engine", new Object[]{}));
                TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
                // With no coordinator ids the per-user check is skipped entirely, and the withdraw
                // call receives an empty list.
                if(CollectionUtils.isNotEmpty(coordinaterIds)){
                    for(Long userId : coordinaterIds){
                        // A null or empty participant map counts as not a coordinator.
                        Map<String, Object> participantInfo = taskService.getParticipantInfoByTaskIdAndUserId(taskId, userId);
                        // 任务已结束时，也不可以请求取回
                        boolean isCoordinator = (!MapUtils.isEmpty(participantInfo) && "coordinate".equals(participantInfo.get("mapKeyForIdentityLinkType")))
                                && taskInfo.get("endtime") ==  null;
                        // The first user failing either condition aborts the whole request; the
                        // end-time test gives the same answer for every user because it reads the
                        // task, not the participant.
                        if(!isCoordinator)
                            return ApiResult.fail(ResManager.loadKDString("传入的coordinaterId参数中有非协办人员或协办人已经处理协办任务，请检查coordinaterId是否正确。", "TaskCoordinateRequestWithdrawApiService_4", "bos-wf-engine", new Object[]{}));
                    }
                }
            } catch (Exception e) {
                // Task load and participant lookup failures are reported as a taskId error,
                // distinct from the outer format error.
                return ApiResult.fail(ResManager.loadKDString("taskId解析节点信息出错，请检查taskId是否正确。", "TaskCoordinateRequestWithdrawApiService_5", "bos-wf-engine", new Object[]{}));
            }
        } catch (Exception e){
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCoordinateRequestWithdrawApiService_6", "bos-wf-engine", new Object[]{}));
    }

        try {
            invokeBOSService("IWorkflowService", "taskCoordinateRequestWithdraw", taskId, coordinaterIds);
            return ApiResult.success("taskCoordinateRequestWithdraw sucesss");
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
