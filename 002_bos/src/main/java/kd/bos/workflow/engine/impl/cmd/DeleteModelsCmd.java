/*
 * Deletes each process model in the given id array and writes one operation log entry per model
 * with its name, id and key.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * <pre>
 * 删除模型
 * </pre>
 */
public class DeleteModelsCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long[] modelIds;

	public DeleteModelsCmd(Long[] modelIds) {
		this.modelIds = modelIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// A null array is rejected, while an empty array deletes and logs nothing.
		if (modelIds == null) {
			throw new WFIllegalArgumentException("modelIds is null");
		}
		
		ModelEntityManager modelEntityManager = commandContext.getModelEntityManager();
		ModelEntity model = null;
		for (Long modelId : modelIds) {
			// The model is loaded before deletion so that its name and key are still available for
			// the log line that follows.
			model = modelEntityManager.findById(modelId);
			modelEntityManager.delete(modelId);
			WfUtils.addLog("wf_model", ResManager.loadKDString("删除流程", "DeleteModelsCmd_1", "bos-wf-engine", new Object[0]),
					String.format(ResManager.loadKDString("流程名称: %s  流程ID: %s  流程编码: %s", "DeleteModelsCmd_2", "bos-wf-engine", new Object[0]), model.getName(), modelId, model.getKey()));
		}
		return null;
	}
}
