/*
 * Holds a workflow participant's identity record for serialization: a user id, a localized
 * position text and a source-type string, all set by the constructor and replaceable through the
 * setters.
 */
package kd.bos.workflow.engine.identity;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 参与人的身份信息
 */

public class ParticipantPositionEntity implements Serializable {


    private static final long serialVersionUID = -8161393601533426802L;

    private Long userId;

    private ILocaleString userPosition;

    /**
     * Holds the participant's source kind, which is meant to be one of ROLE, RELATION or PERSON
     * below. Nothing here checks that, so any string is stored as given.
     */
    private String type;

    /**
     * 子流程表示来自角色
     */
    public static final String ROLE = "role";
    /**
     * 子流程表示来自关系
     */
    public static final String RELATION = "relation";
    /**
     * 子流程表示来自人员
     */
    public static final String PERSON = "person";

    /**
     * Stores the arguments as given, with no null checks. The ILocaleString reference is kept as
     * passed in, so the caller and this entity share that object.
     */
    public ParticipantPositionEntity(Long userId,ILocaleString userPosition, String type) {
        this.userId = userId;
        this.userPosition = userPosition;
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ILocaleString getUserPosition() {
        return userPosition;
    }

    public void setUserPosition(ILocaleString userPosition) {
        this.userPosition = userPosition;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
