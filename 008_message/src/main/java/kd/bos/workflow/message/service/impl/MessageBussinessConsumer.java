/*
 * Consumes business messages from a message queue and dispatches on each message's type. One type
 * refreshes a cached set of source record ids for a personal setting; the other saves a workflow
 * message through MessageOperateUtils. The queue message is acknowledged once handling returns and
 * discarded if handling throws. For a deleteone update, a sign keyed by user and source type is
 * put into the cache before the refresh and removed after it.
 */
package kd.bos.workflow.message.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * mq消息队列业务消费监听
 * 
 */
public class MessageBussinessConsumer implements MessageConsumer {
	private static Log logger = LogFactory.getLog(MessageBussinessConsumer.class);
	
	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		
		// The body is expected to be a MessageBussinessInfo whose data object matches its type,
		// since both are cast directly.
		MessageBussinessInfo messageBussinessInfo = (MessageBussinessInfo)body;
		try {
			handleMessage(messageBussinessInfo);
			// A type that matches neither branch in handleMessage does nothing and is still
			// acknowledged.
			acker.ack(messageId); // 消息处理成功，确认消费
			logger.info("mq consumer message over:"+messageId);
		} catch (Exception e) {
			logger.info("mq consumer message exception:"+MessageUtils.getExceptionStacktrace(e));
            acker.discard(messageId);
        }
	}
	
	private void handleMessage(MessageBussinessInfo messageBussinessInfo){
		
		String type = messageBussinessInfo.getType();
		if(MessageBussinessInfo.Type.UPDATEPERSONALSETTINGDATAIDSCACHE.getNumber().equals(type)){//更新接收人权限下某来源类型的单据ID缓存
			logger.info("updatePSTopIdsCache, get consumer message:" + messageBussinessInfo.getData());
			updatePersonSourceIdsCache((PersonalSettingInfo)messageBussinessInfo.getData());
		}else if(MessageBussinessInfo.Type.ASYNCSAVEMESSAGE.getNumber().equals(type)){//存消息
			logger.info("saveMessage&receiver, get consumer message:" + messageBussinessInfo.getData());
			saveMessage((MessageInfo)messageBussinessInfo.getData());
		}
	}

	private void saveMessage(MessageInfo messageInfo){
		MessageOperateUtils.saveMessage(messageInfo);
	}
	
	private void updatePersonSourceIdsCache(PersonalSettingInfo personalSettingInfo){
		// Without user ids there is nothing to refresh, and no sign is placed.
		if(personalSettingInfo.getUserIds() == null){
			return;
		}
		try{
			// Errors from placing the sign or refreshing the cache are caught and logged, so
			// removeSign below still runs. A failed refresh therefore does not leave the sign
			// behind, and the queue message is still acknowledged.
			addSign(personalSettingInfo);
			
			MessagePersonalSettingUtils.updatePersonalSettingSourceIdsCache(personalSettingInfo);
		}catch(Exception e){
			logger.info("updatePersonSourceIdsCache hasError:" + MessageUtils.getExceptionStacktrace(e));
		}
		removeSign(personalSettingInfo);
		logger.info("updatePSTopIdsCache, update is finished:");
	}
	
	private void addSign(PersonalSettingInfo personalSettingInfo){
		if("deleteone".equals(personalSettingInfo.getUpdateType())){
			Long userId = personalSettingInfo.getUserIds();
			String sourceType = personalSettingInfo.getSourceType();
			
			MsgServiceCacheHelper.putPsDeleteOneSign(userId, sourceType, "keepdoor");
		}
	}
	
	private void removeSign(PersonalSettingInfo personalSettingInfo){
		if("deleteone".equals(personalSettingInfo.getUpdateType())){
			Long userId = personalSettingInfo.getUserIds();
			String sourceType = personalSettingInfo.getSourceType();
			
			MsgServiceCacheHelper.removePsDeleteOneSign(userId, sourceType);
		}
	}
}
