/*
 * Evicts a process definition from the deployment manager's process-definition cache, and also
 * evicts the entry keyed by a process instance id when one is given. It then calls
 * ProcessDefinitionUtil.getProcess with the same ids right away. A null definition id is rejected
 * before the cache is touched.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class RemoveProcessDefinitionCacheByIdCmd  implements Command<Void>, Serializable
{

  private static final long serialVersionUID = -2813361606673015975L;
  private Log log = LogFactory.getLog(getClass());
  private Long processDefinitionId;
  private Long processInstanceId;

  public RemoveProcessDefinitionCacheByIdCmd(Long processDefinitionId)
  {
    this.processDefinitionId = processDefinitionId;
  }
  public RemoveProcessDefinitionCacheByIdCmd(Long processDefinitionId, Long processInstanceId)
  {
    this(processDefinitionId);
    this.processInstanceId = processInstanceId;
  }

  @Override
  public Void execute(CommandContext commandContext)
  {
    if (processDefinitionId == null) {
      throw new WFIllegalArgumentException("processDefinitionId is null");
    }
    log.info("remove processDefinitionCache " + processDefinitionId);
    // The cache is reached through the thread-bound Context.getCommandContext(), not through the
    // commandContext argument.
    DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = Context.getCommandContext().getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
    processDefinitionCache.remove(processDefinitionId);
    if(processInstanceId!=null) {
    	// The instance id is used as a key in the same definition cache.
    	processDefinitionCache.remove(processInstanceId);
    }
    
	  // The return value is discarded; the call is made for its effect of loading the definition
	  // again right after eviction.
	  ProcessDefinitionUtil.getProcess(processDefinitionId, processInstanceId);
    
    return null;
  }


}
