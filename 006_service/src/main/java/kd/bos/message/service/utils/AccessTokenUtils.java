/*
 * Fetches DingTalk access tokens and keeps one per type and app key in a process-wide concurrent
 * map, so callers reuse a token until shortly before it expires. getDinddingAccessToken reads that
 * cache and falls through to getDingdingAccessToken, which builds the gettoken address from the
 * configured domain, trims it with DingdingMessageUtils.wrapDingdingUrl and returns the parsed
 * reply.
 */
package kd.bos.message.service.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.taobao.api.ApiException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉访问令牌：按应用缓存，过期前复用；取不到时为 null
 */
public class AccessTokenUtils {
    private static final Log logger = LogFactory.getLog(AccessTokenUtils.class);
    /**
     * Each value is {token, expiry in epoch millis}; entries are only ever replaced, never
     * removed.
     */
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();

    /** 向钉钉取令牌，返回钉钉的应答（errcode、errmsg、access_token、expires_in；异常时 errcode 为 101） */
    public static JSONObject getDingdingAccessToken(String appKey, String appSecret) {
        JSONObject result = new JSONObject();
        try {
            String url = RevProxyUtil.addSlash(MessageServiceProperties.ddDomain) + "gettoken";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            OapiGettokenRequest req = new OapiGettokenRequest();
            req.setAppkey(appKey);
            req.setAppsecret(appSecret);
            req.setHttpMethod("GET");
            OapiGettokenResponse rsp = client.execute(req);
            result = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("AccessTokenUtils--gettoken api exception: " + e.getMessage());
            result.put("errcode", 101);
            result.put("errmsg", e.getMessage());
        }
        return result;
    }

    /** refresh 非空时不用缓存，重新向钉钉取 */
    public static String getDinddingAccessToken(String type, String appKey, String appSecret, String refresh) {
        // The same app key under different types is cached separately.
        String key = type + "/" + appKey;
        Object[] cached = TOKENS.get(key);
        // Any non-null refresh skips the cache, and the fresh token then replaces the cached one.
        if (refresh == null && cached != null && (Long) cached[1] > System.currentTimeMillis()) {
            return (String) cached[0];
        }
        JSONObject rsp = getDingdingAccessToken(appKey, appSecret);
        // A failed call yields errcode/errmsg but no access_token, so token is null and nothing is
        // cached or replaced.
        String token = rsp == null ? null : rsp.getString("access_token");
        if (token == null) {
            logger.info("AccessTokenUtils--gettoken failed: " + (rsp == null ? "" : rsp.getString("errmsg")));
            return null;
        }
        long expires = rsp.getLongValue("expires_in");
        // Expiry is cut by 60 seconds: expires_in 7200 gives a cached life of 7140 s. Values under
        // 60, or a missing expires_in (read as 0), give an expiry of now, so the next call fetches
        // again.
        TOKENS.put(key, new Object[]{token, System.currentTimeMillis() + Math.max(0L, expires - 60L) * 1000L});
        return token;
    }
}
