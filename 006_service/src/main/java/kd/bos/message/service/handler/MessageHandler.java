/*
 * Sends a text message through the HTTP gateway of the channel cached under "sms".
 * sendShortMessage builds a form of client credentials, sender code, content and signature. It
 * groups the phone numbers by country code with getPhones and wrapPhones, then posts the form once
 * per country code through one client. The result is a MessageUtils.wrapResult map holding
 * "success" only when every post got a 2xx status, and otherwise the gateway's answer or the
 * exception message.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.MessageUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * @Description 发送短信的具体实现
 */
public class MessageHandler {

	private static Log logger = LogFactory.getLog(MessageHandler.class);

	/**
	 * Form field names sent to the gateway.
	 */
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	public static final String PHONE = "phone";
	public static final String SMSCODE = "smscode";
	public static final String CONTENT = "content";
	public static final String SIGNATURE = "signature";
	public static final String COUNTRY_CODE = "country_code";

	/**
	 * Connect timeout of 5 seconds and socket read timeout of 10 seconds, both in milliseconds.
	 */
	private static final int CONNECTIONTIMEOUT = 5000;
	private static final int READTIMEOUT = 10000;
	private static final String CODETYPE = "UTF-8";
	private static final String DEFAULTSMSCODE = "10725";

	public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo) {
		logger.info("sendShortMessage-- content:" + shortMessageInfo.getMessage() + " phone:"
				+ shortMessageInfo.getPhone());

		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
		if (msgChannelInfo == null) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送短信，请前往系统管理消息平台配置",
					"MessageHandler_0", "bos-mservice-message", new Object[0]));
		}

		Map<String, Object> params = new HashMap<>();
		params.put(CLIENT_ID, msgChannelInfo.getClientid());
		params.put(CLIENT_SECRET, msgChannelInfo.getClientsecret());
		params.put(SMSCODE, msgChannelInfo.getSmscode());
		params.put(CONTENT, shortMessageInfo.getMessage());

		// An explicit signature wins. Otherwise, only for the default sender code with a mobile
		// app config, the signature is looked up in that config's "signature" map by the current
		// request language; in every other case it is empty.
		if (StringUtils.isNotBlank(shortMessageInfo.getSignature())) {
			params.put(SIGNATURE, shortMessageInfo.getSignature());
		} else if (DEFAULTSMSCODE.equalsIgnoreCase(msgChannelInfo.getSmscode())
				&& !StringUtils.isBlank(msgChannelInfo.getMobileappconfig())) {
			JSONObject mobilAppConfig = JSONObject.parseObject(msgChannelInfo.getMobileappconfig());
			Map<String, Object> signatureMap = SerializationUtils.fromJsonString(mobilAppConfig.getString("signature"),
					Map.class);

			// A language with no entry in the map gives an empty signature rather than an error.
			Object singture = signatureMap.get(RequestContext.get().getLang().toString());
			params.put(SIGNATURE, StringUtils.isNotBlank(singture) ? singture.toString() : "");
		} else {
			params.put(SIGNATURE, "");
		}

		// A new client is created for each call and shut down in the finally block, even after an
		// early return.
		HttpClient client = new SystemDefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTIONTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, READTIMEOUT);

		HttpPost post = new HttpPost(msgChannelInfo.getSmsapiurl());

		try {
			JSONObject phones = MessageHandler.getPhones(shortMessageInfo.getCountryCode(), shortMessageInfo.getPhone());
			Iterator<String> countryCodes = phones.keySet().iterator();

			while (countryCodes.hasNext()) {
				String countryCode = countryCodes.next();
				String allPhone = phones.getString(countryCode);
				// params is reused across iterations: phone and country code are overwritten each
				// time, while the other fields stay the same.
				params.put(MessageHandler.COUNTRY_CODE, countryCode);
				params.put(MessageHandler.PHONE, allPhone);

				List<BasicNameValuePair> parameters = new ArrayList<>(params.size());
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					String name = entry.getKey();
					// Every value is cast to String. A null value, e.g. a channel without a client
					// secret, is sent as an empty field.
					String value = (String) entry.getValue();
					if (value == null) {
						value = "";
					}
					BasicNameValuePair pair = new BasicNameValuePair(name, value);
					parameters.add(pair);
				}
				UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(parameters, CODETYPE);
				post.setEntity(encodedFormEntity);
				logger.info(String.format("sms everything is ready, go and sms content:%s, phone:%s",
						shortMessageInfo.getMessage(), allPhone));
				// A status other than 2xx is returned as a failure with the gateway's answer, and the numbers
				// of later country codes are not sent.
				HttpResponse response = client.execute(post);
				String answer = EntityUtils.toString(response.getEntity(), CODETYPE);
				if (response.getStatusLine().getStatusCode() / 100 != 2) {
					return MessageUtils.wrapResult(answer);
				}
			}
		} catch (Exception e) {
			return MessageUtils.wrapResult(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return MessageUtils.wrapResult("success");
	}

	/**
	 * Without a call-level country code, each number may carry its own as "code-number", split on
	 * the dash with only the first two pieces used, and numbers without a dash go under "86". With
	 * a country code, every number is put under it as given. Example: ["1-555", "138", "44-20"]
	 * gives {"1":"555","86":"138","44":"20"}.
	 */
	private static JSONObject getPhones(String countryCode, List<String> phoneList) {
		JSONObject phones = new JSONObject();
		if (StringUtils.isBlank(countryCode)) {
			for (String phoneNumber : phoneList) {
				if (phoneNumber.contains("-")) {
					String[] p = phoneNumber.split("-");
					wrapPhones(phones, p[0], p[1]);
				} else {
					wrapPhones(phones, "86", phoneNumber);
				}
			}
		} else {
			for (String phoneNumber : phoneList) {
				wrapPhones(phones, countryCode, phoneNumber);
			}
		}

		return phones;
	}

	/**
	 * Joins numbers that share a country code with ";". For example, adding "139" under key 86,
	 * which already holds "138", gives "138;139".
	 */
	private static void wrapPhones(JSONObject phones, String countryCode, String phoneNumber) {
		if (phones.containsKey(countryCode)) {
			String pn = phones.getString(countryCode) + ";" + phoneNumber;
			phones.put(countryCode, pn);
		} else {
			phones.put(countryCode, phoneNumber);
		}
	}
}
