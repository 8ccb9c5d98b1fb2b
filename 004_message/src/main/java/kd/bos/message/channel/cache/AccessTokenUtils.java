/*
 * Fetches access tokens from one fixed token endpoint and caches them by type and app id, so
 * repeated calls within a token's lifetime make no HTTP request. Any failure returns null and
 * leaves the cache as it was.
 */
package kd.bos.message.channel.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * 第三方渠道（welink）的访问令牌：按渠道与应用缓存，过期前复用；取不到时为 null。
 */
public class AccessTokenUtils {
    private static final Log logger = LogFactory.getLog(AccessTokenUtils.class);
    /**
     * The key is type + "/" + appId and the value is {token String, expiry as epoch millis Long}.
     * Two callers that miss together both fetch, and the later put wins.
     */
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();
    private static final String TOKENURL = "https://open.welink.huaweicloud.com/api/auth/v2/tickets";

    public static String getAccessToken(String type, String appId, String appSecret, String refresh) {
        String key = type + "/" + appId;
        Object[] cached = TOKENS.get(key);
        // Any non-null refresh, whatever its value, skips the cache and forces a fetch.
        if (refresh == null && cached != null && (Long) cached[1] > System.currentTimeMillis()) {
            return (String) cached[0];
        }
        JSONObject body = new JSONObject();
        body.put("client_id", appId);
        body.put("client_secret", appSecret);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        logger.info(String.format("get access token of %s from %s for %s", type, TOKENURL, appId));
        try {
            JSONObject res = JSONObject.parseObject(HttpClientUtils.postjson(TOKENURL, header, body.toJSONString()));
            String token = res.getString("access_token");
            long expiresIn = res.getLongValue("expires_in");
            if (token != null) {
                // Expiry is set 60 seconds early: expires_in 7200 gives now + 7140000 ms. An
                // expires_in below 60, or missing and so read as 0, clamps to now, so the next
                // call fetches again.
                TOKENS.put(key, new Object[]{token, System.currentTimeMillis() + Math.max(0L, expiresIn - 60L) * 1000L});
            }
            return token;
        } catch (Exception e) {
            logger.error(String.format("get access token of %s failed: %s", type, e.getMessage()));
            return null;
        }
    }
}
