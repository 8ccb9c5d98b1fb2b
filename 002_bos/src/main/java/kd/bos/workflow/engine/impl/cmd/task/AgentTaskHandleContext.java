/*
 * Carries what was found out about opening one task, from the code that fills it to the code that
 * reads it. It holds only fields with getters and setters and does no checks of its own.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.task.TaskInfo;

/**
 * How a user may open a task: the task (running or from history), the list it came from, whether
 * the bill and task exist, whether the user takes part (as participant, coordinator or
 * delegate), and which pages show it.
 */
public class AgentTaskHandleContext implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so a serialized context arrives without its task. formKey and mobileFormKey are
     * protected so subclasses can reach them.
     */
    protected transient TaskInfo task;
    protected String formKey;
    protected String mobileFormKey;
    private Long taskId;
    private String type;
    /**
     * onlyView, billExist, PCShow and billView have no initial value and read as null until set;
     * unboxing such a null in a caller throws NullPointerException.
     */
    private Boolean onlyView;
    private Boolean billExist;
    private Boolean PCShow;
    /**
     * The primitive flags showByURL, fromHistory and billRelation default to false and can never
     * be null.
     */
    private boolean showByURL;
    /**
     * Starts as TRUE, so the task counts as existing until a setter says otherwise.
     */
    private Boolean taskExist = Boolean.TRUE;
    private boolean fromHistory;
    /**
     * taskCoordinate, taskParticipant and delegate start as FALSE rather than null, so unboxing
     * them only meets null if a setter passes null.
     */
    private Boolean taskCoordinate = Boolean.FALSE;
    private Boolean taskParticipant = Boolean.FALSE;
    private Boolean delegate = Boolean.FALSE;
    private Boolean billView;
    private boolean billRelation;

    public TaskInfo getTask() {
        return task;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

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

    /**
     * The getter keeps the field's capitalised name, giving getPCShow and setPCShow rather than
     * the usual bean spelling.
     */
    public Boolean getPCShow() {
        return PCShow;
    }

    public void setPCShow(Boolean PCShow) {
        this.PCShow = PCShow;
    }

    public boolean isShowByURL() {
        return showByURL;
    }

    public void setShowByURL(boolean showByURL) {
        this.showByURL = showByURL;
    }

    public Boolean getTaskExist() {
        return taskExist;
    }

    public void setTaskExist(Boolean taskExist) {
        this.taskExist = taskExist;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public void setFromHistory(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }

    public Boolean getTaskCoordinate() {
        return taskCoordinate;
    }

    public void setTaskCoordinate(Boolean taskCoordinate) {
        this.taskCoordinate = taskCoordinate;
    }

    public Boolean getTaskParticipant() {
        return taskParticipant;
    }

    public void setTaskParticipant(Boolean taskParticipant) {
        this.taskParticipant = taskParticipant;
    }

    public Boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    public Boolean getBillView() {
        return billView;
    }

    public void setBillView(Boolean billView) {
        this.billView = billView;
    }

    public boolean isBillRelation() {
        return billRelation;
    }

    public void setBillRelation(boolean billRelation) {
        this.billRelation = billRelation;
    }
}
