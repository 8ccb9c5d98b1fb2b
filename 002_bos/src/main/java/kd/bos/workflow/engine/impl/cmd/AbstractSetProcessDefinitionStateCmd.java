/*
 * Subclasses supply the target state, the log name and the command that changes one instance.
 * execute resolves the definitions first. For each one it then writes the enable flag, persists it
 * and evicts it from the process definition cache. Next, when includeProcessInstances is set, it
 * runs the instance command on every top-level execution of that definition. Finally it writes an
 * info log line and an operation log entry. The definitions are returned as updated, and an empty
 * resolution returns an empty list without changing anything.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Enables or disables process definitions (one by entity or id, or every version of a key) and,
 * when asked, changes the state of their running instances the same way. The change is logged.
 */
public abstract class AbstractSetProcessDefinitionStateCmd implements Command<List<ProcessDefinitionEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    protected static final Log logger = LogFactory.getLog(AbstractSetProcessDefinitionStateCmd.class);
    protected Long processDefinitionId;
    protected String processDefinitionKey;
    /**
     * Transient, so it is null after deserialization, and findProcessDefinitions then resolves by
     * id or key.
     */
    protected transient ProcessDefinitionEntity processDefinitionEntity;
    protected boolean includeProcessInstances;
    protected Date executionDate;

    public AbstractSetProcessDefinitionStateCmd(ProcessDefinitionEntity processDefinitionEntity, boolean includeProcessInstances,
            Date executionDate) {
        this.processDefinitionEntity = processDefinitionEntity;
        this.includeProcessInstances = includeProcessInstances;
        this.executionDate = executionDate;
    }

    public AbstractSetProcessDefinitionStateCmd(Long processDefinitionId, String processDefinitionKey,
            boolean includeProcessInstances, Date executionDate) {
        this.processDefinitionId = processDefinitionId;
        this.processDefinitionKey = processDefinitionKey;
        this.includeProcessInstances = includeProcessInstances;
        this.executionDate = executionDate;
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        List<ProcessDefinitionEntity> definitions = findProcessDefinitions(commandContext);
        // The flag has two values. Any state whose code differs from ACTIVE's code, such as a
        // suspended state, writes "disable".
        boolean active = ManagementConstants.ACTIVE.getStateCode().equals(getProcessDefinitionSuspensionState().getStateCode());
        for (ProcessDefinitionEntity definition : definitions) {
            definition.setEnable(active ? "enable" : "disable");
            commandContext.getProcessDefinitionEntityManager().update(definition);
            // Eviction comes after the update so that the next model lookup by this definition id
            // rebuilds its cache entry instead of serving the old one.
            commandContext.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache().remove(definition.getId());
            if (includeProcessInstances) {
                List<ExecutionEntity> instances = commandContext.getExecutionEntityManager().findByQueryFilters(
                        new QFilter[] { new QFilter("processDefinitionId", "=", definition.getId()), new QFilter("parentId", "=", 0L) });
                for (ExecutionEntity instance : instances) {
                    // The instance command runs in the same command context as this definition
                    // update.
                    getProcessInstanceChangeStateCmd(instance).execute(commandContext);
                }
            }
            // The info log line identifies the definition by key and id, while the operation log
            // entry below uses key and version.
            logger.info(String.format("%s: %s[%s]", getOperationLogName(), definition.getKey(), definition.getId()));
            WfUtils.addLog("wf_processdefinition", getOperationLogName(), String.format("%s[%s]", definition.getKey(), definition.getVersion()));
        }
        return definitions;
    }

    /**
     * Resolution precedence is the entity, then the id, then the key. An id that finds nothing
     * throws, while a key that matches nothing yields an empty list.
     */
    private List<ProcessDefinitionEntity> findProcessDefinitions(CommandContext commandContext) {
        List<ProcessDefinitionEntity> ret = new ArrayList<>();
        if (processDefinitionEntity != null) {
            ret.add(processDefinitionEntity);
        } else if (processDefinitionId != null) {
            ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId);
            if (definition == null) {
                throw new WFIllegalArgumentException("process definition " + processDefinitionId + " not found");
            }
            ret.add(definition);
        } else if (WfUtils.isNotEmpty(processDefinitionKey)) {
            // Matching by key returns every stored definition with that key, so all of its
            // versions change state together.
            ret.addAll(commandContext.getProcessDefinitionEntityManager()
                    .findByQueryFilters(new QFilter[] { new QFilter("key", "=", processDefinitionKey) }));
        } else {
            throw new WFIllegalArgumentException("process definition id, entity or key is required");
        }
        return ret;
    }

    /**
     * execute only checks whether this state's code equals ACTIVE's code.
     */
    protected abstract SuspensionState getProcessDefinitionSuspensionState();

    protected abstract String getDelayedExecutionJobHandlerType();

    /**
     * Used both as the prefix of the info log line and as the operation name in the operation log.
     */
    protected abstract String getOperationLogName();

    /**
     * Called once per top-level execution, with the execution passed as its ProcessInstance.
     */
    protected abstract AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance);
}
