/*
 * Copies the business key, entity number and data model from a BusinessModelVariableScope into an
 * AgentExecution that has no running process behind it. Every task, process, flow-element,
 * variable, approver, start-user, event and plugin accessor returns null, and setVariable discards
 * its input. Only the three copied values carry data, and of those only the model can be replaced
 * afterwards.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

public class AgentBusinessModelImpl implements AgentExecution, Serializable {

    private static final long serialVersionUID = 3684116039131540869L;
    private String businessKey;
    private String entityNumber;
    private DynamicObject model;


    /**
     * A null scope makes the constructor return early, leaving all three fields null. The getters
     * then return null instead of the constructor throwing.
     */
    public AgentBusinessModelImpl(BusinessModelVariableScope execution) {
        if (execution == null) {
            return;
        }
        this.businessKey = execution.getBusinessKey();
        this.entityNumber = execution.getEntityNumber();
        this.model = execution.getModel();
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject getModel() {
        return model;
    }

    /**
     * Replaces the copied model. The business key and entity number stay as captured at
     * construction.
     */
    public void setModel(DynamicObject model) {
        this.model = model;
    }

    @Override
    public Long getCurrentTaskId() {
        return null;
    }

    @Override
    public AgentTask getCurrentTask() {
        return null;
    }

    @Override
    public Long getProcessDefinitionId() {
        return null;
    }

    @Override
    public Long getProcessInstanceId() {
        return null;
    }

    @Override
    public WorkflowElement getCurrentFlowElement() {
        return null;
    }

    /**
     * Reads always return null and setVariable drops its value, so a caller cannot store a value
     * here and read it back.
     */
    public Object getVariable(String variableName) {
        return null;
    }

    public void setVariable(String variableName, Object value) {

    }

    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        return null;
    }

    /**
     * Returns null rather than an empty list, unlike AgentExecutionImpl.getCurrentApprover, so
     * callers working through AgentExecution must check for null.
     */
    public List<Long> getCurrentApprover() {
        return null;
    }

    @Override
    public Long getStartUserId() {
        return null;
    }

    @Override
    public String getEventName() {
        return null;
    }

    public String getCurrentWFPlugin() {
        return null;
    }
}
