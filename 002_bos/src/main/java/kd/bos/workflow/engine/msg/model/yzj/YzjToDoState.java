/*
 * Five states, each carrying its lowercase name; sendHttpRequest chooses the address by CREATE,
 * CHECK or any other state.
 */
package kd.bos.workflow.engine.msg.model.yzj;

/**
 * 云之家待办的处理状态
 */
public enum YzjToDoState {
    INIT("init"), CREATE("create"), DEAL("deal"), DELETE("delete"), CHECK("check");

    private final String number;

    YzjToDoState(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
