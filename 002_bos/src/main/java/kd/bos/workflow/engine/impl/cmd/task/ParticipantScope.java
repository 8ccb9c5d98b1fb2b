package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Who may handle a node for a bill: the node, its possible handlers, and whether anyone may be chosen.
 */
public class ParticipantScope implements Serializable {

    private static final long serialVersionUID = 1L;
    private String activityId;
    private List<Long> userIds = new ArrayList<>();
    private boolean allUser;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public boolean isAllUser() {
        return allUser;
    }

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }
}
