package kd.bos.workflow.engine.msg.model.yzj;

public class YzjToDoResult {
}
