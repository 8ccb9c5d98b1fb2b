/*
 * Approval node where several people vote, adding the rule that decides when the vote passes: a
 * pass type with a percentage and a fraction, all stored as given without checks.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A voting (joint) approval node and its passing rule.
 */
public class WFJointAuditTask extends WFAuditTask {

    private static final long serialVersionUID = 1L;
    private String passtype;
    /**
     * Zero unless set, and not validated against any range.
     */
    private double passPercentage;
    private String passfraction;

    public String getPasstype() {
        return passtype;
    }

    public void setPasstype(String passtype) {
        this.passtype = passtype;
    }

    public double getPassPercentage() {
        return passPercentage;
    }

    public void setPassPercentage(double passPercentage) {
        this.passPercentage = passPercentage;
    }

    public String getPassfraction() {
        return passfraction;
    }

    public void setPassfraction(String passfraction) {
        this.passfraction = passfraction;
    }
}
