package kd.bos.bec.api;

/**
 * 业务应用的事件服务：触发事件的订阅，在应用内调用事件插件
 */
public interface IEventService {

    /** 触发编码为 eventNumber 的事件（data 为 json 事件源），为其每个启用的订阅生成事件作业 */
    Object triggerEventSubscribe(String eventNumber, String data);

    /** 创建插件类 plugin 的实例并调用其方法 method */
    Object invokeEventPlugin(String plugin, String method, Object[] params);
}
