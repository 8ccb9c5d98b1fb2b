/*
 * Finds and calls business-plugin listeners that are subscribed to message events. Listener
 * settings are looked up per entity number and message type, first in the message-service cache
 * and then in the msg_eventlisteners table, and a miss is cached as the nodata marker so later
 * calls for that pair skip the table. The stored JSON holds an eventListeners array, and the entry
 * whose event equals the MessageEventType number names the plugin, method and optional app.
 * invokeMsgEventLisenter dispatches to IMessageService.invokeMsgBizPlugin in that app, and each
 * public method decides what a missing listener, blank result or failure means for its caller.
 */
package kd.bos.message.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMessageService;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageEventListenerUtils{

	private static Log logger = LogFactory.getLog(MessageEventListenerUtils.class);
	private static final String EVENTLISTENERS = "eventListeners";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String MSGTYPE = "msgtype";
	/**
	 * Cache value meaning that neither cache nor table holds a config for the entity and type
	 * pair.
	 */
	private static final String NODATA = "nodata";
	private static final String EVENT = "event";
	private static final String IMPLEMENTATION = "implementation";
	private static final String METHODNAME = "methodName";
	
	/**
	 * 同步调用业务插件，计算消息内容
	 * @param bizPlugin 业务插件
	 * @param params
	 * @throws Exception 
	 */
	public static Map<String,Object> calculateMessageContent(String bizPlugin,Map<String, Object> params) throws Exception {
		Map<String,Object> invokeMapData = new HashMap<>();
    	// Builds the listener config in place instead of looking it up, so the plugin named by the
    	// caller is always invoked, with msgId 0.
    	JSONObject data = new JSONObject();
    	data.put(IMPLEMENTATION, bizPlugin);
    	data.put(METHODNAME, "calculateMessageContent");
    	Object invokeResult = invokeMsgEventLisenter(data, MessageEventType.CALCULATEMESSAGECONTENT, 0L, params);
    	// A blank result leaves the empty map. params must contain entityNumber, since
    	// invokeMsgEventLisenter returns null without it.
    	if(StringUtils.isNotBlank(invokeResult)) {
    		invokeMapData = (Map<String,Object>)invokeResult;
    	}
        return invokeMapData; 
	}

	/**
	 * 发送消息前业务插件干预发送
	 * @param messageInfo
	 * @return
	 */
	public static boolean interveneMsgSend(MessageInfo messageInfo) {
		// Sending proceeds by default. Only a non-blank plugin result can stop it.
		boolean continueSend = true;
		String entityNumber = messageInfo.getEntityNumber();
		Long bussinessKey = messageInfo.getBizDataId();
		// Messages without an entity number or business data id are never intervened.
		if(StringUtils.isBlank(entityNumber) || StringUtils.isBlank(bussinessKey)) {
			return continueSend;
		}
		JSONObject data = getEventListenerData(MessageEventType.INTERVENEMSGSSEND,messageInfo.getType(), entityNumber);
    	if(data != null) {
			Map<String, Object> param = new HashMap<>();
			param.put("entityNumber", entityNumber);
			param.put("businessKey", bussinessKey);
			param.put("msgId", messageInfo.getId());
	    	param.put("channelMsgId", messageInfo.getChannelMsgId());
			try {
				Object invokeResult = invokeMsgEventLisenter(data, MessageEventType.INTERVENEMSGSSEND, messageInfo.getId(), param);
				 if(StringUtils.isNotBlank(invokeResult)) {
					 // The plugin must return a Boolean; any other type throws here and is caught
					 // below, so sending continues.
					 continueSend = (boolean)invokeResult;
				 }
			} catch (Exception e) {
				// Failures are logged and swallowed, so a broken plugin cannot block sending.
				logger.error("interveneMsgSend fail:" + MessageUtils.getExceptionStacktrace(e));
			}
    	}
        return continueSend; 
	}
	
	/**
	 * 消息业务插件监听回调
	 * @param msgType
	 * @param entityNumber
	 * @param eventType
	 * @param msgId
	 * @param param
	 */
	public static void subscribeMsgResult(String msgType,String entityNumber,MessageEventType eventType,Long msgId,Map<String, Object> param) {
		
		// Without an entity number there is no listener lookup. All errors are logged rather than
		// thrown, so result callbacks never disturb the caller.
		if(StringUtils.isBlank(entityNumber)) {
			return ;
		}
		
		try {
			JSONObject data = getEventListenerData(eventType,msgType, entityNumber);
	    	if(data != null) {
				invokeMsgEventLisenter(data, eventType, msgId, param);
	    	}
		} catch (Exception e) {
			logger.error("subscribeMsgResult fail:" + MessageUtils.getExceptionStacktrace(e));
		}
	}
	
	/**
	 * 从缓存和DB中获取EventListenerData
	 * @param eventType
	 * @param entityNumber
	 * @return
	 */
	private static JSONObject getEventListenerData(MessageEventType eventType ,String msgType,String entityNumber) {
		try {
			// Returns the first array entry whose event matches; later entries with the same event
			// are ignored.
			String data = getMsgEventListenerdata(msgType,entityNumber);
			if(StringUtils.isNotBlank(data)){
				 // The nodata marker short-circuits without parsing.
				 if(data.equals(NODATA)) {
	        		 return null;
	        	 }
				JSONObject datajson =JSONObject.parseObject(data);
				
				if(datajson !=null) {
					JSONArray eventListeners =datajson.getJSONArray(EVENTLISTENERS);
					if(eventListeners ==null || eventListeners.isEmpty()) {
						return null;
					}
					for(int i = 0;i<eventListeners.size();i++) {
						JSONObject targetEvent = eventListeners.getJSONObject(i);
						if(eventType.getNumber().equals(targetEvent.getString(EVENT))) {
							return targetEvent;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parse or lookup error is logged and treated as no listener.
			logger.error("getEventListenerData fail:" + MessageUtils.getExceptionStacktrace(e));
			
		}
		return null;

	}
	
	/**
	 * 搜索订阅缓存或表
	 *    缓存中没有时查表，表中也没有时缓存nodata
	 * @param msgType
	 * @param entityNumber
	 * @return
	 */
	private static String getMsgEventListenerdata(String msgType,String entityNumber) {
		String data = MsgServiceCacheHelper.getMsgEventListenerCache(entityNumber, msgType);
		// Only a blank cache value triggers the table read. The resulting value, real data or
		// nodata, is cached, so a pair without a config reads the table once.
		if(StringUtils.isBlank(data))
		{
			data = getMsgEventDataFromDB(entityNumber, msgType);
			if(StringUtils.isBlank(data))
			{
				data = NODATA;
			}
			MsgServiceCacheHelper.putMsgEventListenerCache(entityNumber, msgType, data);
		}
		return data;
	}
	
	/**
	 * 从数据库中查询业务插件订阅配置
	 */
	private static String getMsgEventDataFromDB(String entityNumber,String msgType)
	{
		// Selects rows whose msgtype is the given type or '*' and whose entitynumber is the given
		// number or '*'.
		QFilter msgTypeFilter = new QFilter(MSGTYPE, "=", msgType).or(new QFilter(MSGTYPE, "=", "*"));
		QFilter entityNumberFilter = new QFilter(ENTITYNUMBER, "=", entityNumber).or(new QFilter(ENTITYNUMBER, "=", "*"));
		QFilter[] fitlers = new QFilter[]{msgTypeFilter,entityNumberFilter};
		DynamicObjectCollection eventListenersDatas = QueryServiceHelper.query("msg_eventlisteners", "entitynumber,msgtype,data", fitlers);
		DynamicObject msgEventListener = null;
		String objEntityNumber = null;
		String objMsgType = null;
		String data = null;
		//如果存在多条数据，按优先级取
		//0 都不为* 第一优先级
		//1 msgtype为多类型 entitynumber为具体类型
		//2 msgtype为具体类型  entitynumber为多类型
		//3 msgtype为多类型  entitynumber为多类型
		//取最优先级数据返回，减少轮训次数
		int orderKey = 4;
		if(eventListenersDatas==null || eventListenersDatas.size() ==0)
		{
			return data;
		}
		// A row matching both exactly returns at once. Otherwise the lowest orderKey wins: entity
		// exact with type '*' is 1, entity '*' with type exact is 2, both '*' is 3. The first row
		// reaching a level is kept. For example, rows (*,*) then (sale,*) set orderKey 3 and then
		// 1, returning the second row's data.
		for(int i=0;i< eventListenersDatas.size();i++)
		{
			msgEventListener = eventListenersDatas.get(i);
			objEntityNumber = msgEventListener.getString(ENTITYNUMBER);
			objMsgType = msgEventListener.getString(MSGTYPE);
			//都不为*
			if(!"*".equals(objEntityNumber) && !"*".equals(objMsgType))
			{
				data = msgEventListener.getString("data");
				return data;
			}
			//msgtype为多类型  entitynumber为具体类型
			if(!"*".equals(objEntityNumber) && "*".equals(objMsgType) && orderKey>1)
			{
				orderKey =1;
				data = msgEventListener.getString("data");
				continue;
			}
			//msgtype为具体类型  entitynumber为多类型
			if("*".equals(objEntityNumber) && !"*".equals(objMsgType) && orderKey>2)
			{
				orderKey = 2;
				data = msgEventListener.getString("data");
				continue;
			}
			//msgtype为多类型  entitynumber为多类型
			if("*".equals(objEntityNumber) && "*".equals(objMsgType) && orderKey>3)
			{
				orderKey = 3;
				data = msgEventListener.getString("data");
				continue;
			}
			logger.info("it is impossiable");
		}
		return data;
	}
	
	/**
	 * 调用订阅业务插件消息服务
	 * @throws Exception 
	 */
	private static Object invokeMsgEventLisenter(JSONObject data,  MessageEventType eventType,Long msgId,Map<String, Object> param) throws Exception
	{
		Object entityNumber = param.get("entityNumber");
		String bizPlugin = data.getString(IMPLEMENTATION);
    	String bizMethod = data.getString(METHODNAME);
    	String bizAppId = data.getString("appId");
		Object[] params = null;
		// Returns null when the param map has no entity number, which is also the fallback for the
		// app lookup below.
		if(StringUtils.isBlank(entityNumber)) {
			return null;
		}
		// Success and failure callbacks receive (msgId, param); intervention and content
		// calculation receive only param. Any other event type passes null arguments.
		if(MessageEventType.SUBSCRIBESUCCESSRESULT == eventType) {
			params = new Object[] {msgId,param};
		}else if(MessageEventType.SUBSCRIBEFAILRESULT == eventType) {
			params = new Object[] {msgId,param};
		}else if(MessageEventType.INTERVENEMSGSSEND == eventType) {
			params = new Object[] {param};
		}else if(MessageEventType.CALCULATEMESSAGECONTENT == eventType) {
			params = new Object[] {param};
		}
		//未配置appId时取实体所属应用
		if(StringUtils.isBlank(bizAppId))
		{ 
			if(StringUtils.isNotBlank(entityNumber)) {
				// Without an appId in the config, the plugin is called in the app that owns the
				// entity's metadata.
				MainEntityType dt = EntityMetadataCache.getDataEntityType((String) entityNumber);
				bizAppId = dt.getAppId();
			}else {
				logger.info("invokeMsgEventLisenter- bizAppId is null and get default wf");
				bizAppId = "wf";
			}
		
		}
		logger.info(String.format("invokeMsgEventLisenter-begineInvoke- bizAppId[%s], bizPlugin[%s]", bizAppId, bizPlugin));
		// The plugin class name, method name and argument array are passed to the target app's
		// message service, which runs the plugin there; its return value is passed back unchanged.
		Object invokeResult = DispatchServiceHelper.invokeBOSService(bizAppId, IMessageService.class.getSimpleName(),
        		"invokeMsgBizPlugin",new Object[] { bizPlugin, bizMethod,params});
		logger.info("invokeMsgEventLisenter-sendInvoke");
		return invokeResult;
	}
}
