package kd.bos.workflow.engine.msg.handler;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 单元测试的Handler
 */
public class UnittestMessageServiceHandler extends AbstractMessageServiceHandler {
	
	private static final Log log = LogFactory.getLog(UnittestMessageServiceHandler.class);

	/**
	 * Channel key checked by WfConfigurationUtil.isEnabled in each to-do callback.
	 */
	private static final String TYPE = "unittest";

	private static final String LOGDESCRIPTION = "Message channel unittest is not enabled!";	
	
	/*
	 * 新建待办的处理
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {

		if(WfConfigurationUtil.isEnabled(TYPE)) {
			log.info("unittest createToDo..." + info);
		}else {
			log.info(LOGDESCRIPTION);
		}

	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		if(WfConfigurationUtil.isEnabled(TYPE)) {
			log.info("unittest dealToDo..." + info);
		}else {
			log.info(LOGDESCRIPTION);
		}
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		if(WfConfigurationUtil.isEnabled(TYPE)) {
			log.info("unittest deleteToDo..." + info);
		}else {
			log.info(LOGDESCRIPTION);
		}
	}

	/**
	 * There is no enable check here, so messages are logged even when the channel is disabled.
	 */
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		log.info("unittest sendMessage..." + message);
	}

}
