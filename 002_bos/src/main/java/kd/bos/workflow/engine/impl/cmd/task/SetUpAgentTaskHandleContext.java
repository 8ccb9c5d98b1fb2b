/*
 * Fills an AgentTaskHandleContext for opening a task's handling page from a TashHandleParam. It
 * copies the request values and finds the task either by id and type or by activity id. It then
 * checks that the bill exists and stops early when no task is found or when the query scene asks
 * only for the caption. Otherwise it reads the current user's participant info for the task and,
 * where required, checks the operation log for access. From these it sets the view-only, history,
 * coordinate, delegate and bill-view flags and the handling type; later steps read values written
 * by earlier ones.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;

public class SetUpAgentTaskHandleContext {
	
	/**
	 * Custom-param key and value that mark a caption-only request; see isGetCaptionScene.
	 */
	private static final String QUERYSCENE= "queryScene";
	
	private static final String GETCAPTION= "getCaptain";

	public void getAgentTaskHandleContextData(CommandContext commandContext,TashHandleParam param,
			AgentTaskHandleContext agentTaskHandleContext) {
		
		agentTaskHandleContext.setType(param.getType());
		agentTaskHandleContext.setTaskId(param.getTaskId());
		agentTaskHandleContext.setOnlyView(param.getOnlyView());
		agentTaskHandleContext.setBillExist(param.getBillExist());
		agentTaskHandleContext.setPCShow(param.getPCShow());

		TaskInfo taskInfo =null;
		// True only when the task is found through the activity-id path.
		boolean isShowByURL=false;
        //根据taskId和type查找
        if(WfUtils.isNotEmpty(param.getTaskId())&&WfUtils.isNotEmpty(param.getType())){
        	// The id-and-type lookup takes precedence; the activity id is tried only when the id
        	// or type is empty.
        	taskInfo =new FindTaskByIdAndTypeCmd(param.getTaskId(), param.getType()).execute(commandContext);
        }else if(WfUtils.isNotEmpty(param.getActivityId())){
        	//否则根据activityId查找
        	isShowByURL=true;
        	taskInfo =new FindTaskByActivityInstanceIdCmd(param.getActivityId()).execute(commandContext);
        }
        agentTaskHandleContext.setShowByURL(isShowByURL);
        
        //如果都找不到就返回，单据查询页面显示，不显示审批页面
        if(taskInfo==null){
        	agentTaskHandleContext.setTaskExist(Boolean.FALSE);
        	return;
        }
        
        //判断单据是否存在
		if (agentTaskHandleContext.getBillExist() == null) {
			boolean exist = WfUtils.exist(taskInfo.getEntityNumber(),
					taskInfo.getBusinessKey());
			if (!exist) {
				agentTaskHandleContext.setBillExist(Boolean.FALSE);
			}else{
				agentTaskHandleContext.setBillExist(Boolean.TRUE);
			}
		}
        
    	// Replaces the task id copied from the param with the id of the task actually found, which
    	// matters when it was located by activity id.
    	agentTaskHandleContext.setTaskId(taskInfo.getId());
		agentTaskHandleContext.setTask(taskInfo);
		
        // Caption requests stop after the task and bill checks, leaving the remaining flags unset.
        if (isGetCaptionScene(param)) {
			return;
		}

		/* 以下为设置值逻辑 */

		String origineType = agentTaskHandleContext.getType();

		// For dynApply, form keys come from the bill subject model of the task's entity; if there
		// is no model they stay as they are.
		if ("dynApply".equals(origineType)) {
			String entityNumber = taskInfo.getEntityNumber();
			BillSubjectModelEntity billSubjectModelEntity = commandContext
					.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);

			if (null != billSubjectModelEntity) {
				agentTaskHandleContext.setFormKey(billSubjectModelEntity.getFormKey());
				agentTaskHandleContext.setMobileFormKey(billSubjectModelEntity.getMobileFormKey());
			}
		}
		
		Long taskInfoId = taskInfo.getId();
		Long taskInfoUserId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> participantInfo = new GetParticipantInfoByTaskIdAndUserIdCmd(taskInfoId, taskInfoUserId)
                .execute(commandContext);
        // checkRight is read from the custom params by its string form; absent means false.
        boolean checkRight = null == param.getCustomParam("checkRight") ? false :
                Boolean.parseBoolean(param.getCustomParam("checkRight").toString());
        // The operation-log check runs only for users with no participant info, and only when the
        // caller asked for it or the configuration requires it.
        boolean isCheckRight = (checkRight || WfConfigurationUtil.isAuthTaskRelatePersion()) && WfUtils.isEmptyForMap(participantInfo);
        if (isCheckRight) {
            QFilter filterForProcInstId = new QFilter("procinstid", "=", taskInfo.getProcessInstanceId());
            QFilter filterForTaskId = new QFilter("taskid", "=", taskInfoId);
            // Matches log rows of this instance and task where the user is the assignee or the
            // owner.
            QFilter filterForAssigneeId = new QFilter("assigneeid", "=", RequestContext.get().getUserId()).or("ownerid", "=", taskInfoUserId);
			QFilter[] filters = { filterForProcInstId, filterForTaskId, filterForAssigneeId };
			boolean exists = QueryServiceHelper.exists("wf_operationlog", filters);
			// For dynApply there is a second check: a textMessage log in the same process instance
			// whose assignee field matches the user.
			if (!exists && "dynApply".equals(origineType)) {
				QFilter filterForType = new QFilter("type", "=", "textMessage");
				filterForAssigneeId = new QFilter("assigneeid", "match", RequestContext.get().getUserId());
				filters = new QFilter[] { filterForProcInstId, filterForType, filterForAssigneeId };
				exists = QueryServiceHelper.exists("wf_operationlog", filters);
            }
			// With no matching log the task is hidden: taskExist is false, the task is cleared and
			// the method returns.
			if (!exists) {
                agentTaskHandleContext.setTaskExist(Boolean.FALSE);
				agentTaskHandleContext.setTask(null);
                return;
            }
        }
        
        // The task counts as current only when the user participates and the record is not
        // historic; otherwise it is treated as from history.
        boolean isCurrentTask = WfUtils.isNotEmptyForMap(participantInfo)&&(!taskInfo.isFromHistory());
		agentTaskHandleContext.setFromHistory(!isCurrentTask);
		boolean isCoordinateTask = false;
		//获取参与人类型
		String participantType = (String) participantInfo.get("mapKeyForIdentityLinkType");
		isCoordinateTask = "coordinate".equals(participantType);
		agentTaskHandleContext.setTaskCoordinate(isCoordinateTask);
		agentTaskHandleContext.setTaskParticipant("participant".equals(participantType));
		//设置代理信息
		agentTaskHandleContext.setDelegate(WfUtils.isNotEmptyForMap(participantInfo)?(Boolean)participantInfo.get("isDelegte"):Boolean.FALSE);
		
        //未指定是否只能查看时自动判断
        if (agentTaskHandleContext.getOnlyView()==null) {
            // With no explicit onlyView, non-participants get view-only. Example: a dynApply
            // non-participant whose process instance has no end time is switched to type toApply
            // and may act.
            boolean isOnlyView = WfUtils.isEmptyForMap(participantInfo);
            agentTaskHandleContext.setOnlyView(isOnlyView);
            if(isOnlyView){
                if ("dynApply".equals(origineType)) {
                    HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager().findById(taskInfo.getProcessInstanceId());
                    if(null != entity && null == entity.getEndTime()){
						agentTaskHandleContext.setType("toApply");
                        agentTaskHandleContext.setOnlyView(false);
                    }
                }
			}else{
                //历史任务有真正的当前非迭代的任务Id
                Object taskId = participantInfo.get("realTaskId");
                // A realTaskId in the participant info replaces the context's task id.
                if (WfUtils.isNotEmptyString(taskId)) {
                    agentTaskHandleContext.setTaskId(Long.valueOf(taskId.toString()));
                }
                //如果参与人类型是协办人或者是子任务的协办人的话
                if(isCoordinateTask){
					//判断当前用户是否该任务的协办人
                	boolean isExist =CoordinateRecordUtil.isParticipant(taskInfo.getId(), RequestContext.get().getUserId(), "coordinate");
                	//判断当前用户是否父任务的协办人
                	boolean isParentExist =false;
                	// The parent task is checked only when a parent task id is set; a user who
                	// coordinates neither task is forced to view-only.
                	if(WfUtils.isNotEmpty(taskInfo.getParentTaskId())){
                		isParentExist =CoordinateRecordUtil.isParticipant(taskInfo.getParentTaskId(), RequestContext.get().getUserId(), "coordinate");
                	}
					//两者都不是，那么就只能查看了
					if (!isExist&&!isParentExist) {
						//只能查看，不能进行其他操作
						agentTaskHandleContext.setOnlyView(Boolean.TRUE);
					}
					
				}
            }
        }

		// A PC display of a task from history is always view-only, overriding the choice above.
		if (param.getPCShow() && agentTaskHandleContext.isFromHistory()) {
			agentTaskHandleContext.setOnlyView(true);
		}

        if(agentTaskHandleContext.getOnlyView()){
        	//只能查看的时候总是不能操作单据（如果单据可查看）
        	agentTaskHandleContext.setBillView(Boolean.TRUE);
        }else{
        	// In this branch onlyView is false, so a participant gets bill view false.
        	boolean isPartipant = "participant".equalsIgnoreCase(participantType);
        	if(isPartipant){
        		agentTaskHandleContext.setBillView(agentTaskHandleContext.getOnlyView());
        	}
        }
 
        // 如果任务id没有或者type为dynApply，需要自动判断类型
        if(WfUtils.isEmpty(param.getTaskId())||"dynApply".equals(origineType)){
        	if(agentTaskHandleContext.isFromHistory()){
        		agentTaskHandleContext.setType("handled");
        	}else{
        		agentTaskHandleContext.setType("toHandle");
        	}
        }
        // Type dynnApply becomes toApply, with onlyView taken from the PC-show flag.
        if("dynnApply".equals(agentTaskHandleContext.getType())) {
			agentTaskHandleContext.setType("toApply");
			agentTaskHandleContext.setOnlyView(param.getPCShow());
		}
	}

	/**
	 * True when the custom param queryScene equals getCaptain; protected so a subclass can
	 * override the scene test.
	 */
	protected boolean isGetCaptionScene(TashHandleParam param) {
		return GETCAPTION.equals(param.getCustomParam(QUERYSCENE));
	}
}
