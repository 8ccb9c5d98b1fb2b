/*
 * getCacheEntry first tries the cache under the instance id. On a miss it reads the definition id,
 * scheme id and modify time from the running execution, else from the historic instance. An
 * instance found in neither place switches to definition mode. It then builds the model from the
 * scheme or from the definition's resource, merges dynamic resources in instance mode only, stamps
 * the definition's version on the main process and caches the new entry. execute only unwraps the
 * model from that entry.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

/**
 * Finds the model a process instance (or, without one, a process definition) runs on. The model
 * of an instance is its scheme's model, or the definition's, with the instance's dynamic
 * resources (add-sign, free flow, ...) merged in. Results are kept in the deployment cache under
 * the instance id, else the definition id.
 */
public class GetBpmnModelCmd implements Command<BpmnModel>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Reassigned in getCacheEntry from the instance whenever one is found, so a value passed in is
     * used only in definition mode.
     */
    private Long procDefId;
    private Long procInstId;

    public GetBpmnModelCmd(Long procDefId, Long procInstId) {
        this.procDefId = procDefId;
        this.procInstId = procInstId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {
        ProcessDefinitionCacheEntry entry = getCacheEntry(commandContext);
        return entry == null ? null : entry.getBpmnModel();
    }

    public ProcessDefinitionCacheEntry getCacheEntry(CommandContext commandContext) {
        DeploymentCache<ProcessDefinitionCacheEntry> cache = commandContext.getProcessEngineConfiguration()
                .getDeploymentManager().getProcessDefinitionCache();
        Long schemeId = null;
        String modifyDate = null;
        // Instance mode is assumed at first; it is turned off below when no running or historic
        // instance exists.
        boolean isInstance = WfUtils.isNotEmpty(procInstId);
        if (isInstance) {
            // An instance-mode cache hit returns before any database read.
            ProcessDefinitionCacheEntry cached = cache.contains(procInstId) ? cache.get(procInstId) : null;
            if (cached != null) {
                return cached;
            }
            ExecutionEntity instance = commandContext.getExecutionEntityManager().findById(procInstId);
            if (instance != null) {
                procDefId = instance.getProcessDefinitionId();
                schemeId = instance.getSchemeId();
                // The modify time becomes a string of epoch milliseconds and is handed to
                // cache.add together with the entry.
                modifyDate = instance.getModifyDate() == null ? null : String.valueOf(instance.getModifyDate().getTime());
            } else {
                // Falling back to history lets finished instances still resolve their model.
                HistoricProcessInstanceEntity hiInstance = commandContext.getHistoricProcessInstanceEntityManager()
                        .findById(procInstId);
                if (hiInstance == null) {
                    // No such instance: fall back to the definition's model.
                    isInstance = false;
                } else {
                    procDefId = hiInstance.getProcessDefinitionId();
                    schemeId = hiInstance.getSchemeId();
                    modifyDate = hiInstance.getModifyDate() == null ? null : String.valueOf(hiInstance.getModifyDate().getTime());
                }
            }
        }
        // Only definition mode reads the definition-keyed entry, because that entry holds no
        // merged dynamic resources.
        if (!isInstance && WfUtils.isNotEmpty(procDefId) && cache.contains(procDefId) && cache.get(procDefId) != null) {
            return cache.get(procDefId);
        }
        // Reached when no definition id is known, for example when an id-less or unknown instance
        // was given without procDefId.
        if (WfUtils.isEmpty(procDefId)) {
            throw new WFException(String.format("process definition of instance %s not found", procInstId));
        }
        ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        if (definition == null) {
            throw new WFException(String.format("process definition %s not found", procDefId));
        }
        BpmnModel bpmnModel;
        // A scheme id takes precedence: the model then comes from the scheme rather than from the
        // definition's stored resource.
        if (WfUtils.isNotEmpty(schemeId)) {
            bpmnModel = ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
        } else {
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(definition.getResourceId());
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
        }
        if (isInstance) {
            // The merge's result is not reassigned, so it works on bpmnModel itself.
            DynProcessProcessorHelper.mergeDynBpmnModel(bpmnModel, findDynamicResources(commandContext));
        }
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        if (process != null) {
            // The main process carries the definition's version even when the model came from a
            // scheme.
            process.setVersion(definition.getVersion());
        }
        ProcessDefinitionCacheEntry entry = new ProcessDefinitionCacheEntry(definition, bpmnModel, process);
        if (isInstance) {
            // An instance entry is stored under the instance id and marked with the instance's
            // modify time. A definition entry is stored under the definition id with the
            // definition's modify time.
            cache.add(procInstId, entry, modifyDate);
        } else {
            String defModify = definition.getModifyDate() == null ? null : String.valueOf(definition.getModifyDate().getTime());
            cache.add(procDefId, entry, defModify);
        }
        return entry;
    }

    /**
     * The instance's dynamic resources as (type, content in the current language) pairs, from the
     * running tables, else from history once the instance is finished.
     */
    private List<String[]> findDynamicResources(CommandContext commandContext) {
        // The same filter is used for both the running query and the historic query.
        QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", procInstId) };
        List<String[]> items = new ArrayList<>();
        List<DynamicResourceEntity> running = commandContext.getDynamicResourceEntityManager().findByQueryFilters(filters);
        // History is read only when the running query returns null or nothing. Once any running
        // item exists, historic items are ignored.
        if (running != null && !running.isEmpty()) {
            for (DynamicResourceEntity item : running) {
                items.add(new String[] { item.getType(), contentOf(item.getContent()) });
            }
        } else {
            List<HistoricDynamicResourceEntity> history = commandContext.getHistoricDynamicResourceEntityManager()
                    .findByQueryFilters(filters);
            if (history != null) {
                // Historic items are read through IDynamicResourceItem, the same interface whose
                // getType and getContent the running loop calls.
                for (IDynamicResourceItem item : history) {
                    items.add(new String[] { item.getType(), contentOf(item.getContent()) });
                }
            }
        }
        return items;
    }

    /**
     * Locale-aware content gives its value for the current locale, other content gives its
     * toString, and null content stays null inside the pair.
     */
    private static String contentOf(Object content) {
        if (content instanceof ILocaleString) {
            return ((ILocaleString) content).getLocaleValue();
        }
        return content == null ? null : content.toString();
    }
}
