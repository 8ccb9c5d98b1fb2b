/*
 * Persists a workflow entity, inserting it when its id is empty and updating it otherwise, through
 * the manager for the entity's runtime class, and returns the same instance.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public class SaveEntityCmd<T extends Entity> implements Command<T>,Serializable {
	private static final long serialVersionUID = -270724115552138786L;
	
	private T entity;
	
	public SaveEntityCmd(T entity){
		this.entity = entity;
	}

	@Override
	public T execute(CommandContext commandContext) {
		// A null entity fails here with a NullPointerException.
		if(WfUtils.isEmpty(entity.getId())){
			commandContext.getEntityManagerByClass(entity.getClass()).insert(entity);
		}else{
			commandContext.getEntityManagerByClass(entity.getClass()).update(entity);
		}
		return this.entity;
	}

}
