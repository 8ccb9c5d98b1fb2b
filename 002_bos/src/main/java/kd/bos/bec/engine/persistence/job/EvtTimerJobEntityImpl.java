package kd.bos.bec.engine.persistence.job;

public class EvtTimerJobEntityImpl {
}
