/*
 * Registers every process definition of a parsed deployment in the engine's process-definition
 * cache and records it as a deployed artifact of the deployment. updateCachingAndArtifacts builds
 * a cache entry from each definition, its BPMN model and its process model, then picks a cache key
 * and a modification timestamp. By default these are the definition id and its modify date, but
 * deploy settings can redirect them to a process instance or a dynamic config scheme. The two
 * private lookups supply those timestamps. addDefinitionInfoToCache then refreshes state-change
 * data and, when enabled, the definition-info cache. All work reads the current command context,
 * so calls must run inside an engine command.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionInfoCacheObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class CachingAndArtifactsManager {

    /**
     * Shared logger, written to when a process instance cannot be found in runtime or history.
     */
    protected static Log log = LogFactory.getLog(CachingAndArtifactsManager.class);
    private BpmnDeploymentHelper bpmnDeploymentHelper = new BpmnDeploymentHelper();

    /**
     *  
     * 接口说明： 更新缓存流程定义缓存及相关项
     * @param parsedDeployment 已解析的流程部署
     * @param deploySeting 部署设定{schemeId:修改当前方案 ， processInstanceId:修改当前实例(变更用)}
     * @return List<ProcessDefinitionCacheEntry> 部署缓存对象
     */
    public List<ProcessDefinitionCacheEntry> updateCachingAndArtifacts(ParsedDeployment parsedDeployment, final Map<String, Object> deploySeting) {
        CommandContext commandContext = Context.getCommandContext();
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = processEngineConfiguration.getDeploymentManager().getProcessDefinitionCache();
        DeploymentEntity deployment = parsedDeployment.getDeployment();
        // Sized to the number of definitions, since exactly one entry is added per definition.
        List<ProcessDefinitionCacheEntry> ret = new ArrayList<>(parsedDeployment.getAllProcessDefinitions().size());
        for (ProcessDefinitionEntity processDefinition : parsedDeployment.getAllProcessDefinitions()) {
            BpmnModel bpmnModel = parsedDeployment.getBpmnModelForProcessDefinition(processDefinition);
            kd.bos.workflow.bpmn.model.Process process = parsedDeployment.getProcessModelForProcessDefinition(processDefinition);
            // Copies the definition's version onto the process model so the cached model reports
            // the same version.
            process.setVersion(processDefinition.getVersion());
            ProcessDefinitionCacheEntry cacheEntry = new ProcessDefinitionCacheEntry(processDefinition, bpmnModel, process);
            Long schemeId = null;
            Long procInstId = null;
            // A null settings map leaves both ids null, so the entry is keyed by definition id;
            // non-null values must be Long or the casts throw ClassCastException.
            if (deploySeting != null) {
                schemeId = (Long) deploySeting.get("schemeId");
                procInstId = (Long) deploySeting.get("processInstanceId");
            }
            Long cacheId = processDefinition.getId();
            // Default timestamp is the definition's modify date in epoch milliseconds as a string,
            // e.g. "1700000000000".
            String modifyDate = String.valueOf(processDefinition.getModifyDate().getTime());
            // 按实例或方案部署时，缓存键和修改时间取自该实例或方案
            if (WfUtils.isNotEmpty(procInstId)) {
                // The instance id takes precedence: when both processInstanceId and schemeId are
                // set, the scheme is ignored.
                cacheId = procInstId;
                // If the instance is in neither runtime nor history, the lookup returns null and
                // String.valueOf turns it into the string "null".
                modifyDate = String.valueOf(this.getModifyDate(commandContext, procInstId));
            }
            else if (WfUtils.isNotEmpty(schemeId)) {
                cacheId = schemeId;
                modifyDate = String.valueOf(this.getSchemeModifyDate(commandContext, schemeId));
            }

            // With an instance or scheme id, every definition in this loop is added under that
            // same key.
            processDefinitionCache.add(cacheId, cacheEntry, modifyDate);
            ret.add(cacheEntry);
            // Collects the process operations from the model; they drive the state-change cache
            // update below.
            List<ProcessOperation> operations = bpmnDeploymentHelper.getAllProcessOperations(bpmnModel, processDefinition);
            addDefinitionInfoToCache(processDefinition, processEngineConfiguration, commandContext, operations);
            deployment.addDeployedArtifact(processDefinition);
        }
        return ret;
    }

    /**
     * Looks up the live execution first and falls back to the historic instance, returning that
     * record's modify time in milliseconds, or null after logging when neither exists.
     */
    private Long getModifyDate(CommandContext commandContext, Long processInstanceId) {
        Long modifyDate = null;
        ExecutionEntity entity = commandContext.getExecutionEntityManager().findById(processInstanceId);
        if (entity != null) {
            modifyDate = entity.getModifyDate().getTime();
        }
        else {
            HistoricProcessInstanceEntity hisEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
            if (hisEntity != null) {
                modifyDate = hisEntity.getModifyDate().getTime();
            }
            else {
                log.info(String.format("--procInstEntity[%s] has been deleted", processInstanceId));
            }
        }
        return modifyDate;
    }

    /**
     * Returns the scheme's modify time in milliseconds, or null when no scheme has that id.
     */
    private Long getSchemeModifyDate(CommandContext commandContext, Long schemeId) {
        DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
        if (scheme != null) {
            return scheme.getModifyDate().getTime();
        }
        return null;
    }

    /**
     *  
     * 接口说明： 更新流程定义至缓存
     * @param processDefinition
     * @param processEngineConfiguration
     * @param commandContext
     * @param operations
     */
    protected void addDefinitionInfoToCache(ProcessDefinitionEntity processDefinition, ProcessEngineConfigurationImpl processEngineConfiguration,
        CommandContext commandContext, List<ProcessOperation> operations) {
        // Runs even when the definition-info cache is disabled, so the entry bill's state data is
        // refreshed on every deployment.
        WfCacheHelper.updateProcessDefWhenStateChange(commandContext, processDefinition.getEntraBill(), operations);
        if (!processEngineConfiguration.isEnableProcessDefinitionInfoCache()) {
            return;
        }
        DeploymentManager deploymentManager = processEngineConfiguration.getDeploymentManager();
        ProcessDefinitionInfoEntityManager definitionInfoEntityManager = commandContext.getProcessDefinitionInfoEntityManager();
        ProcessDefinitionInfoEntity definitionInfoEntity = definitionInfoEntityManager
            .findProcessDefinitionInfoByProcessDefinitionId(processDefinition.getId());
        ProcessDefinitionInfoCacheObject definitionCacheObject = new ProcessDefinitionInfoCacheObject();
        // A definition without a stored info record gets a cache object with revision 0; an
        // existing record contributes only its id, with revision left unset.
        if (definitionInfoEntity == null) {
            definitionCacheObject.setRevision(0);
        }
        else {
            definitionCacheObject.setId(definitionInfoEntity.getId());
        }
        // Keyed by the definition id, not by the instance or scheme key used for the definition
        // cache.
        deploymentManager.getProcessDefinitionInfoCache().add(processDefinition.getId(), definitionCacheObject);
    }

}
