/*
 * Builds a BpmnModel for a scheme. A default scheme's JSON resource is converted directly by
 * ProcessDefinitionUtil.getBpmnModel. For any other scheme, the parent scheme's resource is parsed
 * as the base and the scheme's own resource is applied to it as a patch when it is not empty. The
 * result is then converted with BpmnJsonConverter. This class has no state filter and no language
 * extraction. Any exception while merging or converting is logged and rethrown as a WFException
 * that carries only the message.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

public class GetConfigSchemeBpmnModelCmd implements Command<BpmnModel>, Serializable {

	private static final long serialVersionUID = 1L;
	private Log log = LogFactory.getLog(this.getClass());
	private Long schemeId;
	
	public GetConfigSchemeBpmnModelCmd(Long schemeId) {
		this.schemeId = schemeId;
	}
	
	@Override
	public BpmnModel execute(CommandContext commandContext) {
		BpmnModel bpmnModel = null;
		DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
		if(scheme.isAcquiescence()) {
			// 默认方案
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
			// Default schemes skip patch merging entirely, because their resource already holds
			// the complete JSON.
			return ProcessDefinitionUtil.getBpmnModel(resource.getData());
		}
		
		bpmnModel = getSchemeBpmnModel(commandContext, scheme);
		
		return bpmnModel;
	}
	
	private BpmnModel getSchemeBpmnModel(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		// 获取方案差量
		ResourceEntity patchResource = resourceManager.findById(scheme.getJsonResourceId());
		
		// 获取父方案
		DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager().findById(scheme.getParentSchemeId());
		
		// Only the direct parent's resource is used as the base; no further ancestors are
		// resolved.
		ResourceEntity resource = resourceManager.findById(parentScheme.getJsonResourceId());
		try {
			JsonNode source = new ObjectMapper().readTree(resource.getData());
			String content = patchResource.getData();
			// Emptiness is checked on the raw patch text with WfUtils.isNotEmpty. An empty patch
			// converts the parent JSON unchanged.
			if(WfUtils.isNotEmpty(content)) {
				JsonNode target = BpmnDiffUtil.applyPatch(source, content);
				log.info(String.format("方案[%s]合并后的JSON: %s", scheme.getId(), target));
				return new BpmnJsonConverter().convertToBpmnModel(target);
			}
			
			return new BpmnJsonConverter().convertToBpmnModel(source);
		} catch (Exception e) {
			log.error(String.format("Json Resource转BpmnModel失败！原因：%s", e.getMessage()), e);
			throw new WFException(e.getMessage());
		}
	}
}
