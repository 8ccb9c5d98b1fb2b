/*
 * Describes a message to send: its send event (sendevt), message and notify types, an optional
 * conditional rule, subject, content, template id, a URL flag and a list of participant receivers.
 * It is also a dynamic partial tagged "receiver" and base data tagged "messageSend". clone gives
 * the copy its own rule and receivers but copies strings and flags as they are.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class MessageSendModel extends BaseElement implements IDynamicPartial, IBaseData {

	private static final long serialVersionUID = -3136641070719210520L;

	public static final String SENTEVT_OUT = "end";
	
	public static final String MESSAGETYPE_TODO = "todo";
	public static final String MESSAGETYPE_NOTIFY = "notify";
	
	public static final String SENTEVT_IN = "start";
	
	public static final String SENTEVT_INREJECT = "reject";
	
	private String sendevt;
	
	private String messagetype;
	
	private String notifytype;
	
	/**
	 * notify and msgurl default to false, so a freshly constructed model has both off.
	 */
	private boolean notify = false;
	
	private ConditionalRuleEntity rule;
	
	private String content;
	
	private String notifysubject;
	
	/**
	 * Null until set; clone treats a null and an empty receiver list alike.
	 */
	private List<ParticipantModelEntityImpl> receiver;
	
	private String templateid;
	
	private boolean msgurl = false;

	/**
	 * Copies fields one by one through the getters, so the copy can be changed without altering
	 * this model's rule or receiver list.
	 */
	@Override
	public MessageSendModel clone() {
		MessageSendModel clone = new MessageSendModel();
        clone.setSendevt(this.getSendevt());
        clone.setMessagetype(this.getMessagetype());
        clone.setNotifytype(this.getNotifytype());
        clone.setNotify(this.isNotify());
        // The rule must be a BaseConditionalRuleEntity, because it is cast to one to reach its
        // clone, and the result is cast back to ConditionalRuleEntity; a null rule leaves the
        // copy's rule null.
        if (this.getRule() != null) {
            clone.setRule((ConditionalRuleEntity) ((BaseConditionalRuleEntity) this.getRule()).clone());
        }
        clone.setContent(this.getContent());
        clone.setNotifysubject(this.getNotifysubject());
        // Receivers are cloned one by one into a list sized to match; a null or empty list leaves
        // the copy's receiver null rather than empty.
        if (receiver != null && !receiver.isEmpty()) {
        	List<ParticipantModelEntityImpl> target = new ArrayList<>(receiver.size());
        	for (ParticipantModelEntityImpl impl : receiver)
        		target.add(impl.clone());
        	clone.setReceiver(target);
        }
        clone.setTemplateid(this.getTemplateid());
        clone.setMsgurl(isMsgurl());
		return clone;
	}
	
	public boolean isMsgurl() {
		return msgurl;
	}

	public void setMsgurl(boolean msgurl) {
		this.msgurl = msgurl;
	}

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public MessageSendModel() {
		
	}

	public String getSendevt() {
		return sendevt;
	}

	public void setSendevt(String sendEvt) {
		this.sendevt = sendEvt;
	}

	public String getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(String messageType) {
		this.messagetype = messageType;
	}

	public String getNotifytype() {
		return notifytype;
	}

	public void setNotifytype(String notifyType) {
		this.notifytype = notifyType;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntity rule) {
		this.rule = rule;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNotifysubject() {
		return notifysubject;
	}

	public void setNotifysubject(String notifySubject) {
		this.notifysubject = notifySubject;
	}

	public List<ParticipantModelEntityImpl> getReceiver() {
		return receiver;
	}

	public void setReceiver(List<ParticipantModelEntityImpl> receiver) {
		this.receiver = receiver;
	}

	/**
	 * Constant tag for IDynamicPartial, the same for every instance and independent of any field.
	 */
	@Override
	public String getPartialType() {
		return "receiver";
	}

	/**
	 * Constant base data type for IBaseData, the same for every instance.
	 */
	@Override
	public String getBaseDataType() {
		return "messageSend";
	}
	
}
