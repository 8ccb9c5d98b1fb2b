package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程时长明细实体表接口
 */
public interface DurationDetailEntityManager extends EntityManager<DurationDetailEntity> {

    /**
     * 创建流程时长明细并插入表
     * @param processInstanceId 流程ID
     * @param taskName  任务名称
     * @param taskId 任务ID
     * @param activityType 活动类型
     */
    void insertDurationDetail(Long processInstanceId, ILocaleString taskName, String taskId, String activityType);

    /**
     * 根据流程ID获取流程时长明细
     * @param processInstanceId 流程ID
     * @return
     */
    List<DurationDetailEntity> getDurationDetailsByProcessInstanceId(Long processInstanceId);

    /**
     * 根据任务ID获取流程时长明细
     * @param taskId
     * @return
     */
    List<DurationDetailEntity> getDurationDetailsByTaskId(Long taskId);

    /**
     * Returns the duration details of one process instance limited to one activity id.
     */
    List<DurationDetailEntity> getDurationDetailByProcInstIdAndActId(Long instantId, String activityId);

    /**
     * 根据流程ID获取中断时长
     * @param processInstanceId 流程ID
     * @return
     */
    long getSuspendDurationForUndoSuspendedByProcInstId(Long processInstanceId);

    /**
     * 根据流程ID获取暂停时长
     * @param processInstanceId 流程ID
     * @return
     */
    long getSuspendDurationForSuspendedByProcInstId(Long processInstanceId);

    /**
     * 根据任务ID获取中断时长
     * @param taskId 任务ID
     * @return
     */
    long getSuspendDurationForUndoSuspendedByTaskId(Long taskId);

    /**
     * Returns a boxed Long, unlike the process-instance and task variants, which return a
     * primitive long, so a caller must handle a possible null before unboxing.
     */
    Long getSuspendDurationForUndoSuspendedByActivityInstId(Long activityInstanceId);

    /**
     * 根据任务ID获取操作暂停次数
     * @param taskId 任务ID
     * @return
     */
    Long getManualSuspendDurationsCountByTaskId(Long taskId);

    /**
     * 根据流程ID获取挂起节点
     * @param processInstanceId 流程ID
     * @return
     */
    Map<String, String> getManualHangUpNodeIdsByProcInstId(Long processInstanceId);
}
