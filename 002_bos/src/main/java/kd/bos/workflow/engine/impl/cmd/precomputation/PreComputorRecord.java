/*
 * A serializable result holder for one precomputation. It stores the ids of the instance, its
 * definition and its scheme, the bill it belongs to, the execution and activity where the instance
 * currently stands, and the list of items describing the nodes ahead. It has no logic: whoever
 * builds the record sets the fields, and readers use the accessors.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * The result of a process precomputation: where the instance stands and the nodes it will pass.
 */
public class PreComputorRecord implements Serializable, IPreComputorRecord {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    private Long processDefinitionId;
    private Long schemeId;
    private String businessKey;
    private String billNo;
    private Long executionId;
    private String activityId;
    /**
     * The activity name is locale-aware, unlike the plain activityId.
     */
    private ILocaleString activityName;
    /**
     * Starts as an empty list, so a new record has no items rather than null. setPcrData can still
     * store null, which is why PreComputorHelper checks for it.
     */
    private List<IPreComputorRecordItem> pcrData = new ArrayList<>();

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public ILocaleString getActivityName() {
        return activityName;
    }

    public void setActivityName(ILocaleString activityName) {
        this.activityName = activityName;
    }

    public List<IPreComputorRecordItem> getPcrData() {
        // Returns the live list, so adding to it changes the record.
        return pcrData;
    }

    public void setPcrData(List<IPreComputorRecordItem> pcrData) {
        // The given list is stored as it is, not copied.
        this.pcrData = pcrData;
    }
}
