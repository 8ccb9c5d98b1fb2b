/*
 * Returns the workflow model rows that belong to a given process category, delegating the query to
 * the model entity manager after rejecting an empty category id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 
 *  使用流程类别ID查询流程模型
 *
 */
public class GetModelByProcessCategoryIdCmd implements Serializable, Command<DynamicObject[]> {

	private static final long serialVersionUID = 2007029869187265620L;

	private long processCategoryId;
	
	public GetModelByProcessCategoryIdCmd(long processCategoryId) {
		this.processCategoryId = processCategoryId;
	}
	
	@Override
	public DynamicObject[] execute(CommandContext commandContext) {
		
		// The id is a primitive long, so an unset value is 0; it is rejected here rather than
		// passed to the query.
		if (WfUtils.isEmpty(processCategoryId)) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("查询类别标识ID为空","GetModelByProcessCategoryIdCmd_1","bos-wf-engine",new Object[0]));
		}
		
		return commandContext.getModelEntityManager().getModelByProcessCategoryId(processCategoryId);
	}

}
