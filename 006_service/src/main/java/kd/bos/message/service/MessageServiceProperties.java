/*
 * Holds the DingTalk API base address, read once from a system property when the class loads.
 */
package kd.bos.message.service;

/**
 * 消息服务的配置项：钉钉开放接口的地址取系统属性 message.dd.domain
 */
public class MessageServiceProperties {
    public static String ddDomain = System.getProperty("message.dd.domain", "https://oapi.dingtalk.com");

    private MessageServiceProperties() {
    }
}
