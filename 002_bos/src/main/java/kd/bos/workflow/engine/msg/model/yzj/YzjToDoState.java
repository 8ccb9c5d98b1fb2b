package kd.bos.workflow.engine.msg.model.yzj;

public enum YzjToDoState {
}
