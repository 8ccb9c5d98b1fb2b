/*
 * Consumes workflow messages from a message queue and sends each one through the handler for its
 * notify channel. Business listeners may block a send first, and a channel with no config counts
 * as not enabled. For a sendable message, it instantiates the channel's handler class by
 * reflection, attaches the matching service config and strips HTML for some channels. It then
 * sends and records the outcome with FailMessageUtil. Every path that finishes without an
 * exception acknowledges the queue message and publishes a success result; an exception records
 * the error, discards the queue message and publishes a failure result with the retry count.
 */
package kd.bos.workflow.message.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageEventType;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 *	消息中心mq消息队列消费监听
 *
 */
public class MessageCenterConsumer implements MessageConsumer {

	private static Log logger = LogFactory.getLog(MessageCenterConsumer.class);
	private static final String SUCCESS = "success";
	private static final String FAIL = "fail";
	// 发送前需要清除html标签的渠道
	private static final String[] CHANNELARRAY = new String[]{
			"yunzhijia",
			"yunzhijiaeco",
			"yunzhijiaup",
			"dingding",
			"sms",
			"weixinqy",
			"welink"
	};
			
	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		
		MessageInfo message = (MessageInfo)body;
		logger.info("content: " + message.getContent() + "messageId: " + message.getChannelMsgId() + " channel:" + message.getNotifyType() + " msgId: " + messageId);
		try {
			// A false result means a business listener stopped the send. The message is recorded
			// with a reason but is still acknowledged below.
			if(MessageEventListenerUtils.interveneMsgSend(message)){
				String channel = message.getNotifyType();
				MsgChannelInfo config = MessageChannelUtils.getChannelConfig(channel);
				if(config != null){
					
					AbstractMessageServiceHandler serviceHandler = getMessageServiceHandler(config);
					wrapServiceHandler(serviceHandler, channel);
					wrapMessage(message);
					// The send result is ignored: success here means only that sendMessage
					// returned without throwing.
					serviceHandler.sendMessage(null, message); // sendResult 不处理
					
					logger.info("send msg is ok, messageId:"+message.getId());
					
					boolean channleLogEnable = config.isLogenable();
					// The second argument is the inverse of the channel's log-enabled flag, unlike
					// the not-sent paths, which pass false.
					FailMessageUtil.updateFailMessage(message, !channleLogEnable, null);
				}else{
					logger.info(channel + " is not enable, the msg of this channel not send");
					FailMessageUtil.updateFailMessage(message, Boolean.FALSE, String.format("%s channel is not able", channel));
				}
			}else{
				logger.info("bizInterveneMsgSend, and MessgaeNotSend");
				FailMessageUtil.updateFailMessage(message, Boolean.FALSE, "bizInterveneMsgSend, not send");
			}
			acker.ack(messageId); // 消息处理成功，确认消费
			MessageEventListenerUtils.subscribeMsgResult(message.getType(), message.getEntityNumber(), MessageEventType.SUBSCRIBESUCCESSRESULT, message.getId(), getreTurnData(message, SUCCESS, null, 0));
		} catch (Exception e) {
			String errorInfo = WfUtils.getExceptionStacktrace(e);
			// When the stack trace text is empty, the exception message is used so the error info
			// is not blank.
			if(WfUtils.isEmpty(errorInfo)){
				errorInfo = e.getMessage();//堆栈为空时取异常信息
			}
			logger.info("msg send fail reason:"+errorInfo);
			
			Map<String, Object> map = FailMessageUtil.updateFailMessage(message, false, errorInfo);
			acker.discard(messageId);
			
			// The retry count comes from the map that FailMessageUtil returns; a missing entry
			// counts as 0.
			int retrySize = (map.get("retrysize") == null?0:(Integer)map.get("retrysize"));
			MessageEventListenerUtils.subscribeMsgResult(message.getType(), message.getEntityNumber(), MessageEventType.SUBSCRIBEFAILRESULT, message.getId(), getreTurnData(message, FAIL, errorInfo, retrySize));
		}
	
	}
	
	/**
	 * The first service config whose key equals the channel number, ignoring case, is attached. If
	 * none matches, setConfig is not called.
	 */
	private void wrapServiceHandler(AbstractMessageServiceHandler serviceHandler, String channelNumber){
		List<MessageServiceConfig> configList = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
        for(MessageServiceConfig config:configList){
        	if(config.getServiceKey().equalsIgnoreCase(channelNumber)){
        		serviceHandler.setConfig(config);
        		break;
        	}
        }
	}
	
	/**
	 * Success data holds only state and entityNumber; failure data adds errorinfo, retries and
	 * channelMsgId.
	 */
	private Map<String, Object> getreTurnData(MessageInfo message, String state, String errorInfo,int retrySize){
		Map<String, Object> subData = new HashMap<String, Object>();
		subData.put("state", state);
		subData.put("entityNumber", message.getEntityNumber());
		if(FAIL.equals(state)){
			subData.put("errorinfo", errorInfo);
			subData.put("retries", retrySize);
			subData.put("channelMsgId", message.getChannelMsgId());
		}
		return subData;
	}
	
	private AbstractMessageServiceHandler getMessageServiceHandler(MsgChannelInfo config){
		AbstractMessageServiceHandler serviceHandler = null;
		logger.info("channelServiceClass: " + config.getServiceclass());
		String serviceClass = config.getServiceclass().trim();
    	// If the configured class name contains .java, its last five characters are dropped. For
    	// example, a.b.SmsHandler.java becomes a.b.SmsHandler.
    	String serviceClazz = serviceClass.contains(".java")?serviceClass.substring(0, serviceClass.length()-5):serviceClass;
		serviceHandler = (AbstractMessageServiceHandler) ReflectUtil.instantiate(serviceClazz);
		return serviceHandler;
	}
	
	private void wrapMessage(MessageInfo message) {
		String channel = message.getNotifyType();
		if(StringUtils.isNotBlank(channel)){
			for (String c : CHANNELARRAY) {
				// Channel names match ignoring case, and the HTML is cleared at most once.
				if(c.equalsIgnoreCase(channel)){
					MessageUtils.clearHtmlTags(message);
					break;
				}
			}
		}
	}
}
