/*
 * Sends a GET or a JSON POST with a fresh default client for each call and returns the response
 * body as text, or null when the response has no entity. Both paths share execute, which applies
 * the headers and closes the response and the client.
 */
package kd.bos.bec.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 事件中心调用 http 服务：返回应答正文
 */
public class HttpClientUtil {

    /** GET：body 的键值作为地址参数追加 */
    public static String get(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        StringBuilder u = new StringBuilder(url);
        if (body != null && !body.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, Object> e : body.entrySet()) {
                u.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8.name())).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8.name()));
                sep = '&';
            }
        }
        return execute(new HttpGet(u.toString()), header);
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpPost post = new HttpPost(url);
        // A null json is sent as an empty JSON body.
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, header);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header) throws IOException {
        if (header != null) {
            for (Map.Entry<String, String> h : header.entrySet()) {
                // setHeader replaces any header of the same name, so each map key is sent once.
                request.setHeader(h.getKey(), h.getValue());
            }
        }
        // Try-with-resources closes the response and then the client, also when reading fails.
        // UTF-8 applies only when the response names no charset.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse resp = client.execute(request)) {
            return resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
