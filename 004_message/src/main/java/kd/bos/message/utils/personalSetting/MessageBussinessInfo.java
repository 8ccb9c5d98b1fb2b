/*
 * Envelope for one business-queue message: a string type code plus an untyped payload. It can be
 * built with the typed constructor, or with the no-argument constructor and setters.
 */
package kd.bos.message.utils.personalSetting;

import java.io.Serializable;

/**
 * 消息中心业务队列中的一条业务消息：类型与数据
 */
public class MessageBussinessInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 业务类型：更新个性化设置的单据 id 缓存、异步存消息 */
    public enum Type {
        UPDATEPERSONALSETTINGDATAIDSCACHE("updatePersonalSettingDataIdsCache"), ASYNCSAVEMESSAGE("asyncSaveMessage");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * Holds the enum's code, for example "asyncSaveMessage", not the constant's name. Compare it
     * with Type.getNumber(), not name().
     */
    private String type;
    /**
     * The payload must itself be serializable for the envelope to serialize.
     */
    private Object data;

    public MessageBussinessInfo() {
    }

    public MessageBussinessInfo(Type type, Object data) {
        this.type = type.getNumber();
        this.data = data;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
