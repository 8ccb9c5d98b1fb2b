package kd.bos.workflow.engine.impl.persistence.entity.job;



public enum JobStateEnum {
}
