/*
 * Publishes workflow models: each model id is loaded with its BPMN resource and added to one
 * deployment as "<key>.bpmn20.json". The deployment is then activated now or on a date, named,
 * given optional properties, deployed once and written to the operation log. The constructor used
 * decides which of the optional fields are set.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.sql.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * 流程发布命令.
 *
 */
public class PublishModelCmd implements Command<Object> {

	private Long[] modelIds;

	private String deployName;

	private Date activationDate;

	/**
	 * Only applied when the created builder is a DeploymentBuilderImpl, by merging it into the
	 * builder's deployment properties.
	 */
	private Map<String, Map<String, Object>> deploymentProperties;

	public PublishModelCmd(Long[] modelIds, String deployName, Date activationDate) {
		this.modelIds = modelIds;
		this.deployName = deployName;
		this.activationDate = activationDate;
	}

	public PublishModelCmd(Long[] modelIds) {
		this.modelIds = modelIds;
	}

	public PublishModelCmd(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
		this.modelIds = modelIds;
		this.deploymentProperties = deploymentProperties;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// The license check runs before the empty-input check, so it applies even when there is
		// nothing to publish.
		WfUtils.checkLicense();

		// Null or empty input returns without deploying or logging.
		if (modelIds == null || modelIds.length == 0) {
			return null;
		}
		StringBuilder logInfo = new StringBuilder();
		Long logBizId = null;

		DeploymentBuilder deploymentBuilder = commandContext.getProcessEngineConfiguration().getRepositoryService()
				.createDeployment();
		for (Long modelId : modelIds) {
			ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
			// A single missing model aborts the whole publish before anything is deployed, with a
			// localized message that contains the id.
			if (model == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为 %s 的流程！",
						"PublishModelCmd_1", "bos-wf-engine", new Object[0]), modelId));
			}

			ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
			deploymentBuilder.addString(model.getKey() + "." + "bpmn20.json", modelId,
					resource);

			// Example log text for two models: "k1/2 k2/1 ". logBizId keeps only the last model's
			// id.
			logInfo.append(model.getKey()).append('/').append(model.getVersion()).append(' ');
			logBizId = model.getId();
		}

		if (activationDate == null) {
			deploymentBuilder.activateProcessDefinitions();
		} else {
			deploymentBuilder.activateProcessDefinitionsOn(activationDate);
		}

		if (deployName == null) {
			// The generated name is stored in the field, so running the same command object again
			// reuses it.
			deployName = "publish" + System.currentTimeMillis();
		}
		deploymentBuilder.name(deployName);

		// 发布时的流程属性
		if (deploymentBuilder instanceof DeploymentBuilderImpl && deploymentProperties != null) {
			((DeploymentBuilderImpl) deploymentBuilder).getDeploymentProperties().putAll(deploymentProperties);
		}

		deploymentBuilder.deploy();

		// 记录日志
		WfUtils.addLog("wf_model", ResManager.loadKDString("发布流程",
				"PublishModelCmd_2", "bos-wf-engine", new Object[0]), String.format(ResManager.loadKDString("流程Id:[%s]%s",
						"PublishModelCmd_3", "bos-wf-engine", new Object[0]), logBizId,
						logInfo.toString()));

		return null;
	}
}
