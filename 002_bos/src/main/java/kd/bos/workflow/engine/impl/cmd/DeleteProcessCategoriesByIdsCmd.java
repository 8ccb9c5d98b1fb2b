/*
 * Deletes each process category in the given id list and writes one operation log entry per
 * category with its name, id and number.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * <pre>
 * 删除流程分类
 * </pre>
 */
public class DeleteProcessCategoriesByIdsCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> categoryIds;

	public DeleteProcessCategoriesByIdsCmd(List<Long> categoryIds) {
		this.categoryIds = categoryIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Null and empty lists are both rejected, with the same message.
		if (categoryIds == null || categoryIds.isEmpty()) {
			throw new WFIllegalArgumentException("categoryIds is null");
		}
		ProcessCategoryEntityManager processCategoryEntityManager = commandContext.getProcessCategoryEntityManager();
		ProcessCategoryEntity processCategory = null;
		for (Long categoryId : categoryIds) {
			// The category is read before it is deleted so that its name and number can still go
			// into the log entry.
			processCategory = processCategoryEntityManager.findById(categoryId);
			processCategoryEntityManager.delete(categoryId);
			// One log entry is written per id, after that id's delete call.
			WfUtils.addLog("wf_processcagetory", ResManager.loadKDString("删除流程分类", "DeleteProcessCategoriesByIdsCmd_1", "bos-wf-engine", new Object[0]),
					String.format(ResManager.loadKDString("流程分类名称: %s  流程分类ID: %s  流程分类编码: %s", "DeleteProcessCategoriesByIdsCmd_2", "bos-wf-engine", new Object[0]), processCategory.getName(), categoryId, processCategory.getNumber()));
		}

		return null;
	}
}
