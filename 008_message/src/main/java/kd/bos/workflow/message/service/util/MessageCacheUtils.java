package kd.bos.workflow.message.service.util;

public class MessageCacheUtils {
}
