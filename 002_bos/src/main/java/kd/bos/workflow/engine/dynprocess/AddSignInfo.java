/*
 * Serializable holder for an add-sign request: where the extra signers go, who they are, how they
 * handle the task, and a message per language. The list and map start empty rather than null, but
 * their setters accept any value, including null.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An add-sign request: before or after the current node, the signers, how they handle it (one after another "seq" or together) and the message per language.
 */
public class AddSignInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String addSignType;
    /**
     * Ids of the added signers. The getter returns the live list, so callers may add to it
     * directly.
     */
    private List<Long> userIds = new ArrayList<>();
    private String addSignDealType;
    private String yzjType;
    /**
     * Message text keyed by language. The getter returns the live map, not a copy.
     */
    private Map<String, String> addSingMsg = new HashMap<>();

    public String getAddSignType() {
        return addSignType;
    }

    public void setAddSignType(String addSignType) {
        this.addSignType = addSignType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getAddSignDealType() {
        return addSignDealType;
    }

    public void setAddSignDealType(String addSignDealType) {
        this.addSignDealType = addSignDealType;
    }

    public String getYzjType() {
        return yzjType;
    }

    public void setYzjType(String yzjType) {
        this.yzjType = yzjType;
    }

    public Map<String, String> getAddSingMsg() {
        return addSingMsg;
    }

    public void setAddSingMsg(Map<String, String> addSingMsg) {
        this.addSingMsg = addSingMsg;
    }
}
