/*
 * On a process instance event, clears or updates external to-do state for each channel that is
 * both enabled and listed in the task-node notify channels. WeLink and Yunzhijia to-dos are
 * deleted by process instance id. Yunzhijia Up receives a completeProcessInstance call through the
 * message service. For dingding, the instance state is set to the event name and the local records
 * are updated on success. The channel checks are independent, so one event can touch several
 * channels.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;

public class DingdingProcessInstanceStateListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;
    private static Log  logger = LogFactory.getLog(DingdingProcessInstanceStateListener.class);
    
    private static final String DINGDING = "dingding";
    private static final String WELINK = "welink";
    private static final String YUNZHIJIA = "yunzhijia";
    private static final String YUNZHIJIAECO = "yunzhijiaeco";
    private static final String YUNZHIJIAUP = "yunzhijiaup";

    @Override
    public void notify(AgentExecution execution) {
    	
    	Long proceInstanceId = execution.getProcessInstanceId();
    	
		// The channel list configured for task nodes decides which external systems are touched.
		String channelOfTask = MessageServiceUtil.getNotifyTypeByNode("task");

    	//删除WeLink待办
    	if(canEnter(channelOfTask, WELINK))
    		WeLinkCommonUtil.deleteWeLinkTodoStateByProcessInstanceId(proceInstanceId);
    	
    	//移除云之家待办
    	if (canEnter(channelOfTask, YUNZHIJIA) || canEnter(channelOfTask, YUNZHIJIAECO)) {
    		YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    	}
    	
    	//移除云之家Up待办
    	if (canEnter(channelOfTask, YUNZHIJIAUP)) {
    		// The cast is needed to reach getService. The context carries instance, entity,
    		// business key and start user for the Yunzhijia Up service.
    		MessageServiceImpl impl= (MessageServiceImpl) Context.getCommandContext().getMessageService();
    		MessageContext ctx =new MessageContext();
    		ctx.setProcessInstanceId(proceInstanceId);
    		ctx.setEntityName(execution.getEntityNumber());
    		ctx.setBusinessKey(execution.getBusinessKey());
    		ctx.setStartUserId(execution.getStartUserId());
    		impl.getService(YUNZHIJIAUP).completeProcessInstance(ctx,proceInstanceId);
    	}

    	if (canEnter(channelOfTask, DINGDING)) {
    	
        	// The event name itself is sent to dingding as the new instance state.
        	String state =  execution.getEventName();
            // 当工作流流程结束后。更新钉钉
            if(proceInstanceId!=null && StringUtils.isNotBlank(state)){
                // Only an instance already mapped to a dingding process instance is updated;
                // without a mapping it is only logged.
                String dingProcessInstanceId =  DingdingCommonUtil.getDingProcessInstance(proceInstanceId);
                if(StringUtils.isNotBlank(dingProcessInstanceId)){
                    
                    Map<String ,Object> result = MessageServiceHelper.dingdingUpdateProcessInstanceState(state, dingProcessInstanceId);
                    // Only a "0" code counts as success. The local dingding process record is then
                    // marked updated and its to-do info removed.
                    if(result != null && result.get("code").equals("0")) {
                        DingdingCommonUtil.updateDingProcess(proceInstanceId);
                        DingdingCommonUtil.deleteTodoInfoByProcessInstanceId(proceInstanceId);
                    }else{
                    	// A null result is logged with an empty description.
                    	String description = result == null ? "" : (String) result.get("description");
                        logger.info("updateDingProcessInstanceState--更新钉钉实例状态失败，beocme:"+description);
                    }
                }else{
                    logger.info("updateDingProcessInstanceState--钉钉没有对应的实例"+proceInstanceId);
                }
            }else{
                logger.info("updateDingProcessInstanceState--工作流流程监听参数传递失败");
            }

    	}
    	
    }
    
    private boolean canEnter(String channels, String type){
    	boolean canOperate = false;
    	// The channel test is a substring match on the channels string, combined with the type
    	// being enabled in configuration.
    	if (WfConfigurationUtil.isEnabled(type) && channels.contains(type)) {
    		canOperate = true;
    	}
    	return canOperate;
    }
}
