package kd.bos.workflow.engine.impl.bpmn.deployer;

import kd.bos.workflow.bpmn.model.BaseElement;

/**
 * A bill operation a process definition reacts to (starts on, or addresses a node with): the
 * operation, the entity it is done on (null for the process's own bill) and the element concerned.
 */
public class ProcessOperation {

    private final BaseElement element;
    private final String op;
    private final String entityNumber;

    public ProcessOperation(BaseElement element, String op, String entityNumber) {
        this.element = element;
        this.op = op;
        this.entityNumber = entityNumber;
    }

    public BaseElement getElement() {
        return element;
    }

    public String getOp() {
        return op;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public String toString() {
        return String.format("%s-%s", entityNumber, op);
    }
}
