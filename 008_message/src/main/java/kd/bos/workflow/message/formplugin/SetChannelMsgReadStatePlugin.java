/*
 * Handles a business event that marks circulation messages as read in Yunzhijia. It reads message
 * ids from the event source JSON, keeps those messages whose operation is circulation, and
 * forwards keys built from each message id joined with the current user id.
 */
package kd.bos.workflow.message.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;

/**
 * 云之家传阅消息置为已读
 *
 */
public class SetChannelMsgReadStatePlugin implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		String source = evt.getSource();
		if(WfUtils.isNotEmpty(source)) {
			//解析
			JSONArray arr = (JSONArray) JSON.parse(source);
			//只是用id，先取第一个的
			String msgIdArr = arr.getJSONObject(0).getString("msgIds").replace("[", "").replace("]", "");
			setYunzhijiaUpMsgState(msgIdArr.split(","));
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}
	
	private void setYunzhijiaUpMsgState(String[] msgIds) {
		List<Long> ids = new ArrayList<>();
		for(int i= 0; i < msgIds.length; i++) {
			// Blank pieces are skipped, so empty entries between or after commas do not reach
			// Long.valueOf.
			if(WfUtils.isNotEmpty(msgIds[i])) {
				ids.add(Long.valueOf(msgIds[i]));
			}
		}
		String selectFields = "id, operation";
		QFilter filter = new QFilter("id", "in", ids);
		DynamicObject[] messages = BusinessDataServiceHelper.load("wf_msg_message", selectFields, new QFilter[] {filter});
		List<String> msgIdArr = new ArrayList<>();
		String userId = RequestContext.get().getUserId();
		for(DynamicObject msg : messages) {
			if (MessageTypeEnum.CIRCULATION.getNumber().equals(msg.getString("operation"))) {
	            // Long plus String concatenates, so message 101 with user id "7" yields the key
	            // "1017".
	            msgIdArr.add(msg.getLong("id") + userId);
	        }
		} 
		YunzhijiaCommonUtil.setCopyMsgRead(msgIdArr.toArray());
	}
}
