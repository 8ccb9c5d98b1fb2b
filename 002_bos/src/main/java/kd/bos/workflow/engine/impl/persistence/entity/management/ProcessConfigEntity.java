/*
 * Contract for a process start configuration keyed to a process definition. It records which
 * entity, operation and event start the process, the start type and condition, a conditional rule
 * id, batch settings, and the enable, allow-start and allow-next-person flags.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessConfigEntity extends Entity {

    Long getProcDefId();

    /**
     * A plain stored string, set independently of getCondRuleId.
     */
    String getStartCondition();

    void setAllowNextPerson(boolean allowNextPerson);

    void setAllowStart(boolean allowStart);

    void setBatchNumName(String batchNumName);

    void setBatchNumber(String batchNumber);

    void setCondRuleId(Long condRuleId);

    void setEnable(boolean enable);

    void setEntityNumber(String entityNumber);

    void setEventNumber(String eventNumber);

    void setOperation(String operation);

    void setProcDefId(Long procDefId);

    void setProcessType(String processType);

    void setStartCondition(String startCondition);

    void setStartType(String startType);

    boolean isAllowNextPerson();

    boolean isAllowStart();

    String getBatchNumName();

    String getBatchNumber();

    Long getCondRuleId();

    boolean isEnable();

    String getEntityNumber();

    String getEventNumber();

    String getOperation();

    String getProcessType();

    String getStartType();
}
