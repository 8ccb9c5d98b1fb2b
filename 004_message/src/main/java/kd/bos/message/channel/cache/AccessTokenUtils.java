package kd.bos.message.channel.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.MsgChannelInfo;

/**
 * 第三方渠道（如 welink）的访问令牌：按渠道与应用缓存，过期前复用。
 * 令牌地址取自渠道移动应用配置的 tokenurl；未配置时取不到令牌（返回 null）。
 */
public class AccessTokenUtils {
    private static final Log logger = LogFactory.getLog(AccessTokenUtils.class);
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();

    public static String getAccessToken(String type, String appId, String appSecret, String refresh) {
        String key = type + "/" + appId;
        Object[] cached = TOKENS.get(key);
        if (refresh == null && cached != null && (Long) cached[1] > System.currentTimeMillis()) {
            return (String) cached[0];
        }
        MsgChannelInfo channel = MsgServiceCache.getMsgChannel(type);
        String tokenUrl = channel == null || channel.getMobileappconfig() == null ? null
            : JSONObject.parseObject(channel.getMobileappconfig()).getString("tokenurl");
        if (tokenUrl == null || tokenUrl.isEmpty()) {
            logger.info(String.format("channel %s has no token address, no access token", type));
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("client_id", appId);
        body.put("client_secret", appSecret);
        HttpPost post = new HttpPost(tokenUrl);
        post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse resp = client.execute(post)) {
            JSONObject res = JSONObject.parseObject(EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8));
            String token = res.getString("access_token");
            long expiresIn = res.getLongValue("expires_in");
            if (token != null) {
                TOKENS.put(key, new Object[]{token, System.currentTimeMillis() + Math.max(0L, expiresIn - 60L) * 1000L});
            }
            return token;
        } catch (Exception e) {
            logger.error(String.format("get access token of %s failed: %s", type, e.getMessage()));
            return null;
        }
    }
}
