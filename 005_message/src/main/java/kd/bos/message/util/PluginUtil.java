package kd.bos.message.util;

public class PluginUtil {
}
