package kd.bos.message.service.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();

    public static String getDingdingAccessToken(String appKey, String appSecret) {
        return getDinddingAccessToken("dingding", appKey, appSecret, null);
    }

    /** refresh 非空时不用缓存，重新向钉钉取 */
    public static String getDinddingAccessToken(String type, String appKey, String appSecret, String refresh) {
        String key = type + "/" + appKey;
        Object[] cached = TOKENS.get(key);
        if (refresh == null && cached != null && (Long) cached[1] > System.currentTimeMillis()) {
            return (String) cached[0];
        }
        try {
            String url = RevProxyUtil.addSlash(MessageServiceProperties.ddDomain) + "gettoken";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            OapiGettokenRequest req = new OapiGettokenRequest();
            req.setAppkey(appKey);
            req.setAppsecret(appSecret);
            req.setHttpMethod("GET");
            OapiGettokenResponse rsp = client.execute(req);
            if (!rsp.isSuccess()) {
                logger.info("AccessTokenUtils--gettoken failed: " + rsp.getErrmsg());
                return null;
            }
            long expires = rsp.getExpiresIn() == null ? 0L : rsp.getExpiresIn();
            TOKENS.put(key, new Object[]{rsp.getAccessToken(), System.currentTimeMillis() + Math.max(0L, expires - 60L) * 1000L});
            return rsp.getAccessToken();
        } catch (ApiException e) {
            logger.info("AccessTokenUtils--gettoken api exception: " + e.getMessage());
            return null;
        }
    }
}
