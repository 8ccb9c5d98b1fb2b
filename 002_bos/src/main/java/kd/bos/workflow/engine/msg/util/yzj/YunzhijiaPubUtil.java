/*
 * Sends a Yunzhijia public account message to users of one enterprise. sendMessage builds a JSON
 * request with a from block carrying the account identity plus a signed nonce and timestamp
 * (buildFrom and sha), a to block listing the enterprise and open ids (buildTo), and a msg that is
 * either plain text (type 2) or text with a light app link (type 5). It then posts the request to
 * the URL from WfConfigurationUtil. A KDException propagates as is, and other exceptions are
 * wrapped into one.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 云之家公共号消息推送工具类
 */
public class YunzhijiaPubUtil {
	
	private static Log logger = LogFactory.getLog(YunzhijiaPubUtil.class);



	/**
	 * type, the public account number and the entity number together select the light app id, the
	 * post URL and the account credentials from WfConfigurationUtil.
	 */
	public static void sendMessage(String eid, List<String> userOpenIds, MessageInfo message, String type) {
		try {
			JSONObject js = new JSONObject();
			JSONObject msg = new JSONObject();
			int msgType = 2;
			String pubaccNumber = message.getPubaccNumber();
			String entityNumer = message.getEntityNumber();
			// A mobile content URL turns the message into a link message: title and content are
			// joined by a newline, and the light app id is attached.
			if (StringUtils.isNotEmpty(message.getMobContentUrl())) {
				msgType = 5;
				String appId = WfConfigurationUtil.getLightAppId(type, pubaccNumber, entityNumer);
				msg.put("text", message.getTitle() + "\n" + message.getContent());
				msg.put("url", message.getMobContentUrl());
				msg.put("appid", appId);
				msg.put("todo", 0);
			} else {
				// Without a link only the content is sent, and the title is not used.
				msgType = 2;
				msg.put("text", message.getContent());
			}

			js.put("from", buildFrom(type, message));
			js.put("to", buildTo(eid, userOpenIds));

			js.put("msg", msg);
			js.put("type", msgType);

			Map<String, String> headMap = new HashMap<>();
			headMap.put("Content-Type", "application/json; charset=utf-8");
			headMap.put("Accept", "application/json");
			String pubaccUrl = WfConfigurationUtil.getPubMessageUrl(type, pubaccNumber, entityNumer);
			logger.info("sendMessage--begine send, content=" + message.getContent());
			YunzhijiaCommonUtil.doPost(pubaccUrl, js, headMap);

		} catch (KDException e) {
			// KDException is rethrown unchanged so its own error code survives; only other
			// exceptions get the public account prefix.
			throw e;
		} catch (Exception e) {
			throw new KDException(WFErrorCode.yzjSendMessageError(),
					new Object[] { ResManager.loadKDString("该消息为公共号类型的消息。", "YunzhijiaPubUtil_1", "bos-wf-engine", new Object[0])
							+ e.getMessage() });
		}
	}


	/**
	 * 创建FROM参数
	 * 
	 * @param type 消息类型
	 * @param message 消息信息，用于读取公共号和实体编码配置
	 * @return JSONObject
	 */
	private static JSONObject buildFrom(String type, MessageInfo message) {
		JSONObject from = new JSONObject();
		SecureRandom random = new SecureRandom();
		// The nonce is a random int and may be negative; it and the time in seconds both feed the
		// signature.
		String nonce = String.valueOf(random.nextInt());
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String no = WfConfigurationUtil.getEid();
		String pub = WfConfigurationUtil.getPub(type, message.getPubaccNumber(), message.getEntityNumber());
		String pubsercet = WfConfigurationUtil.getPubSercet(type, message.getPubaccNumber(), message.getEntityNumber());
		from.put("no", no);
		from.put("pub", pub);
		from.put("nonce", nonce);
		from.put("time", time);
		// The token signs enterprise id, account, secret, nonce and time, so any change to these
		// fields must be made before signing.
		String pubtoken = sha(no, pub, pubsercet, nonce, time);
		from.put("pubtoken", pubtoken);
		return from;
	}

	private static JSONArray buildTo(String eid, List<String> userOpenIds) {
		JSONArray to = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("no", eid);
		JSONArray openIdArray = new JSONArray();
		for (String openId : userOpenIds) {
			openIdArray.add(openId);
		}
		item.put("user", openIdArray);
		to.add(item);
		return to;
	}

	// 参数排序后拼接，计算SHA1签名
	private static String sha(String... data) {
		// Sorting in place makes the argument order irrelevant: ("b","a") and ("a","b") both join
		// to "ab", with no separator, before SHA-1 hex hashing.
		Arrays.sort(data);
		return DigestUtils.shaHex(StringUtils.join(data));

	}

}
