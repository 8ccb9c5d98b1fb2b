/*
 * Two ways a run can be suspended, each paired with the text code stored for it. getCode returns
 * that stored text, not the constant's name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 挂起方式，code 存入时长明细的类型列。
 */
public enum SuspendType {

    /** 手工挂起 */
    MANUALSUSPEND("manualsuspend"),

    /** 流程挂起（如流程被整体挂起） */
    PROCESSSUSPEND("processsuspend");

    private final String code;

    SuspendType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
