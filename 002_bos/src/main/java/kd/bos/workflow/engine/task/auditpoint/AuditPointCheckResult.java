package kd.bos.workflow.engine.task.auditpoint;

import kd.bos.dataentity.resource.ResManager;

/**
 * The result of checking an audit point: passed, failed (with a reason where the point asks for
 * one) or not checked yet. The number is what an audit point instance stores as its check result.
 */
public enum AuditPointCheckResult {

    /**
     * These numbers are what is stored. Renaming one stops fromNumber from reading stored results.
     */
    PASSED("passed"), FAILED("failed"), UNCHECKED("unchecked");

    private final String number;

    AuditPointCheckResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        switch (this) {
            case PASSED:
                return ResManager.loadKDString("通过", "AuditPointCheckResult_1", "bos-wf-engine");
            case FAILED:
                return ResManager.loadKDString("不通过", "AuditPointCheckResult_2", "bos-wf-engine");
            // The only constant left here is UNCHECKED.
            default:
                return ResManager.loadKDString("未检查", "AuditPointCheckResult_3", "bos-wf-engine");
        }
    }

    /** The result with that number (case ignored), or null. */
    public static AuditPointCheckResult fromNumber(String number) {
        for (AuditPointCheckResult result : values()) {
            // equalsIgnoreCase is false for null, so a null number returns null.
            if (result.number.equalsIgnoreCase(number)) {
                return result;
            }
        }
        return null;
    }
}
