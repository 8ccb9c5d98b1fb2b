package kd.bos.workflow.engine.impl.persistence.entity.runtime;



public enum SuspendType {
}
