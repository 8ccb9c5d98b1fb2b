/*
 * Serializable holder for an approver's id, name, open id and picture. It is filled from one user
 * query and cached per user id, so repeated records of the same approver share one instance.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.io.Serializable;

/**
 * What an approval record shows of its approver: name, open id and picture.
 */
public class ApproverInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String openId;
    /**
     * The user's picture field value, kept as loaded.
     */
    private String avatar;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
