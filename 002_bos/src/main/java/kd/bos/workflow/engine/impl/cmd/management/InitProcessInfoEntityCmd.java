/*
 * Builds process-info records for a process definition and passes each one, with a resource, to
 * the inherited createProcessInfo. The constructor used decides the mode. Given a definition
 * object and a scheme id, it makes a single record marked as the default scheme, using the
 * definition's own resource. Given only a definition id, it loads every configuration scheme of
 * that definition and makes one record per scheme. For a non-default scheme, the resource handed
 * on is a new in-memory resource: it keeps the stored content but carries the JSON produced by
 * GetConfigSchemeBpmnJsonStringCmd as its data.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.exception.WFException;

/**
 * 【插入】执行命令从资源表更新数据
 * 
 *
 */
public class InitProcessInfoEntityCmd extends CreateProcessInfoEntityCmd {
	private Long procDefId;
	private Long defaultSchemeId;
	private ProcessDefinitionEntity processDefinition;

	public InitProcessInfoEntityCmd(Long procDefId) {
		this.procDefId = procDefId;
	}

	public InitProcessInfoEntityCmd(ProcessDefinitionEntity processDefinition, Long schemeId) {
		this.defaultSchemeId = schemeId;
		this.processDefinition = processDefinition;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ResourceEntity resource = null;
		ProcessInfoEntity processInfo = null;
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ProcessInfoEntityManager processInfoManager = commandContext.getProcessInfoEntityManager();

		// processDefinition is set only by the two-argument constructor, and procDefId only by the
		// one-argument one, so this test picks the mode.
		if (processDefinition != null) {
			resource = resourceManager.findById(processDefinition.getResourceId());
			processInfo = processInfoManager.create();
			processInfo.setProcdefId(processDefinition.getId());
			processInfo.setSchemeId(defaultSchemeId);
			processInfo.setIsDefaultScheme(true);
			processInfo.setResourceId(processDefinition.getResourceId());
			createProcessInfo(commandContext, processInfo, resource);
		} else {
			// Produces the field list "id,jsonresourceid,isdefault", which limits what is loaded
			// for each scheme.
			String fields = String.format("%s,%s,%s", "id", "jsonresourceid", "isdefault");
			List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
					.getSchemesByProcDefId(procDefId, fields, true);
			// With no schemes, a WFException naming procDefId is thrown and no record is created.
			if (schemes.isEmpty()) {
				throw new WFException(String.format(
						ResManager.loadKDString("流程%s没有配置方案。", "InitProcessInfoEntityCmd_1", "bos-wf-engine"), procDefId));
			}

			Long schemeId = null;
			for (DynamicConfigSchemeEntity scheme : schemes) {
				schemeId = scheme.getId();
				processInfo = processInfoManager.create();
				processInfo.setProcdefId(procDefId);
				processInfo.setSchemeId(schemeId);
				processInfo.setIsDefaultScheme(scheme.isAcquiescence());
				processInfo.setResourceId(scheme.getJsonResourceId());

				resource = resourceManager.findById(scheme.getJsonResourceId());
				// A default scheme passes the stored resource exactly as loaded; only non-default
				// schemes get the resolved JSON.
				if (!scheme.isAcquiescence()) {
					// 非默认方案用解析后的json
					String data = new GetConfigSchemeBpmnJsonStringCmd(schemeId, null).execute(commandContext);
					ILocaleString content = resource.getContent();
					// A fresh ResourceEntityImpl is filled in instead of the loaded entity, so the
					// loaded resource's data is not overwritten.
					resource = new ResourceEntityImpl();
					resource.setContent(content);
					resource.setData(data);
				}
				createProcessInfo(commandContext, processInfo, resource);
			}
		}
		return null;
	}
}
