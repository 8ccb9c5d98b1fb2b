package kd.bos.workflow.engine.task.center;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * Counterpart of the create listener. When a displayed identity link on a task is deleted, it
 * queues a "deleteone" update to that user's to-handle cache.
 */
public class EntityDeleteListener implements ActivitiEventListener {

    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            final Object entity = activitiEvent.getEntity();            
            if (entity instanceof IdentityLinkEntity) {
            	updatePersonalSettingToHandleTaskIdsCache((IdentityLinkEntity) entity);
            }
        }
    }
    
    private void updatePersonalSettingToHandleTaskIdsCache(IdentityLinkEntity identityLinkEntity) {
    	
		// Links without a task id, or not displayed, are ignored, which is the same rule as on
		// creation.
		boolean isWithTasks = (!WfUtils.isEmpty(identityLinkEntity.getTaskId())) && identityLinkEntity.isDisplay();
		if (!isWithTasks) {
			return;
		}
		// Runs on command-context close, so the cache changes only after the deleting command
		// finishes.
		Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("update-psTask-" + identityLinkEntity.getTaskId()) {
			@Override
		    public void closed(CommandContext commandContext) {
				super.closed(commandContext);
				Long userId = identityLinkEntity.getUserId();
		        Map<Long,Date> sourceData = new HashMap<> ();
		        sourceData.put(identityLinkEntity.getTaskId(), identityLinkEntity.getCreateDate());
		        String sourceType = "task";
		        String updateType = "deleteone";
		        PersonalSettingInfo personalSettingInfo = new PersonalSettingInfo(userId,sourceData,sourceType,updateType);
		        MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(personalSettingInfo);
		    } 
			
		});  
		
	}

    //返回false，监听器中的异常都吞了
    @Override
    public boolean isFailOnException() {
        return false;
    }
}
