/*
 * Renaming a constant changes its name() and so changes the text written to rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * 流程模型的类型：审批流、业务流。name() 存入模型与流程定义的类型列。
 */
public enum ModelType {

    AuditFlow,

    BizFlow
}
