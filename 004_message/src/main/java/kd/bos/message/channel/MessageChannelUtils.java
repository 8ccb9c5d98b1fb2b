/*
 * Thin front for the channel cache. Reads load enabled channels on first use, and a change to any
 * channel drops every cached entry, not just that one.
 */
package kd.bos.message.channel;

import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

/**
 * 消息渠道配置的读取与缓存维护
 */
public class MessageChannelUtils {

    /** 已启用渠道的配置，未启用时为 null */
    public static MsgChannelInfo getChannelConfig(String channel) {
        return MsgServiceCache.getMsgChannel(channel);
    }

    /** 渠道数据有变：作废全部渠道缓存，下次读取时按库中数据载入 */
    public static void updateMsgChannelTagKeyInCache() {
        MsgServiceCache.clear();
    }
}
