/*
 * Delivers a waited-for event to the runtime service when the job fires. With a subscription id in
 * the configuration, the event goes straight to that subscription with the whole configuration.
 * Without one, it is dispatched asynchronously by event number, using a payload built from the
 * configuration.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class WaitEventJobHandler extends AbstractJobHandler {

	public static final String TYPE = "wait-event";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		log.info(String.format("execute WaitEventJobHandler... %s %s %s", job.getId(), configuration, (execution!=null)?execution.getId():"null"));
		try{
			Map<String,Object> config = restoreContext(configuration);
			// The subscription id is cast directly to Long from the parsed configuration map.
			Long subscriptionId=(Long)config.get("subscriptionId");
			RuntimeService runtimeService=Context.getCommandContext().getProcessEngineConfiguration().getRuntimeService();
			//无订阅ID时按事件编码异步派发
			if(WfUtils.isEmpty(subscriptionId)){
				Map<String,Object> payload=new HashMap<String,Object>();
				payload.put("entityNumber",(String)config.get("entityNumber"));
				payload.put("businessKey",(String)config.get("businessKey"));
				// putAll copies every configuration entry, so the payload carries the whole
				// configuration, and a config value under entityNumber or businessKey replaces the
				// one put just above.
				payload.putAll(config);
				runtimeService.waitEventReceivedAsync((String)config.get("eventNumber"), null, payload);
			}else{
				runtimeService.waitEventReceived(subscriptionId, config);
			}
		}catch(Exception e){
			throw e;
		}
	}

}
