/*
 * Returns the BPMN JSON string of a scheme in the language of the current request. When a state is
 * given and differs from the scheme's state, the result is null. A default scheme returns its own
 * resource data, run through ExtractMultiLanguageWordsUtil. For any other scheme, its JSON
 * resource is treated as a patch against its parent's resource. The parent JSON is fetched in the
 * request language and, when the patch is not empty, the patch is applied with BpmnDiffUtil and
 * the merged tree is serialized. When the patch is empty, the parent JSON is returned unchanged.
 * An IOException is logged and rethrown as a KDBizException.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

public class GetConfigSchemeBpmnJsonStringCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;
	private Log log = LogFactory.getLog(this.getClass());
	private Long schemeId;
	/**
	 * Optional state filter: null accepts a scheme in any state.
	 */
	private String state;
	
	public GetConfigSchemeBpmnJsonStringCmd(Long schemeId, String state) {
		this.schemeId = schemeId;
		this.state = state;
	}
	
	@Override
	public String execute(CommandContext commandContext) {
	    
		DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
		// Example: when state is "A" and the scheme's state is "B", null is returned before any
		// resource is read.
		if(state != null && !state.equals(scheme.getState())) {
		    return null;
		}
		
		log.info(String.format("获取方案%s[%s]的资源！", scheme.getNumber(), scheme.getId()));
		String lang;
		if(scheme.isAcquiescence()) {
			// 默认方案
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
            // The language comes from the current RequestContext, so the same scheme can yield
            // different text for different callers.
            lang = RequestContext.get().getLang().toString();
            return ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
		}
		
		return getSchemeBpmnJsonString(commandContext, scheme);
	} 
	
	private String getSchemeBpmnJsonString(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		// 获取方案差量
		ResourceEntity patchResource = resourceManager.findById(scheme.getJsonResourceId());
		
		// 获取父方案
		DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager().findById(scheme.getParentSchemeId());
		
		// The parent's JSON resource is read directly as the base. No ancestor above the parent is
		// consulted.
		ResourceEntity resource = resourceManager.findById(parentScheme.getJsonResourceId());
		try {
		    String lang = RequestContext.get().getLang().toString();
		    String sourceJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
			// 若有差量，拿到差量并合并
			if(!BpmnModelUtil.isEmptyResource(patchResource.getData())) {
			    String content = ExtractMultiLanguageWordsUtil.getMultiLanguagePatchResourceData(patchResource, lang);
				// The base JSON is parsed into a Jackson tree because applyPatch works on a
				// JsonNode.
				JsonNode source = new ObjectMapper().readTree(sourceJson);
				log.info(String.format("方案%s[%s]合并差量: %s", scheme.getNumber(), scheme.getId(), content));
				JsonNode target = BpmnDiffUtil.applyPatch(source, content);
				log.info(String.format("方案[%s]合并后的JSON: %s", scheme.getId(), target));
				return target.toString();
			} else {
				log.info(String.format("方案%s[%s]没有差量!", scheme.getNumber(), scheme.getId()));
				
				return sourceJson;
			}
		} catch (IOException e) {
			// The full stack trace goes to the log, and only the exception message is put into the
			// user-facing error.
			log.error(String.format("Json Resource转BpmnModel失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
			throw new KDBizException(
					String.format(ResManager.loadKDString("获取方案%s[%s]的资源出错, 原因: %s", "GetConfigSchemeBpmnJsonStringCmd_1", "bos-wf-engine"),
							scheme.getNumber(), scheme.getId(), e.getMessage()));
		}
	}
}
