/*
 * Lists the kinds of engine events, each carrying a short code and a format text. Entity, task and
 * job formats take two %s values, most activity and process ones one, and the signal and message
 * ones two.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * Types of the events the engine dispatches. The code identifies the type in logs; the name is a
 * format text that event-log handlers fill with the type's details.
 */
public enum ActivitiEventType {

    ENTITY_CREATED("entityCreated", "实体创建[%s-%s]"),
    ENTITY_INITIALIZED("entityInitialized", "实体初始化[%s-%s]"),
    ENTITY_DELETED("entityDeleted", "实体删除[%s-%s]"),
    ACTIVITY_STARTED("activityStarted", "节点开始%s"),
    ACTIVITY_COMPLETED("activityCompleted", "节点完成%s"),
    ACTIVITY_CANCELLED("activityCancelled", "节点取消%s"),
    ACTIVITY_SIGNALED("activitySignaled", "%s收到信号[%s]"),
    ACTIVITY_MESSAGE_RECEIVED("activityMessageReceived", "%s收到消息[%s]"),
    NODE_WITHOUTJOIN("nodeWithoutJoin", "节点未到达汇聚%s"),
    TASK_CREATED("taskCreated", "任务创建[%s-%s]"),
    TASK_COMPLETED("taskCompleted", "任务完成[%s-%s]"),
    TASK_TRANSFER("taskTransfer", "任务转交[%s-%s]"),
    TASK_WITHDRAWTRANSFER("taskWithdrawTransfer", "撤回转交[%s-%s]"),
    PROCESS_COMPLETED("processCompleted", "流程实例[%s]结束"),
    PROCESS_CANCELLED("processCancelled", "流程实例[%s]取消"),
    JOB_EXECUTIONING("jobExecutioning", "异步任务执行[%s],任务[%s]"),
    JOB_EXECUTION_FAILURE("jobExecutionFailure", "异步任务执行失败[%s],任务[%s]"),
    JOB_EXECUTION_FINISH("jobExecutionFinish", "异步任务执行完成[%s],任务[%s]"),
    JOB_FINISH_DOTESTINGPLAN("jobFinishDoTestingPlan", "异步任务完成后执行测试方案[%s],任务[%s]");

    /**
     * Camel-case identifier of the constant, e.g. "taskCreated" for TASK_CREATED.
     */
    private final String code;
    /**
     * Format text filled through %s placeholders, e.g. "任务创建[%s-%s]" takes two values.
     */
    private final String name;

    ActivitiEventType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the format text, not the constant's identifier that Enum.name gives.
     */
    public String getName() {
        return name;
    }
}
