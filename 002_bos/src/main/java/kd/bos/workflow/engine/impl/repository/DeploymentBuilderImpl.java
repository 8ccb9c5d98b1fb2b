/*
 * Gathers a name, activation settings and definition resources through chained calls. deploy()
 * then hands them to a new BpmnDeployer and returns the id of the deployment the deployer records.
 * The fields are read only when the command runs, so every add and setting must happen before
 * deploy(). The deployment joins the command already open on the current thread if there is one;
 * otherwise it runs as its own command through the default engine's executor.
 */
package kd.bos.workflow.engine.impl.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.bpmn.deployer.BpmnDeployer;
import kd.bos.workflow.engine.impl.bpmn.deployer.ParsedDeployment;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.exception.WFException;

/**
 * Collects the models of a publication and deploys them with the BPMN deployer, inside the running
 * command or in a new one.
 */
public class DeploymentBuilderImpl implements DeploymentBuilder {

    protected String name;
    protected boolean activate = true;
    protected Date activationDate;
    /**
     * Resources are kept in the order they were added, and duplicates are not removed.
     */
    protected List<BpmnDeployer.DeploymentResource> resources = new ArrayList<>();
    /** Properties set on the published definitions, by model id. */
    protected Map<String, Map<String, Object>> deploymentProperties = new HashMap<>();

    @Override
    public DeploymentBuilder addString(String resourceName, Long modelId, ResourceEntity resource) {
        // A null resource fails at once with a WFException naming the model, e.g. "model 42 has no
        // definition resource", instead of failing later inside the deployer.
        if (resource == null) {
            throw new WFException(String.format("model %s has no definition resource", modelId));
        }
        resources.add(new BpmnDeployer.DeploymentResource(resourceName, modelId, resource));
        return this;
    }

    @Override
    public DeploymentBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public DeploymentBuilder activateProcessDefinitions() {
        this.activate = true;
        // Clearing the date undoes any earlier activateProcessDefinitionsOn, so the last of the
        // two calls decides.
        this.activationDate = null;
        return this;
    }

    @Override
    public DeploymentBuilder activateProcessDefinitionsOn(Date date) {
        this.activate = true;
        this.activationDate = date;
        return this;
    }

    @Override
    public Long deploy() {
        Command<Long> command = commandContext -> {
            // When activate is false, the deployer gets a date of Long.MAX_VALUE milliseconds, far
            // in the future, instead of activationDate. When activate is true it gets
            // activationDate, which is null unless activateProcessDefinitionsOn set it.
            ParsedDeployment parsed = new BpmnDeployer().deploy(commandContext, name, resources,
                activate ? activationDate : new Date(Long.MAX_VALUE), deploymentProperties);
            return parsed.getDeployment().getId();
        };
        CommandContext commandContext = Context.getCommandContext();
        // Running the command directly in the open context keeps the deployment inside the
        // caller's command rather than starting a separate one.
        if (commandContext != null) {
            return command.execute(commandContext);
        }
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl)ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getCommandExecutor().execute(command);
    }

    /**
     * Returns the live map, so callers can add per-model properties through it; this must happen
     * before deploy() for them to reach the deployer.
     */
    public Map<String, Map<String, Object>> getDeploymentProperties() {
        return deploymentProperties;
    }

    public String getName() {
        return name;
    }
}
