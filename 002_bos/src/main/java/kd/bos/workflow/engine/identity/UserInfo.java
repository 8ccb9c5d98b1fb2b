/*
 * Holds a user's display data for the process assistant as a serializable bean; every field is a
 * string with no checks.
 */
package kd.bos.workflow.engine.identity;

import java.io.Serializable;

/**
 * A user's display data for the process assistant: name, picture and open id.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * A String here, unlike the Long id of User, so callers must convert between the two.
     */
    private String id;
    private String name;
    private String imgUrl;
    private String openId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
