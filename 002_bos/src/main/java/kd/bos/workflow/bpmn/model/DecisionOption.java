/*
 * Models one decision option on an approval step: its name, whether it is the default choice, its
 * audit type and the nodes a reject may go back to. clone copies the number, name, flag and audit
 * type, then rebuilds each reject option as a new SelectNodesModel.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class DecisionOption extends BaseElement {
    /**
     * Values for auditType; this class stores the field as given and does not check it against
     * them.
     */
    public static final String AUDIT_TYPE_APPROVE = "approve";

    public static final String AUDIT_TYPE_REJECT = "reject";

    public static final String AUDIT_TYPE_TERMINATE = "terminate";

    protected String name;

    protected boolean defaultDecision;

    protected String auditType;

    protected List<SelectNodesModel> rejectOptions = new ArrayList<SelectNodesModel>();

    @Override
    public DecisionOption clone() {
        DecisionOption clone = new DecisionOption();
        clone.setNumber(this.getNumber());
        clone.setName(this.getName());
        clone.setDefaultDecision(this.isDefaultDecision());
        clone.setAuditType(this.getAuditType());
        // The copy always gets a fresh non-null list, which is empty when the source list is null
        // or empty.
        List<SelectNodesModel> rejectOptions = new ArrayList<SelectNodesModel>();
        if (this.getRejectOptions() != null && !this.getRejectOptions().isEmpty()) {
            for (SelectNodesModel rejectOption : this.getRejectOptions()) {
                // Only itemId, name and documentation are carried over, so any other field of a
                // reject option stays at the new object's defaults.
                SelectNodesModel option = new SelectNodesModel();
                option.setItemId(rejectOption.getItemId());
                option.setName(rejectOption.getName());
                option.setDocumentation(rejectOption.getDocumentation());
                rejectOptions.add(option);
            }
        }
        clone.setRejectOptions(rejectOptions);
        return clone;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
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

    public List<SelectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<SelectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }
}
