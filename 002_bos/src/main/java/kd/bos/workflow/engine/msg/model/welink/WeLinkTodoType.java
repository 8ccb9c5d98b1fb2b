/*
 * Each of the three actions carries the lowercase string from getNumber, e.g. DEAL gives "deal".
 */
package kd.bos.workflow.engine.msg.model.welink;

/**
 * WeLink 待办的动作
 */
public enum WeLinkTodoType {
    CREATE("create"), DEAL("deal"), DELETE("delete");

    private final String number;

    WeLinkTodoType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
