/*
 * Runs a one-off test call of an HTTP service configured on the form. tryTrigger starts from the
 * connect button and reads the request type and URL. It collects three grid entries (headers, body
 * fields and URL parameters) through getMapData and appends the URL parameters with buildURL.
 * Unless the auth type is noAuth, it fetches a token with getToken and places it in the header,
 * the body or the query string. It then sends a GET or a POST through HttpClientUtil, can check a
 * dotted state path in the JSON reply against a success code, and reports the outcome as a
 * notification.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.util.HttpClientUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.exception.ExceptionUtils;

public class EvtHttpPlugin extends EvtTriggerHttpCfgPlugin {

    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CIPHER = "cipher";
    public static final String CERTIFICATION_CLIENT = "client_credentials";
    public static final String TOKENURL = "tokenurl";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String TOKENPATH = "tokenpath";
    public static final String TOKENKEY = "tokenkey";
    public static final String URL = "url";
    public static final String HEAD = "head";
    public static final String BODY = "body";

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void click(EventObject evt) {
        // The connect button runs the test call, and every other key goes to the parent plugin so
        // that its handling is kept.
        String key = ((Control)evt.getSource()).getKey();
        if ("connect".equals(key)) {
            tryTrigger();
        } else {
            super.click(evt);
        }
    }

    public void tryTrigger() {
        // sb gathers a trace of the request and the reply, and the finally block writes it to the
        // log, so early returns and exceptions still leave a record.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(ResManager.loadKDString("开始执行调用http服务：", "EvtHttpPlugin_0", "bos-bec-formplugin", new Object[0]));
            IDataModel model = this.getModel();
            String requestType = (String)model.getValue("requesttype");
            String url = (String)model.getValue(URL);
            String authType = (String)model.getValue("authtype");
            Map<String, Object> headData = this.getMapData(HEAD, "headkey", "headvalue", "headtestvalue");
            // Content-Type is put before the grid headers are copied, so a grid row keyed
            // Content-Type replaces the JSON default. Each value is turned into text with
            // String.valueOf, because the header map holds only strings.
            Map<String, String> header = new HashMap(headData.size());
            header.put("Content-Type", "application/json");
            Iterator iterator = headData.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
                header.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            Map<String, Object> body = new HashMap();
            // The grid data is copied into its own HashMap so that the token can be added to the
            // body later.
            body.putAll(this.getMapData(BODY, "bodykey", "bodyvalue", "bodytestvalue"));
            Map<String, Object> urlParams = new HashMap();
            urlParams.putAll(this.getMapData("urlentry", "urlkey", "urlvalue", "urltestvalue"));
            url = this.buildURL(url, urlParams);
            // Any auth type other than noAuth needs a token. authcconfig holds JSON that is parsed
            // into the map getToken reads.
            if (!"noAuth".equals(authType)) {
                String authConfigJson = (String)model.getValue("authcconfig");
                String tokenKey = (String)model.getValue(TOKENKEY);
                String tokenPosition = (String)model.getValue("tokenposition");
                Map<String, Object> authConfig = SerializationUtils.fromJsonString(authConfigJson, Map.class);
                String token = this.getToken(authConfig);
                // With no token the request is never sent, and only the error notification is
                // shown.
                if (this.isEmpty(token)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("令牌获取失败，返回结果为空，请检查授权配置。", "EvtHttpPlugin_1", "bos-bec-formplugin", new Object[0]));
                    return;
                }

                switch(tokenPosition) {
                case "head":
                    header.put(tokenKey, token);
                    break;
                case "body":
                    body.put(tokenKey, token);
                    break;
                case "url":
                    url = url.contains("?") ? String.format("%s&%s=%s", url, tokenKey, token) : String.format("%s?%s=%s", url, tokenKey, token);
                    break;
                default:
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("拼接令牌失败，前检查令牌位置,toke【%s】。", "EvtHttpPlugin_2", "bos-bec-formplugin", new Object[0]), token));
                    return;
                }
            }

            String responseJson;
            // Only the exact value GET is sent as a GET. Every other request type is posted, with
            // the body serialized as JSON.
            if ("GET".equals(requestType)) {
                sb.append(ResManager.loadKDString("通过GET方式调用http，参数【url=", "EvtHttpPlugin_3", "bos-bec-formplugin", new Object[0])).append(url).append(",header=").append(SerializationUtils.toJsonString(header)).append(",body=").append(SerializationUtils.toJsonString(body)).append("】，");
                responseJson = HttpClientUtil.get(url, header, body);
            } else {
                String bjson = SerializationUtils.toJsonString(body);
                sb.append(ResManager.loadKDString("通过POST方式调用http，参数【url=", "EvtHttpPlugin_4", "bos-bec-formplugin", new Object[0])).append(url).append(",header=").append(SerializationUtils.toJsonString(header)).append(",body=").append(bjson).append("】，");
                responseJson = HttpClientUtil.postjson(url, header, bjson);
            }

            sb.append(ResManager.loadKDString("返回结果：【", "EvtHttpPlugin_5", "bos-bec-formplugin", new Object[0])).append(responseJson).append("】，");
            String successcode = null;
            String statePath = (String)model.getValue("statepath");
            // A missing or blank state path means no success check is made, and the raw response
            // is shown as a tip instead.
            if (statePath != null && !"".equals(statePath.trim())) {
                successcode = (String)model.getValue("successcode");
                if (this.isEmpty(responseJson)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("调用http后返回结果为空，不能拿到状态路径。", "EvtHttpPlugin_6", "bos-bec-formplugin", new Object[0]));
                    return;
                }

                JSONObject rsJson = JSON.parseObject(responseJson);
                // The path is split on literal dots, so data.code reads the key data and then code
                // inside it. A value along the path that is not a JSON object fails the cast, and
                // the catch block reports it.
                String[] path = statePath.split("\\.");
                Object state = rsJson;

                int i;
                for(i = 0; i < path.length; ++i) {
                    // A missing intermediate key stops the walk. A missing last key leaves state null
                    // and is compared as the string "null".
                    if (state == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，不能拿到状态。返回结果【%s】", "EvtHttpPlugin_7", "bos-bec-formplugin", new Object[0]), rsJson));
                        return;
                    }

                    state = ((JSONObject)state).get(path[i]);
                }

                // The state is compared as text, so a numeric 200 in the reply matches the success
                // code "200".
                if (!successcode.equals(String.valueOf(state))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误。 返回结果【%s】", "EvtHttpPlugin_8", "bos-bec-formplugin", new Object[0]), rsJson));
                    return;
                }

                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("测试成功，返回结果【%s】", "EvtHttpPlugin_9", "bos-bec-formplugin", new Object[0]), rsJson), 5000);
                return;
            }

            this.getView().showTipNotification(String.format(ResManager.loadKDString("没用定义结果描述，返回结果【%s】", "EvtHttpPlugin_10", "bos-bec-formplugin", new Object[0]), responseJson));
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("测试失败，错误信息【%s】", "EvtHttpPlugin_11", "bos-bec-formplugin", new Object[0]), e.getMessage()));
            this.log.info(String.format("测试失败，错误信息【%s】", ExceptionUtils.getStackTrace(e)));
        } finally {
            this.log.info(sb.toString());
        }

    }

    /**
     * Builds the token request and reads the token out of the reply. For auth type auth, the body
     * gets grant_type (the certification value) and client_id, plus client_secret unless the grant
     * is cipher. Each extparams row then adds its test value under its key. The body is posted as
     * JSON to tokenurl, and tokenpath is walked through the reply. An empty reply returns null,
     * which tryTrigger reports, and a missing key on the path throws, which tryTrigger's catch
     * reports.
     */
    private String getToken(Map<String, Object> authConfig) throws IOException {
        String certification = (String)authConfig.get(CERTIFICATION);
        String tokenUrl = (String)authConfig.get(TOKENURL);
        JSONObject params = new JSONObject();
        String authType = (String)this.getModel().getValue("authtype");
        if ("auth".equals(authType)) {
            params.put("grant_type", certification);
            params.put("client_id", authConfig.get(CLIENTID));
            if (!CERTIFICATION_CIPHER.equals(certification)) {
                params.put("client_secret", authConfig.get(CLIENTSECRET));
            }
        }

        List<Map<String, Object>> extParams = (List)authConfig.get("extparams");
        Iterator iterator = extParams.iterator();

        while(iterator.hasNext()) {
            Map<String, Object> map = (Map)iterator.next();
            String key = (String)map.get("key");
            Object value = map.get("value");
            Object testValue = map.get("testvalue");
            // Only the test value is sent. The configured value just has to be non-null for the
            // row to count.
            if (!this.isEmpty(key) && value != null && testValue != null) {
                params.put(key, testValue);
            }
        }

        Map<String, String> tokenHeader = new HashMap();
        tokenHeader.put("Content-Type", "application/json");
        String bodyJson = SerializationUtils.toJsonString(params);
        String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
        String tokenPath = (String)authConfig.get(TOKENPATH);
        if (this.isEmpty(tokenJson)) {
            return null;
        } else {
            String[] path = tokenPath.split("\\.");
            JSONObject rsJson = JSON.parseObject(tokenJson);
            Object pathValue = rsJson;

            for(int i = 0; i < path.length; ++i) {
                pathValue = ((JSONObject)pathValue).get(path[i]);
                if (pathValue == null) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("按照令牌路径获取不到令牌，请检查授权配置，返回结果【%s】", "EvtHttpPlugin_12", "bos-bec-formplugin", new Object[0]), tokenJson));
                }
            }

            // The final value must be a JSON string. Any other type fails this cast and ends up in
            // tryTrigger's catch block.
            return (String)pathValue;
        }
    }

    /**
     * Turns a grid entry into a map from key to test value. A row counts only when its key is
     * non-empty and both its value and its test value are non-null. When keys repeat, the later
     * row's test value replaces the earlier one.
     */
    private Map<String, Object> getMapData(String entryName, String keyName, String valueName, String testValueName) {
        AbstractGrid grid = (AbstractGrid)this.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        Map<String, Object> result = new HashMap();
        Iterator iterator = col.iterator();

        while(iterator.hasNext()) {
            DynamicObject row = (DynamicObject)iterator.next();
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            if (keyResult != null && !"".equals(keyResult) && valueResult != null && testValue != null) {
                result.put(keyResult, testValue);
            }
        }

        return result;
    }

    private String buildURL(String url, Map<String, Object> extURL) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!extURL.isEmpty()) {
            urlBuilder.append('?');
            Set<Map.Entry<String, Object>> entrys = extURL.entrySet();
            Iterator iterator = entrys.iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
                urlBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }

        String newURL = urlBuilder.toString();
        newURL = newURL.endsWith("&") ? newURL.substring(0, newURL.length() - 1) : newURL;
        return newURL;
    }
}
