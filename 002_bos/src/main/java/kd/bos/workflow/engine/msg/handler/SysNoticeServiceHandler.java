/*
 * Pushes a workflow message as a system notice; the three to-do callbacks are empty, so only
 * sendMessage does anything. sendMessage checks that there are recipients and reads the notice
 * settings stored under the systemNotice parameter. sendSystemNoticeMessage then turns those
 * settings into a flat parameter map for SystemNoticeCommonUtil. Any failure is logged with its
 * stack trace and rethrown as WFMessageServiceException with the yzjsendMsgError code.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class SysNoticeServiceHandler extends AbstractMessageServiceHandler{

	private static Log logger = LogFactory.getLog(SysNoticeServiceHandler.class);

	private static final String TYPE = "sysnotice";
	private static final String SYSTEMNOTICE = "systemNotice";
	private static final String SHOWTYPE = "showType";
	private static final String TIMEOUT = "timeOut";
	
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {

	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {

	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {

	}
	
	public void sendMessage(MessageContext ctx, MessageInfo message){
		
		logger.info(String.format("SysNotice-sendMsg, content:%s",message.getContent()));
		
		try{						
			 List<Long> userIds = message.getUserIds();
			 boolean toAll = message.isToAll();
			 // A message needs either the toAll flag or at least one user id; this exception is
			 // also caught below and rewrapped.
			 if(!toAll && (userIds == null || userIds.size() == 0)){
				 throw new WFMessageServiceException(null,WFErrorCode.yzjsendMsgError(),"sysnotice toAll=false or userIds=null");	    					
			 }else{
				 Map<String, Object> params = message.getParams();
				 // A missing or blank systemNotice entry means no notice is wanted, so it returns
				 // without sending; a null params map fails here and is rewrapped.
				 if(params.isEmpty() || !StringUtils.isNotBlank(params.get(SYSTEMNOTICE))){
					 // 未启用系统通知
					 return;
				 }
				 sendSystemNoticeMessage(message);
			 }
			
			
		}catch(Exception ex){
			logger.error(WfUtils.getExceptionStacktrace(ex));
			throw new WFMessageServiceException(ex, WFErrorCode.yzjsendMsgError(),ex.getMessage());
		}
	}
	
	/**
	 * 发送系统通知
	 */
	private void sendSystemNoticeMessage(MessageInfo message){
		Map<String, Object> params = message.getParams();
		// The entry is cast to a map of notice settings, so any other value fails with
		// ClassCastException.
		Map<String, Object> systemNoticeParam = (Map)params.get(SYSTEMNOTICE);
		
		// Defaults to 1; only String and Integer values replace it, and a non-numeric string
		// throws NumberFormatException.
		int showType = 1;
		Object st = systemNoticeParam.get(SHOWTYPE);
		if(st instanceof String){
			showType = Integer.parseInt((String)st);
		}else if(st instanceof Integer){
			showType = (Integer)st;
		}
		
		// Show type 3 is logged and skipped without sending anything.
		if(3 == showType){
			logger.info("SystemNoticeCommonUtil--showType=\u5217\u8868\u63d0\u793a");
			return;//暂时不考虑列表提示
		}
		
		//过期时间
		long timeOut = SystemNoticeCommonUtil.TIMEOUT;
		Object to = systemNoticeParam.get(TIMEOUT);
		if(to instanceof String){
			timeOut = Long.parseLong((String)to);
		}else if(to instanceof Integer){
			timeOut = (Integer)to+0L;
		}else if(to instanceof Long){
			timeOut = (Long)to;
		}
		
		// A blank or missing url is sent as an empty string rather than null.
		Object url = "";
		if(StringUtils.isNotBlank(systemNoticeParam.get("url"))){
			url = systemNoticeParam.get("url");
		}
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(SHOWTYPE, showType);
		param.put(TIMEOUT, timeOut);
		param.put("content", message.getContent());
		param.put("title", message.getTitle());
		// The account id comes from the current RequestContext, not from the message.
		param.put("accountId", RequestContext.get().getAccountId());
		param.put("userId", message.getUserIds());
		param.put("toAll", message.isToAll());
		param.put("msgId", message.getId());
		param.put("url", url);
		SystemNoticeCommonUtil.sendSystemNoticeMessage(param);
		  			
	    logger.info("SysNotice-sendMsgOK");
	}
}
