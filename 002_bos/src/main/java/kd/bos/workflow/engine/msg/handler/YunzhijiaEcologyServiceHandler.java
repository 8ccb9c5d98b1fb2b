/*
 * Creates, updates, deletes and checks to-dos and sends link notifications for the "yunzhijiaeco"
 * channel. Every method returns at once while that channel is disabled. createToDo splits the
 * to-do with YunzhijiaToDoUtil, groups the recipients by eid, and creates one to-do per eid group.
 * dealToDo and deleteToDo change the to-do state through YunzhijiaCommonUtil.updateUserToDo and
 * can retry on failure when the context asks for an immediate retry. Failures are wrapped in
 * WFMessageServiceException with an error code for each operation.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaPubUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 云之家消息通知
 */
public class YunzhijiaEcologyServiceHandler extends AbstractMessageServiceHandler {

	private static Log logger = LogFactory.getLog(YunzhijiaEcologyServiceHandler.class);

	/**
	 * Both capability flags are fixed to true for this channel; checkTodo below is the check this
	 * handler provides.
	 */
	@Override
	public boolean canSynch() {
		return true;
	}

	@Override
	public boolean canCheck() {
		return true;
	}

	/**
	 * 创建代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		if (!WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			return;
		}
		logger.info("create todo content=" + info.getContent());
		try {
			MessageServiceUtil.updateToDoMsgContent(config, info);
			List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
			for (ToDoInfo toDoInfo : toDoInfos) {
				Map<String, List<MessageUser>> messageUsers_eid = YunzhijiaCommonUtil
						.getMessageUserGroupByEid(toDoInfo.getUserIds());
				// A null or empty grouping creates nothing and raises no error.
				if (messageUsers_eid != null && messageUsers_eid.size() > 0) {
					for (Map.Entry<String, List<MessageUser>> entrySet : messageUsers_eid.entrySet()) {
						List<Long> userIds = YunzhijiaCommonUtil.getUserIds(entrySet.getValue());
						toDoInfo.setUserIds(userIds);
						YunzhijiaCommonUtil.createUserToDo(ctx, toDoInfo, YzjToDoState.CREATE,
								"yunzhijiaeco");
					}
				}
			}
		} catch (Exception e) {
			logger.info("生态云之家创建待办失败" + e.getMessage());
			// Any failure, including one from content refresh or rebuilding, is rethrown with the
			// send-to-do error code, and groups created before the failure remain.
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		}
	}

	/**
	 * 办理代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		if (!WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			return;
		}
		logger.info("云之家服务dealToDo ctx: " + ctx.toString() + ", taskId:" + info.getTaskId());
		// The task id check runs outside the try, so its failure is neither retried nor wrapped
		// with the deal error code.
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		try {
			YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, "yunzhijiaeco");
		} catch (Exception e) {
			logger.info("云之家更改为已办状态时失败! " + e.getMessage());
			// Without the immediate-retry flag the first failure is thrown at once.
			if (!ctx.isImmediatelyRetry()) {
				throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
			}
			// 如果立即重试为true,则重试三次
			try {
				// Up to three retries wait 500, 1000 and 3000 ms, giving four attempts and at most
				// 4.5 s of sleeping on the calling thread.
				Thread.sleep(500);
				YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, "yunzhijiaeco");
			} catch (Exception e1) {
				logger.info("[第一次重试]云之家更改为已办状态时失败! " + e.getMessage());
				try {
					Thread.sleep(1000);
					YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, "yunzhijiaeco");
				} catch (Exception e2) {
					logger.info("[第二次重试]云之家更改为已办状态时失败! " + e.getMessage());
					try {
						Thread.sleep(3000);
						YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, "yunzhijiaeco");
					} catch (Exception e3) {
						logger.info("[第三次重试]云之家更改为已办状态时失败! " + e.getMessage());
						// When every attempt fails, the thrown exception wraps the first failure,
						// e.
						throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 删除代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		if (!WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			return;
		}
		logger.info("云之家服务deleteToDo ctx: " + ctx.toString());
		// As in dealToDo, an invalid task id fails before the retry logic is reached.
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		try {
			YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, "yunzhijiaeco");
		} catch (Exception e) {
			logger.info("删除云之家待办失败! " + e.getMessage());
			if (!ctx.isImmediatelyRetry()) {
				throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
			}
			// 如果立即重试为true,则重试三次
			try {
				// Same retry schedule as dealToDo: 500, 1000 and 3000 ms, then the first failure
				// is rethrown.
				Thread.sleep(500);
				YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, "yunzhijiaeco");
			} catch (Exception e1) {
				logger.info("[第一次重试]删除云之家待办失败! " + e.getMessage());
				try {
					Thread.sleep(1000);
					YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, "yunzhijiaeco");
				} catch (Exception e2) {
					logger.info("[第二次重试]删除云之家待办失败! " + e.getMessage());
					try {
						Thread.sleep(3000);
						YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, "yunzhijiaeco");
					} catch (Exception e3) {
						logger.info("[第三次重试]删除云之家待办失败! " + e.getMessage());
						throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 检测代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void checkTodo(MessageContext ctx, ToDoInfo info) {
		if (!WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			return;
		}
		logger.info("云之家服务deleteToDo ctx: " + ctx.toString());
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		try {
			// A check failure is not retried, whatever the context's immediate-retry flag says.
			YunzhijiaCommonUtil.checkUserToDo(ctx, info, YzjToDoState.CHECK, "yunzhijiaeco");
		} catch (Exception e) {
			logger.info("check user todo is error:" + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(), e.getMessage());
		}
	}

	/**
	 * 发送通知消息
	 * 
	 * @param ctx
	 * @param message
	 */
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		if (!WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			return;
		}
		logger.debug("云之家服务：发送消息" + (ctx == null ? "" : ("ctx: " + ctx.toString())));
		try {
			// The URL is adjusted for this channel before content is refreshed and before the
			// message is split, so every rebuilt copy gets the adjusted URL.
			YunzhijiaCommonUtil.embellishTodoUrl(null, message, "yunzhijiaeco");
			MessageServiceUtil.updateToDoMsgContent(config, message);
			List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
			if (MessageUtils.isBlankMessage(messages)) {
				logger.info("YunzhijiaEcologyServiceHandler-- messagecontent is blank");
				// This is thrown inside the try, so the catch below wraps it again under the
				// send-message error code.
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
			}
			for (MessageInfo messageInfo : messages) {
				List<Long> userIds = messageInfo.getUserIds();
				Map<String, List<String>> eidUserOpenIds = YunzhijiaCommonUtil.getUserOpenIdsGroupByEid(userIds);
				// Recipients without open ids are skipped silently rather than failing the send.
				if (eidUserOpenIds == null || eidUserOpenIds.isEmpty()) {
					continue;
				}
				for (Map.Entry<String, List<String>> entry : eidUserOpenIds.entrySet()) {
					// One send per eid, addressed to all of that eid's open ids at once.
					YunzhijiaPubUtil.sendMessage(entry.getKey(), entry.getValue(), messageInfo,
							"yunzhijiaeco");
				}
			}
			// The success log combines the message with the current request trace id.
			logger.info(String.format("[%s-%s]发送云之家链接消息成功", message.toString(), RequestContext.get().getTraceId()));
		} catch (Exception e) {
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
		}
	}
}
