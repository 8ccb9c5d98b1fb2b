/*
 * Schedules an asynchronous circulation job for a user task when the task's circulate
 * configuration matches the current execution event. notify ignores activities entered by jump or
 * skip and takes the result number of the first comment on the current task. It picks the task id
 * to use and asks getValidateCirculateResult whether the trigger matches. planAutoCirculateJob
 * then resolves the recipient user ids and a per-locale suggestion text and hands both to the job
 * manager. Any failure while building the job is rethrown as WFCirculateParserException with a
 * localized message.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.lang.StringUtils;

public class AutoCirculateLitstener implements ExecutionListener {

	private static final long serialVersionUID = -4177296821788027764L;
	private Log logger = LogFactory.getLog(getClass().getName());
	
	@Override
	public void notify(AgentExecution agentExecution) {
		DelegateExecution execution = (DelegateExecution)agentExecution;
		CommandContext commandContext = Context.getCommandContext();
		// The jump/skip check needs an activity instance id; without one, execution falls through
		// to the later checks.
		if(WfUtils.isNotEmpty(execution.getCurrentActInstId())){
			HistoricActivityInstanceEntity ac = commandContext.getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
			if(ac != null && ("jump".equalsIgnoreCase(ac.getExecutionType()) || "skip".equalsIgnoreCase(ac.getExecutionType()))){
				return;
			}
		}
		
		UserTask userTask = (UserTask)execution.getCurrentFlowElement();
		if(userTask == null){
			return;
		}
		// The comments are read before the circulate checks because their first result number
		// becomes the event result compared against the trigger.
		List<CommentEntity> commentEntitys = commandContext.getCommentEntityManager().findCommentsByTaskId(execution.getCurrentTaskId());

		// Both an activity instance id and a circulate model are required; otherwise the listener
		// does nothing.
		if (WfUtils.isNotEmpty(execution.getCurrentActInstId()) && userTask.getCirculateModel() != null) {
			
			Circulate circulate = userTask.getCirculateModel().getCirculate();
			TaskEntity task = ((ExecutionEntity) execution).getCurrentTask();
			if (circulate == null || task == null) {
				return;
			}
			
			String trigger = circulate.getTrigger();
			
			String evt = null;
			if(CollectionUtils.isEmpty(commentEntitys)) {
				if(!"start".equals(trigger)) {
					return;
				}
			} else {
				evt = commentEntitys.get(0).getResultNumber();
			}
			Long taskId = task.getId();
			
			// Swaps in the child task assigned to the current user from wf_hiactinst rows whose
			// parentTaskId is this task. If several rows match, the last one wins. If none match,
			// the parent task id is kept.
			if("YunzhijiaTask".equals(userTask.getType())) {//云之家多人任务
				QFilter q = new QFilter("parentTaskId", "=", task.getId());
				QFilter[] qFilters = {q};
				DynamicObjectCollection dynObjectCollection = QueryServiceHelper.query("wf_hiactinst", "taskId, executionId, assigneeid", qFilters);
				if(CollectionUtils.isNotEmpty(dynObjectCollection)) {
					for (DynamicObject dynamicObject : dynObjectCollection) {
						if (RequestContext.get().getUserId().equals(dynamicObject.getString("assigneeid"))) {
							taskId = dynamicObject.getLong("taskId");
						}
					}
				}
				
			}
			
			String eventName = agentExecution.getEventName();
			if(getValidateCirculateResult(evt, eventName, userTask)){
				// Any event name other than "start" or "end" schedules nothing, even when
				// validation passed.
				if("start".equals(eventName)){
					//进入该时间自动触发自动传阅在审批类同步操作节点配置， 其他类型节点需要传阅设置为任务开始 
					if("start".equals(trigger) && !"SSCApprove".equals(userTask.getType())) {  
						return;
					}
					planAutoCirculateJob(commandContext, execution, taskId, userTask);
				} else if("end".equals(eventName)){
					planAutoCirculateJob(commandContext, execution, taskId,userTask);
				}
			}
		}
	}

	/**
	 * 验证是否可以传阅
	 * @param evt 评论结果
	 * @param eventName 当前任务事件
	 * @param userTask 用户任务
	 * @return 是否可以传阅
	 */
	private Boolean getValidateCirculateResult(String evt, String eventName, UserTask userTask) {
		// This is true for every "start" event, and for an "end" event only when a comment result
		// exists.
		Boolean IsFullItemRule = (StringUtils.isNotBlank(evt) && "end".equals(eventName)) || "start".equals(eventName) ;
		CirculateModel circulateModel = userTask.getCirculateModel();
		// circulateModel is assumed non-null; notify checks it before calling.
		Circulate circulate = circulateModel.getCirculate();
		if(circulate != null && circulate.getTrigger() != null){
			String trigger = circulate.getTrigger();
			// The trigger may match either the event name or the comment result. For example,
			// event "end", evt "X" and trigger "X" gives eventTrigger true and IsFullItemRule
			// true, so the outcome depends only on isCirculateWhenMatch.
			Boolean eventTrigger =  StringUtils.equals(eventName, trigger) || StringUtils.equals(evt, trigger);
			return circulateModel.isCirculateWhenMatch() && eventTrigger && IsFullItemRule;
		}
		// No configured trigger means no circulation.
		return false;
	}
	
	/**
	 * 计划自动传阅任务
	 */
	protected void planAutoCirculateJob(CommandContext commandContext, DelegateExecution execution,Long taskId,UserTask userTask){
	    try{
    		CirculateModel circulateModel = userTask.getCirculateModel();
    		Circulate circulate = circulateModel.getCirculate();
    		String businessKey = execution.getBusinessKey();
    		List<ParticipantModelEntityImpl> participants = circulate.getParticipant();
    		ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
    		ParticipantCalculator participantCalculator = processEngineConfigurationImpl.getParticipantCalculator();

    		// Recipients are computed from the configured participant models against this
    		// execution and business key.
    		List<Long> userIds = participantCalculator.getUserIds(businessKey, execution, participants);
    		ILocaleString suggestion = new LocaleString();
    		String suggestionMultiKey = String.format("%s.circulateModel.circulate.suggestion",userTask.getId());  
    		// The multi-language suggestion is looked up under
    		// "<taskId>.circulateModel.circulate.suggestion". If that lookup is empty, it falls
    		// back to a LocaleString built from the plain suggestion.
    		ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion()); 
    		if(WfUtils.isEmpty(suggestionExpression)) {
    			suggestionExpression = new LocaleString(circulate.getSuggestion());
    		}
    		//解析意见中的表达式
    		DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, execution.getEntityNumber());
    		// Each locale's expression text is parsed separately and stored under the same locale
    		// key in the new suggestion.
    		for(Map.Entry<String, String> entry : suggestionExpression.entrySet()) {
    			String key = entry.getKey();
    			String suggestionParser = ExpressionCalculatorUtil.contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
    			suggestion.setItem(key, suggestionParser);
    		}
    		logger.info(String.format("自动传阅发送至异步处理：taskId：%s，userIds：%s，suggestion：%s",taskId,userIds,suggestion));
    		// The job is only scheduled here; the actual circulation runs asynchronously, outside
    		// this listener.
    		JobEntity circulateJob = commandContext.getJobManager().createCirculateJob((ExecutionEntity) execution, taskId, userIds, suggestion);
    		commandContext.getJobManager().scheduleAsyncJob(circulateJob);
	    } catch (Exception  e) {
	    	String content = String.format(ResManager.loadKDString("您提交的单据【%s】在【%s】节点自动%s时，参与人或者%s意见解析出错，%s:%s！",
	    	        "AutoCirculateLitstener_1", "bos-wf-engine", new Object[0]),
	    			((ExecutionEntity)execution).getEntraBillName(),userTask.getName(),WfConfigurationUtil.getCirculationName(),WfConfigurationUtil.getCirculationName(),e.getClass().getName(),e.getMessage());
	        
	      throw new WFCirculateParserException(e,WFErrorCode.circulateParserError(),content);
	    }

	}
}
