/*
 * Serializable description of one decision offered at an approval node: its number, localized
 * name, whether it is the default, its audit type, and the nodes a rejection may return to.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A decision offered at an approval node: its number and name, whether it is the default, its kind (approve, reject, terminate) and where a rejection may go.
 */
public class WFDecisionOption implements Serializable {

    private static final long serialVersionUID = 1L;
    private String number;
    private LocaleString name;
    private boolean defaultDecision;
    /**
     * Kind of decision as a plain string; this class does not check its value.
     */
    private String auditType;
    /**
     * Starts empty, not null. getRejectOptions returns the live list, so entries added through it
     * belong to this option, and the setter accepts null.
     */
    private List<WFRejectNodesModel> rejectOptions = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public List<WFRejectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<WFRejectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }
}
