/*
 * Holds one enabled channel's settings, built from a msg_channel row. serviceKey is the key used
 * to find and cache the channel's handler. serviceClass names the handler class to instantiate.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;

/**
 * 一个已启用消息渠道的服务配置：渠道编码（serviceKey）、名称、处理类，以及是否为流程默认通知渠道
 */
public class MessageServiceConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String serviceKey;
    private String serviceName;
    /**
     * Class name of the channel handler; a trailing ".java" is stripped before instantiation, and
     * blank means the channel has no handler.
     */
    private String serviceClass;
    private boolean defaultService;

    public MessageServiceConfig() {
    }

    /**
     * Filled from the number, name, serviceclass and isdefault columns in
     * MessageServiceImpl.getMessageServiceConfigs.
     */
    public MessageServiceConfig(String serviceKey, String serviceName, String serviceClass, boolean defaultService) {
        this.serviceKey = serviceKey;
        this.serviceName = serviceName;
        this.serviceClass = serviceClass;
        this.defaultService = defaultService;
    }

    public String getServiceKey() { return serviceKey; }
    public void setServiceKey(String serviceKey) { this.serviceKey = serviceKey; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getServiceClass() { return serviceClass; }
    public void setServiceClass(String serviceClass) { this.serviceClass = serviceClass; }
    public boolean isDefaultService() { return defaultService; }
    public void setDefaultService(boolean defaultService) { this.defaultService = defaultService; }
}
