package kd.bos.message.service.utils;

public class FailMessageUtil {
}
