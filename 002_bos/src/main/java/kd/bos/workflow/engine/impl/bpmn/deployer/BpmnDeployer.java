package kd.bos.workflow.engine.impl.bpmn.deployer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

/**
 * Publishes models: each model's stored definition (JSON) is parsed, its nodes get their
 * behaviours, and it becomes a new process definition version (the next after the key's latest),
 * with its own copy of the definition resource. The definitions are then cached.
 */
public class BpmnDeployer {

    private static final Log logger = LogFactory.getLog(BpmnDeployer.class);

    /** A model to publish: the model and its stored definition. */
    public static class DeploymentResource {
        final String name;
        final Long modelId;
        final ResourceEntity resource;

        public DeploymentResource(String name, Long modelId, ResourceEntity resource) {
            this.name = name;
            this.modelId = modelId;
            this.resource = resource;
        }
    }

    protected CachingAndArtifactsManager cachingAndArtifactsManager = new CachingAndArtifactsManager();

    public ParsedDeployment deploy(CommandContext commandContext, String name, List<DeploymentResource> resources,
        Date activationDate, Map<String, Map<String, Object>> deploymentProperties) {
        // One timestamp serves the deployment, the definitions' create and modify dates and the
        // activation check.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        DeploymentEntity deployment = new DeploymentEntityImpl();
        deployment.setId(ID.genLongId());
        deployment.setName(name);
        deployment.setCreateDate(now);
        SaveServiceHelper.save(new DynamicObject[] {deployment.getDynamicObject()});
        ParsedDeployment parsedDeployment = new ParsedDeployment(deployment);
        for (DeploymentResource deploymentResource : resources) {
            ProcessDefinitionEntity definition = deployModel(commandContext, deployment, deploymentResource,
                activationDate, now, deploymentProperties == null ? null : deploymentProperties.get(String.valueOf(deploymentResource.modelId)));
            // The same resource data is parsed once more here; this parsed model goes with the
            // definition into the cache.
            BpmnModel bpmnModel = new BpmnParse().parse(ProcessDefinitionUtil.getBpmnModel(deploymentResource.resource.getData()));
            parsedDeployment.addProcessDefinition(definition, bpmnModel);
        }
        // Caching runs only after every model is deployed; a failing model throws before any
        // definition is cached.
        cachingAndArtifactsManager.updateCachingAndArtifacts(parsedDeployment, null);
        return parsedDeployment;
    }

    protected ProcessDefinitionEntity deployModel(CommandContext commandContext, DeploymentEntity deployment,
        DeploymentResource deploymentResource, Date activationDate, Date now, Map<String, Object> properties) {
        ModelEntity model = commandContext.getModelEntityManager().findById(deploymentResource.modelId);
        if (model == null) {
            throw new WFException(String.format("model %s not found", deploymentResource.modelId));
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(deploymentResource.resource.getData());
        if (bpmnModel == null || bpmnModel.getMainProcess() == null) {
            throw new WFException(String.format("model %s has no process to deploy", model.getKey()));
        }
        Process process = bpmnModel.getMainProcess();
        ProcessDefinitionEntity latest = findLatest(commandContext, model.getKey());
        // The next version follows the highest version stored under this key; with no definition
        // under the key, it gets the first version.
        String version = VersionUtils.getNextVersion(latest == null ? null : latest.getVersion());

        // The definition keeps its own copy of the resource (and of its words in each language), so later
        // model edits do not change it.
        ResourceEntity resource = commandContext.getResourceEntityManager().create();
        resource.setName(deploymentResource.name);
        resource.setData(deploymentResource.resource.getData());
        resource.setContent(deploymentResource.resource.getContent());
        resource.setModelId(model.getId());
        resource.setDeploymentId(deployment.getId());
        commandContext.getResourceEntityManager().insert(resource);

        ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().create();
        definition.setKey(model.getKey());
        // Model values win over the process's own; a missing model name falls back to the process
        // name.
        definition.setName(model.getName() != null ? model.getName() : new LocaleString(process.getName()));
        definition.setVersion(version);
        definition.setModelId(model.getId());
        definition.setResourceId(resource.getId());
        definition.setDeploymentId(deployment.getId());
        definition.setEntraBill(model.getEntraBill() != null ? model.getEntraBill() : process.getEntraBill());
        definition.setType(model.getType() != null ? model.getType() : process.getProcessType());
        definition.getDynamicObject().set("entraBillId", model.getEntraBillId());
        // Enabled when there is no activation date or it is not after now; an activation date one
        // day ahead gives "disable".
        definition.setEnable(activationDate == null || !activationDate.after(now) ? "enable" : "disable");
        definition.setCreateDate(now);
        definition.setModifyDate(now);
        // The extra properties are set after every field above, so a property with the same name,
        // such as "enable", overrides it.
        if (properties != null) {
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                definition.getDynamicObject().set(property.getKey(), property.getValue());
            }
        }
        commandContext.getProcessDefinitionEntityManager().insert(definition);
        // the bill operations the process reacts to, where the addressing looks them up
        for (ProcessOperation operation : new BpmnDeploymentHelper().getAllProcessOperations(bpmnModel, definition)) {
            ProcessDefinitionInfoEntityImpl info = new ProcessDefinitionInfoEntityImpl();
            info.setActId(operation.getElement() == null ? null : operation.getElement().getId());
            info.setEntityNumber(operation.getEntityNumber());
            info.setOperation(operation.getOp());
            info.setProcessDefinitionId(definition.getId());
            commandContext.getProcessDefinitionInfoEntityManager().insert(info);
        }
        // the start items' configs and "key.entity" signals, and the event start items' signal under the bare number
        BizFlowUtil.addBizFlowProcessConfigs(commandContext, definition, process);
        BizFlowUtil.addBizFlowSignalEventSubscriptions(commandContext, definition, process, bpmnModel);
        // When the process has event start items and its key equals its number, the signal under
        // the bare number already carries that name, so no start-event subscriptions are added.
        if (process.getEvtStartItems().isEmpty() || !definition.getKey().equals(process.getNumber())) {
            addStartEventSubscriptions(commandContext, definition, process, version);
        }

        model.setVersion(version);
        model.setDeploymentId(deployment.getId());
        model.setPublish(true);
        commandContext.getModelEntityManager().update(model);
        logger.info(String.format("model [%s] deployed as definition [%s] version %s", model.getKey(), definition.getId(), version));
        return definition;
    }

    /**
     * A process is started by signalling its key (the addressing job signals key and version): every
     * start event of the main process gets a signal subscription of the new definition.
     */
    protected void addStartEventSubscriptions(CommandContext commandContext, ProcessDefinitionEntity definition,
        Process process, String version) {
        for (FlowElement element : process.getFlowElements()) {
            if (!(element instanceof StartEvent)) {
                continue;
            }
            List<EventDefinition> definitions = ((StartEvent)element).getEventDefinitions();
            // A start event with no event definitions, or whose first one is a signal, gets a
            // subscription; only the first definition is checked.
            if (definitions != null && !definitions.isEmpty() && !(definitions.get(0) instanceof SignalEventDefinition)) {
                continue;
            }
            EventSubscriptionEntity subscription = commandContext.getEventSubscriptionEntityManager()
                .createSignalEventSubscription();
            // The subscription is named after the definition key, not after the start event's own
            // signal.
            subscription.setEventName(definition.getKey());
            subscription.setProcessDefinitionId(definition.getId());
            subscription.setActivityId(element.getId());
            subscription.setVersion(version);
            commandContext.getEventSubscriptionEntityManager().insert(subscription);
        }
    }

    /**
     * The key's definitions sorted by version descending; the first is the latest, and none gives
     * null.
     */
    protected ProcessDefinitionEntity findLatest(CommandContext commandContext, String key) {
        List<ProcessDefinitionEntity> definitions = commandContext.getProcessDefinitionEntityManager()
            .findByQueryFilters(new QFilter[] {new QFilter("key", "=", key)}, "id,version", "version desc");
        return definitions == null || definitions.isEmpty() ? null : definitions.get(0);
    }
}
