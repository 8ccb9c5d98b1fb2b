/*
 * Serializable value holder for one step of a walked path, with nothing but fields, a no-argument
 * constructor, a full constructor and getters and setters. It has no logic or validation, and any
 * field may be null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;

/**
 * 走过的路径中的一步：节点、节点实例、来源与目标节点实例、所在执行与汇聚标记（以 JSON 存入路径记录）。
 */
public class PathJson implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String activityId;
    private Long actInstId;
    private String lastActivityId;
    private Long sourceElementId;
    private Long lastActInstId;
    private Long targetElementId;
    private Long hiUserActInstId;
    private Long executionId;
    /**
     * Kept as a string, so whatever marks a join step is compared as text.
     */
    private String joinFlag;

    /**
     * Lets the object be built empty and then filled through the setters.
     */
    public PathJson() {
    }

    /**
     * Six arguments are Long and three are String, so the compiler cannot catch same-typed values
     * passed in the wrong position; callers must follow the declared order.
     */
    public PathJson(String activityId, Long actInstId, String lastActivityId, Long sourceElementId, Long lastActInstId, Long targetElementId, Long hiUserActInstId, Long executionId, String joinFlag) {
        this.activityId = activityId;
        this.actInstId = actInstId;
        this.lastActivityId = lastActivityId;
        this.sourceElementId = sourceElementId;
        this.lastActInstId = lastActInstId;
        this.targetElementId = targetElementId;
        this.hiUserActInstId = hiUserActInstId;
        this.executionId = executionId;
        this.joinFlag = joinFlag;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public Long getActInstId() {
        return actInstId;
    }

    public void setActInstId(Long actInstId) {
        this.actInstId = actInstId;
    }

    public String getLastActivityId() {
        return lastActivityId;
    }

    public void setLastActivityId(String lastActivityId) {
        this.lastActivityId = lastActivityId;
    }

    public Long getSourceElementId() {
        return sourceElementId;
    }

    public void setSourceElementId(Long sourceElementId) {
        this.sourceElementId = sourceElementId;
    }

    public Long getLastActInstId() {
        return lastActInstId;
    }

    public void setLastActInstId(Long lastActInstId) {
        this.lastActInstId = lastActInstId;
    }

    public Long getTargetElementId() {
        return targetElementId;
    }

    public void setTargetElementId(Long targetElementId) {
        this.targetElementId = targetElementId;
    }

    public Long getHiUserActInstId() {
        return hiUserActInstId;
    }

    public void setHiUserActInstId(Long hiUserActInstId) {
        this.hiUserActInstId = hiUserActInstId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getJoinFlag() {
        return joinFlag;
    }

    public void setJoinFlag(String joinFlag) {
        this.joinFlag = joinFlag;
    }
}
