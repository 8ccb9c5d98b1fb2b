/*
 * Computes the "present assignee" text for a process instance and writes it onto every historic
 * task of that instance. calculateValue walks the instance's active executions and builds one
 * "activity／names" entry per named node, merging executions of the same Yunzhijia parent task into
 * a single entry. It joins the entries with "；" and returns them as JSON. insertToDB parses that
 * JSON back into a LocaleString and stores it. The params map is read for "iswithdraw" and for
 * per-task keys that force identity links to be reloaded.
 */
package kd.bos.workflow.util.concurrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * @描述 历史任务当前处理人更新类
 */

public class HiTaskPresentAssigneeUpdater extends AbstractConcurrentInfoHandler {

	private static final Integer BATCHCOUNT = 500;
	
	public HiTaskPresentAssigneeUpdater(String cacheInfo, ExecutionEntity execution, Map<String, Object> params) {
        super(cacheInfo, execution, params);
    }
    
	/**
	 * A missing "iswithdraw" counts as false; a present value must be a Boolean or the cast fails.
	 */
	@Override
	public String calculateValue(CommandContext commandContext) {
		ILocaleString presentAssigen = null;
		Boolean isWithdraw = params.get("iswithdraw") != null ? (Boolean)params.get("iswithdraw") : Boolean.FALSE;
		// "end" is matched exactly, while "terminate" is matched ignoring case.
		if ((!isWithdraw) && ("end".equals(execution.getEventName()) || "terminate".equalsIgnoreCase(execution.getEventName()))) { // 将当前结束节点作为处理人名称
			presentAssigen = execution.getActivityName();
		} else {	
			Long rootProInstId = execution.getProcessInstanceId();
			ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager(); // 执行对象DAL
			// Executions that the context collected for a withdraw take priority; only when there
			// are none are all child executions of the instance loaded.
			List<ExecutionEntity> execEntityList = commandContext.getWithdrawExes();	//如果需要根据withDraw数据更新
			if(execEntityList == null || execEntityList.isEmpty()){
				execEntityList = executionMgr.findChildExecutionsByProcessInstanceId(rootProInstId);  // 获取流程实例下所有执行对象
			}
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessInstance().getProcessDefinitionId(), rootProInstId);
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			
			List<ILocaleString> currentAssigenList = new ArrayList<ILocaleString>();
			// Maps a parent task id to the index of its entry in currentAssigenList, so that later
			// sibling executions can append to that entry.
			Map<Long, Integer> yunzhijiaTasks = new HashMap<>(); // 云之家子流程收集
			// Used as a set of element ids already handled.
			Map<String, String> flowElementIds = new HashMap<String, String>(execEntityList.size());		
			
			for (ExecutionEntity exec : execEntityList) {
				// Only active, non-scope executions stand for a node that is waiting for someone.
				if (exec.isScope() || !exec.isActive()) {
					continue;
				}
				FlowElement flowElement = null;
				// For the execution that triggered the update, its own current element is used
				// when it is a node other than a boundary event. Other executions are resolved by
				// activity id in the main process.
				if (execution.getCurrentFlowElement() instanceof FlowNode
						&& !(execution.getCurrentFlowElement() instanceof BoundaryEvent)
						&& (execution.getId().equals(exec.getId()))) {
					flowElement = execution.getCurrentFlowElement();		//执行对象当前流程节点不为空时才处理，否则下面可能处理得到的元素并非节点
				} else {
					FlowElement elem = process.getFlowElement(exec.getActivityId(), true);
					if (elem instanceof BoundaryEvent) {
						continue;
					} else if (elem == null && exec.getCurrentFlowElement() != null) {
						elem = exec.getCurrentFlowElement();
					}
					if (elem != null) {		//只处理有名称的节点
						if (WfUtils.isNotEmpty(elem.getName())) {
							flowElement = elem;
						}
					}
				}
				// Yunzhijia task elements pass every time, so each of their executions is counted.
				// Other elements pass once per id, so two executions on one node give one entry.
				if (flowElement != null && (BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType()) || !flowElementIds.containsKey(flowElement.getId()))) {
					flowElementIds.put(flowElement.getId(), flowElement.getId());
					if (flowElement instanceof UserTask) {
						// Returns null when it has merged its names into an earlier Yunzhijia
						// entry, and the blank check then skips adding.
						ILocaleString currentAssigen = getCurrentAssigenByTask(commandContext, flowElement, exec, yunzhijiaTasks, currentAssigenList,params, isWithdraw);
						if (StringUtils.isNotBlank(currentAssigen)) {
							currentAssigenList.add(currentAssigen);
						}
					} else if (flowElement instanceof CallActivity) {			    
					    // If the call activity's execution has no activity name, the parent
					    // execution's name is used.
					    ILocaleString callActivityName = WfUtils.isEmpty(exec.getActivityName()) ? exec.getParent().getActivityName() : exec.getActivityName();		//子流程名称为空时取父执行对象的活动名称
					    currentAssigenList.add(callActivityName);
					} else {
						currentAssigenList.add(exec.getActivityName());
					}
				}
			}
			presentAssigen = jointActivityNameAndAssigen(currentAssigenList);
		}
		return SerializationUtils.toJsonString(presentAssigen);
	}
	
	@Override
	public void insertToDB(String value, CommandContext commandContext) {
		// Every historic task of the instance gets the same value, and each is updated one at a
		// time.
		Long processInstanceId = execution.getProcessInstanceId();
		if (StringUtils.isNotBlank(processInstanceId)) {
	        ILocaleString presentAssignee = (ILocaleString) SerializationUtils.fromJsonString(value, LocaleString.class);
		    // An empty result leaves the historic tasks untouched.
		    if (WfUtils.isEmpty(presentAssignee)) {
		        return;
		    }
		    
		    HistoricTaskInstanceEntityManager hitaskMgr = commandContext.getHistoricTaskInstanceEntityManager();
		    QFilter filter = new QFilter("processinstanceid", "=", processInstanceId);
			List<HistoricTaskInstanceEntity> hiTasks = hitaskMgr.findByQueryFilters(new QFilter[] { filter });
			int len = hiTasks.size();
			for (int i = 0; i < len; i++) {
				HistoricTaskInstanceEntity hitaskInst = hiTasks.get(i);
				hitaskInst.setPresentAssignee(presentAssignee);
				hitaskMgr.update(hitaskInst);
			}
		}
	}
	
	/**
	 * Builds "activity／names", for example "Approve／Alice，Bob". The first node with no identity
	 * links shows the start name. A withdraw reads historic identity links. Otherwise it reads the
	 * runtime links, skipping those with a trust name or of type "coordinate". When the current
	 * task is null, no names are collected.
	 */
	private static ILocaleString getCurrentAssigenByTask(CommandContext commandContext, FlowElement flowElement, ExecutionEntity exec,
	        Map<Long, Integer> yunzhijiaTasks, List<ILocaleString> currentAssigenList, Map<String, Object> param, Boolean isWithdraw) {
		ILocaleString assigen = new LocaleString();
		ILocaleString activityName = exec.getActivityName();
		// Chooses between the formatted and the plain user name for every name produced below.
		boolean userDisplaySetting = WfUtils.isUserDisplaySetting((UserTask) flowElement);
		if (exec.getCurrentTask() != null) {
			if (BpmnModelUtil.isFirstNodeByModel((UserTask) flowElement) && exec.getCurrentTask().getIdentityLinks().isEmpty()) { // 判断是否开始节点
				assigen = userDisplaySetting ? exec.getCurrentTask().getStartNameFormat() : exec.getCurrentTask().getStartName();
				return WfMultiLangUtils.jointILocaleString(activityName, assigen, "／");
			}
			if(isWithdraw){
				List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(exec.getCurrentTaskId());
				for(int i = 0; i < hiIdentityLinks.size(); i++) {
					HistoricIdentityLinkEntity identityLinkEntity = hiIdentityLinks.get(i);
					if (WfUtils.isEmpty(identityLinkEntity.getTrustName())) {
						if (userDisplaySetting) {
							assigen = WfMultiLangUtils.jointILocaleString(assigen, identityLinkEntity.getUserNameFormatter(), "，");
						} else {
							assigen = WfMultiLangUtils.jointILocaleString(assigen, identityLinkEntity.getUserName(), "，");
						}
					}
				}
			} else {
				List<IdentityLinkEntity> identityLinks;
				// When params maps the task id's string form to that same id, the links are
				// reloaded through the identity link manager instead of using the task's loaded
				// list.
				if(exec.getCurrentTaskId() != null && exec.getCurrentTaskId().equals(param.get(String.valueOf(exec.getCurrentTaskId())))){
					identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
				} else {
					identityLinks = exec.getCurrentTask().getIdentityLinks();
				}
				for (int i = 0; i < identityLinks.size(); i++) {
					IdentityLinkEntity identityLinkEntity = identityLinks.get(i);
					if (WfUtils.isEmpty(identityLinkEntity.getTrustName()) && !"coordinate".equals(identityLinkEntity.getType())) {
						ILocaleString taskAssigen = getAssigen(identityLinkEntity, userDisplaySetting);
						// The first name is taken as is, so the result does not start with a
						// separator.
						if (WfUtils.isEmpty(assigen)) {
							assigen = taskAssigen;
						} else {
							assigen = WfMultiLangUtils.jointILocaleString(assigen, taskAssigen, "，");
						}
					}
				}
			}
		}
		// Yunzhijia executions are grouped under their parent's current task. The first one stores
		// its future list index and uses the parent's activity name. Later ones join their names
		// onto that entry. Example: with two entries listed, the first child records index 2 and
		// is added as "Approve／Alice". The second child turns index 2 into "Approve／Alice，Bob" and
		// returns null.
		if (BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType()) && exec.getParent().getCurrentTask() != null) {// 云之家子流程
			if (StringUtils.isNotBlank(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId()))) {
				currentAssigenList.set(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId()), WfMultiLangUtils
						.jointILocaleString(currentAssigenList.get(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId())), assigen, "，"));
				return null;
			} else {
				activityName = exec.getParent().getActivityName();
				yunzhijiaTasks.put(exec.getParent().getCurrentTaskId(), currentAssigenList.size());
			}
		}
		return WfMultiLangUtils.jointILocaleString(activityName, assigen, "／");
	}

	/**
	 * Chooses the formatted or the plain user name, following the node's display setting.
	 */
	private static ILocaleString getAssigen(IdentityLinkEntity identityLinkEntity, boolean isDisplaySetting) {
		if (isDisplaySetting) {
			return identityLinkEntity.getUserNameFormatter();
		} else {
			return identityLinkEntity.getUserName();
		}
	}
	
	/**
	 * Joins the entries with "；". An empty list returns an empty LocaleString, which insertToDB
	 * then skips.
	 */
	private static ILocaleString jointActivityNameAndAssigen(List<ILocaleString> currentAssigenList) {
		ILocaleString currentAssigen = new LocaleString();
		for (int i = 0; i < currentAssigenList.size(); i++) {
			// While the running text is blank, the next entry replaces it instead of being
			// appended, so no leading separator appears.
			if (StringUtils.isBlank(currentAssigen)) {
				currentAssigen = currentAssigenList.get(i);
			} else {
				currentAssigen = WfMultiLangUtils.jointILocaleString(currentAssigen, currentAssigenList.get(i), "；");
			}
		}
		return currentAssigen;
	}

	/**
	 * Queues a one-row batch that sets fpresentassignee in the task language table for one fid and
	 * locale. The value is cut to the range 0 to 2000 before it is queued.
	 */
	private void updateLangTable(CommandContext commandContext, String lang, String value, Long processInstanceId) {
		List<Object[]> paramList = new ArrayList<Object[]>();
		paramList.add(new Object[] { StringUtils.substring(value, 0, 2000), processInstanceId, lang });
		String hitaskGLSql = "update t_wf_hitaskinst_l  set fpresentassignee = ? where fid = ? and flocaleid = ?";
		BatchSQLInfo info = new BatchSQLInfo(hitaskGLSql, paramList, BATCHCOUNT);
		commandContext.getHistoricTaskInstanceEntityManager().addBatchSQLInfo(info);
	}
}
