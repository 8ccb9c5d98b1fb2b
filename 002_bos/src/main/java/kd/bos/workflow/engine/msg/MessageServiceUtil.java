package kd.bos.workflow.engine.msg;

public class MessageServiceUtil {
}
