package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditInfoCmd;
import kd.bos.workflow.engine.impl.cmd.GetYunzhijiaTaskParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.AuditInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;

public class YunzhijiaTaskActivityBehavior extends AuditTaskActivityBehavior {

	private static final long serialVersionUID = 1937329269944351843L;
	/**
	 * Used by the voteOnProportion case: 100 divided by the participant count gives one voter's
	 * share in percent, e.g. 4 participants give 25.
	 */
	private static final int NUMBER_OF_PERCENT = 100;
	/**
	 * Execution variable holding a map from the user id as a string to that user's position data.
	 */
	private static final String USERPOSITION = "userPosition";

    public YunzhijiaTaskActivityBehavior(YunzhijiaTask auditTask) {
        super(auditTask);
    }
	
    @Override
    public void execute(DelegateExecution execution) {
        // 命令上下文
        CommandContext commandContext = Context.getCommandContext();

        // 创建(串行)节点待办、并生成预计算。
        super.execute(execution);

        // 云之家待办
        TaskEntity task = ((ExecutionEntity) execution).getCurrentTask();

        boolean hasTask = WfUtils.isNotEmpty(task.getId());
        if (!hasTask) {
            //not has task
            return;
        }

        // On the parent execution, the marker value "startProcessInstance" is rewritten to
        // "start"; any other value is left as it is.
        if (execution.getParent().getVariableLocal("lastUserDealNode") != null) {
            if ("startProcessInstance".equals(execution.getParent().getVariableLocal("lastUserDealNode"))) {
                execution.getParent().setVariableLocal("lastUserDealNode", "start");
            }
        }
        // The parent execution's current task is the task before the split; its id becomes this
        // child's parent id.
        Long parentTaskId = ((ExecutionEntity) execution.getParent()).getCurrentTaskId();
        // 设置父任务Id
        if (((YunzhijiaTask) userTask).getBackToBackVote()) {
        	// Back-to-back voting marks the child task with group id "1".
        	task.setYzjGroupId("1");
        }
        task.setParentTaskId(parentTaskId);

        //IdentityLinkEntity
        Long participantId = null;
        // Each identity link is given the parent id. participantId ends up as the user of the last
        // link iterated, or null when there are none.
        for (IdentityLinkEntity identityLink : task.getIdentityLinks()) {
            identityLink.setParenttaskid(task.getParentTaskId());
            participantId = identityLink.getUserId();
        }

        // Records the parent id in history so the history record agrees with the runtime task.
        commandContext.getHistoryManager().recordTaskParentTaskIdChange(task.getId(), task.getParentTaskId());

        boolean manualProcessing = true;//是否需要人工审批

        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
        boolean isNotAutoAudit = isNotAutoAudit(execution);
        AuditInfo auditInfo = getLastAuditInfo(task, participantId, commandContext, isNotAutoAudit);//获取上次审批信息
        boolean sameAsStarter = taskHelper.isStarterSameAsAuditor(task);
        // If the starter is the auditor, the default decision is used even when an earlier audit
        // number exists. Otherwise the earlier audit number is mapped to its decision option,
        // falling back to the default when it is empty.
        if ((sameAsStarter || auditInfo.isAutoAudit())) {//自动同意/或者不允许审批的
        	DecisionOption option = null;
        	if( ! sameAsStarter && !WfUtils.isEmpty(auditInfo.getAuditNumber())) {
        		option = WfUtils.getDecisionOption(auditTask,auditInfo.getAuditNumber());
        	}else {
        		option = WfUtils.getDefaultDecision(auditTask);
        	}

            // The earlier audit message is passed only when the auto-approval comes from the
            // earlier audit info, not from the starter match.
            taskHelper.doAutoAudit((ExecutionEntity) execution, option, participantId, auditInfo.isAutoAudit()?auditInfo.getAuditMsg():null);
            manualProcessing = false;
        } else {//匹配相同审批人处理规则
        	 // The same-participant rule decides whether a person still has to act.
        	 manualProcessing = doSamePartiRule(execution, task);
        }
        if (manualProcessing) {//人工需审批的，做后续处理

            //计算自动协同人
            List<Long> autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, (ExecutionEntity) execution, task, auditTask);

            // 云之家待办处理任务转授权
            taskDelegateForYunzhijiaTask(execution, commandContext, task, autoCoordinatorIds);

            //计算待办的APP出口数量
            TaskBehaviorUtil.calculateAuditPoint(execution, auditTask);

            // The flag is keyed by parent task id, so only the first child task of a parent
            // schedules the job, runs auto-coordination and precomputes; its siblings skip this
            // block.
            boolean isSetted = WfCacheHelper.isSettedYunzhijiaTaskParentId(parentTaskId);
            if (!isSetted) {
                // 人机协同，生成自动签署任务的作业
                planAutoCirculateJob(commandContext, execution, task.getId(), "start");
                WfCacheHelper.setYunzhijiaTaskParentId(parentTaskId);

                // 测试状态下不执行自动协同
                if (!WfUtils.isTesting()) {
                    // Must run before doAutoCoordinate, because it removes delegates from the same
                    // list in place.
                    excludeTrustFromAutoCoordinateIds(commandContext, task, autoCoordinatorIds);
                    doAutoCoordinate(commandContext, (ExecutionEntity) execution, auditTask, parentTaskId, autoCoordinatorIds);
                    // 生成预计算
                    PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through", auditTask, task);
                }
            }
            //计算批量操作标识
            TaskUtils.calcBatchOp(commandContext, (ExecutionEntity) execution, task, auditTask);
        }
    }
    /**
     * 排除掉委托人，以防止流程运行到协同节点，委托人处理待办后被协同
     *
     * @param commandContext
     * @param task
     * @param autoCoordinatorIds
     */
    private void excludeTrustFromAutoCoordinateIds(CommandContext commandContext, TaskEntity task, List<Long> autoCoordinatorIds) {
        // "teamMembers" on the parent task is a comma-separated list of the participant ids from
        // before the split.
        String teamMemberIds = (String) task.getParentTaskInstance().getVariable("teamMembers");
        if (WfUtils.isEmpty(teamMemberIds) || CollectionUtil.isEmpty(autoCoordinatorIds)) {
            return;
        }
        List<Long> participantIds = WfUtils.stringToCollection(teamMemberIds, ",");
        if (CollectionUtil.isEmpty(participantIds)) {
            return;
        }
        DelegateSettingEntityManager delegateEntityManager = commandContext.getDelegateSettingEntityManager();
        for (Long participantId : participantIds) {
            // A fresh map is passed on each call. Every delegate found for a team member is taken
            // out of autoCoordinatorIds; because the argument is a Long, remove works by value,
            // not by index, and only the first match is removed.
            Set<Long> trustParticipants = TaskBehaviorUtil.findTrustParticipants(delegateEntityManager, participantId, task, new HashMap<>());
            if (CollectionUtil.isNotEmpty(trustParticipants)) {
                for (Long trustParticipant : trustParticipants) {
                    autoCoordinatorIds.remove(trustParticipant);
                }
            }
        }
    }

    @Override
    protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {
        // Sets the parent id while the task is being created, so the task carries it before
        // execute links the identity links and history.
        super.setTaskOtherProperties(task, execution);
        // 设置父任务Id
        Long parentTaskId = execution.getParent().getCurrentTaskId();
        task.setParentTaskId(parentTaskId);
    }

    @Override
    public SkipInfo getSkipInfo(TaskEntity task, ExecutionEntity execution) {
        SkipInfo skipInfo = DynamicFlowUtil.isSkipTask(userTask, task, execution);
        // 满足跳过条件，而导致跳过审批节点，则不需要执行审批不通过策略，因为没有产生审批结果
        if ("MeetSkipCondition".equals(skipInfo.getSkipReason())) {
            // The skip is turned into a non-skip result, so the caller never sees a skip that came
            // from a skip condition.
            skipInfo = new SkipInfo(false);
        }
        return skipInfo;
    }

    /**
     * 处理处理人集合
     *
     * @param participant
     * @param businessKey
     * @param participantCalculator
     * @return
     */
    @Override
    protected List<Long> handleParticipants(ParticipatantModel participant, String businessKey,
                                            ParticipantCalculator participantCalculator, DelegateExecution execution) {
        // The result comes only from the "participant" variable: a one-element list, or an empty
        // one when the variable is unset.
        ArrayList<Long> userIds = new ArrayList<>();
        Long userId = (Long)execution.getVariable("participant");
        if(userId != null){
           userIds.add(userId);
        }
        Object userPositionVariable = execution.getVariable(USERPOSITION);
        // Each entry is read as a raw map with the keys "type", "userPosition" and "dpt", each
        // name being a map from language code to text.
        Map<String, ParticipantPositionEntity> userPositionMap = userPositionVariable == null ? null : (Map<String, ParticipantPositionEntity>)userPositionVariable;
        if(userPositionMap != null && userPositionMap.get(String.valueOf(userId)) != null){
            Map<String,Object> participantPositionMap = (Map)userPositionMap.get(String.valueOf(userId));
            String type = (String)participantPositionMap.get("type");
            Map<String,String> userPositionNameMap = (Map)participantPositionMap.get("userPosition");
            Map<String,String> dptMap = (Map)participantPositionMap.get("dpt");
            ILocaleString userPosition = new LocaleString();
            ILocaleString dpt = new LocaleString();
            List<Lang> langs = WfUtils.getSupportLangs();
            // Copies the name for each supported language; a language missing from the stored maps
            // is put with a null value.
            for (Lang langLang : langs) {
                String lang = langLang.toString();
                userPosition.put(lang,userPositionNameMap.get(lang));
                dpt.put(lang,dptMap.get(lang));
            }
            ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId,userPosition,type);
            // 放入参与人岗位缓存
            Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
        }
        return userIds;
    }

    @Override
    protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext, DelegateExecution execution, TaskEntity task) {
    	// Stays true unless the countersign-free auto-approval check below says otherwise.
    	boolean canCreateTodo = true;
        //云之家同审批同一人生成待办，有覆盖
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
            Object participant = execution.getVariable("participant");
            Long starterId = task.getStarterId();
            // The participant is compared as an Object; a Long with the same value as the starter
            // means the starter would audit their own task.
            if (starterId.equals(participant)) {
                return false;
            }
            List<Long> participants = new GetYunzhijiaTaskParticipantsCmd(execution.getId()).execute(commandContext);
            
            if (!participants.contains(starterId)) {
                return true;
            }
            YunzhijiaTask yzjTask = (YunzhijiaTask) process.getFlowElement(task.getTaskDefinitionKey());
            DecisionOption decision = WfUtils.getDefaultDecision(yzjTask);
            // The starter's default decision settles the node only when it matches the model: an
            // approval under passByOne, or a rejection under oneVoteVeto.
            switch (yzjTask.getBusinessModel()) {
                case "passByOne":
                    if ("approve".equals(decision.getAuditType())) {
                        return false;
                    }
                    break;
                case "oneVoteVeto":
                    if ("reject".equals(decision.getAuditType())) {
                        return false;
                    }
                    break;
                case "voteOnProportion":
                    // With 4 participants one vote is 100/4 = 25 percent, so an approval passes
                    // when the configured percentage is 25 or less; with 1 participant the share
                    // is 100.
                    boolean pass = ((double) NUMBER_OF_PERCENT / Double.parseDouble(String.valueOf(participants.size()))) >= yzjTask.getVotePercentage();
                    if ("approve".equals(decision.getAuditType()) && pass) {
                        return false;
                    }
                    break;
            }
            return true;
        }
        
        //多实例非会签时，根据配置自动同意
        YunzhijiaTask yzjTask = (YunzhijiaTask) process.getFlowElement(task.getTaskDefinitionKey());
        // Nodes that need no countersign can be approved automatically from an earlier approval,
        // unless the execution arrived by dynamic reject or jump.
        if (yzjTask.isNoNeedCountersign()) {
            boolean isNotAutoAudit = isNotAutoAudit(execution);
            if (!isNotAutoAudit) {
            	Long participant = WfUtils.getLongValueFromObj(execution.getVariable("participant"));
		        AuditInfo auditInfo = getLastAuditInfo(task, participant, commandContext, isNotAutoAudit);
		        canCreateTodo = !auditInfo.isAutoAudit();
            
		        if (canCreateTodo) {
		            int userCount = 0;
		            Long parentTaskId = null;
		            DelegateExecution executionParent = execution.getParent();
		            if (null != executionParent) {
		                Object userCountObj = executionParent.getVariable("nrOfInstances");
		                // Only an Integer value counts; otherwise userCount stays 0 and the
		                // per-instance check below is skipped.
		                if (null != userCountObj && userCountObj instanceof Integer) {
		                    userCount = Integer.parseInt(userCountObj.toString());
		                }
		                parentTaskId = executionParent.getCurrentTaskId();
		            }
		            //重入执行
		            if (0 != userCount) {
		                boolean flag = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution.getProcessInstanceId(), yzjTask, userCount, commandContext, parentTaskId);
		                canCreateTodo = !flag;
		            }
		        }
            }
        }
        return canCreateTodo;
    }
    
    
    /**
     * 获取同一节点上次审批信息
     *
     * @param task
     * @param participantId
     * @param commandContext
     * @param isNotAutoAudit
     * @return
     */
    private AuditInfo getLastAuditInfo(TaskEntity task, Long participantId, CommandContext commandContext, boolean isNotAutoAudit) {
        AuditInfo auditInfo = null;
        boolean isNoNeedCountersign = false;
        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) auditTask;
        if (null != yunzhijiaTask) {
            isNoNeedCountersign = yunzhijiaTask.isNoNeedCountersign();
        }
        // Looks up an earlier approval only for countersign-free nodes that were not entered by
        // dynamic reject or jump.
        if (isNoNeedCountersign && !isNotAutoAudit) {
            // With no participant given, the user of the last identity link is used instead.
            if (WfUtils.isEmpty(participantId)) {
                for (IdentityLinkEntity identityLink : task.getIdentityLinks()) {
                    participantId = identityLink.getUserId();
                }
            }
            // Finds the last "approve" result by this participant on the same node within this
            // process instance.
            auditInfo = new GetLastAuditInfoCmd(task.getProcessInstanceId(), task.getTaskDefinitionKey(), "approve", participantId).execute(commandContext);
        } else {
            auditInfo = new AuditInfo(isNoNeedCountersign, null);//这里必须new一个新的AuditInfo而不能用null
            // Forcing autoAudit to false sends execute down the same-participant rule instead of
            // auto-approval.
            auditInfo.setAutoAudit(false);
        }
        return auditInfo;
    }

    /**
     * 是否不允许自动审批
     *
     * @param execution
     * @return
     */
    private boolean isNotAutoAudit(DelegateExecution execution) {
        // Returns true when the "comingInWay" variable is either "dynReject" or "dynJump"; any
        // other value, including null, returns false.
        return "dynReject".equals(execution.getVariable("comingInWay")) || "dynJump".equals(execution.getVariable("comingInWay"));
    }

    /**
     * 云之家待办处理任务转授权
     *
     * @param execution
     * @param commandContext
     * @param task
     * @param autoCoordinatorIds
     */
    private void taskDelegateForYunzhijiaTask(DelegateExecution execution, CommandContext commandContext, TaskEntity task, List<Long> autoCoordinatorIds) {
        // Only runs when the node type is exactly "YunzhijiaTask"; otherwise no delegation or
        // reminder job is set up.
        if ("YunzhijiaTask".equals(auditTask.getType())) {
            //任务拆分前（父任务）的处理人id
            TaskEntity parentTask = task.getParentTaskInstance();
            String teamMemberIds = (String) parentTask.getVariable("teamMembers");
            List<Long> nodeParticipantIds = WfUtils.stringToCollection(teamMemberIds, ",");
            // Delegation works on the participants from before the split, together with the
            // computed coordinators.
            TaskBehaviorUtil.taskDelegate(task, nodeParticipantIds, autoCoordinatorIds);
            // 提醒待办
            planToDoJob(commandContext, task.getId(), execution);
        }
    }

}
