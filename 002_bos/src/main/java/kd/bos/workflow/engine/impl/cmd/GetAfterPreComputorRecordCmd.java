/*
 * Runs PreComputorHelper.getAfterPreComputorRecordItem as a command. It passes the instance id,
 * definition id, business object, command context and current node id, and returns the helper's
 * map as is.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetAfterPreComputorRecordCmd implements Command<Map<String, Object>>{

	private Long processInstanceId;
    private Long processDefinitionId;
    private String currentNodeId;
	private DynamicObject dynamicObject;
	
	public GetAfterPreComputorRecordCmd(Long processInstanceId,
			Long processDefinitionId, DynamicObject dynamicObject,String currentNodeId){
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.currentNodeId = currentNodeId;
		this.dynamicObject = dynamicObject;
	}
	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		// The argument order differs from the constructor's: the context goes before
		// currentNodeId.
		Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getAfterPreComputorRecordItem(
				processInstanceId, processDefinitionId, dynamicObject,
				commandContext, currentNodeId);
		return afterPreComputorRecordItem;
	}

}
