package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 待办消息异步处理
 * 
 */
public class ToDoJobHandler extends AbstractJobHandler {
	
	private static Log logger = LogFactory.getLog(ToDoJobHandler.class);
	
	public static final String CONTEXT = "context";
	public static final String MODEL = "model";
	
	public static final String SERVICE_KEY = "service";
	
	/**
	 * Value returned by getType as this handler's job type.
	 */
	public static final String TYPE = "async-todo";
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		try{
			Map<String,Object> param = this.restoreContext(configuration);
			String jsonContext = (String)param.get(CONTEXT);
			String jsonModel = (String)param.get(MODEL);
			
			String service=(String)param.get(SERVICE_KEY);
			MessageContext ctx = SerializationUtils.fromJsonString(jsonContext, MessageContext.class);
			ToDoInfo model = SerializationUtils.fromJsonString(jsonModel, ToDoInfo.class);
			MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
			
			// A channel that is not registered with the message service fails at once with
			// WFMessageServiceException, which the first catch rethrows unchanged.
			if(impl.getService(service)==null){
				throw new WFMessageServiceException(String.format("%s channel is not enable", service));
			}
			
			//buried in msg retry mechanism
			Object immeRetry = commandContext.getAttribute("immediately");
			// Immediate retry is on unless the attribute is exactly Boolean.FALSE, so a missing
			// attribute (null) still enables it.
			ctx.setImmediatelyRetry(!Boolean.FALSE.equals(immeRetry));
			
			if (ToDoInfo.State.NEW.equals(model.getState())) {
				// If the task is already gone, no to-do is created and the job ends quietly.
				boolean exist = QueryServiceHelper.exists("wf_task",model.getTaskId());
				if(!exist){
					logger.info(String.format("任务[%s]可能已经被删除或者被撤回.",model.getTaskId()));
					return ;
				}
				
				//需要重发userId
				List<Long>  needCheckUserIds=needDeleteUserList(commandContext, model);
				if(needCheckUserIds.size()>0){
					// The full recipient list is copied because model.getUserIds is replaced below
					// to query one user at a time. It is restored before createToDo so every
					// original recipient gets the new to-do.
					List<Long> orignalUserIds=new ArrayList<>(model.getUserIds().size());
					orignalUserIds.addAll(model.getUserIds());
					// The "yunzhijiaeco" variant is chosen when the notify type contains that
					// text; otherwise "yunzhijia" is used.
					String type = model.getNotifyType().indexOf("yunzhijiaeco")>=0?"yunzhijiaeco":"yunzhijia";
					List<Long> needDeleteUserIds=new ArrayList<>(needCheckUserIds.size());
					for(Long checkUserId:needCheckUserIds){
						List<Long> cuIds=new ArrayList<>(1);
						cuIds.add(checkUserId);
						model.setUserIds(cuIds);
						// Each candidate is checked alone. Only users whose remote to-do still
						// exists are collected, and they are then deleted in a single batch call.
						if(checkUserToDo(ctx, model, type)){
							needDeleteUserIds.add(checkUserId);
						}
					}
					if(needDeleteUserIds.size()>0){
						//批量删除userIds
						model.setUserIds(needDeleteUserIds);
						impl.getService(service).deleteToDo(ctx, model);
					}
			        model.setUserIds(orignalUserIds);
				}
				//判断是否支持快捷审批
				checkSupportQuickaggre(service, model,commandContext);
				impl.getService(service).createToDo(ctx, model);
			} else if(ToDoInfo.State.DEAL.equals(model.getState())){
				impl.getService(service).dealToDo(ctx, model);
			} else if(ToDoInfo.State.DELETE.equals(model.getState())){
				impl.getService(service).deleteToDo(ctx, model);
			} else if(ToDoInfo.State.DELETEANDCREATE.equals(model.getState())){
				AbstractMessageServiceHandler handler=impl.getService(service);
				handler.deleteToDo(ctx, model);
				handler.createToDo(ctx, model);
			} else if(ToDoInfo.State.ONLYCHECK.equals(model.getState())){
				//防止重新恢复(撤回引起)再次check导致原来至于作废的待办重新生效，所以需要判断task是否还存在
				QFilter id=new QFilter("id","=",model.getTaskId());
				QFilter display=new QFilter("display","=",Boolean.TRUE);
				QFilter[] filters={id,display};
				boolean exist = QueryServiceHelper.exists("wf_task",filters);
				if(exist){
					logger.info(String.format("任务[%s]已经被重新恢复(撤回引起),原有的check作废",model.getTaskId()));
					return;
				}
				//不对共享任务做check
				DynamicObject hiTask = BusinessDataServiceHelper.loadSingle(model.getTaskId(),"wf_hitaskinst","category");
				// If there is no history record, category is null and the task is treated as not
				// shared.
				String category= hiTask==null?null:hiTask.getString("category");
				boolean notBatCheck = WfUtils.isNotEmpty(category)&&
						BpmnModelUtil.instanceofSSCApprover(category);
				if(notBatCheck){
					logger.info(String.format("任务[%s]为共享任务不做CHECK",model.getTaskId()));
					return;
				}
				Object env = commandContext.getAttribute("scheduleEnv");
				AbstractMessageServiceHandler handler=impl.getService(service);
				// The retry count decides whether a deal comes before the check. Without
				// scheduleEnv, retries of 0 or 1 give deal-then-check and 2 or more give check
				// only. With scheduleEnv, retries above 3 give deal-then-check and 3 or fewer give
				// check only.
				if(env==null){
					if(job.getRetries()<2){
						dealAndCheckTodo(ctx, model, handler);
					}else{
						handler.checkTodo(ctx, model);
					}
				}else{
					if(job.getRetries()>3){
						dealAndCheckTodo(ctx, model, handler);
					}else{
						handler.checkTodo(ctx, model);
					}
				}
			}
		}catch(WFMessageServiceException mse){
			// Already the right type, so it is rethrown without wrapping; other KDException and
			// Exception failures are wrapped together with the job.
			throw mse;
		}catch(KDException ke){
			throw ExceptionUtil.createWFMessageServiceException(job, ke);
		}catch(Exception e){
			throw ExceptionUtil.createWFMessageServiceException(job, e, WFErrorCode.messageJobHandlerException());
		}
	}

	//判断是否支持快捷审批
	  private void checkSupportQuickaggre(String service, ToDoInfo todo, CommandContext commandContext) {
	    // Quick approval is flagged only when all of these hold: the channel's mobile app is
	    // cloudHub, the global property yzj.quicklyAgree.precalcnextparticipant parses as true,
	    // and the task exists with source "wf". Any other case returns without touching params.
	    MsgChannelInfo channelConfig = MessageChannelUtils.getChannelConfig(service);
	    if (!"cloudHub".equals(channelConfig.getMobileapp()))
	      return;
	    Object quicklyAgree = MessageServiceUtil.getConfigCenterProperty("global", "yzj.quicklyAgree.precalcnextparticipant");
	    if ((!StringUtils.isNotBlank(quicklyAgree)) || (!Boolean.parseBoolean((String)quicklyAgree)))
	      return;
	    TaskEntity task = commandContext.getTaskEntityManager().findById(todo.getTaskId());
	    if ((task == null) || (!"wf".equalsIgnoreCase(task.getSource())))
	      return;
	    Boolean hasNextUser = hasNextUser(task.getBusinessKey());
	    todo.getParams().put("isquickagree", hasNextUser);
	  }

	  /**
	   * Returns false as soon as a next user-task node has a non-null, empty users list. Nodes
	   * whose next node is a UserTask of type SSCImageUploadNew are skipped. A null node list, or
	   * nodes without a users entry, give true.
	   */
	  private boolean hasNextUser(String businessKey) {
	    WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
	    List nextUserTaskNode = wfService.getTaskService().getNextUserTaskNode(businessKey);
	    if (nextUserTaskNode != null) {
	      int len = nextUserTaskNode.size();
	      for (int i = 0; i < len; i++) {
	        Map nextNode = (Map)nextUserTaskNode.get(i);
	        if (((nextNode.get("nextNode") instanceof UserTask)) && ("SSCImageUploadNew".equals(((UserTask)nextNode.get("nextNode")).getType()))) {
				continue;
			}
	        if ((nextNode.get("users") != null) && (((List)nextNode.get("users")).isEmpty()))
	          return Boolean.FALSE.booleanValue();
	      }
	    }
	    return Boolean.TRUE.booleanValue();
	  }

	
	/**
	 * 根据协办和投递日志判断需要重发待办的userids
	 * @param model
	 * */
	private List<Long>  needDeleteUserList(CommandContext commandContext,ToDoInfo model){
		List<Long> deleteUserIds=new ArrayList<>();
		List<Long> todoUserIds=model.getUserIds();//包含所有的用户
		String todoType=model.getTodoType();//根据当前类型指定搜索条件，保证数据的完整性
		//是云之家的相关操作
		if(model.getNotifyType().indexOf("yunzhijia")>=0){
				if(todoType.equalsIgnoreCase(MessageTypeEnum.COORDINATE.getNumber())
						||todoType.equalsIgnoreCase(MessageTypeEnum.TRANSFER.getNumber())){
					String[] types={MessageTypeEnum.COORDINATE.getNumber(),MessageTypeEnum.TRANSFER.getNumber()};
					List<TaskHandleLogEntity> taskHandleLogList=commandContext.getTaskHandleLogEntityManager().getTaskHandleLogs(model.getTaskId(),null,types);
					if(taskHandleLogList!=null&&taskHandleLogList.size()>0){
						for(TaskHandleLogEntity taskHandleLogEntity:taskHandleLogList){
							Long assigneeId=taskHandleLogEntity.getAssigneeid();
							if(!deleteUserIds.contains(assigneeId)&&todoUserIds.contains(assigneeId)){
								deleteUserIds.add(assigneeId);
							}
						}
					}
			}
		}
		return deleteUserIds;	
	}
	
	/**
	 * Deals the to-do, waits five seconds and then checks it. If the wait is interrupted, the
	 * interrupt flag is restored and the check still runs.
	 */
	private void dealAndCheckTodo(MessageContext ctx,ToDoInfo model,AbstractMessageServiceHandler handler){
		handler.dealToDo(ctx, model);
		try {
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			Thread.currentThread().interrupt();
		}
		handler.checkTodo(ctx, model);
	}
	
	/**
	 * Returns whether the user still has a remote to-do. Each property sends a CHECK request, and
	 * a response with check=true sets the result: dealCount 0 and undelCount 0 give false, and for
	 * example dealCount 0 with undelCount 1 gives true. The last such response wins. Failures are
	 * only logged, leaving the value set so far.
	 */
	private boolean checkUserToDo(MessageContext ctx, ToDoInfo info,String type){
		boolean userTodoExist=false;//默认待办为完结
		try{
			List<YzjToDoProperty> yzjToDoProperties=YunzhijiaToDoUtil.transformToDo(ctx, info, YzjToDoState.CHECK,type);
			for(YzjToDoProperty yzjToDoProperty:yzjToDoProperties){
				JSONObject bodyData=YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty,null,YzjToDoState.CHECK,type);
				JSONObject result=YunzhijiaCommonUtil.sendHttpRequest(yzjToDoProperty, bodyData,YzjToDoState.CHECK,type);
				logger.info(String.format("使用系统配置的APPID Check！SourceId: %s, userId: %s", yzjToDoProperty.getAppId(),yzjToDoProperty.getUserid()));
				JSONObject data = result.getJSONObject("data");
				if (data != null) {
					boolean check = data.getBoolean("check");
					if(check){
						int dealCount = data.getIntValue("dealCount");
						int undelCount = data.getIntValue("undelCount");
						if (dealCount == 0 && undelCount == 0) {
							userTodoExist=false;
						}else{
							userTodoExist=true;
						}
					}
				}
			}
		}catch(Exception ex){
			logger.info("check todo is fail and the msg is "+ex.getMessage());
		}
		return userTodoExist;
	}

}
