/*
 * Lifecycle states of a job. Each constant's number is the exact string stored and compared in the
 * state column.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * 作业状态，number 是存入状态列的值。
 */
public enum JobStateEnum {

    CREATED("created"),

    RECEIVED("received"),

    PREEXECUTING("preexecuting"),

    EXECUTING("executing"),

    COMPLETED("completed"),

    ERRORED("errored");

    private final String number;

    JobStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
