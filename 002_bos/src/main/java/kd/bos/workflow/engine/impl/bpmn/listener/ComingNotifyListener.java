/*
 * Sends the "notify"-type messages configured on a flow element when an execution enters it.
 * notify sends nothing in test mode or for jump/skip activity instances, and only handles elements
 * that support messages. handleMessge keeps the inbound message models that pass several checks:
 * they are notifications, have receivers, match the send event, pass canSend and meet their rule
 * condition. It then passes all survivors to the message service in one call. The protected
 * methods let a subclass change the model source, trigger type, send filter, rule check and event
 * detection.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class ComingNotifyListener implements ExecutionListener {
	
    private static final long serialVersionUID = -5539589312875006038L;
    
    private Log logger = LogFactory.getLog(getClass().getName());
    
    @Override
    public void notify(AgentExecution agentExecution) {
    	
    	// In test mode no inbound notification is sent.
    	if(WfUtils.isTesting()){
    		return;
    	}
    	
        DelegateExecution execution = (DelegateExecution)agentExecution;
        
        if(WfUtils.isNotEmpty(execution.getCurrentActInstId())){
            CommandContext commandContext = Context.getCommandContext();
            HistoricActivityInstanceEntity ac = commandContext.getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
            if(ac != null && ("jump".equalsIgnoreCase(ac.getExecutionType()) || "skip".equalsIgnoreCase(ac.getExecutionType()))){
            	logger.info(String.format("节点[%s][%s]不发送消息,因为节点[%s]", ac.getActivityName(), ac.getActivityId(), ac.getExecutionType()));
                return;
            }
        }

        
        FlowElement flowElement = execution.getCurrentFlowElement();
		// 发送消息模型
		if (flowElement instanceof IMessageSupport) {
			handleMessge(execution, getMessageSendModels(flowElement), flowElement);
		}
    }
    
    /**
     * 返回消息发送模型
     */
    protected  List<MessageSendModel> getMessageSendModels(FlowElement flowElement)
    {
    	return ( (IMessageSupport) flowElement ).getInMsg();
    }
    
    /**
     * 返回触发类型，默认提交触发
     */
    protected String getType(){
    	return "start";
    }
    
    /**
     * 返回能否发送的判断，入站时允许通知消息
     */
    protected boolean canSend(MessageSendModel sendModel)
    {
    	return "notify".equals(sendModel.getMessagetype());
    }
    
    /**
     * 消息模型处理
     */
    private void handleMessge(DelegateExecution execution,List<MessageSendModel> msgModels, FlowElement flowElement){
    	
    	// Nothing is sent for a YunzhijiaTask whose parent execution is the multi-instance root,
    	// or when no models are configured.
    	if(( flowElement instanceof YunzhijiaTask && execution.getParent().isMultiInstanceRoot() ) || CollectionUtil.isEmpty(msgModels)){
    		return;
    	}
		
    	// evt is "reject" only when the element was rejected in the current node; otherwise it is
    	// null.
    	String evt = getSendEvt(execution, flowElement);
		
    	List<MessageSendModel> msgRet = new ArrayList<MessageSendModel>();
		for (MessageSendModel sendModel : msgModels)
		{
			// The message type is tested both inside canSend(sendModel) and directly here, so
			// overriding canSend cannot let a non-"notify" model through.
			if (sendModel.isNotify() && sendModel.getReceiver() != null && !sendModel.getReceiver().isEmpty()
					&& canSend(evt, sendModel) && canSend(sendModel) && isFulfillRule(execution, sendModel, flowElement) 
					&& "notify".equals(sendModel.getMessagetype()) ) {
				msgRet.add(sendModel);
			}
		}
		
		if (CollectionUtil.isNotEmpty(msgRet)){
			// The trigger type passed along comes from getType, "start" unless overridden.
			Context.getCommandContext().getMessageService(). sendMessageForNode(execution, flowElement.getId(), msgRet, getType());
		}
	}
     
    /**
     * 判断消息发送规则，无规则条件则发送消息
     */
   	protected boolean isFulfillRule(DelegateExecution execution, MessageSendModel sendModel, FlowElement flowElement) {
		ConditionalRuleEntity messageSendRule = sendModel.getRule();
		boolean isFulfillRule = false;// 默认不发送
		// 存在表达式条件，或者表达式条件不为空，则继续下面的判断
		if (messageSendRule != null) {
			// The condition instance key is built from the element number with the "msg" suffix.
			String key = ConditionUtil.getConInstKey(flowElement.getNumber(), "msg");
			isFulfillRule = ConditionUtil.hasTrueCondition(messageSendRule, execution, key);
		}
		else {
			// 规则为空，则为无条件的规则
			isFulfillRule = true;
		}

		return isFulfillRule;
	}
   	
   	/**
	 * 是否允许发送
	 */
    protected boolean canSend(String evt, MessageSendModel sendModel)
   	{
   		// With evt null, a model with send event "start" passes and a "reject" model does not.
   		// With evt "reject", only "reject" models pass.
   		boolean send = (evt == null && getType().equals(sendModel.getSendevt())) || (evt != null && evt.equals(sendModel.getSendevt()));
   		return send;
   	}
    
    /**
     * 当前节点被驳回时返回驳回事件，否则返回空
     */
    protected String getSendEvt(DelegateExecution execution, FlowElement flowElement)
    {
		if
		(
			DynamicFlowUtil.isRejectInCurrentNode(execution, flowElement.getId())
		)
		{
			return "reject";
		}
		else
		{
			return null;
		}
    } 
}
