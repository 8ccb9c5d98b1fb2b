/*
 * Holds what a page asks for when it opens a task, as plain fields with getters and setters.
 * Nothing here checks or fills them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a page asks when it opens a task: the task (or the activity instance), the list it came from, how it is shown, and its other parameters.
 */
public class TashHandleParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;
    private String type;
    private Long activityId;
    /**
     * onlyView, billExist and PCShow are Boolean and read as null until set.
     */
    private Boolean onlyView;
    private Boolean billExist;
    private Boolean PCShow;
    /**
     * Starts empty, but setCustomParams may replace it with another map or even with null.
     */
    private Map<String, Object> customParams = new HashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Boolean getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Boolean getPCShow() {
        return PCShow;
    }

    public void setPCShow(Boolean PCShow) {
        this.PCShow = PCShow;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * Returns null both for a missing key and when the map was set to null, instead of throwing.
     */
    public Object getCustomParam(String key) {
        return customParams == null ? null : customParams.get(key);
    }
}
