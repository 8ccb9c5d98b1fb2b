package kd.bos.bec.engine.persistence.job;

/**
 * 定时的事件作业（evt_timerjob），到期后转为可执行的事件作业
 */
public interface EvtTimerJobEntity extends EvtJobEntity {
}
