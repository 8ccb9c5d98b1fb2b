package kd.bos.workflow.engine.task.auditpoint;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of audit point (审批要点) of an audit node: checked by the system from a business rule,
 * checked by the approver by hand, or only shown as a hint. The number is what an audit point
 * instance stores as its type.
 */
public enum AuditPointType {

    /**
     * These numbers are what is stored. Renaming one stops fromNumber from reading stored types.
     */
    AUTOCHECKS("autochecks"), MANUALCHECKS("manualchecks"), PROMPT("prompt");

    private final String number;

    AuditPointType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        switch (this) {
            case AUTOCHECKS:
                return ResManager.loadKDString("自动检查", "AuditPointType_1", "bos-wf-engine");
            case MANUALCHECKS:
                return ResManager.loadKDString("人工检查", "AuditPointType_2", "bos-wf-engine");
            // The only constant left here is PROMPT.
            default:
                return ResManager.loadKDString("提示", "AuditPointType_3", "bos-wf-engine");
        }
    }

    /** The type with that number (case ignored), or null. */
    public static AuditPointType fromNumber(String number) {
        for (AuditPointType type : values()) {
            // equalsIgnoreCase is false for null, so a null number returns null.
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}
