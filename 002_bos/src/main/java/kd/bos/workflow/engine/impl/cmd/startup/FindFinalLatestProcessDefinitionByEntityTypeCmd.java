/*
 * Command that picks one process definition for an entity type and operation. It loads the latest
 * definitions and filters them with DynamicProcessDefinitionHelper, which evaluates conditions
 * against a BusinessModelVariableScope built from the model. It then prefers the first remaining
 * definition that has a start condition. The result is that definition's map, or null when none
 * survives filtering.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;

/**
 * 查找最新的流程定义
 */
public class FindFinalLatestProcessDefinitionByEntityTypeCmd implements Command<Map<String, Object>>{

    private Log logger = LogFactory
			.getLog(FindFinalLatestProcessDefinitionByEntityTypeCmd.class);
    
    private DynamicObject model;
    
    /**
     * Used only in the log message written when nothing matches.
     */
    private String businessKey;
    
    private String operation;
    
    private String entityNumber;
    
    public FindFinalLatestProcessDefinitionByEntityTypeCmd(DynamicObject model, String businessKey, String operation,String entityNumber){
    	this.model = model;
    	this.businessKey = businessKey;
    	this.operation = operation;
    	this.entityNumber = entityNumber;
    }

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		Map<String, Object> target = null;
		ProcessDefinitionEntityManager defMgr = commandContext.getProcessDefinitionEntityManager();
		List<Map<String, Object>> processDefList = defMgr.findLatestProcessDefinitionByEntityType(entityNumber, operation);
		logger.debug("find processDefList contains[" + (processDefList == null ? 0 : processDefList.size()) + "]! ");
		
		// The scope lets the condition filter read the business key and entity number from the
		// model.
		BusinessModelVariableScope bizScope = new BusinessModelVariableScope(model);
		List<Map<String, Object>> targets = DynamicProcessDefinitionHelper.filterProcessByCondition(processDefList, bizScope, operation, entityNumber);
		
		logger.debug("after filter,processDefList contains[" + (targets == null ? 0 : targets.size()) + "]! ");
		if (targets == null || targets.size() == 0) {
			String msg = "no suitable process is found for ["+ entityNumber + "] and [" + businessKey + "]";
			logger.info( msg);
			return target;
		}// 如果发现有多个,则返回有启动条件的,否则返回第一个.
		else{
			// For example, a filtered list of A without a condition and B and C with conditions
			// gives B; if none has a condition, A is returned.
			for(Map<String, Object> t : targets){
				if(WfUtils.isNotEmpty((String)t.get("startcondition"))){
					target = t;
					break;
				}
			}
			if(target == null){
				target = targets.get(0);
			}
		}
		
		return target;
	}

}
