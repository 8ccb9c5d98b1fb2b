/*
 * Declares a stored record that links a process definition to a bill entity number, an operation
 * and an activity id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessDefinitionInfoEntity extends Entity {

    String getOperation();

    void setActId(String actId);

    String getActId();

    String getEntityNumber();

    Long getProcessDefinitionId();

    void setEntityNumber(String entityNumber);

    void setOperation(String operation);

    void setProcessDefinitionId(Long processDefinitionId);

}
