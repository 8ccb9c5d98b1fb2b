/*
 * An event job moved out of execution that also keeps its exception stack text.
 */
package kd.bos.bec.engine.persistence.job;

/**
 * 重试用尽的事件作业（evt_deadletterjob），可手动恢复为可执行的事件作业
 */
public interface EvtDeadLetterJobEntity extends EvtJobEntity {

    String getExceptionStackMessage();

    void setExceptionStackMessage(String exceptionStackMessage);
}
