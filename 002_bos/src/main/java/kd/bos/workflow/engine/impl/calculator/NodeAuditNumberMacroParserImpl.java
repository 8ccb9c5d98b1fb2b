/*
 * Resolves a macro made of an activity id followed by "AuditNumber" to the audit number recorded
 * for that node, and can also publish a label list for it. parseMacro strips the suffix and tries
 * the precomputation lookup first when a "percomputation_ctx" transient variable is set. If the
 * node is the execution's current activity, it reads the number from the current task's history or
 * its live variables. Otherwise it reads the historic "auditNumber" variable of a historic
 * instance of that node. Every return path passes its result to buildEnumText, and an unresolved
 * number becomes "".
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class NodeAuditNumberMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	private static Log logger = LogFactory.getLog(NodeAuditNumberMacroParserImpl.class.getName());
	
	public NodeAuditNumberMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		// Assumes the macro ends with the suffix: "userTask1AuditNumber" yields activity id
		// "userTask1".
		String activityid = macro.substring(0, macro.length() - "AuditNumber".length());
		
		// A null precomputed result is not final; the normal lookups below still run.
		if (execution.getTransientVariable("percomputation_ctx") != null) {
			Object result = PercomputatorUtils.getNodeAuditNumber(activityid, execution);
			if (result != null) {
				buildEnumText(execution, activityid, String.valueOf(result));
				return result;
			}
		}
		if (activityid.equals(execution.getActivityId())) {
			if (execution.getCurrentTaskId() != null) {
				HistoricTaskInstanceEntity hitaskEntity = Context.getCommandContext()
						.getHistoricTaskInstanceEntityManager().findById(execution.getCurrentTaskId());
				// A finished task's number comes from its historic variables, since the live task
				// may be gone.
				if (hitaskEntity != null && hitaskEntity.getEndTime() != null) {
					Map<String,Object> variables = Context.getCommandContext().getHistoricVariableInstanceEntityManager()
							.findVariablesByTaskId(execution.getCurrentTaskId());
			        Object val = (variables==null?null:variables.get("auditNumber"));
					// A skipped task may have no stored number, so the node's default decision
					// option number stands in for it.
					if (val == null && "skip".equalsIgnoreCase(hitaskEntity.getExecutionType())) {
						FlowElement elem = ProcessDefinitionUtil.getFlowElement(hitaskEntity.getProcessDefinitionId(),
								hitaskEntity.getProcessInstanceId(), hitaskEntity.getTaskDefinitionKey());
						val = BpmnModelUtil.getDefaultOptionNumber(elem);
					}
					buildEnumText(execution, activityid, String.valueOf(val));
					return val;
				} else {
					// The task is still open, so the number is read from the live task; if there
					// is no task object, the result is "".
					if (execution.getCurrentTask() != null) {
						Object ret = execution.getCurrentTask().getVariable("auditNumber");
						buildEnumText(execution, activityid, String.valueOf(ret));
						return ret;
					} else {
						buildEnumText(execution, activityid, "");
						return "";
					}
				}
			} else {
				if (execution.getCurrentTask() != null) {
					Object ret = execution.getCurrentTask().getVariable("auditNumber");
					buildEnumText(execution, activityid, String.valueOf(ret));
					return ret;
				} else {
					buildEnumText(execution, activityid, "");
					return "";
				}
			}
		} else {
			// The node is not the current one, so the first historic instance found for it in this
			// process instance is used.
			HistoricActivityInstanceEntityManager actMgr = Context.getCommandContext()
					.getHistoricActivityInstanceEntityManager();
			List<HistoricActivityInstanceEntity> entities = actMgr
					.findByActivityId(execution.getProcessInstanceId(), activityid);
			HistoricActivityInstanceEntity actiInstance = (entities == null || entities.isEmpty()) ? null
					: entities.get(0);
			if (actiInstance != null) {
				logger.info(String.format("the lastest actInst of [%s] is [%s]", activityid, actiInstance.getId()));
				// Yunzhijia tasks keep the audit number on the parent task
				Long taskId;
				if (actiInstance.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {
					taskId = actiInstance.getParentTaskId();
				}
				else{
					taskId = actiInstance.getTaskId();
				}
				
				// An empty task id falls through to the "" result at the end of the method.
				if(WfUtils.isNotEmpty(taskId)) {
					HistoricVariableInstanceEntity val = Context.getCommandContext()
							.getHistoricVariableInstanceEntityManager()
							.findHistoricVariableInstancesByTaskIdAndVarName(taskId, "auditNumber");
					// A missing variable row yields "", not null.
					Object ret = val == null ? "" : val.getTextValue();
					buildEnumText(execution, activityid, String.valueOf(ret));
					return ret;
				}
			} else {
				logger.info(String.format("the lastest actInst of [%s] is null", activityid));
			}
		}
		buildEnumText(execution, activityid, "");
		return "";
	}
	
	/**
	 * Runs only when the "buildEnumMarcoMark" transient variable is set, and removes it so that
	 * one mark produces one label list. The process model is looked up by process instance id if
	 * there is one, else by scheme id, else by definition id. The node must be a UserTask. The
	 * first decision option whose number equals key supplies the label; with no match, key serves
	 * as both label and value. The list is stored in "enumMarcoCombos".
	 */
	protected void buildEnumText(ExecutionEntity execution, String activityId,String key){
		if(execution.getTransientVariable("buildEnumMarcoMark") == null){
			return;
		}
		execution.removeTransientVariable("buildEnumMarcoMark");
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(execution.getProcessDefinitionId());
		if(WfUtils.isNotEmpty(execution.getProcessInstanceId()))
		{
			process = ProcessDefinitionUtil.getProcessByProcInstId(execution.getProcessInstanceId());
		}
		else if(WfUtils.isNotEmpty(execution.getSchemeId())){
			process = ProcessDefinitionUtil.getProcessBySchemeId(execution.getSchemeId());
		}
		
		UserTask task = (UserTask)process.getFlowElement(activityId);
		List<DecisionOption> options = task.getDecisionOptions();
		
		List<ValueMapItem> items = new ArrayList<ValueMapItem>(options.size());
		
		for(DecisionOption d : options){
			// Compares the option's number to key with equals, so a null option number here would
			// throw.
			if(!d.getNumber().equals(key)){
				continue;
			}		
			ValueMapItem item = new ValueMapItem();
			item.setName((LocaleString)WfUtils.getMultiLangValue(d.getName()));
			item.setValue(key);
			items.add(item);
			break;
		}
		if(items.isEmpty()){
			//如果未找到标准的枚举宏的返回值
			ValueMapItem item = new ValueMapItem();
			item.setName((LocaleString)WfUtils.getMultiLangValue(key));
			item.setValue(key);
			items.add(item);
		}
		
		execution.setTransientVariable("enumMarcoCombos", items);

	}

}
