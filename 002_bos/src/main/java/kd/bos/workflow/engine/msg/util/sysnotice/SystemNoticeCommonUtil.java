package kd.bos.workflow.engine.msg.util.sysnotice;

public class SystemNoticeCommonUtil {
}
