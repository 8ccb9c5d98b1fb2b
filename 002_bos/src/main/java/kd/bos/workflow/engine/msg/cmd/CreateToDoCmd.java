package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 统一新建任务主入口类
 */
public class CreateToDoCmd implements Command<Void>, Serializable {	
	private static final long serialVersionUID = 1L;
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * Always set after construction whenever a task is given, because each constructor falls back
	 * to task.getId() when this id is empty.
	 */
	private Long taskId;
	private TaskEntity task;	
	/**
	 * When true, the whole model is queued; when false, channels are tried one by one in the
	 * calling thread.
	 */
	private boolean async = true;	
	/**
	 * If left empty, buildModel derives the type from the task's state; otherwise it is used as
	 * given.
	 */
	private String todoType;
	/**
	 * Optional fixed recipients; when null or empty, execute fills this field from the task's
	 * identity links so the close listener has users to badge.
	 */
	private List<Long> userIds;
	
	/**
	 * 待办服务对外提供的接口方法
	 * 
	 * @param taskId 待办工作项id
	 * @param task 待办工作项
	 */
	public CreateToDoCmd(Long taskId,TaskEntity task,boolean async) {
		this.task=task;
		this.taskId=taskId;
		this.async = async;
        
		if(WfUtils.isEmpty(taskId)&&task != null) {
			this.taskId = task.getId();
		}		        
    }
	
	public CreateToDoCmd(Long taskId,TaskEntity task,boolean async,String todoType) {
		this.taskId=taskId;
		this.task=task;
		this.async = async;
		 this.todoType = todoType;
        
		 if(WfUtils.isEmpty(taskId)&&task != null) {
			this.taskId = task.getId();
		 }			
    }
	
	public CreateToDoCmd(Long taskId,TaskEntity task,boolean async,String todoType,List<Long> userIds) {
		this.taskId=taskId;
		this.task=task;
		this.async = async;
		this.todoType = todoType;
		this.userIds = userIds;
        
		if(WfUtils.isEmpty(taskId)&&task != null) {
			this.taskId = task.getId();
		}		        
    }	
	
	@Override
	public Void execute(CommandContext commandContext) {
		// Rejects the case where neither a task nor an id was supplied, before any lookup is
		// tried.
		argumentsCheck();
		
		if(task==null) {
			task = commandContext.getTaskEntityManager().findById(taskId);
		}
		if(task==null) {						
	    	throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());	    	
	    }
		
		// Built from the resolved task's id, so it also works when only taskId was passed in.
		MessageContext ctx = MessageServiceUtil.buildMessageContext(task.getId());
		
		ToDoInfo model = buildModel(commandContext,task,userIds);
		// buildModel only reassigns its own parameter, so this field is still empty here and needs
		// its own lookup for the badge update below.
		if (userIds == null || userIds.isEmpty()) {
			userIds = getUserIds(commandContext, task);
		}
		
		// Returning here also skips registering the badge listener, so no count changes when there
		// are no recipients.
		if(WfUtils.isEmptyForCollection(model.getUserIds())){
			logger.info(String.format("任务[%s]计算的发送消息的人员为空.[%s]",model.getTaskId(),model.getTitle()));
			return null;
		}
		
		// If async is false and the model has no notify type, nothing is sent, but the badge
		// listener is still registered.
		if(async) {
			MessageScheduleHelper.sendToDoAsync(ctx,model);
		} else if (WfUtils.isNotEmpty(model.getNotifyType())) {
			// invoke synchronization; a channel that cannot or fails to is queued asynchronously
			List<String> chas = new ArrayList<>();
			// Example: for the notify type "a,b", if a handles synchronously and b throws, only b
			// is collected and then queued.
			for (String channel : model.getNotifyType().split(",")) {
				try {
					AbstractMessageServiceHandler messageServiceHandler = ((MessageServiceImpl) commandContext.getMessageService()).getService(channel);
					if (MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
						messageServiceHandler.createToDo(ctx, model);
						continue;
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				chas.add(channel);
			}
			String channelArray = MessageScheduleHelper.getChannelInfo(chas);
			// An empty result means every channel was handled synchronously, so nothing is queued.
			if (channelArray.length() > 0) {
				model.setNotifyType(channelArray);
				MessageScheduleHelper.sendToDoAsync(ctx, model);
			}
		}

        // 实现一个事务提交后，再推待办数量变化
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("todo-handler-" + model.getState().name()) {
            @Override
            public void closed(CommandContext commandContext) {
                // Runs after the command context closes, so the count reflects the committed task;
                // all recipients are reported under the single "unread" key.
                super.closed(commandContext);
                if (userIds == null || userIds.size() == 0) {
                    return;
                }
                Map<String, List<Long>> userIdOfState = new HashMap<>(1);
                userIdOfState.put("unread", userIds);
                WfCacheHelper.updateBadgeCount(null, userIdOfState);
            }
        });

		return null;
	}

	private void argumentsCheck() {
		if (task == null && WfUtils.isEmpty(taskId)) {
			throw new WFIllegalArgumentException("task and taskId cannot both be null");
		} 		
	}

	/**
	 * 根据参数构造待办数据结构，可由子类重写
	 *
	 * @param commandContext 命令上下文
	 * @param task 待办工作项信息
	 * @param userIds  发给人员
	 * @return 待办数据结构
	 */
	protected ToDoInfo buildModel(CommandContext commandContext,TaskEntity task,List<Long> userIds) {
		ToDoInfo model = new ToDoInfo();
		
		model.setTaskId(taskId);
        if (WfUtils.isEmpty(todoType)) {
            // 加签？
            String taskSource = task.getSource();
            // Add-sign is looked up only for tasks whose source is "wf", through the task's
            // definition key in the process model.
            if (taskSource.equalsIgnoreCase("wf")) {
                BpmnModel bp = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                if (bp != null) {
                    FlowElement elem = bp.getFlowElement(task.getTaskDefinitionKey());
                    if (elem != null && elem.isAddSign()) {
                        model.setTodoType(MessageTypeEnum.ADDSIGN.getNumber());
                    }
                }
            }

            // 驳回？
            if ("dismissed".equalsIgnoreCase(task.getHandleState())) {
                model.setTodoType(MessageTypeEnum.REJECT.getNumber());
            }

            // 催办?
            if (100 == task.getPriority()) {
                model.setTodoType(MessageTypeEnum.URGENCY.getNumber());
            }

            if(WfUtils.isEmpty(model.getTodoType())) {
                model.setTodoType(MessageTypeEnum.TODO.getNumber());
            }
        } else {
            model.setTodoType(todoType);
        }
        // This refills only the local parameter; the caller's list is left unchanged.
        if (userIds == null || userIds.isEmpty()) {
            userIds = getUserIds(commandContext, task);
        }
        // The cast relies on the multi-language helpers returning LocaleString instances.
        LocaleString title = (LocaleString) buildTitle();
        if (title != null) {
            model.setTitle(title.getLocaleValue());
            model.setToDoTitle(title);
        }
        LocaleString content = (LocaleString) buildContent(task);
        if (content != null) {
            model.setContent(content.getLocaleValue());
            model.setToDoContent(content);
        }

		model.setUserIds(userIds);		
		model.setUrl(MessageServiceUtil.buildWebPageUrlForTaskEntity(task));			
		model.setState(ToDoInfo.State.NEW);
		// The notify channels are derived from the task's end type, and execute later splits them
		// on commas.
		model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
		model.setCheck(true);
		model.setCategory(task.getCategory());
		return model;
	}

	/**
	 * 构造待办标题
	 *
	 * @return 类型为ILocaleString的待办标题
	 */
	private ILocaleString buildTitle(){
		 // Fills the template's two placeholders, first with the starter's name and then with the
		 // entity name, once for each of the three languages.
		 ILocaleString splicingTitle = WfUtils.getPromptWordLocaleString("请处理%s提交的%s", "CreateToDoCmd_4","bos-wf-engine");
		 // Reads the task field, not a parameter, so the field must already be resolved; execute
		 // ensures this.
		 ILocaleString startName = task.getStartName();
		 ILocaleString entityName = task.getEntityName();		 
		 String titleZh = String.format(splicingTitle.getLocaleValue_zh_CN(),WfUtils.getEmptyStringValue(startName,Lang.zh_CN.toString()),WfUtils.getEmptyStringValue(entityName,Lang.zh_CN.toString()));
		 String titleTw = String.format(splicingTitle.getLocaleValue_zh_TW(),WfUtils.getEmptyStringValue(startName,Lang.zh_TW.toString()),WfUtils.getEmptyStringValue(entityName,Lang.zh_TW.toString()));
		 String titleEn = String.format(splicingTitle.getLocaleValue_en(),WfUtils.getEmptyStringValue(startName,Lang.en_US.toString()),WfUtils.getEmptyStringValue(entityName,Lang.en_US.toString()));
		 return WfUtils.getMultiLangValue(titleZh,titleTw,titleEn);
	}

	/**
	 * 构造待办内容
	 *
	 * @param task 待办任务
	 * @return 类型为ILocaleString的待办内容
	 */
	private ILocaleString buildContent(TaskEntity task){
		ILocaleString subject = task.getSubject();

		int maxLen = 500;
		// Each language value of the subject longer than 500 characters is cut in place on the
		// subject object. Example: a 620-character value keeps characters 0 to 499.
		Iterator<Map.Entry<String, String>> it = subject.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if(WfUtils.isNotEmpty(value) && value.length() > maxLen){
				subject.setItem(key,value.substring(0,maxLen));
			}
		}

		ILocaleString contentPrefix = WfUtils.getPromptWordLocaleString("请处理:","CreateToDoCmd_3","bos-wf-engine");
		ILocaleString entityName = task.getEntityName();
		// The content is the prefix, then the entity name, then the trimmed subject, joined with
		// no separator.
		String contentZh =  contentPrefix.getLocaleValue_zh_CN()+WfUtils.getEmptyStringValue(entityName,Lang.zh_CN.toString())+WfUtils.getEmptyStringValue(subject, Lang.zh_CN.toString());
		String contentTw =  contentPrefix.getLocaleValue_zh_TW()+WfUtils.getEmptyStringValue(entityName,Lang.zh_TW.toString())+WfUtils.getEmptyStringValue(subject, Lang.zh_TW.toString());
		String contentEn =  contentPrefix.getLocaleValue_en()+WfUtils.getEmptyStringValue(entityName,Lang.en_US.toString())+WfUtils.getEmptyStringValue(subject, Lang.en_US.toString());
		return WfUtils.getMultiLangValue(contentZh,contentTw,contentEn);
	}

	/**
	 * 获得需产生待办的用户id列表
	 * <p>如果用户不接收待办，直接剔除</p>
	 *
	 * @param commandContext 命令上下文
	 * @param task 待办任务
	 * @return 用户id列表
	 */
	private List<Long> getUserIds(CommandContext commandContext, TaskEntity task) {
	    List<Long> identityLinkUserIds = new ArrayList<>();
        Set<Long> notReceiveMsgUserIds = new HashSet<>();
        findTargetUserIds(commandContext, task, identityLinkUserIds, notReceiveMsgUserIds);

        // removeAll drops every occurrence of an excluded user, even one who also appears through
        // a link without a delegate setting.
        if (!identityLinkUserIds.isEmpty() && !notReceiveMsgUserIds.isEmpty()) {
            identityLinkUserIds.removeAll(notReceiveMsgUserIds);
        }
        // Duplicates among the remaining participants are kept, because this is a list.
        return identityLinkUserIds;
    }
	

    /**
     * 查找需要接收待办信息的用户与不需要接收待办信息的用户
     *
     * @param commandContext 命令上下文
     * @param task 待办任务
     * @param identityLinkUserIds 非删除状态的任务参与人
     * @param notReceiveMsgUserIds 不接收待办信息的委托人
     */
    private void findTargetUserIds(CommandContext commandContext, TaskEntity task, List<Long> identityLinkUserIds, Set<Long> notReceiveMsgUserIds) {
        List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();

        for (IdentityLinkEntity identityLink : identityLinks) {
            Long identityLinkUserId = identityLink.getUserId();
            Long delegateId = identityLink.getDelegateId();

            // Only links that carry a delegate id can add an assignor to the exclusion set.
            if (!WfUtils.isEmpty(delegateId)) {
                // 判断生效的委托设置中委托人是否接收待办
                DelegateSettingEntity delegate = commandContext.getDelegateSettingEntityManager().findById(delegateId);
                // The setting counts only when its status is "1". A null receive flag counts as
                // receiving, so only an explicit false excludes the assignor.
                if (delegate != null && "1".equals(delegate.getStatus())) {
                    Boolean isReceiveMsg = delegate.isReceiveTodoTask();
                    if (isReceiveMsg == null || isReceiveMsg) {
                        // do nothing
                    } else {
                        notReceiveMsgUserIds.add(delegate.getAssignorId());
                    }
                }
            }

            // 非删除的任务参与人
            if (!identityLink.isDeleted() && WfUtils.isEmpty(identityLink.getCompositeTaskId())) {
                identityLinkUserIds.add(identityLinkUserId);
            }
        }

    }
}
