/*
 * Lets template code read a task's id, business type, URL, parameters and localized content, and
 * write back the localized and plain title and content.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 待办消息：模板计算按此接口读写待办的标题与内容
 */
public interface ITaskMsg {

    Long getTaskId();

    String getBizType();

    String getUrl();

    Map<String, Object> getParams();

    LocaleString getToDoContent();

    void setToDoContent(LocaleString content);

    void setToDoTitle(LocaleString title);

    void setContent(String content);

    void setTitle(String title);
}
