/*
 * Holds one to-do as the channel handlers read it. It has a task id, plain and localized title and
 * content, a URL, recipient user ids, parameters, and a State for the action to take on the
 * channel. It implements ITaskMsg, so template code can read its id, business type, URL and
 * parameters and write the titles and contents back. copy gives a duplicate its own user list and
 * parameter map.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 一条待办：任务、处理人、渠道（notifyType，逗号分隔）与待办状态
 */
public class ToDoInfo implements ITaskMsg, Serializable {
    private static final long serialVersionUID = 1L;

    /** 待办在渠道上的动作：新建、处理、删除、删后重建、仅核对 */
    public enum State {
        NEW, DEAL, DELETE, DELETEANDCREATE, ONLYCHECK
    }

    private Long taskId;
    private String title;
    private String content;
    private String url;
    private String notifyType;
    private String todoType;
    private String category;
    private String bizType;
    private State state;
    private boolean check;
    /**
     * The DingTalk and WeLink handlers turn these ids into channel accounts, and WeLink's endToDo
     * also filters its saved rows by them.
     */
    private List<Long> userIds = new ArrayList<>();
    private Map<String, Object> params = new HashMap<>();
    private LocaleString toDoTitle;
    private LocaleString toDoContent;

    /** 复制一份待办：处理人和参数为新的集合，其余字段共用 */
    public Object copy() {
        // Returns Object, so callers must cast. State, check and the LocaleString values carry
        // over, and a null list or map stays null.
        ToDoInfo t = new ToDoInfo();
        t.taskId = taskId; t.title = title; t.content = content; t.url = url; t.notifyType = notifyType;
        t.todoType = todoType; t.category = category; t.bizType = bizType; t.state = state; t.check = check;
        t.userIds = userIds == null ? null : new ArrayList<>(userIds);
        t.params = params == null ? null : new HashMap<>(params);
        t.toDoTitle = toDoTitle; t.toDoContent = toDoContent;
        return t;
    }

    @Override
    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public String getTitle() { return title; }
    @Override
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    @Override
    public void setContent(String content) { this.content = content; }
    @Override
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public String getTodoType() { return todoType; }
    public void setTodoType(String todoType) { this.todoType = todoType; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    /** 模板场景即待办类型 */
    @Override
    public String getBizType() { return bizType != null ? bizType : todoType; }
    public void setBizType(String bizType) { this.bizType = bizType; }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
    public boolean isCheck() { return check; }
    public void setCheck(boolean check) { this.check = check; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    @Override
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public LocaleString getToDoTitle() { return toDoTitle; }
    @Override
    public void setToDoTitle(LocaleString toDoTitle) { this.toDoTitle = toDoTitle; }
    @Override
    public LocaleString getToDoContent() { return toDoContent; }
    @Override
    public void setToDoContent(LocaleString toDoContent) { this.toDoContent = toDoContent; }

    @Override
    public String toString() {
        // Prints notifyType under the label channels and leaves out the content, URL, parameters
        // and localized fields.
        return String.format("ToDoInfo[task=%s, state=%s, channels=%s, users=%s, title=%s]", taskId, state, notifyType, userIds, title);
    }
}
