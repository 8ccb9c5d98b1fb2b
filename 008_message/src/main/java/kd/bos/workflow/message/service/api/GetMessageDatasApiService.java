/*
 * Serves a web API call that returns a page of message-center messages for a user. It first checks
 * that start is zero or more and that limit lies from 0 to 10000. It then reads optional filters,
 * accepting both camelCase and all-lowercase keys, and validates any message type against the
 * msg_type records. The filter map, user, start and limit go to
 * MessageCenterServiceImpl.getMessageByFilter. Bad parameters give a fail result with a message,
 * while a KDException from the query is returned through ApiResult.ex.
 */
package kd.bos.workflow.message.service.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 *	获取消息中心消息列表
 */
public class GetMessageDatasApiService implements IBillWebApiPlugin {
	private static Log logger = LogFactory.getLog(GetMessageDatasApiService.class);
	
	private static final String ENTITYNUMBER = "entityNumber"; // 单据标识
	private static final String TAGS = "tags"; // 消息源
	private static final String TITLE = "title";// 标题
	private static final String MSGTYPE = "msgType";// 消息类型
	private static final String LINKMSGTYPE = "linkMsgType";// 链接消息类型
	private static final String UNREAD = "unread";// 未读
	private static final String START = "start";
	private static final String LIMIT = "limit";

	@Override
	public ApiResult doCustomService(Map<String, Object> map) {
		// Example: start 0 with limit 20 passes. A limit of 20000 or a missing start skips the
		// whole body and returns the generic parameter error at the end.
		if (map.get(START) != null && Integer.parseInt(String.valueOf(map.get(START))) >= 0&&map.get(LIMIT) != null&&Integer.parseInt(String.valueOf(map.get(LIMIT)))>=0&&Integer.parseInt(String.valueOf(map.get(LIMIT)))<=10000) {
			logger.info("GetMessageDatasApiService-otherSystemStartInvokeApi");
			String userId = "";
			int start = 0;
			int limit = 0;
			Map<String, Object> filterPrarms = new HashMap<String, Object>();
			try {
				String entityNumber = "";
				String msgType = "";
				String linkMsgType = "all";
				// The camelCase key wins when both spellings are present; the lowercase key is
				// only a fallback. The same order holds for msgType, linkMsgType and userId below.
				if (WfUtils.isNotEmptyString(map.get(ENTITYNUMBER))) {
					entityNumber = map.get(ENTITYNUMBER).toString();
				} else if (WfUtils.isNotEmptyString(map.get("entitynumber"))) {
					entityNumber = map.get("entitynumber").toString();
				}
				if (WfUtils.isNotEmptyString(map.get(MSGTYPE))) {
					msgType = map.get(MSGTYPE).toString();
				} else if (WfUtils.isNotEmptyString(map.get("msgtype"))) {
					msgType = map.get("msgtype").toString();
				}
				// A given message type must exactly equal the number of one loaded msg_type
				// record, with case counted. Otherwise the call fails before any query runs.
				if(WfUtils.isNotEmpty(msgType)){
					boolean isMsgTypeExist = Boolean.FALSE;
					DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number", null);
					if(msgTypes != null){
						for (DynamicObject typeObject : msgTypes) {
							if(typeObject.getString("number").equals(msgType)){
								isMsgTypeExist = Boolean.TRUE;
								break;
							}
						}
					}
					if(!isMsgTypeExist){
						return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message", new Object[0]));
					}
				}
				if (WfUtils.isNotEmptyString(map.get(LINKMSGTYPE))) {
					linkMsgType = map.get(LINKMSGTYPE).toString();
				} else if (WfUtils.isNotEmptyString(map.get("linkmsgtype"))) {
					linkMsgType = map.get("linkmsgtype").toString();
				}
				// The source filter is read from the key tag but stored under tags.
				String tags = WfUtils.isNotEmptyString(map.get("tag"))?map.get("tag").toString():"";
				String title = WfUtils.isNotEmptyString(map.get(TITLE))?map.get(TITLE).toString():"";
				// Boolean.parseBoolean yields true only for the text true, in any case, so any
				// other non-empty value filters as false.
				boolean unread = WfUtils.isNotEmptyString(map.get(UNREAD))?Boolean.parseBoolean(map.get(UNREAD).toString()):Boolean.FALSE;
				filterPrarms.put(ENTITYNUMBER, entityNumber);
				filterPrarms.put(TAGS, tags);
				filterPrarms.put(MSGTYPE, msgType);
				filterPrarms.put(TITLE, title);
				filterPrarms.put(LINKMSGTYPE, linkMsgType);
				filterPrarms.put(UNREAD, unread);
				if (WfUtils.isNotEmptyString(map.get("userId"))) {
					userId = map.get("userId").toString();
				}else if (WfUtils.isNotEmptyString(map.get("userid"))) {
					userId = map.get("userid").toString();
				} else {
					// Without a user id in the request, messages are fetched for the user of the
					// current request context.
					userId = RequestContext.get().getUserId();
				}
				start = Integer.parseInt(map.get(START).toString());
				limit = Integer.parseInt(map.get(LIMIT).toString());
			} catch (Exception e) {
				// Any exception while reading parameters or loading message types gives the same
				// format-error result.
				return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message", new Object[0]));
			}
			try {
				MessageCenterServiceImpl messageService = new MessageCenterServiceImpl();
				List<Map<String,Object>> messageDatas = messageService.getMessageByFilter(userId, start, limit,filterPrarms);
				return ApiResult.success(messageDatas);
			} catch (KDException e) {
				return ApiResult.ex(e);
			}
		}
		return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetMessageDatasApiService_0", "bos-wf-message", new Object[0]));
	}

}
