/*
 * Serializable holder describing how a process definition is started: its id, number, version,
 * operation, start condition and process type, plus either a batch number or an organization id
 * depending on which constructor builds it.
 */
package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;

public class ProcessDefinitionStartInfo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable as long as the class's
     * serialized form is unchanged.
     */
    private static final long serialVersionUID = -8845830930757736351L;

    private Long id;

    private String number;

    private String version;

    private String operation;

    private String startCondition;

    private String processType;

    private String batchNumber;

    private Long orgId;

    /**
     * No-argument constructor leaves every field null; the setters fill them in afterwards.
     */
    public ProcessDefinitionStartInfo() {
    }

    /**
     * Fills the common fields plus batchNumber; orgId stays null unless setOrgId is called later.
     */
    public ProcessDefinitionStartInfo(Long id, String number, String version, String operation,
                                      String startCondition,
                                      String processType, String batchNumber) {
        this.id = id;
        this.number = number;
        this.version = version;
        this.operation = operation;
        this.startCondition = startCondition;
        this.processType = processType;
        this.batchNumber = batchNumber;
    }

    /**
     * Same as the batch constructor except the last argument goes into orgId, so batchNumber stays
     * null; the two overloads are told apart only by the Long versus String type of that last
     * argument.
     */
    public ProcessDefinitionStartInfo(Long id, String number, String version, String operation,
                                      String startCondition,
                                      String processType, Long orgId) {
        this.id = id;
        this.number = number;
        this.version = version;
        this.operation = operation;
        this.startCondition = startCondition;
        this.processType = processType;
        this.orgId = orgId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(String startCondition) {
        this.startCondition = startCondition;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
