package kd.bos.message.api;

/**
 * 业务应用的消息服务：在应用内调用其消息业务插件
 */
public interface IMessageService {

    /** 创建插件类 plugin 的实例并调用其方法 method，返回方法的结果 */
    Object invokeMsgBizPlugin(String plugin, String method, Object[] params);
}
