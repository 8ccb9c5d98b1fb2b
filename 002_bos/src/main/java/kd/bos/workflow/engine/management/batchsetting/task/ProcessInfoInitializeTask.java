/*
 * Runs a scheduled job that initializes batch-setting process data for each process definition the
 * management service reports as pending. It optionally includes ongoing ones, reports progress per
 * definition, and keeps going after individual failures. When the loop ends, it returns the
 * success and failure counts and a concatenated failure message as custom data.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ProcessInfoInitializeTask extends AbstractTask{
	
	private Log log = LogFactory.getLog(getClass());
	
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// Boolean.TRUE.equals treats a missing or non-Boolean "ongoing" value as false.
		boolean includeOngoing= Boolean.TRUE.equals(params.get("ongoing"));
		WorkflowService wfService= ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService= wfService.getRepositoryService();
		List<Long> procDefIds= wfService.getManagementService().findToBeInitializedProcDefIds(includeOngoing);
		// With nothing to initialize the task returns at once, so no custom result data is fed
		// back.
		if(procDefIds.isEmpty()) {
			return;
		}
		int progress= 0;
		int failedCount= 0;
		int successCount= 0;
		StringBuilder failedMsg= new StringBuilder();
		for(int i=0, size= procDefIds.size(); i<size; i++) {
			Long procDefId= procDefIds.get(i);
			String desc= String.format(ResManager.loadKDString("初始化批量设置流程数据  %s / %s","ProcessInfoInitializeTask_1","bos-wf-engine", new Object[0]),
			        (i+1), size);
			// Progress is computed before the item is processed, so with size 4 it reports 0, 25,
			// 50 and 75; it never reports 100 inside the loop.
			progress= 100*i/size;
			feedbackProgress(progress, desc, null);
			
			// The stop request is checked once per definition, after progress is reported and
			// before that definition is initialized.
			if(isStop()){
	    		stop();
	    	}
			
			// A failure for one definition is counted and logged, and the loop moves on to the
			// next id instead of aborting the whole job.
			try {
				initProcessInfo(wfService, procDefId);
				successCount++;
			}catch(Exception e) {
				failedCount++;
				// Only the name and key are loaded so the failure message can name the process; a
				// lookup failure here would escape the catch.
				ProcessDefinitionEntity entity= (ProcessDefinitionEntity)repositoryService.findEntityById(procDefId, "wf_processdefinition", "name,key");
				failedMsg.append("  ").append(String.format(ResManager.loadKDString("流程：%s[%s]，失败原因：%s","ProcessInfoInitializeTask_2","bos-wf-engine", new Object[0]),
						entity.getName(), entity.getKey(), e.getMessage()));
				log.error(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
			}
		}
		// The result keys "failed", "successed" and "failedMessage" are what receivers of this
		// custom data read.
		Map<String, Object> result= new HashMap<>();
		result.put("failed", failedCount);
		result.put("successed", successCount);
		result.put("failedMessage", failedMsg.toString());
		feedbackCustomdata(result);
	}

	private void initProcessInfo(WorkflowService wfService, Long procDefId) {
		wfService.getManagementService().initProcessInfoByProcDefId(procDefId);
	}

	

}
