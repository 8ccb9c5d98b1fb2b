/*
 * A plain serializable holder with one nullable slot per execution role and matching accessors.
 * Nothing links the slots to each other or validates them, so whoever fills the group is
 * responsible for keeping them consistent.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;

/**
 * 补偿时一组相关的执行：流程实例、单据执行、分支执行、多实例子执行与边界执行。
 */
public class ExecutionGroup implements Serializable {

    /**
     * A fixed version id; changing the fields without changing it can break reading groups that
     * were serialized before.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These fields are not transient, so each ExecutionEntity held here is serialized with the
     * group and must itself be serializable.
     */
    private ExecutionEntity procInstance;
    private ExecutionEntity billExecution;
    private ExecutionEntity branchExecution;
    private ExecutionEntity multiChildExecution;
    private ExecutionEntity boundaryExecution;

    public ExecutionGroup() {
    }

    public ExecutionEntity getProcInstance() {
        return procInstance;
    }

    public void setProcInstance(ExecutionEntity procInstance) {
        this.procInstance = procInstance;
    }

    public ExecutionEntity getBillExecution() {
        return billExecution;
    }

    public void setBillExecution(ExecutionEntity billExecution) {
        this.billExecution = billExecution;
    }

    public ExecutionEntity getBranchExecution() {
        return branchExecution;
    }

    public void setBranchExecution(ExecutionEntity branchExecution) {
        this.branchExecution = branchExecution;
    }

    public ExecutionEntity getMultiChildExecution() {
        return multiChildExecution;
    }

    public void setMultiChildExecution(ExecutionEntity multiChildExecution) {
        this.multiChildExecution = multiChildExecution;
    }

    public ExecutionEntity getBoundaryExecution() {
        return boundaryExecution;
    }

    public void setBoundaryExecution(ExecutionEntity boundaryExecution) {
        this.boundaryExecution = boundaryExecution;
    }
}
