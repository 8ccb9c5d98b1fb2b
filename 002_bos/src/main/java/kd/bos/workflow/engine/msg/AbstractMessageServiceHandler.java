package kd.bos.workflow.engine.msg;

public abstract class AbstractMessageServiceHandler {
}
