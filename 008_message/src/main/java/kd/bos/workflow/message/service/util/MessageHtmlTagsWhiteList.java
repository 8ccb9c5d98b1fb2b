/*
 * Holds a fixed table of HTML tags that message content may render, each mapped to the attributes
 * it may carry, as a comma-separated string.
 */
package kd.bos.workflow.message.service.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息内容允许的 html 标签及各标签允许的属性（逗号分隔）；不在表中的标签不显示为 html
 */
public class MessageHtmlTagsWhiteList {
    private static final Map<String, String> WHITELIST = new HashMap<>();

    static {
        // Each row pairs a tag with its attribute list. An empty string means the tag is allowed
        // with no attributes (for example b), while img allows five: src, alt, title, width and
        // height.
        String[][] tags = {
            {"a", "href,target,title"}, {"b", ""}, {"i", ""}, {"u", ""}, {"em", ""}, {"strong", ""}, {"br", ""},
            {"p", "align"}, {"div", "align"}, {"span", ""}, {"font", "color,size,face"}, {"ul", ""}, {"ol", ""}, {"li", ""},
            {"h1", ""}, {"h2", ""}, {"h3", ""}, {"h4", ""}, {"h5", ""}, {"h6", ""}, {"hr", ""}, {"blockquote", ""},
            {"pre", ""}, {"code", ""}, {"img", "src,alt,title,width,height"},
            {"table", "border,cellpadding,cellspacing,width"}, {"thead", ""}, {"tbody", ""}, {"tr", ""},
            {"th", "colspan,rowspan,align"}, {"td", "colspan,rowspan,align"}
        };
        for (String[] t : tags) {
            WHITELIST.put(t[0], t[1]);
        }
    }

    /**
     * Returns a fresh copy on each call, so callers cannot change the shared table, which the
     * static block fills once.
     */
    public static Map<String, String> getWhitelist() {
        return new HashMap<>(WHITELIST);
    }
}
