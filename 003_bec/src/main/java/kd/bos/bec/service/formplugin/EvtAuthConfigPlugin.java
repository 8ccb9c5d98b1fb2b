/*
 * Edits a token-authorization setup in a dialog. It loads the setup from JSON passed in by the
 * caller and lets the user fill in the token URL, client id and secret, token path, auth type and
 * an entry of extra parameters. On confirm it hands a map of these back to the parent. A connect
 * button posts the same data as a JSON request to the token URL and follows the dot-separated
 * token path through the response to show the token it finds. Clicking a parameter's value cell
 * opens an expression dialog; its close-callback id carries the field key and row, so
 * closedCallBack can write the chosen expression back as ${...}.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bec.util.HttpClientUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class EvtAuthConfigPlugin extends AbstractFormPlugin {
    public static final String TOKENURL = "tokenurl";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CIPHER = "cipher";
    public static final String EXTPARAMS = "extparams";
    public static final String TOKENPATH = "tokenpath";
    public static final String BTNOK = "btnok";
    public static final String BTNCONNECT = "connect";
    public static final String CIPHERTIP = "ciphertip";
    /**
     * Prefix of the close-callback action id built in click; closedCallBack only handles ids that
     * start with it, and the id has the form CCB_.<fieldKey>.<row>.
     */
    public static final String VALUESTRATKEY = "CCB_";

    public static final String VALUE = "value";
    public static final String TESTVALUE = "testvalue";

    protected Log log = LogFactory.getLog(this.getClass());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The value field is registered too, so clicking an extra-parameter value cell reaches
        // click and opens the expression editor.
        this.addClickListeners(BTNOK, VALUE, BTNCONNECT);
    }

    /**
     * Fills the new form from the JSON string in custom param authcconfig. The tip text is set
     * before any early return, so it is present even when no setup was passed. With a null, blank
     * or empty-object param, every other field keeps its default.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dataJson = (String) formShowParameter.getCustomParam("authcconfig");

        String pastip = ResManager.loadKDString("请在附加参数中定义用户名密码。", "EvtAuthConfigPlugin_0", "bos-bec-formplugin");
        this.getModel().setValue(CIPHERTIP, pastip);

        if (dataJson == null || "".equals(dataJson.trim())) {
            return;
        }
        JSONObject data = JSON.parseObject(dataJson);
        if (data == null || data.isEmpty()) {
            return;
        }
        // Tip visibility follows the stored auth type here, and propertyChanged keeps it in step
        // when the user changes the type.
        String certification = (String) data.get(CERTIFICATION);
        if (CERTIFICATION_CIPHER.equals(certification)) {
            this.getView().setVisible(true, CIPHERTIP);
        } else {
            this.getView().setVisible(false, CIPHERTIP);
        }
        this.getModel().setValue(CERTIFICATION, certification);
        this.getModel().setValue(TOKENURL, data.get(TOKENURL));
        this.getModel().setValue(CLIENTID, data.get(CLIENTID));
        this.getModel().setValue(CLIENTSECRET, data.get(CLIENTSECRET));
        this.getModel().setValue(TOKENPATH, data.get(TOKENPATH));

        // Rows are only created when the stored setup has a non-empty extparams array.
        JSONArray extParams = data.getJSONArray(EXTPARAMS);
        if (extParams != null && !extParams.isEmpty()) {
            this.setEntryValue(extParams, EXTPARAMS, "key", VALUE, TESTVALUE);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Confirm requires the token URL, client id, secret and token path, but not the auth type,
        // which is returned as it stands, possibly null.
        if (BTNOK.equals(key)) {
            String certification = (String) this.getModel().getValue(CERTIFICATION);
            // 返回值
            Map<String, Object> returnData = new HashMap<>();
            String url = (String) this.getModel().getValue(TOKENURL);
            String cilentId = (String) this.getModel().getValue(CLIENTID);
            String cilentSecret = (String) this.getModel().getValue(CLIENTSECRET);

            if (StringUtils.isBlank(url) || StringUtils.isBlank(cilentId) || StringUtils.isBlank(cilentSecret)) {
                this.getView().showTipNotification(ResManager.loadKDString("令牌URL 或 客户端ID 或 客户端Secret 为空，请填写。", "EvtAuthConfigPlugin_1", "bos-bec-formplugin"), 3000);
                return;
            }

            String tokenPath = (String) this.getModel().getValue(TOKENPATH);
            if (StringUtils.isBlank(tokenPath)) {
                this.getView().showTipNotification(ResManager.loadKDString("令牌路径为空，请填写。", "EvtAuthConfigPlugin_2", "bos-bec-formplugin"), 3000);
                return;
            }

            returnData.put(TOKENURL, this.getModel().getValue(TOKENURL));
            returnData.put(CLIENTID, this.getModel().getValue(CLIENTID));
            returnData.put(CLIENTSECRET, this.getModel().getValue(CLIENTSECRET));
            returnData.put(TOKENPATH, this.getModel().getValue(TOKENPATH));
            returnData.put(CERTIFICATION, certification);
            // Only rows kept by getEntryData are returned. The extparams key is left out
            // altogether when none remain, which matches the null check in afterCreateNewData when
            // the setup is reopened.
            List<Map<String, Object>> extParams = this.getEntryData(EXTPARAMS, "key", VALUE, TESTVALUE);
            if (!extParams.isEmpty()) {
                returnData.put(EXTPARAMS, extParams);
            }

            // The map goes to the caller's close callback before the dialog closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (VALUE.equals(key)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> content = new HashMap<>();
            String entityNumber = (String) showParameter.getCustomParam("entityNumber");
            String event = (String) showParameter.getCustomParam("eventnumber");
            content.put("eventnumber", event);
            content.put("ruleType", "EventConfig");
            if(entityNumber != null && !"".equals(entityNumber.trim())){
                content.put("entityNumber", entityNumber);
            }

            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            AbstractGrid grid = this.getControl(entryKey);
            // The edited row is taken as the first selected row of the grid. Its index is stored
            // in the callback id so that the result lands on the same row.
            int[] selectRow = grid.getEntryState().getSelectedRows();
            String fieldKey = source.getFieldKey();
            // For field key value and row 2 this gives CCB_.value.2.
            String closedCallBackKey = String.format("%s.%s.%s", VALUESTRATKEY, fieldKey, selectRow[0]);
            String value = (String) this.getModel().getValue(fieldKey, selectRow[0]);
            String expression = "";
            // Only a value wrapped as ${...} counts as an existing expression. Plain text such as
            // abc is discarded, so the editor opens empty. For ${a.b} the editor receives a.b once
            // the braces are stripped below.
            if (value != null && (!value.startsWith("${") || !value.endsWith("}"))) {
                value = null;
            }
            if (value != null) {
                expression = String.valueOf(value);
            }
            if (expression.startsWith("${") && expression.endsWith("}")) {
                expression = expression.substring(2, expression.length() - 1);
            }
            content.put("expression", expression);
            parameter.setCustomParams(content);

            CloseCallBack closeCallBack = new CloseCallBack(this, closedCallBackKey);
            parameter.setCloseCallBack(closeCallBack);
            parameter.setFormId("wf_valueexpression");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        } else if (BTNCONNECT.equals(key)) {
            try {
                String tokenUrl = (String) this.getModel().getValue(TOKENURL);
                if (StringUtils.isBlank(tokenUrl)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写令牌URL。", "EvtAuthConfigPlugin_3", "bos-bec-formplugin"), 3000);
                    return;
                }
                JSONObject params = new JSONObject();

                String clientid = (String) this.getModel().getValue(CLIENTID);
                if (StringUtils.isBlank(clientid)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写客户端 ID。", "EvtAuthConfigPlugin_4", "bos-bec-formplugin"), 3000);
                    return;
                }

                String clientsecret = (String) this.getModel().getValue(CLIENTSECRET);
                if (StringUtils.isBlank(clientsecret)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写客户端Secret。", "EvtAuthConfigPlugin_5", "bos-bec-formplugin"), 3000);
                    return;
                }

                String certification = (String) this.getModel().getValue(CERTIFICATION);
                if (StringUtils.isBlank(certification)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择认证方式。", "EvtAuthConfigPlugin_6", "bos-bec-formplugin"), 3000);
                    return;
                }

                // The auth type is sent as grant_type. For the cipher type the secret is left out
                // of the body, and the credentials are expected among the extra parameters, as the
                // tip says.
                params.put("grant_type", certification);
                params.put("client_id", clientid);
                if (!CERTIFICATION_CIPHER.equals(certification)) {
                    params.put("client_secret", clientsecret);
                }

                List<Map<String, Object>> extParams = this.getEntryData(EXTPARAMS, "key", VALUE, TESTVALUE);
                String jkey;
                Object value;
                Object testValue;
                // Each extra parameter is sent with its test value rather than its value, because
                // the value may be an expression. Rows whose test value is null are skipped, and a
                // later row with the same key overwrites an earlier one in the JSON object.
                for (Map<String, Object> map : extParams) {
                    jkey = (String) map.get("key");
                    value = map.get(VALUE);
                    testValue = map.get(TESTVALUE);
                    if (!StringUtils.isBlank(jkey) && value != null && testValue != null) {
                        params.put(jkey, testValue);
                    }
                }

                Map<String, String> tokenHeader = new HashMap<>();
                tokenHeader.put("Content-Type", "application/json");
                String bodyJson = SerializationUtils.toJsonString(params);
                String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);

                String tokenPath = (String) this.getModel().getValue(TOKENPATH);
                String token;
                if (StringUtils.isBlank(tokenJson)) {
                    this.getView().showTipNotification(ResManager.loadKDString("获取token失败：返回空。", "EvtAuthConfigPlugin_7", "bos-bec-formplugin"), 3000);
                    return;
                }
                // The token path is split on dots and followed through nested objects: for path
                // data.token and response {"data":{"token":"x"}} the loop ends on x. A missing
                // segment throws, and a non-object along the way or a non-string at the end fails
                // its cast. All of these reach the catch below as a RuntimeException.
                String[] path = tokenPath.split("\\.");
                JSONObject rsJson = JSON.parseObject(tokenJson);
                Object pathValue = rsJson;
                token = "";
                for (int i = 0; i < path.length; i++) {
                    pathValue = ((JSONObject) pathValue).get(path[i]);
                    if (Objects.isNull(pathValue)) {
                        throw new RuntimeException(String.format(ResManager.loadKDString("按照令牌路径获取不到令牌，请检查授权配置，返回结果【%s】", "EvtAuthConfigPlugin_8", "bos-bec-formplugin"), tokenJson));
                    }
                }
                token = (String) pathValue;
                if (StringUtils.isBlank(token)) {
                    this.getView().showTipNotification(ResManager.loadKDString("获取token失败：返回空。", "EvtAuthConfigPlugin_7", "bos-bec-formplugin"), 3000);
                    return;
                }

                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("测试成功，获取token=%s", "EvtAuthConfigPlugin_9", "bos-bec-formplugin"), token));
            } catch (RuntimeException | IOException e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取token失败，出现异常【%s】", "EvtAuthConfigPlugin_10", "bos-bec-formplugin"), e.getMessage()));
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                this.log.info(String.format("CustomTokenPlugin error: %s", stringWriter.toString()));
            }
        }
    }

    /**
     * Shows the cipher tip only for the cipher auth type, and copies a plain value into the row's
     * test value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (CERTIFICATION.equals(propertyName)) {
            String certification = (String) this.getModel().getValue(CERTIFICATION);
            if (CERTIFICATION_CIPHER.equals(certification)) {
                this.getView().setVisible(true, CIPHERTIP);
            } else {
                this.getView().setVisible(false, CIPHERTIP);
            }
        } else if (VALUE.equals(propertyName)) {
            // Only the first change in the set is used to find the row.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String value = (String) this.getModel().getValue(VALUE, rowIndex);

            // A blank value clears the test value, and a plain value is copied into it. A value
            // starting with ${ leaves the test value untouched, so the user supplies one by hand;
            // this also holds when closedCallBack writes an expression back.
            if (value == null || "".equals(value.trim())) {
                this.getModel().setValue(TESTVALUE, "", rowIndex);
            } else {
                if (!value.startsWith("${")) {
                    this.getModel().setValue(TESTVALUE, value, rowIndex);
                }
            }
        }
    }

    /**
     * Creates one entry row per array element and copies the three named properties from element i
     * into row i. The indexes start at 0, so this assumes the entry holds no rows beforehand.
     */
    private void setEntryValue(JSONArray data, String entryName, String keyName, String valueName, String testValueName) {
        if (null == data || data.isEmpty()) {
            return;
        }

        IDataModel model = this.getModel();
        model.batchCreateNewEntryRow(entryName, data.size());

        for (int i = 0; i < data.size(); i++) {
            model.setValue(keyName, data.getJSONObject(i).get(keyName), i);
            model.setValue(valueName, data.getJSONObject(i).get(valueName), i);
            model.setValue(testValueName, data.getJSONObject(i).get(testValueName), i);
        }
    }

    /**
     * Collects entry rows as maps in row order, skipping rows whose key is null or empty or whose
     * value is null. An empty value string is kept, and the test value may be null. Both the
     * confirm and connect paths read the extra parameters through this method.
     */
    private List<Map<String, Object>> getEntryData(String entryName, String keyName, String valueName, String testValueName) {
        AbstractGrid grid = this.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        List<Map<String, Object>> result = new ArrayList<>(col.size());
        for (DynamicObject row : col) {
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            if (keyResult == null || "".equals(keyResult) || valueResult == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put(keyName, keyResult);
            map.put(valueName, valueResult);
            map.put(testValueName, testValue);
            result.add(map);
        }
        return result;
    }

    /**
     * Writes the expression chosen in the value dialog back to the cell recorded in the callback
     * id. The id CCB_.value.2 splits on dots into the prefix, field key value and row 2, so the
     * field key must contain no dot. An expression a.b becomes ${a.b}. When the dialog returns no
     * data, the cell is left unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if (key.startsWith(VALUESTRATKEY)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData != null) {
                String[] cbkeys = key.split("\\.");
                String fieldKey = cbkeys[1];
                int row = Integer.parseInt(cbkeys[2]);
                String value = String.format("${%s}", returnData.get("expression"));
                this.getModel().setValue(fieldKey, value, row);
            }
        }
    }
}
