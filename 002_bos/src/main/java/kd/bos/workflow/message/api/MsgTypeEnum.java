package kd.bos.workflow.message.api;

/**
 * Message types of the workflow message centre, by the fixed number the message type settings
 * (channels of a message type) are kept under.
 */
public enum MsgTypeEnum {
    /**
     * Settings are kept under these numbers, so changing one loses the settings stored under the
     * old number.
     */
    ALARM("alarm"), MESSAGE("message"), TASK("task"), WARNING("warning");

    private final String number;

    MsgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
