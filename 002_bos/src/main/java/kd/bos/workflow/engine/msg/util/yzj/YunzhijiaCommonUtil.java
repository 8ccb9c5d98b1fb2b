package kd.bos.workflow.engine.msg.util.yzj;

public class YunzhijiaCommonUtil {
}
