/*
 * A plugin hook for handling one business event; by default it ignores the event and returns null.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * 事件服务插件：订阅以“执行插件”服务处理事件时调用
 */
public interface IEventServicePlugin {

    /** 处理事件，返回处理结果；缺省不处理 */
    default Object handleEvent(KDBizEvent event) {
        return null;
    }
}
