/*
 * Small string checks for the message settings plugins. null counts as empty and never matches a
 * pattern.
 */
package kd.bos.message.util;

import java.util.regex.Pattern;

/**
 * 消息配置页面插件的公共方法
 */
public class PluginUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** 整个值是否符合正则 regex */
    public static boolean matchPattern(String regex, String value) {
        return value != null && Pattern.matches(regex, value);
    }
}
