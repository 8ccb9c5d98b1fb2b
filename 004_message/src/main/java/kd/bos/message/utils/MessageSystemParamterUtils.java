/*
 * Reads the link whitelist from a JVM system property, falling back to the domain context URL when
 * the property is not set.
 */
package kd.bos.message.utils;

import kd.bos.url.UrlService;

/**
 * 消息的系统参数
 */
public class MessageSystemParamterUtils {

    /** 消息内容中允许保留的链接前缀，逗号分隔：系统属性 msg.link.whitelist，缺省为本系统地址 */
    public static String getLinkWhiteList() {
        return System.getProperty("msg.link.whitelist", UrlService.getDomainContextUrl());
    }
}
