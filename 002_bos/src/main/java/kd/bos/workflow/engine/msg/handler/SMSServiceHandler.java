/*
 * Sends workflow to-do items and messages as short messages. Each send is guarded by a per-channel
 * enable switch and a licence check on the SMS product group. Both createToDo and sendMessage fill
 * placeholders in the content and split it into several items. For each item they strip pCaption
 * and mCaption parameters from every embedded URL, enforce a length cap, look up the recipients'
 * phone numbers and call MessageHandler.sendShortMessage. Any failure inside the send loop,
 * including a rejected send, is logged and rethrown as WFMessageServiceException; dealing with or
 * deleting a to-do sends nothing and only logs.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class SMSServiceHandler extends AbstractMessageServiceHandler{

	private static Log logger = LogFactory.getLog(SMSServiceHandler.class);
	
	//短信服务的license产品组
	private static final String LICENSE_GROUP_SMS = "CP_SMS";
	
	/**
	 * Channel key passed to WfConfigurationUtil.isEnabled and to MessageUtils when looking up
	 * phones and wrapping content.
	 */
	public static final String TYPE = "sms";
	/**
	 * The effective limit is 15 below this value: getMessageUrlForFixed rejects content longer
	 * than 435 characters (450 - 15).
	 */
	private static final int CONTENTMAXLENGTH = 450;//短信内容最大长度
	
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		
		// When the sms channel is disabled the call returns silently, before any licence check is
		// made.
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return;
		}
		
		//检测license，只有购买了短信的license产品，才可以
		checkSmsLicense();
		
		// The licence check sits outside this try, so its exception reaches the caller unwrapped;
		// everything inside is caught below and rethrown with the to-do error code.
		try {
			//短信待办，url增加ado=view参数
			info.setUrl(info.getUrl()+"&ado=view");
			//内容中，将占位符替换为真实参数
			MessageServiceUtil.updateToDoMsgContent(config, info);
			//拆分待办内容
			List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
			// Items are sent one after another, and a failure on one stops the loop, so items
			// already sent stay sent.
			for (ToDoInfo toDoInfo : toDoInfos) {
				toDoInfo.setUrl(toDoInfo.getUrl()+"&ado=view");
				//替换url地址
				String infoContent = getMessageUrlForFixed(toDoInfo.getContent());
				toDoInfo.setContent(infoContent);

				//根据待办信息，获取用户手机号码
				List<String> phones = MessageUtils.getPhonesEmailAddressByParams(toDoInfo, null, TYPE);
				//构建短信内容
				ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
				// Unlike sendMessage, an empty or null phone list is not rejected here and is
				// handed to the sender as it is.
				shortMessageInfo.setMessage(toDoInfo.getContent());
				shortMessageInfo.setPhone(phones);
				//短信签名,语言种类
				shortMessageInfo.setSignature(MessageUtils.getSingture((String)toDoInfo.getParams().get("lang")));
				//发送短信
				logger.info(String.format("\u77ed\u4fe1\u670d\u52a1\uff1a\u53d1\u9001\u5f85\u529e\u6d88\u606f ctx:%s,message:%s,phones:%s ", (ctx == null ? "" : ctx) ,toDoInfo, phones));
				Map<String, Object> res = MessageHandler.sendShortMessage(shortMessageInfo);
				// The result flag is unboxed directly, so a missing flag raises a
				// NullPointerException, which the catch below rewraps like any other failure.
				if ((Boolean) res.get("result")) {
					logger.info(String.format("[%s]\u53d1\u9001\u77ed\u4fe1\u5f85\u529e\u6d88\u606f\u6210\u529f", RequestContext.get().getTraceId()));
				} else {
					// This exception is itself caught by the enclosing catch and rethrown with
					// smsSendTodoError, so callers see the to-do error code rather than
					// smsSendMsgError.
					throw new WFMessageServiceException(null,WFErrorCode.smsSendMsgError(),
							"take MessageHandler has exception " + res.get("description"));
				}
			}
							
		} catch (Exception e) {
			// Only the message text is logged here; the full cause stays attached to the rethrown
			// exception.
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e,WFErrorCode.smsSendTodoError(),e.getMessage());
		}

	}
	
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		// A disabled channel returns early; when enabled, a processed to-do sends nothing and only
		// its task id is logged.
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return;
		}
		
		//暂时不需要发短信
		logger.info(String.format("nothing to do for[%s] when dealing sms todo", info.getTaskId()));
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		// Same as dealToDo: a deleted to-do produces no short message.
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return;
		}
		
		//暂时不需要发短信
		logger.info(String.format("nothing to do for[%s] when deleting sms todo", info.getTaskId()));
	}
	
	/**
	 * Unlike createToDo, the licence check can be skipped through the iscl parameter, the content
	 * is wrapped in the sms format before splitting, and blank content or a recipient without
	 * phone numbers is rejected.
	 */
	public void sendMessage(MessageContext ctx, MessageInfo message){
		
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return;
		}	
		
		//检测license，只有购买了短信的license产品，才可以
		checkShortMessageLicense(message);
		
		// Every failure in this block, including the explicit blank-content and empty-receiver
		// exceptions, is rethrown wrapped with smsSendMsgError and the original message.
		try{
			//内容中，将占位符替换为真实参数
			MessageServiceUtil.updateToDoMsgContent(config, message);
			//按短信格式包装消息内容
			MessageUtils.wrapMessageContent(message,TYPE);
			//拆分消息内容
			List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
			if(MessageUtils.isBlankMessage(messages)){
				logger.info("SMSServiceHandler-- messagecontent is blank");
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
			}
			for (MessageInfo messageInfo : messages) {
				//替换短信内容中的地址
				String msgContent = getMessageUrlForFixed(messageInfo.getContent());
				messageInfo.setContent(msgContent);

				//根据收件人，获取收件人的手机号码
				List<String> phones = MessageUtils.getPhonesEmailAddressByParams(null, messageInfo, TYPE);
				//收件人手机号码不允许为空
				if(phones == null || phones.size() == 0){
					throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),"sms receiver is empty");
				}

				//messageInfo，生成shortmessageinfo，用于发消息
				ShortMessageInfo shortMessageInfo = buildShortMessageInfo(messageInfo,phones);
				//短信签名,语言种类
				shortMessageInfo.setSignature(MessageUtils.getSingture((String)messageInfo.getParams().get("lang")));
				
				//发送短信
				StringBuilder sb = new StringBuilder();
				// When ctx is null an empty string is logged; otherwise the text "ctx: " is put
				// before ctx.toString().
				logger.info(String.format("\u77ed\u4fe1\u670d\u52a1\uff1a\u53d1\u9001\u6d88\u606f:ctx:%s,message:%s,phones:%s", (ctx == null ? "" : sb.append("ctx: ").append(ctx.toString())) ,messageInfo.toString(), phones));
				Map<String, Object> res = MessageHandler.sendShortMessage(shortMessageInfo);
				if ((Boolean) res.get("result")) {
					logger.info(String.format("[%s-%s]\u53d1\u9001\u77ed\u4fe1\u6d88\u606f\u6210\u529f", RequestContext.get().getTraceId(), shortMessageInfo.getMessage()));
				} else {
					throw new WFMessageServiceException(null,WFErrorCode.smsSendMsgError(),
							"take MessageHandler has exception " + res.get("description"));
				}
			}
		}catch(Exception ex){
			logger.info(ex.getMessage());
			throw new WFMessageServiceException(ex,WFErrorCode.smsSendMsgError(),ex.getMessage());
		}
	}
	
	/**
	 * 根据消息内容和收件人的手机号码构建短信
	 */
	private ShortMessageInfo buildShortMessageInfo(MessageInfo message,List<String> phones){
		ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
		shortMessageInfo.setMessage(message.getContent());
		shortMessageInfo.setPhone(phones);
		return shortMessageInfo;
	}
	
	/**
	 * 参数中明确标识不校验（iscl为false）时跳过短信许可校验，否则校验
	 */
	private void checkShortMessageLicense(MessageInfo messageInfo){
		// The check is skipped only for a Boolean false iscl. A null or empty map, or a missing or
		// true iscl, runs it, and a non-Boolean iscl fails with ClassCastException before the
		// check.
		Map<String, Object> param = messageInfo.getParams();	
		// 非空校验
		if (param != null && !param.isEmpty()) {
			Object isCheckLicense = param.get("iscl");
			// 不校验license
			if (isCheckLicense != null && !(Boolean)isCheckLicense) {
				return;
			}
		}
		
		//检测license，只有购买了短信的license产品，才可以
		checkSmsLicense();
	}
	
	/**
	 * 根据license产品包，判断权限
	 */
	private void checkSmsLicense(){
		// When the SMS product group is not licensed, a localized error text is loaded and thrown.
		Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();
		if(!isUserInGroup){
			throw new WFMessageServiceException(null,WFErrorCode.smsSendMsgError(),ResManager.loadKDString("\u53d1\u9001\u77ed\u4fe1\u5931\u8d25\uff01\u5ba2\u6237\u6ca1\u6709\u8d2d\u4e70\u77ed\u4fe1\u670d\u52a1\u7684\u4ea7\u54c1\u8bb8\u53ef\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "SMSServiceHandler_2", "bos-mservice-message", new Object[0]));
		}
	}
		
	
	/**
	 * 获取验证后的url地址
	 * 目前只去掉地址中的pCaption和mCaption参数
	 */
	private  String getMessageUrlForFixed(String content){

		// Splitting on "http" leaves any text before the first URL in element 0, and each later
		// element begins right after an "http" occurrence; the prefix is put back before matching.
		String[] contentParams = content.split("http");
		StringBuilder msgNewContent = new StringBuilder(contentParams[0]);
		if(contentParams.length > 1){
			for (int i = 1; i < contentParams.length; i++) {
				//原始地址
				String data = "http" + contentParams[i];
				//内容中的url地址
				String u = findUrlByStr(data);
				// If the chunk holds no full URL, u is empty: indexOf returns 0 and wrapUrl
				// returns an empty string, so the chunk is appended unchanged.
				String uNew = wrapUrl(u);		
				//用处理后的地址替换原地址
				int startIndex = data.indexOf(u);
				String s1 = data.substring(0,startIndex);
				String s2 = data.substring(startIndex+u.length(),data.length());
				String pNew = s1+ uNew +s2;
				msgNewContent.append(pNew);
			}
		}
		String contentNew = msgNewContent.toString();
		// The length is measured after URL parameters are removed, and because this runs inside
		// the callers' try blocks, the exception reaches them wrapped.
		if(contentNew.length() > CONTENTMAXLENGTH - 15){
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),"the size of sms content beyond 450");
		}
		return contentNew;
	}
	
	/**
	 * 去掉地址中的pCaption和mCaption参数
	 * @param url 分页地址
	 */
	private static String wrapUrl(String url){
		StringBuilder sb = new StringBuilder();
		String[] params = url.split("&");
		for(int i =0;i < params.length;i++){
			String p = params[i];
			if(i == 0 && p.indexOf('?') >= 0 && (p.contains("pCaption") || p.contains("mCaption"))){
				sb.append(p, 0, p.indexOf('?') + 1);
				continue;
			}
			if(!p.contains("pCaption") && !p.contains("mCaption")){//重复内容不添加
				if(i != params.length -1){//除了最后一个，后边自动加上&
					sb.append(p).append('&');
				}else{
					sb.append(p);
				}
			}	
		}
		String urlNew = sb.toString();
		//去掉最后一个字符&
		urlNew = urlNew.endsWith("&") ? urlNew.substring(0, urlNew.length()-1) : urlNew;
		urlNew = urlNew.endsWith("?") ? urlNew.substring(0, urlNew.length()-1) : urlNew;
		return urlNew;
	}
	//从消息中获取第一个 url
	private static String findUrlByStr(String data){
		// The final character class excludes ? . , ; ! : so punctuation right after a URL stays
		// outside the match; an empty string is returned when nothing matches.
		Pattern pattern = Pattern.compile("https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");
		Matcher matcher = pattern.matcher(data);
		if(matcher.find()){
			return matcher.group();
		}else{
			return "";
		}
	}
}
