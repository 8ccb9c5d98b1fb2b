package kd.bos.bec.engine.persistence.job;

public interface EvtDeadLetterJobEntity {
}
