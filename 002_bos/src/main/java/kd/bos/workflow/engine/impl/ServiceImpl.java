/*
 * Holds the process engine configuration and the command executor through which subclasses run
 * their commands. The configuration constructor takes the executor from that configuration, while
 * the no-argument constructor leaves both fields null until the setters fill them. notSupported
 * builds the localized WFException that subclasses throw for operations they do not offer.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.exception.WFException;

/**
 * Base of the engine's service facades: keeps the configuration and runs commands through its
 * command executor.
 */
public class ServiceImpl {

    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    protected CommandExecutor commandExecutor;

    public ServiceImpl() {
    }

    public ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        // Without a configuration the executor stays null, so subclass calls that use
        // commandExecutor need setCommandExecutor to be called first.
        if (processEngineConfiguration != null) {
            this.commandExecutor = processEngineConfiguration.getCommandExecutor();
        }
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    /**
     * Replacing the configuration does not refresh commandExecutor, so set both when switching
     * engines.
     */
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    public void setCommandExecutor(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    /** The error for a service operation this engine does not offer. */
    protected WFException notSupported(String operation) {
        return new WFException(String.format(
                ResManager.loadKDString("工作流引擎不支持操作[%s]。", "ServiceImpl_1", "bos-wf-engine"), operation));
    }
}
