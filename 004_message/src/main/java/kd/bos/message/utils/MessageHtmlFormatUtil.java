/*
 * Turns HTML message content into plain text.
 */
package kd.bos.message.utils;

import org.jsoup.Jsoup;

/**
 * 消息内容的 html 处理
 */
public class MessageHtmlFormatUtil {

    /** 去掉 html 标签，保留文本（换行标签转为换行） */
    public static String clearHtmlTags(String content) {
        if (content == null || !(content.contains("<") && content.contains(">"))) {
            return content;
        }
        // Line breaks are first turned into a literal backslash-n marker, because Jsoup's text()
        // collapses real newlines. The marker survives that step and is then turned back into a
        // newline.
        String marked = content.replaceAll("(?i)<br\\s*/?>", "\\\\n").replaceAll("(?i)</p>", "\\\\n");
        return Jsoup.parse(marked).text().replace("\\n", "\n").trim();
    }
}
