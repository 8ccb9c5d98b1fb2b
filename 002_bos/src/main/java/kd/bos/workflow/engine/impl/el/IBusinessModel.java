package kd.bos.workflow.engine.impl.el;

/**
 * A scope bound to one business object (bill): its entity number and primary key, from which
 * expressions read the bill ("model").
 */
public interface IBusinessModel {

    /**
     * Both this and the entity number must be non-empty for the bill to be loaded.
     */
    String getBusinessKey();

    String getEntityNumber();
}
