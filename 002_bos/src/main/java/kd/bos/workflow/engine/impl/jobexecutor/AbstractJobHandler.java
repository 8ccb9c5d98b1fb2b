/*
 * Shared helpers for asynchronous job handlers of the workflow engine and the business event
 * center. They restore a job's serialized payload, check that a job's execution still exists,
 * format failure text and build event log records. They also raise an in-progress event, notify
 * configured receivers when an event service fails, and reflectively invoke plugin methods. The
 * error notification path reads the notify config from the dispatch context and resolves receivers
 * and text in one of two ways: from the business object of an entity event, or from the payload of
 * the source job of a custom event. The result is then handed as one MessageInfo to the message
 * center. getType() labels both the failure text and the dispatched event.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.beanutils.MethodUtils;

public abstract class AbstractJobHandler implements JobHandler,EvtJobHandler {

    /**
     * Key in the parsed notify content that holds the email body; together with EMAIL_TITLE it can
     * take precedence over the plain content when the email layout is used.
     */
    private static final String EMAIL_CONTENT = "emailContent";

    private static final String EMAIL_TITLE = "emailTitle";

    /**
     * Placeholder in message or email content that is replaced with the error text passed to
     * sendEventErrorMsg.
     */
    public static final String ERRMSG = "{errmsg}";

    /**
     * Key in the URL config; when it is present the link comes from WfUtils.pluginCalculator
     * instead of WfUtils.buildUrlInfo.
     */
    public static final String CLASS = "class";

    public static final String CONTENT = "content";

    public static final String URLVALUE = "urlvalue";

    public static final String TITLE = "title";
    
    protected Log log = LogFactory.getLog(getClass());

    /**
     * 恢复运行时环境
     * 
     * @param configuration
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> restoreContext(String configuration) {
        // Parses the job configuration JSON into a map and strips the serialized request context
        // entry, so the caller gets only the business payload; a null parse result is returned as
        // is.
        Map<String,Object> payload=SerializationUtils.fromJsonString(configuration, Map.class);
        if (payload!=null&&payload.get("_requestContext_")!=null) {
        	payload.remove("_requestContext_");
        }
        return payload;
    }

    /**
     * 判断执行实例是否存在
     * 
     * @param execution
     * @param job
     * @return
     */
    protected boolean executionExist(ExecutionEntity execution, JobEntity job) {
        // Counts as existing only when the execution object is non-null and its id still has a row
        // in wf_execution; an object whose row is gone is treated as missing.
        if (execution != null
                && QueryServiceHelper.exists(
                        "wf_execution", execution.getId())) {
            return true;
        }
        String msg = String.format(
                ResManager.loadKDString(
                        "消息[%s]对应的执行实例[%s]已经不存在，节点可能已经从[%s]流转出去了!",
                        "AsyncContinuationJobHandler_3",
                        "bos-wf-engine",
                        new Object[0]), job.getId(), job.getExecutionId(),
                job.getElementId());
        // Records on the job why it was not run, naming the job id, the execution id and the
        // element id, so a false result also leaves a trace on the job.
        job.setExceptionMessage(msg);
        return false;
    }

    /**
     * 格式化异步处理消息错误日志。
     * 
     * @param job
     *            异步处理任务
     * @param edContext
     *            触发事件对象上下文
     * @param e
     *            异步处理消息错误异常对象
     * @return
     */
    public String formatExecptionMsg(EvtJobEntity job,
            EventDispatchContext edContext, Exception e) {

        // Text is assembled from localized fragments around the handler type and the job id, e.g.
        // job 42 failing on event EVT01 with "timeout" gives roughly
        // 执行[type]失败！事件运行期Id[42]，编码[EVT01],失败原因:[timeout],详细失败原因可以查看事件日志！.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("执行[", "AbstractJobHandler_2",
                "bos-wf-engine",
                new Object[0]))
                .append(getType())
                .append(ResManager.loadKDString("]失败！事件运行期Id[",
                        "AbstractJobHandler_3",
                        "bos-wf-engine",
                        new Object[0])).append(job.getId()).append("]，");
        // Without a dispatch context there is no event number to report, so only a fixed
        // context-failure notice is appended and the exception text is not used.
        if (edContext == null) {
            sb.append(ResManager.loadKDString("形成事件上下文失败！",
                    "AbstractJobHandler_4",
                    "bos-wf-engine",
                    new Object[0]));
        } else {
            sb.append(ResManager.loadKDString("编码[", "AbstractJobHandler_5",
                    "bos-wf-engine",
                    new Object[0]))
                    .append(edContext.getEvent().getEventNumber())
                    .append(ResManager.loadKDString("],失败原因:[",
                            "AbstractJobHandler_6",
                            "bos-wf-engine",
                            new Object[0])).append(e.getMessage())
                    .append(ResManager.loadKDString("],详细失败原因可以查看事件日志！",
                            "AbstractJobHandler_7",
                            "bos-wf-engine",
                            new Object[0]));
        }
        return sb.toString();
    }

    /**
     * 构建事件日志
     * 
     * @param edContext
     * @param job
     * @return
     */
    public EventLogEntity buildEventLog(EventDispatchContext edContext,
            EvtJobEntity job) {
        // edContext must be non-null because its event is read at once; scene is fixed to
        // excuteService for these service execution logs.
        EventLogEntity evtLog=EventLogEntityImpl.create();
        evtLog.setJobid(job.getId());
        KDBizEvent event = edContext.getEvent();
        String evtNumber = event.getEventNumber();
        evtLog.setEventnumber(evtNumber);
        evtLog.setScene("excuteService");
        String businesskey = job.getBusinessKey();
        evtLog.setEventid(event.getEventId());
        evtLog.setServiceid(edContext.getServiceId());
        evtLog.setSubscribeid(edContext.getSubscriptionId());
        // Business key and entity number are filled only for entity events; for other events both
        // stay unset even if the job carries a business key.
        if (event instanceof EntityEvent) {
            EntityEvent ee = (EntityEvent) event;
            evtLog.setBusinesskey(businesskey);
            evtLog.setEntitynumber(ee.getEntityNumber());
        }
        return evtLog;
    }

    /**
     * Maps are serialized to JSON so structured values keep their shape; anything else goes
     * through String.valueOf and is trimmed, e.g. " 12 " becomes "12" and Boolean.TRUE becomes
     * "true".
     */
    public String getStringVal(Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof Map)
            return SerializationUtils.toJsonString(obj);
        else
            return String.valueOf(obj).trim();
    }

    /**
     * 触发异步任务执行中事件
     * 
     * @param commandContext
     *            命令上下文
     * @param msg
     *            消息
     * @param activityId
     *            流程节点Id
     * @param executionId
     *            执行实例id
     * @param processInstanceId
     *            流程实例id
     * @param processDefinitionId
     *            流程定义id
     * @param businessKey
     *            业务主键
     * @param jobId
     *            异步任务id
     * @param entityNumber
     *            业务实体编码
     */
    protected void dispatchHandingEvent(CommandContext commandContext, Object msg,
            String activityId, Long executionId, Long processInstanceId,
            Long processDefinitionId, String businessKey, Long jobId,
            String entityNumber) {
        // The event is built and sent only when the dispatcher is enabled; with dispatching
        // disabled this method does nothing.
        if (commandContext.getEventDispatcher().isEnabled()) {
            commandContext.getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createAsyncMessageEvent(
                            ActivitiEventType.JOB_EXECUTIONING, getType(), msg,
                            activityId, executionId, processInstanceId,
                            processDefinitionId, businessKey, jobId,
                            entityNumber));
        }
    }

    /**
     * 触发事件错误信息，根据配置给指定人员或者角色发送消息
     * 
     * @param edContext
     * @param errorMsg
     * @param job
     */
    @SuppressWarnings("unchecked")
  protected void sendEventErrorMsg(EventDispatchContext edContext, String errorMsg, EvtJobEntity job) {
        // 业务主键
        String pkId=job.getBusinessKey();
        // 配置的错误消息
        String notifyValue=edContext.getErrorNotify();
        
      // Language of the current request; the entity branch passes it to contentParser and the
      // custom branch stores it in the variable scope.
      String lang = RequestContext.get().getLang().toString();
        // 根据配置给指定人员或角色发送消息
      if (WfUtils.isNotEmpty(notifyValue)) {
        	
            MessageInfo info =new MessageInfo();
            Map<String, Object> cfg=(Map<String, Object>) SerializationUtils
                    .fromJsonString(notifyValue, Map.class);
            
            KDBizEvent event = edContext.getEvent();
            String entityNumber = "";
            List<String> businesskeys = null;
            // notifytype is a comma-separated channel list; the split array decides below whether
            // the email layout or the plain layout is used.
            String  channel=(String) cfg.get("notifytype");//获取通知类型参数
            String[] channelArray=new String[0];
            if(StringUtil.isNotBlank(channel)) {
            	channelArray=channel.split(",");
            }
           
            if (event instanceof EntityEvent) {
               EntityEvent entityEvent = (EntityEvent) event;
               entityNumber = entityEvent.getEntityNumber();//获取异步通知的业务实体编码
               businesskeys = entityEvent.getBusinesskeys();
               // Only the first business key is used for receivers, expressions, the business
               // object and the link, so businesskeys must hold at least one entry.
               String busineseeKey = businesskeys.get(0);
               String receiver = (String) cfg.get("receivervalue");//获取通知接收人配置
               BusinessModelVariableScope bvs = new BusinessModelVariableScope(busineseeKey,
                 entityNumber);
               /**
               * 计算消息接收人
               */
               List<Long> participantList = EventParticipantCalculatorUtil.participantCalculator(receiver,
                 WfUtils.findBusinessObject(busineseeKey, entityNumber),bvs, edContext);
               
               /**
               * 消息titile和content
               */
               String content = (String) cfg.get(CONTENT);
               // If content is not valid JSON the parse throws, and the map then holds the raw
               // content under content and the title from the top-level config instead.
               Map<String, Object> mapData = new HashMap<>();

               try {
               
            	   mapData = (Map<String, Object>) SerializationUtils
            			   .fromJsonString(content, Map.class);
               } catch (Exception e) {
            	   mapData.put(CONTENT, content);
            	   mapData.put(TITLE, (String) cfg.get(TITLE));
               }
               
               // The business object is loaded once and is used only to build the form link in
               // either layout.
               DynamicObject obj
                 = BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber);
               
               // Email layout is chosen only when there are exactly two channels and the second is
               // email: "mcenter,email" splits to length 2 and takes this branch, while "email"
               // alone (length 1) or "mcenter,email,sms" (length 3) fall to the plain layout.
               if (StringUtil.isNotBlank(channel)&&channelArray.length>1&&channelArray[1].equals("email")&&channelArray.length<3) {//邮件内容
            	   String emailTitle = "";
                   String emailContent = "";
                   // Plain title and content are used for email only when both email fields are
                   // absent and the plain content is present; otherwise the email fields are
                   // taken, even if null.
                   if(mapData.get(EMAIL_TITLE) == null
                		   && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) {
   						emailTitle = (String) mapData.get(TITLE);
   						emailContent = (String) mapData.get(CONTENT);
                   }else {
                	   emailTitle = (String) mapData.get(EMAIL_TITLE);
						emailContent = (String) mapData.get(EMAIL_CONTENT);
                   }
                   
                   try {
						emailContent = emailContent.replace(ERRMSG,errorMsg);
					} catch (Exception e) {
						// 内容或错误信息可能为空
					}
						
					// 邮件内容存在变量未解析
					if (emailContent != null && emailContent.contains("{billformUrl}")) {
						
						// The link is computed only when the body still holds {billformUrl} and a
						// URL config is present; otherwise the body keeps the placeholder text.
						String url = (String) cfg.get(URLVALUE);
						if (!StringUtils.isBlank(url) ) {
							// json串转map()
							Map<String, Object> configMap = (Map<String, Object>) SerializationUtils
									.fromJsonString(url, Map.class);
							
							String buildUrlInfo = null;
		                    if (configMap.get(CLASS) != null) {
		                    	 buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);//调用插件执行
		                    } else {
		                    	 buildUrlInfo = WfUtils.buildUrlInfo(obj,bvs,
		                 				configMap, pkId);
		                    }
							
							// The regex replaces the quoted href value that contains {billformUrl}
							// with the computed URL, e.g. <a href="x{billformUrl}y"> becomes <a
							// href="URL">; a {billformUrl} outside an href is not matched.
							log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));
							// 替换<a>标签href中含{billformUrl}的链接
							emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"",String.format("$1\"%s\"",buildUrlInfo));
							log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));
						}
					}
						
					// Expressions are rendered after the error text and link substitution, against
					// the business key, entity number, business scope and request language.
					emailTitle =  ExpressionCalculatorUtil.contentParser(emailTitle,busineseeKey,entityNumber,bvs,lang,false);
					emailContent =  ExpressionCalculatorUtil.contentParser(emailContent,busineseeKey,entityNumber,bvs,lang,false);
					
					info.setTitle(emailTitle);
					info.setContent(emailContent);
				} else {
					// Plain layout: title and content come straight from the parsed map, and the
					// link is attached as separate PC and mobile URLs instead of being written
					// into the body.
					String msgContent = (String) mapData.get(CONTENT);
					String msgTitle = (String) mapData.get(TITLE);
					try {
						msgContent = msgContent.replace(ERRMSG, errorMsg);
					} catch (Exception e) {
						// 内容或错误信息可能为空
					}
					msgTitle = ExpressionCalculatorUtil.contentParser(msgTitle, busineseeKey, entityNumber, bvs, lang,
							false);
					msgContent = ExpressionCalculatorUtil.contentParser(msgContent, busineseeKey, entityNumber, bvs,
							lang, false);

					info.setTitle(msgTitle);
					info.setContent(msgContent);

					String url = (String) cfg.get(URLVALUE);
					if (!StringUtils.isBlank(url)) {
						// json串转map()
						Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url,
								Map.class);

						String buildUrlInfo = null;
						if (configMap.get(CLASS) != null) {
							buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);// 调用插件执行
						} else {
							buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
						}

						info.setContentUrl(buildUrlInfo);
						info.setMobContentUrl(buildUrlInfo);
					}

				 }
               
               // A null channel defaults to the message center; otherwise the whole channel
               // string, commas included, is passed on as the notify type.
               if(channel== null) {
               	 info.setNotifyType("mcenter");
               }else {
               	 info.setNotifyType(channel);	
               }
               info.setType("message");
               info.setTag(ResManager.loadKDString("业务事件中心","AbstractJobHandler_1","bos-wf-engine",new Object[0]));
               // Receivers are copied into a fresh list before being set on the message.
               List<Long> users =new ArrayList<>();
               users.addAll(participantList);
               info.setUserIds(users);
           }else {//自定义事件
                 // 通过源任务记录的配置恢复运行环境
                 Long srcJobId=job.getSrcJobId();
                 // Custom events have no business object, so the variable scope is rebuilt from
                 // the json entry of the source job's restored payload.
                 EvtJobEntity srcJob = Context.getCommandContext()
                          .getEvtJobEntityManager().findById(srcJobId);
                 String configuration = srcJob.getJobHandlerConfiguration();

                 Map<String, Object> payload = restoreContext(configuration);
                 
                 String json = (String) payload.get("json");
                 
                 // This branch stores the language as a transient variable of the scope, since its
                 // contentParser calls take no language argument.
                 VariableScope vs = new EventModelVariableScope(json);
              // 获取登录语言
                 vs.setTransientVariable("lang",lang);
           /**
            * 消息接收人数据，调用计算参与者逻辑统一计算接收者
            */
          String receiver = (String) cfg.get("receivervalue");//获取通知接收人配置
           // Receivers are computed with no business object, only from the restored scope and the
           // dispatch context.
           List<Long> participantList = EventParticipantCalculatorUtil.participantCalculator(receiver,null,
             vs, edContext);
           /**
            * 消息titile和content
            */
           String content = (String) cfg.get(CONTENT);
           Map<String, Object> mapData = new HashMap<>();

           try {
        	   mapData = (Map<String, Object>) SerializationUtils
        			   .fromJsonString(content, Map.class);
           } catch (Exception e) {
        	   mapData.put(CONTENT, content);
        	   mapData.put(TITLE, (String) cfg.get(TITLE));
           }

           // Same two-channel email test and title fallback as the entity branch; the difference
           // is that links are built with no business object and expressions are rendered against
           // the restored scope only.
           if (StringUtil.isNotBlank(channel)&&channelArray.length>1&&channelArray[1].equals("email")&&channelArray.length<3) {//邮件内容
        	   String emailTitle = "";
               String emailContent = "";
               if(mapData.get(EMAIL_TITLE) == null
            		   && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) {
						emailTitle = (String) mapData.get(TITLE);
						emailContent = (String) mapData.get(CONTENT);
               }else {
            	   emailTitle = (String) mapData.get(EMAIL_TITLE);
						emailContent = (String) mapData.get(EMAIL_CONTENT);
               }
               
               try {
					emailContent = emailContent.replace(ERRMSG,errorMsg);
				} catch (Exception e) {
					// 内容或错误信息可能为空
				}
				if (emailContent != null && emailContent.contains("{billformUrl}")) {
					// 邮件内容存在变量未解析
					
					String url = (String) cfg.get(URLVALUE);
					if (!StringUtils.isBlank(url) ) {
						// json串转map()
						Map<String, Object> configMap = (Map<String, Object>) SerializationUtils
								.fromJsonString(url, Map.class);
						
						String buildUrlInfo = null;
	                    if (configMap.get(CLASS) != null) {
	                    	 buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);//调用插件执行
	                    } else {
	                    	 buildUrlInfo = WfUtils.buildUrlInfo(null, vs,configMap, pkId);
	                    }
						
						log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));
						// 替换<a>标签href中含{billformUrl}的链接
						emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"",String.format("$1\"%s\"",buildUrlInfo));
						log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));
					}
				}
					
				emailTitle =  ExpressionCalculatorUtil.contentParser(emailTitle,null,vs,false);
				emailContent =  ExpressionCalculatorUtil.contentParser(emailContent,null,vs,false);
				
				info.setTitle(emailTitle);
				info.setContent(emailContent);
			} else {
				String msgContent = (String) mapData.get(CONTENT);
				String msgTitle = (String) mapData.get(TITLE);
				
				try {
					msgContent = msgContent.replace(ERRMSG, errorMsg);
				} catch (Exception e) {
					// 内容或错误信息可能为空
				}

				msgTitle = ExpressionCalculatorUtil.contentParser(msgTitle, null, vs, false);
				msgContent = ExpressionCalculatorUtil.contentParser(msgContent, null, vs, false);

				info.setTitle(msgTitle);
				info.setContent(msgContent);

				String url = (String) cfg.get(URLVALUE);
				if (!StringUtils.isBlank(url)) {
					// json串转map()
					Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url,
							Map.class);

					String buildUrlInfo = null;
					if (configMap.get(CLASS) != null) {
						buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);// 调用插件执行
					} else {
						buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
					}

					info.setContentUrl(buildUrlInfo);
					info.setMobContentUrl(buildUrlInfo);

				}
			}
           
           if(channel== null) {
          	info.setNotifyType("mcenter");
          }else {
          	info.setNotifyType(channel);	
          }
          info.setType("message");
          info.setTag(ResManager.loadKDString("业务事件中心","AbstractJobHandler_1","bos-wf-engine",new Object[0]));
          List<Long> users =new ArrayList<>();
          users.addAll(participantList);
          info.setUserIds(users);
           
           }
            // Timestamps before and after the send are logged so that the duration of the message
            // center call can be read from the log.
            long beginSendMessage=System.currentTimeMillis();
            log.info(String.format("sendErrorMsg调用发送消息接口：%s",beginSendMessage));
            MessageCenterServiceHelper.sendMessage(info);
            long endSendMessage=System.currentTimeMillis();
            log.info(String.format("sendErrorMsg发送消息接口调用完成：%s",endSendMessage));
            
        }
    }

    /**
     * 调用插件服务
     * 
     * @param className
     * @param methodName
     * @param params
     */
    public void invokeMethod(String className,String methodName,Object[] params) {
        // Class loading runs outside the try, so a failure there propagates without the
        // KDException wrapping below.
        Class<?> cls=ReflectUtil.loadClassForEvent(className);
        try {
            // The class needs a no-argument constructor; it is made accessible so a non-public one
            // also works, and a new instance is created on every call.
            Constructor<?> cst=cls.getDeclaredConstructor();
            cst.setAccessible(true);
            // MethodUtils picks the target method by name and by the runtime types of params.
            MethodUtils.invokeMethod(cst.newInstance(),methodName, params);

        } catch (Exception e) { //NOSONAR
            // Any failure here, including one thrown inside the invoked method, is rethrown as a
            // KDException carrying the plugin service error code, the message and the stack trace.
            throw new KDException(e, new ErrorCode("bos.wf.Event.pluginService.error",
                    e.getMessage()), WfUtils.getExceptionStacktrace(e),e);
        }
    }
}
