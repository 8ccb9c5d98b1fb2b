/*
 * Command that calls AddressProcessUtils.address for a business object and operation key and
 * returns the id of the ProcessDefinitionStartInfo it yields.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;

public class AddressProcessCmd implements Command<Long>{
	
	private String opKey;
	
	private DynamicObject dataEntity;
	
	public AddressProcessCmd(String opKey, DynamicObject dataEntity){
		this.opKey = opKey;
		this.dataEntity = dataEntity;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		ProcessDefinitionStartInfo info = AddressProcessUtils.address(commandContext, dataEntity, opKey, null);
		// When no start info is found the command returns null instead of an id, so callers must
		// handle a null result.
		if(info == null){
			return null;
		}
		return info.getId();
	}
}
