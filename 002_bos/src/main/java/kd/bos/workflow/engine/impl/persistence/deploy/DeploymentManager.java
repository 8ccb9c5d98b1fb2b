/*
 * Bundles the process definition cache and the definition info cache, which are set by the
 * constructor or the setters and only handed back out here. The lookup of the latest definition
 * does not consult either cache. Instead it asks the process definition entity manager of the
 * running command, so it must be called inside a command.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * Holds the caches of deployed process definitions and their information.
 */
public class DeploymentManager {

	protected DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache;
	protected ProcessDefinitionInfoCache processDefinitionInfoCache;

	public DeploymentManager(DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache,
			ProcessDefinitionInfoCache processDefinitionInfoCache) {
		this.processDefinitionCache = processDefinitionCache;
		this.processDefinitionInfoCache = processDefinitionInfoCache;
	}

	public DeploymentCache<ProcessDefinitionCacheEntry> getProcessDefinitionCache() {
		return processDefinitionCache;
	}

	public void setProcessDefinitionCache(DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache) {
		this.processDefinitionCache = processDefinitionCache;
	}

	public ProcessDefinitionInfoCache getProcessDefinitionInfoCache() {
		return processDefinitionInfoCache;
	}

	public void setProcessDefinitionInfoCache(ProcessDefinitionInfoCache processDefinitionInfoCache) {
		this.processDefinitionInfoCache = processDefinitionInfoCache;
	}

	/** The latest enabled deployed definition of the process key, or null. */
	public ProcessDefinitionEntity findDeployedLatestProcessDefinitionByKey(String processDefinitionKey) {
		// Reading goes through Context.getCommandContext(), so outside a command there is no
		// context to ask.
		return Context.getCommandContext().getProcessDefinitionEntityManager()
				.findLatestEnableProcessDefinitionByKey(processDefinitionKey);
	}
}
