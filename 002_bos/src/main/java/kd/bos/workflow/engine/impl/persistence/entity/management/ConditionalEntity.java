package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface ConditionalEntity extends Entity {

    String getEntitynumber();

    String getOperation();

    String getParamnumber();

    String getValue();

    String getValuetype();
}
