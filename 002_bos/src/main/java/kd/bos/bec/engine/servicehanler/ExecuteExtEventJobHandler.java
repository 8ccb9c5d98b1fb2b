/*
 * Runs a custom event service whose implementation class name is stored in an evt_service record.
 * execute first handles the event line transfer, then restores the dispatch context and builds the
 * event log. It loads the service by the context's service id and calls the implementation's
 * execute method with the event and subscription config. Messages collect in one StringBuilder
 * that the finally block logs and saves. On failure an error message is sent and the exception is
 * rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ExecuteExtEventJobHandler extends AbstractEventServiceJobHandler
{

  /**
   * Job type string returned by getType.
   */
  public static final String TYPE = "execute-ext-event";

  public String getType()
  {
    return TYPE;
  }

  public String getName()
  {
    return "execute ext event";
  }

  @Override
  public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
      CommandContext commandContext)
  {
    long begin = System.currentTimeMillis();
    log.info(String.format("执行ExecuteExtEventJobHandler：%s", begin));
    StringBuilder sb = new StringBuilder();
    // Starts empty so the catch message can still be built when loading the service fails or is
    // never reached.
    String serviceName = "";
    // 记录运行日志
    EventLogEntity evtLog = null;
    // Restored before the try so the catch block can use edContext for the error message.
    EventDispatchContext edContext = this.restoreEventContext(configuration);

    try
    {
      // 处理事件线路转移
      this.transferEvtLine(job, commandContext, sb);

      // 恢复调度上下文
      if (WfUtils.isNotEmpty(configuration))
      {
        this.changeContext(configuration, edContext);
      }

      sb.append(ResManager.loadKDString("开始执行自定义服务：", "ExecuteExtEventJobHandler_2",
          "bos-wf-engine"));
      // 获取日志对象
      evtLog = this.buildEventLog(edContext, job);
      // 加载服务定义
      Long serviceId = edContext.getServiceId();
      // The record's name and implementation fields give the display name for error text and the
      // class to call.
      DynamicObject service = BusinessDataServiceHelper.loadSingle(serviceId, "evt_service");
      serviceName = service.getString("name");
      String implClass = service.getString("implementation");

      sb.append(ResManager.loadKDString("服务的实现类：", "ExecuteExtEventJobHandler_3", "bos-wf-engine"))
          .append(implClass)
          .append(ResManager.loadKDString("，开始执行", "ExecuteExtEventJobHandler_4", "bos-wf-engine"));
      long beginInvokeMethod = System.currentTimeMillis();
      log.info(String.format("执行实现类：%s", beginInvokeMethod));
      // The class name and method name "execute" go to invokeMethod with two arguments, the event
      // and the subscription config, in that order.
      this.invokeMethod(implClass, "execute",
          new Object[] {edContext.getEvent(), edContext.getSubscriptionConfig()});
      long endInvokeMethod = System.currentTimeMillis();
      log.info(String.format("实现类执行完成：%s", endInvokeMethod));
      sb.append(ResManager.loadKDString("执行成功！！！", "ExecuteExtEventJobHandler_5", "bos-wf-engine"));

      sb.append(ResManager.loadKDString("实现类执行耗时", "ExecuteExtEventJobHandler_7",
          "bos-wf-engine")).append(endInvokeMethod - beginInvokeMethod);

    } catch (Exception e)
    {
      sb.append(
          ResManager.loadKDString("事件【自定义事件：" + serviceName, "ExecuteExtEventJobHandler_0", "bos-wf-engine"));
      sb.append(job.getId())
          .append(ResManager.loadKDString("】执行失败，原因：", "ExecuteExtEventJobHandler_1", "bos-wf-engine"));
      // The full stack trace is appended here.
      sb.append(WfUtils.getExceptionStacktrace(e));
      String errorMsg = this.formatExecptionMsg(job, edContext, e);
      try
      {
        // A failure to send is recorded in sb instead of masking the original exception.
        this.sendEventErrorMsg(edContext, errorMsg, job);
      } catch (Exception se)
      {
        sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "ExecuteExtEventJobHandler_6",
            "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(se));
      }

      // Rethrows so the caller sees the failure; the finally block still logs and saves the
      // collected text.
      throw e;
    } finally
    {
      long end = System.currentTimeMillis();
      log.info(String.format("ExecuteExtEventJobHandler执行完毕：%s", end));
      sb.append(ResManager.loadKDString("执行自定义服务耗时：", "ExecuteExtEventJobHandler_8", "bos-wf-engine"))
          .append(end - begin).append("ms。");
      log.info(sb.toString());

      // Null when the failure happened before buildEventLog, in which case only the log output
      // remains.
      if (evtLog != null)
      {
        evtLog.setContent(sb.toString());
        EvtLogUtils.saveEvtLog(evtLog);
      }
    }
  }
}
