package kd.bos.workflow.engine.impl.flowchart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * The approval records of one task group: the group id is the id of the task the records belong
 * to (the parent task for the members of a joint audit), the children are the records in time
 * order, pending participants last.
 */
public class ApprovalRecordGroup implements IApprovalRecordGroup, Serializable {

    private static final long serialVersionUID = 1L;

    private String group;
    private String activityId;
    private String activityName;
    private Long processInstanceId;
    /**
     * Never null. setChildren replaces null with an empty list, so addChild and getChildren need
     * no check.
     */
    private List<IApprovalRecordItem> children = new ArrayList<>();

    public ApprovalRecordGroup() {
    }

    public ApprovalRecordGroup(String group) {
        this.group = group;
    }

    @Override
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        // This is the group's own list, so changes made by the caller change the group.
        return children;
    }

    public void setChildren(List<IApprovalRecordItem> children) {
        this.children = children == null ? new ArrayList<>() : children;
    }

    public void addChild(IApprovalRecordItem child) {
        children.add(child);
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
