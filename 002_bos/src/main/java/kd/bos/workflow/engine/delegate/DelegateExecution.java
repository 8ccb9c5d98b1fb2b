package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.el.IBusinessModel;

/**
 * Execution handed to delegates and listeners. It also carries variables, agent data and
 * business-model access through the interfaces it extends.
 */
public interface DelegateExecution extends VariableScope, AgentExecution, IBusinessModel {

    Long getId();

    Long getProcessInstanceId();
    
    public Long getRootProcessInstanceId();

    /**
     * The eventName for which the execution is executed.
     */
    String getEventName();

    /**
     * The event name can be changed, so getEventName returns the last value set.
     */
    public void setEventName(String eventName);
    
    /**
     * @return the business key of the process instance this execution is part of.
     */
    String getProcessInstanceBusinessKey();

    /**
     * @return the id of the process definition of the process instance this execution executes.
     */
    Long getProcessDefinitionId();

    /**
     * @return the id of the parent execution.
     */
    Long getParentId();

    Long getSuperExecutionId();

    String getCurrentActivityId();

    /**
     * @return the Bpmn model flow element being executed by this execution.
     */
    FlowElement getCurrentFlowElement();

    void setCurrentFlowElement(FlowElement currentFlowElement);

    public ActivitiListener getCurrentActivitiListener();

    public void setCurrentActivitiListener(ActivitiListener listener);

    /**
     * @return the parent for this execution.
     */
    DelegateExecution getParent();

    public void setActive(boolean active);

    /**
     * Active and ended are queried separately. Nothing in this interface ties one to the other.
     */
    public boolean isActive();

    public boolean isEnded();

    public void setBillExecution(boolean isBillExecution);

    public boolean isBillExecution();

    public boolean isProcessInstanceType();

    public void inactivate();

    public boolean isScope();

    public void setScope(boolean isScope);

    boolean isMultiInstanceRoot();

    /*
     * indicate this execution is marked as a multiInstance root execution
     */

    public void setMultiInstanceRoot(boolean isMultiInstanceRoot);

    public void setCurrentActInstId(Long currentActInstId);

    public Long getCurrentActInstId();

    public void setCurrentWFPlugin(String currentWFPlugin);

    public String getCurrentWFPlugin();

}
