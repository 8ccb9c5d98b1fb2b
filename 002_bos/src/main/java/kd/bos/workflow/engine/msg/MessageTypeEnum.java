/*
 * Scene codes for messages and to-dos, passed on as template scenes or to-do types; URGENCY's code
 * is "reminder", not its name.
 */
package kd.bos.workflow.engine.msg;

/**
 * 消息/待办的场景类型，number 与消息模板场景的编码一致
 */
public enum MessageTypeEnum {
    TODO("todo"), ADDSIGN("addsign"), REJECT("reject"), URGENCY("reminder"), TRANSFER("transfer"),
    COORDINATE("coordinate"), CIRCULATION("circulation"), PROCEND("procend"), ADMINALARM("adminalarm");

    private final String number;

    MessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
