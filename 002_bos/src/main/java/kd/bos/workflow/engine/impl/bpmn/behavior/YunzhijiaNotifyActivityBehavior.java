/*
 * Sends the start-of-node notifications configured on a notify task. execute first runs the parent
 * task behavior, then returns if the node is skipped at boot. Outside test mode it either records
 * a dynamic skip in history, or sends each configured notify message that has receivers and whose
 * business rule, checked by isFulfillRule, holds.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Represents a notify task.
 */
public class YunzhijiaNotifyActivityBehavior extends TaskActivityBehavior {

	/**
	 * The serial version uid.
	 */
	private static final long serialVersionUID = -8283162682145004276L;
	
	/**
	 * notifyTask
	 */
	protected NotifyTask notifyTask;

	/**
	 * Constructor.
	 * 
	 * @param notifyTask
	 *            NotifyTask
	 */
	public YunzhijiaNotifyActivityBehavior(NotifyTask notifyTask) {
		this.notifyTask = notifyTask;
	}

	/*
	 * @see
	 * kd.bos.workflow.engine.impl.bpmn.behavior.TaskActivityBehavior#execute
	 * (kd.bos.workflow.engine.delegate.DelegateExecution)
	 */
	@Override
	public void execute(DelegateExecution execution) {
	    // Runs before any skip check, so the parent behavior runs even when the node is skipped at
	    // boot.
	    super.execute(execution);
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, notifyTask);
		if (skipWhenBoot) {
			return;
		}
		if (!WfUtils.isTesting()) {
		    // A dynamic skip sends nothing and instead records the skip type and reason in
		    // history.
		    SkipInfo skip = DynamicFlowUtil.isSkipNode((ExecutionEntity)execution);
		    if(!skip.isSkip()) {
    			// send message
    			FlowElement flowElement = execution.getCurrentFlowElement();
                // Only a multi-instance-root parent stops sending, so a Yunzhijia task under any
                // other parent still sends.
                if (flowElement instanceof YunzhijiaTask && execution.getParent().isMultiInstanceRoot()) {
                    // 多实例的云之家任务在此屏蔽，不发送消息
                    return;
                }
    			List<MessageSendModel> msgModels = notifyTask.getInMsg();
    			// With no configured messages, nothing is sent.
    			if (msgModels == null || msgModels.isEmpty()) {
    				return;
    			}
    			List<MessageSendModel> msgRet = new ArrayList<MessageSendModel>();
    			for (MessageSendModel sendModel : msgModels) {
    				// A model is kept only if it is a notification, has a non-empty receiver,
    				// passes its rule and has message type notify; for example, a notification
    				// with receivers but another message type is dropped.
    				if (sendModel.isNotify() && sendModel.getReceiver() != null && !sendModel.getReceiver().isEmpty()) { // 通知
    					// 判断业务规则
    					if (isFulfillRule(execution, sendModel)) {
    						if ("notify".equals(sendModel.getMessagetype())) // 消息
    						{
    							msgRet.add(sendModel);
    						}
    					}
    				}
    			}
    
    			// 流程节点启动时消息
    			if (!msgRet.isEmpty() && null != flowElement) {
    				// All kept models go out in one call tagged start, and only when the current
    				// flow element is known.
    				Context.getCommandContext().getMessageService().sendMessageForNode(execution, flowElement.getId(),
    						msgRet, "start");
    			}
		    }else {
                logger.info(String.format("节点[%s-%s] skip", notifyTask.getId(), notifyTask.getName()));
                CommandContext commandContext = Context.getCommandContext();
                commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, skip.getExecutionType(), skip.getSkipReason());
		    }
		}
	}

	public NotifyTask getNotifyTask() {
		return notifyTask;
	}

	public void setNotifyTask(NotifyTask notifyTask) {
		this.notifyTask = notifyTask;
	}
	
	/**
	 * 消息或通知的业务规则过滤
	 * @param execution
	 * @param sendModel
	 * @return
	 */
	protected boolean isFulfillRule(DelegateExecution execution, MessageSendModel sendModel) {
		ConditionalRuleEntity messageSendRule = sendModel.getRule();
		boolean isFulfillRule = false;
		// A model with no rule always passes; otherwise the rule is evaluated under a key built
		// from the task number and "msg".
		if (messageSendRule != null) {
			
			String key = ConditionUtil.getConInstKey( notifyTask.getNumber(), "msg");
			isFulfillRule = ConditionUtil.hasTrueCondition(messageSendRule, execution, key);
		}else {
			isFulfillRule = true;
		}
		return isFulfillRule;
	}
}
