package kd.bos.workflow.engine.msg;

public class MessageServiceImpl {
}
