package kd.bos.workflow.engine.impl.persistence.entity.design;



public enum ModelType {
}
