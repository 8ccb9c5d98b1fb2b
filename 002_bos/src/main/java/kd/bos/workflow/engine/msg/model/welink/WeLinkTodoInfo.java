package kd.bos.workflow.engine.msg.model.welink;

public class WeLinkTodoInfo {
}
