/*
 * Abstract FlowNode whose clone must return a Gateway.
 */
package kd.bos.workflow.bpmn.model;

public abstract class Gateway extends FlowNode {

  @Override
  public abstract Gateway clone();

  public void setValues(Gateway otherElement) {
    super.setValues(otherElement);
  }

}
