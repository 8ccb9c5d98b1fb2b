/*
 * Lists the channels a message can go through. Each constant carries the lowercase string code
 * that getNumber returns.
 */
package kd.bos.message.api;

/**
 * 消息渠道的编码；MC 为消息中心（站内消息）本身
 */
public enum MessageChannels {
    MC("mc"), SMS("sms"), EMAIL("email"), DINGDING("dingding"), WEIXINQY("weixinqy"), WELINK("welink");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
