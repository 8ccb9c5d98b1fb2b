/*
 * Resolves BPMN models of a process instance, a definition, a configuration scheme, or model JSON.
 * Every lookup goes through run, which executes the command in the current CommandContext when one
 * exists and otherwise through the default engine's command executor. The Process and FlowElement
 * variants wrap a model lookup and pass null on when there is no model. The three-id getBpmnModel
 * chooses the source by which ids are set.
 */
package kd.bos.workflow.engine.impl.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.exception.WFException;

/**
 * Finds process models: of an instance, a definition or a scheme, or parsed from model JSON.
 * Outside a running command the lookups open their own command.
 */
public class ProcessDefinitionUtil {

    private ProcessDefinitionUtil() {
    }

    /**
     * The instance id may be null, as getBpmnModelByProcDefId passes it.
     */
    public static BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        return run(new GetBpmnModelCmd(processDefinitionId, processInstanceId));
    }

    public static Process getProcess(Long processDefinitionId, Long processInstanceId) {
        BpmnModel model = getBpmnModel(processDefinitionId, processInstanceId);
        return model == null ? null : model.getMainProcess();
    }

    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String activityId) {
        BpmnModel model = getBpmnModel(processDefinitionId, processInstanceId);
        // A missing model gives null without asking for the element.
        return model == null ? null : model.getFlowElement(activityId);
    }

    /**
     * The model a process instance runs on; before the instance exists (pre-computation) the model
     * of its scheme, else of the definition.
     */
    public static BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        // Zero counts as absent, like null. Example: instance 0 and scheme 5 give the scheme's
        // model; instance 0 and scheme 0 give the definition's model.
        if (processInstanceId != null && processInstanceId != 0L) {
            return getBpmnModel(processDefinitionId, processInstanceId);
        }
        if (schemeId != null && schemeId != 0L) {
            return getBpmnModelBySchemeId(schemeId);
        }
        return getBpmnModelByProcDefId(processDefinitionId);
    }

    /** The element of the model chosen as by getBpmnModel(definition, scheme, instance). */
    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, Long schemeId, String activityId) {
        // The instance id comes second here but is passed third to getBpmnModel(definition,
        // scheme, instance); keep this order when changing either signature.
        BpmnModel model = getBpmnModel(processDefinitionId, schemeId, processInstanceId);
        return model == null ? null : model.getFlowElement(activityId);
    }

    public static BpmnModel getBpmnModelByProcInstId(Long processInstanceId) {
        // The runtime execution is checked first, then the history, so a finished instance still
        // finds its definition; when neither exists, a null definition id is passed on.
        Long procDefId = run(ctx -> {
            ExecutionEntity instance = ctx.getExecutionEntityManager().findById(processInstanceId);
            if (instance != null) {
                return instance.getProcessDefinitionId();
            }
            HistoricProcessInstanceEntity hi = ctx.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
            return hi == null ? null : hi.getProcessDefinitionId();
        });
        return getBpmnModel(procDefId, processInstanceId);
    }

    public static Process getProcessByProcInstId(Long processInstanceId) {
        BpmnModel model = getBpmnModelByProcInstId(processInstanceId);
        return model == null ? null : model.getMainProcess();
    }

    public static BpmnModel getBpmnModelByProcDefId(Long processDefinitionId) {
        return getBpmnModel(processDefinitionId, null);
    }

    public static Process getProcessByProcDefId(Long processDefinitionId) {
        BpmnModel model = getBpmnModelByProcDefId(processDefinitionId);
        return model == null ? null : model.getMainProcess();
    }

    /**
     * The model of a configuration scheme, kept in the deployment cache under the scheme id.
     */
    public static BpmnModel getBpmnModelBySchemeId(Long schemeId) {
        // An empty scheme id returns null without opening a command.
        if (WfUtils.isEmpty(schemeId)) {
            return null;
        }
        return run(ctx -> {
            // Schemes share the process definition cache and are keyed by the scheme id.
            DeploymentCache<ProcessDefinitionCacheEntry> cache = ctx.getProcessEngineConfiguration()
                    .getDeploymentManager().getProcessDefinitionCache();
            ProcessDefinitionCacheEntry entry = cache.get(schemeId);
            if (entry != null) {
                return entry.getBpmnModel();
            }
            // On a cache miss the model is built by GetConfigSchemeBpmnModelCmd inside the same
            // context; this method does not put the result into the cache itself.
            return new GetConfigSchemeBpmnModelCmd(schemeId).execute(ctx);
        });
    }

    public static Process getProcessBySchemeId(Long schemeId) {
        BpmnModel model = getBpmnModelBySchemeId(schemeId);
        return model == null ? null : model.getMainProcess();
    }

    /**
     * Parses model JSON (the designer's format). Empty JSON gives null.
     */
    public static BpmnModel getBpmnModel(String modelJson) {
        if (BpmnModelUtil.isEmptyResource(modelJson)) {
            return null;
        }
        try {
            // A new ObjectMapper is created on each call.
            JsonNode node = new ObjectMapper().readTree(modelJson);
            return new BpmnJsonConverter().convertToBpmnModel(node);
        } catch (IOException e) {
            // The checked IOException becomes an unchecked WFException that keeps the cause.
            throw new WFException(e.getMessage(), e);
        }
    }

    /**
     * Package-private; every lookup in this class goes through it.
     */
    static <T> T run(Command<T> command) {
        CommandContext commandContext = Context.getCommandContext();
        // Inside a running command the command joins that context instead of opening a new one.
        if (commandContext != null) {
            return command.execute(commandContext);
        }
        // With no command running, the default engine's executor runs the command in a context of
        // its own; the cast is needed to reach getCommandExecutor.
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getCommandExecutor().execute(command);
    }
}
