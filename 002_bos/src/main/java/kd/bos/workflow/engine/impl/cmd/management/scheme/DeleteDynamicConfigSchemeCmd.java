/*
 * Deletes one dynamic configuration scheme and the records tied to it: its condition rule, its two
 * resources, its participant models with their condition rules, its model modify logs, its process
 * info and its model data change logs. execute first refuses, with a WFException, when any
 * historic process instance references the scheme or when the scheme is the default (acquiescence)
 * scheme. Both checks run before anything is removed, so a refused call deletes nothing. The
 * deletions then run through CommandContext entity managers, and an operation log entry is written
 * last. The two private helpers filter by the schemeId field, while execute uses the id of the
 * loaded entity.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.exception.WFException;

public class DeleteDynamicConfigSchemeCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Id of the scheme to delete. It loads the scheme and also feeds the helper filters directly,
	 * so the helpers rely on it matching scheme.getId().
	 */
	private Long schemeId;

	public DeleteDynamicConfigSchemeCmd(Long schemeId) {
		this.schemeId = schemeId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
	    // 已被流程实例使用的方案不允许删除
	    QFilter[] filters = new QFilter[] { new QFilter("schemeId", "=", schemeId) };
	    // Any historic process instance whose schemeId equals this id blocks deletion. A null list
	    // is treated like an empty one.
	    List<HistoricProcessInstanceEntity> procInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters, true);
	    if(procInsts != null && !procInsts.isEmpty()) {
	        String message = ResManager.loadKDString("配置方案已被使用，不能删除！", "DeleteDynamicConfigSchemeCmd_1", "bos-wf-engine");
	        throw new WFException(message, new Exception(message));
	    }
	    
		DynamicConfigSchemeEntityManager manager = commandContext.getDynamicConfigSchemeEntityManager();
		// The scheme is loaded only after the usage check, so a scheme that is in use is rejected
		// without being read.
		DynamicConfigSchemeEntity scheme = manager.findById(schemeId);
		if(scheme.isAcquiescence()) {
		    String message = ResManager.loadKDString("默认方案不能删除！", "DeleteDynamicConfigSchemeCmd_2", "bos-wf-engine");
		    throw new WFException(message, new Exception(message));
		}
		
		// The scheme's own condition rule and both of its resources, the JSON resource and the
		// JSON patch, are removed by id before the scheme row itself.
		commandContext.getConditionRuleEntityManager().delete(scheme.getConditionId());
		
		commandContext.getResourceEntityManager().delete(scheme.getJsonResourceId());
		commandContext.getResourceEntityManager().delete(scheme.getJsonPatchId());
		
		deleteParticipantModel(commandContext);
		
		// The scheme row is removed here, but the logs, process info and change logs below are
		// cleared afterwards by scheme id. This works because those deletes use only the id and
		// not the row.
		commandContext.getDynamicConfigSchemeEntityManager().delete(scheme.getId());
		
		// 删除方案的模型修改日志
		deleteModelModifyLogs(commandContext);
		
		// 删除方案对应的流程信息
		commandContext.getProcessInfoEntityManager().deleteProcessInfoBySchemeId(scheme.getId());
		
		// 删除方案的模型数据变更日志
		commandContext.getModelDataChangeLogEntityManager().deleteChangeLogsBySchemeId(scheme.getId());
		
		// Name and number are read from the entity already in memory, so they are still available
		// after its row has been deleted. The message contains the id, the localized name and the
		// number.
		WfUtils.addLog("wf_processdynamicconfig", ResManager.loadKDString("删除流程方案", "DeleteDynamicConfigSchemeCmd_3", "bos-wf-engine"), 
		    String.format(ResManager.loadKDString("ID: [%s] 名称: %s 编码: %s", "DeleteDynamicConfigSchemeCmd_4", "bos-wf-engine"), scheme.getId(), scheme.getName().getLocaleValue(),scheme.getNumber()));
		
		return null;
	}
	
	/**
	 * Removes every model modify log whose schemeid column equals the field, in one filtered
	 * delete.
	 */
	private void deleteModelModifyLogs(CommandContext commandContext) {
        QFilter schemeIdFilter = new QFilter("schemeid", "=", schemeId);
        
        ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
        
        manager.deleteByFilters(new QFilter[] { schemeIdFilter });
	}
	
	/**
	 * 删除方案时，同步删除参与者模型及其条件规则
	 */
	private void deleteParticipantModel(CommandContext commandContext) {
		QFilter [] filters = new QFilter[] { new QFilter("schemeId", "=", schemeId) };
		ParticipantModelEntityManager participantEntityManager = commandContext.getParticipantModelEntityManager();
		List<ParticipantModelEntity> participants = participantEntityManager.findByQueryFilters(filters);
		// Example: three participants, two of which carry a condition rule id, lead to one delete
		// of 3 participant ids and one delete of 2 condition rule ids.
		if(!participants.isEmpty()) {
			List<Long> conditionIds = new ArrayList<>();
			List<Long> participantIds = new ArrayList<>(participants.size());
			
			for(ParticipantModelEntity participant : participants) {
				participantIds.add(participant.getId());
				// Participants without a condition rule id are still deleted but contribute no
				// rule id.
				if(WfUtils.isNotEmpty(participant.getCondRuleId())) {
					conditionIds.add(participant.getCondRuleId());
				}
			}
			
			filters = new QFilter[] { new QFilter("id", "in", participantIds) };
			participantEntityManager.deleteByFilters(filters);
			// The rule delete is skipped when no participant had a rule, which avoids an "in"
			// filter with an empty list.
			if(!conditionIds.isEmpty()) {
				filters = new QFilter [] { new QFilter("id", "in", conditionIds) };
				commandContext.getConditionRuleEntityManager().deleteByFilters(filters);
			}
		}	
	}
}
