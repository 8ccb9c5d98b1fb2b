/*
 * Event payload for an operation run on bills of one entity: the entity number, the operation name
 * and the business keys of the affected bills. businesskeys starts as an empty list, and the
 * getter returns that live list, so callers can add keys in place. The setter replaces the list
 * and may leave it null.
 */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体事件：某实体的单据（businesskeys）上执行了某操作
 */
public class EntityEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private List<String> businesskeys = new ArrayList<>();
    private String operation;

    public EntityEvent() {
    }

    public EntityEvent(String source) {
        super(source);
    }

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public List<String> getBusinesskeys() { return businesskeys; }
    public void setBusinesskeys(List<String> businesskeys) { this.businesskeys = businesskeys; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
}
