package kd.bos.workflow.engine.msg.util.welink;

public class WeLinkCommonUtil {
}
