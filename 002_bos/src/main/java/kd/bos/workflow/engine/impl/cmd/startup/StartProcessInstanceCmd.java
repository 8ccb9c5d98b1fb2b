/*
 * Resolves a process definition and starts an instance of it through the engine's process-instance
 * helper. A given id wins over the key; with only a key, the latest enabled definition is used.
 * The business key reaches the instance as a variable, not as a separate argument.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * Starts a process instance of a definition, given by id or by key (the latest enabled version),
 * for the business key: the instance runs from its initial element until it waits (a user task).
 */
public class StartProcessInstanceCmd implements Command<ProcessInstance> {

    private Long processDefinitionId;
    private String processDefinitionKey;
    private String businessKey;
    private Map<String, Object> variables;

    public StartProcessInstanceCmd(Long processDefinitionId, String processDefinitionKey, String businessKey,
            Map<String, Object> variables) {
        this.processDefinitionId = processDefinitionId;
        this.processDefinitionKey = processDefinitionKey;
        this.businessKey = businessKey;
        this.variables = variables;
    }

    @Override
    public ProcessInstance execute(CommandContext commandContext) {
        ProcessDefinitionEntityManager definitionManager = commandContext.getProcessDefinitionEntityManager();
        // WfUtils.isNotEmpty decides whether the id counts as given; when it does, the key is
        // ignored even if it is set.
        ProcessDefinitionEntity definition = WfUtils.isNotEmpty(processDefinitionId)
                ? definitionManager.findById(processDefinitionId)
                : definitionManager.findLatestEnableProcessDefinitionByKey(processDefinitionKey);
        if (definition == null) {
            // The message names the id when one was given, and the key otherwise.
            throw new WFObjectNotFoundException(String.format("no process definition [%s]",
                    WfUtils.isNotEmpty(processDefinitionId) ? processDefinitionId : processDefinitionKey));
        }
        // The caller's map is copied, so adding the business key does not change it.
        Map<String, Object> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
        if (businessKey != null) {
            // A non-null business key overrides any BUSINESSKEY entry already present in the
            // variables.
            vars.put(VariableConstants.BUSINESSKEY, businessKey);
        }
        // The instance is created from the resolved definition's id, so lookup by id and lookup by
        // key continue the same way from here.
        return commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
                .createAndStartProcessInstance(definition.getId(), null, vars);
    }
}
