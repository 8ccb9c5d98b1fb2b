package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 微信企业号的消息通知
 */
public class WeixinqyServiceHandler extends AbstractMessageServiceHandler {
	private static Log logger = LogFactory.getLog(WeixinqyServiceHandler.class);

	private static final String TYPE = "weixinqy";

	/**
	 * Type id handed to DingdingCommonUtil.getOpenIds in all four public methods to select this
	 * channel's user mapping.
	 */
	private static final int WEIXINQYTYPEID = 3;

	/**
	 * Message type for to-do create, deal and delete; COMMON below is used only for plain
	 * notifications built by buildWeixinqyMessageInfo.
	 */
	private static final String TODO = "todo";

	private static final String COMMON = "common";

	/**
	 * 创建代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		// A disabled channel returns silently, with no error and no log.
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		logger.info("create wexinqy task todo " + info);
		MessageServiceUtil.updateToDoMsgContent(config, info);
		List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
		for (ToDoInfo toDoInfo : toDoInfos) {
			List<Long> userIds = toDoInfo.getUserIds();
			List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
			// With no mapped users this group is only logged and skipped; sendMessage, dealToDo
			// and deleteToDo throw in the same case.
			if (wxUsers.isEmpty()) {
				logger.info("createToDo-- wxUserIds is blank");
				continue;
			}

			// The current request language is the fallback, and the first user's default language
			// replaces it, so every recipient in the group gets the title in that single language.
			String lang = Lang.get().toString();
			if(userIds != null && !userIds.isEmpty()) {
				lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
			}

			for (int i = 0; i < wxUsers.size(); i++) {
				// Users whose open id is blank are skipped without a log entry.
				if (StringUtils.isNotBlank(wxUsers.get(i).getOpenId())) {
					WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
					// The task id becomes the message id; dealToDo and deleteToDo send
					// ctx.getTaskId() as the message id for the later update.
					weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
					weixinqyMessageInfo.setToAlluser(false);
					weixinqyMessageInfo.setUserIds(wxUsers.get(i).getOpenId());
					weixinqyMessageInfo.setContent(toDoInfo.getContent());
					weixinqyMessageInfo.setMsgType(TODO);
					weixinqyMessageInfo.setLinkMsg(true);
					weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
					Map<String, Object> params = new HashMap<>();
					// The platform user id travels in params under "uid", next to the open id set
					// as the recipient.
					params.put("uid", wxUsers.get(i).getUserId());
					weixinqyMessageInfo.setParams(params);
					ILocaleString title = DingdingCommonUtil.wrapContent(toDoInfo.getToDoTitle());
					// The title is set only when the wrapped title is not empty, so a to-do
					// without a title is sent without one.
					if(!WfUtils.isEmpty(title)) {
						weixinqyMessageInfo.setTitle(title.get(lang));
					}
					Map<String, Object> res = MessageServiceHelper.sendWeixinqyMessage(weixinqyMessageInfo);
					// The result is unboxed from the response map, and a false result aborts this
					// and all later groups with the response description in the message.
					if (!(Boolean) res.get("result")) {
						throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
								"take WeixinqyHandler has exception " + res.get("description"));
					}
				}
			}
			logger.info("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
		}

	}

	/**
	 * 发送通知消息
	 * 
	 * @param ctx
	 * @param message
	 */
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		logger.info("send weixinqy message " + message);
		MessageServiceUtil.updateToDoMsgContent(config, message);
		List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
		// A message whose rebuilt content is blank is rejected as a whole before anything is sent.
		if (MessageUtils.isBlankMessage(messages)) {
			logger.info("WeixinqyServiceHandler-- messagecontent is blank");
			throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
		}
		for (MessageInfo messageInfo : messages) {
			List<Long> userIds = messageInfo.getUserIds();
			List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
			// An empty mapping aborts the send, and any earlier groups in this loop have already
			// been delivered.
			if (wxUsers.isEmpty()) {
				logger.info("WeixinqyServiceHandler-- weixinqyuserid is blank");
				throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
						"weixinqyuserid is blank:" + userIds);
			}
			logger.info("WeixinqyServiceHandler-- :" + userIds.toString());
			for (int i = 0; i < wxUsers.size(); i++) {
				if (StringUtils.isNotBlank(wxUsers.get(i).getOpenId())) {
					WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo, wxUsers.get(i));
					Map<String, Object> res = MessageServiceHelper.sendWeixinqyMessage(weixinqyMessageInfo);
					if (!(Boolean) res.get("result")) {
						throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
								"take WeixinqyHandler has exception " + res.get("description"));
					}
				}
			}
			logger.info("send msg success msgId:" + message.getId());
		}

	}

	/**
	 * Builds a plain COMMON message for one recipient; the message id falls back to 0 when the
	 * workflow message has no id.
	 */
	private WeixinqyMessageInfo  buildWeixinqyMessageInfo(MessageInfo message, MessageUser messageUser) {
		WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
		messageInfo.setMsgId(message.getId() == null ? 0L : message.getId());
		messageInfo.setToAlluser(false);
		messageInfo.setUserIds(messageUser.getOpenId());
		messageInfo.setContent(message.getContent());
		messageInfo.setMsgType(COMMON);
		// With a blank mobile URL the message is sent as text only; with a URL it becomes a link
		// message that also carries the title and the "uid" param, so those two are never set for
		// text messages.
		if (StringUtils.isBlank(message.getMobContentUrl())) {
			messageInfo.setLinkMsg(false);
		} else {
			messageInfo.setLinkMsg(true);
			messageInfo.setMsgUrl(message.getMobContentUrl());
			messageInfo.setTitle(message.getTitle());
			Map<String, Object> params = new HashMap<>();
			params.put("uid", messageUser.getUserId());
			messageInfo.setParams(params);
		}

		return messageInfo;
	}

	/**
	 * 办理代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		logger.info("update weixintask start");
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		// Unlike createToDo, the user list is not rebuilt or refreshed from config, so info must
		// already hold the final recipients.
		List<Long> userIds = info.getUserIds();
		List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		if (wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is blank:" 
								+ userIds);
			throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
					"weixinqyuserid is blank:" + userIds);
		}
		for (int i = 0; i < wxUsers.size(); i++) {
			if (StringUtils.isNotBlank(wxUsers.get(i))) {
				WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
				messageInfo.setMsgId(ctx.getTaskId());
				messageInfo.setMsgType(TODO);
				messageInfo.setUserIds(wxUsers.get(i).getOpenId());
				Map<String, Object> params = new HashMap<>();
				params.put("uid", wxUsers.get(i).getUserId());
				messageInfo.setParams(params);
				// Marking the to-do as dealt with sends only the task id, type, recipient and
				// "uid", with no content or URL.
				Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
				if (!(Boolean) res.get("result")) {
					throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
							"take WeixinqyHandler has exception " + res.get("description"));
				}
			}
		}
		logger.info("update todo state is success, msgId is " + ctx.getTaskId());

	}

	/**
	 * 删除代办
	 * 
	 * @param ctx
	 * @param info
	 */
	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		// Follows dealToDo step for step and also calls WeixinqyHandler.dealTodo; only the log
		// text and the exception message differ.
		logger.info("delete weixintask start");
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		List<Long> userIds = info.getUserIds();
		// An empty mapping throws here, so deleting for users without open ids fails instead of
		// doing nothing.
		List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		if (wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is blank:" + userIds);
			throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
					"weixinqyuserid is blank:" + userIds);
		}
		for (int i = 0; i < wxUsers.size(); i++) {
			if (StringUtils.isNotBlank(wxUsers.get(i))) {
				WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
				messageInfo.setMsgId(ctx.getTaskId());
				messageInfo.setMsgType(TODO);
				messageInfo.setUserIds(wxUsers.get(i).getOpenId());
				Map<String, Object> params = new HashMap<>();
				params.put("uid", wxUsers.get(i).getUserId());
				messageInfo.setParams(params);
				Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
				if (!(Boolean) res.get("result")) {
					throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
							"delete WeixinHnadler has exception " + res.get("description"));
				}
			}
		}
		logger.info("delete todo is success, msgId is " + ctx.getTaskId());

	}

}
