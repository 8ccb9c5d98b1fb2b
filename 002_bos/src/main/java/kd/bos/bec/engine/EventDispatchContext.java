/*
 * A serializable carrier for everything one event job needs at dispatch time: the event and its
 * json source, the subscription with its config, error notify and strategy settings and executor,
 * the service, and the request context captured when the event fired. It only holds values through
 * plain getters and setters, with no checks or defaults, so any field that was never set reads as
 * null.
 */
package kd.bos.bec.engine;

import java.io.Serializable;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

/**
 * 一个事件作业的分派上下文：事件、订阅（配置、异常策略、执行人）、服务与触发时的请求上下文
 */
public class EventDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The map is stored by reference as given; serializing the context succeeds only if the map
     * and every value in it are serializable.
     */
    private Map<String, Object> _requestContext_;
    private String json;
    private Long subscriptionId;
    private String subscriptionConfig;
    private String subscriptionNumber;
    private Long serviceId;
    private String serviceNumber;
    private String errorNotify;
    private String errorStrategy;
    private String executorvalue;
    /**
     * Serializing the context also requires the event object to be serializable whenever it is
     * set.
     */
    private KDBizEvent event;

    public Map<String, Object> get_requestContext_() { return _requestContext_; }
    public void set_requestContext_(Map<String, Object> requestContext) { this._requestContext_ = requestContext; }
    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
    public Long getSubscriptionId() { return subscriptionId; }
    public void setSubscriptionId(Long subscriptionId) { this.subscriptionId = subscriptionId; }
    public String getSubscriptionConfig() { return subscriptionConfig; }
    public void setSubscriptionConfig(String subscriptionConfig) { this.subscriptionConfig = subscriptionConfig; }
    public String getSubscriptionNumber() { return subscriptionNumber; }
    public void setSubscriptionNumber(String subscriptionNumber) { this.subscriptionNumber = subscriptionNumber; }
    public Long getServiceId() { return serviceId; }
    public void setServiceId(Long serviceId) { this.serviceId = serviceId; }
    public String getServiceNumber() { return serviceNumber; }
    public void setServiceNumber(String serviceNumber) { this.serviceNumber = serviceNumber; }
    public String getErrorNotify() { return errorNotify; }
    public void setErrorNotify(String errorNotify) { this.errorNotify = errorNotify; }
    public String getErrorStrategy() { return errorStrategy; }
    public void setErrorStrategy(String errorStrategy) { this.errorStrategy = errorStrategy; }
    public String getExecutorvalue() { return executorvalue; }
    public void setExecutorvalue(String executorvalue) { this.executorvalue = executorvalue; }
    public KDBizEvent getEvent() { return event; }
    public void setEvent(KDBizEvent event) { this.event = event; }
}
