/*
 * Runs a configured business operation on a target entity's records when a custom event job fires.
 * execute restores the dispatch context, builds an event log, parses the subscription config into
 * a parameter map and passes it to executeCustomOpertaion. That method reads business keys from
 * the source job's event JSON, narrows them by primary key and an optional saved filter, and loads
 * the matching records. It then runs the operation on them through invokeOperation. Messages from
 * every step collect in one StringBuilder, which the finally block in execute logs and, when a log
 * entity exists, saves.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

public class ExeCustomEvtOperationJobHandler extends AbstractEventServiceJobHandler
{

  private static Log log = LogFactory.getLog(ExeCustomEvtOperationJobHandler.class);

  /**
   * Job type string returned by getType.
   */
  public static final String TYPE = "customevent-execute-operation";

  /**
   * Key in the subscription config map whose value is the target entity id; it is turned into an
   * entity number with MetadataDao.getNumberById.
   */
  public static final String TARGETENTITY = "targetentity";

  public static final String OPERATION = "operation";

  /**
   * Key whose optional value is a serialized FilterCondition built against the target entity's
   * metadata.
   */
  public static final String FILTERGRIDAP = "filtergridap";

  public String getType()
  {
    return TYPE;
  }

  public String getName()
  {
    return "execute custom event operation service";
  }

  @SuppressWarnings("unchecked")
  @Override
  public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
      CommandContext commandContext)
  {
    long begin = System.currentTimeMillis();
    log.info(String.format("执行ExeCustomEvtOperationJobHandler：%s", begin));

    // Collects progress and error text in order; the finally block writes it to the log and to the
    // event log entity.
    StringBuilder sb = new StringBuilder();
    sb.append(ResManager.loadKDString("开始执行自定义事件调用苍穹操作服务！",
        "ExeCustomEvtOperationJobHandler_0", "bos-wf-engine"));

    // Restored before the try so the catch block can pass edContext to formatExecptionMsg and
    // sendEventErrorMsg.
    EventDispatchContext edContext = this.restoreEventContext(configuration);

    EventLogEntity evtLog = null;
    try
    {
      if (WfUtils.isNotEmpty(configuration))
      {
        this.changeContext(configuration, edContext);
      }

      // If anything before this line throws, evtLog stays null and the finally block saves no
      // event log.
      evtLog = this.buildEventLog(edContext, job);
      String config = edContext.getSubscriptionConfig();
      // The subscription config JSON becomes a map read through the TARGETENTITY, OPERATION and
      // FILTERGRIDAP keys.
      Map<String, Object> serviceParams =
          (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
      // 执行操作
      executeCustomOpertaion(serviceParams, sb, job);
    } catch (Exception e)
    {
      sb.append(ResManager.loadKDString("事件【发送信息", "ExeCustomEvtOperationJobHandler_5",
          "bos-wf-engine"));
      sb.append(job.getId());
      sb.append(ResManager.loadKDString("】执行失败，原因：", "ExeCustomEvtOperationJobHandler_6",
          "bos-wf-engine"));

      sb.append(e.getMessage());
      String errorMsg = this.formatExecptionMsg(job, edContext, e);
      // Sending the error message has its own try, so a send failure is only appended to sb and
      // does not replace the original exception.
      try
      {
        this.sendEventErrorMsg(edContext, errorMsg, job);
      } catch (Exception se)
      {
        sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：",
            "ExeCustomEvtOperationJobHandler_7", "bos-wf-engine"))
            .append(WfUtils.getExceptionStacktrace(se));
      }

      // Rethrows the original exception so the caller sees the job fail; the finally block still
      // runs first and saves the log.
      throw e;
    } finally
    {
      long end = System.currentTimeMillis();
      log.info(String.format("EventSendMsgJobHandler执行完毕：%s", end));

      sb.append(ResManager.loadKDString("执行执行自定义事件调用苍穹操作服务耗时：",
          "ExeCustomEvtOperationJobHandler_8", "bos-wf-engine")).append(end - begin).append("ms。");

      log.info(sb.toString());

      if (evtLog != null)
      {
        evtLog.setContent(sb.toString());
        EvtLogUtils.saveEvtLog(evtLog);
      }
    }
  }

  /**
   * 执行实体操作
   */
  private static OperationResult invokeOperation(String entityNumber, String operation, List<?> ids)
  {
    // The flags go to executeOperate as string variables, and the ids are passed as an Object
    // array of string keys.
    OperateOption options = OperateOption.create();
    options.setVariableValue("ishasright", String.valueOf(true));
    options.setVariableValue("isStrict", "false");
    options.setVariableValue("ignoreValidation", "true");
    return OperationServiceHelper.executeOperate(operation, entityNumber, ids.toArray(), options);
  }

  /**
   * 根据事件源的业务主键，对目标实体执行配置的操作
   */
  public static void executeCustomOpertaion(Map<String, Object> serviceParams, StringBuilder sb,
      EvtJobEntity job)
  {
    String targetEntityId = (String) serviceParams.get(TARGETENTITY); // 待执行操作实体id
    String operation = (String) serviceParams.get(OPERATION); // 操作编码

    // Both the entity id and the operation code are required; if either is empty, only a
    // parameter-error message is appended and nothing runs.
    if (WfUtils.isNotEmpty(targetEntityId) && WfUtils.isNotEmpty(operation))
    {
      // 获取目标实体编码
      String targetEntityNumber = MetadataDao.getNumberById(targetEntityId);
      // 获取事件源
      String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
      List<String> pks = new ArrayList<>();
      if (WfUtils.isNotEmpty(json))
      {
        JSONObject jobj = JSON.parseObject(json);
        String businesskeys = jobj.getString("businesskey");
        // 多个用逗号隔开
        if (WfUtils.isNotEmpty(businesskeys))
        {
          // Example: "1001,,1002" splits into "1001", "" and "1002"; the empty part is skipped,
          // leaving two keys. A value with no comma is added whole.
          if (businesskeys.contains(","))
          {
            String[] pk = businesskeys.split("\\,");
            for (String p : pk)
            {
              if (WfUtils.isNotEmpty(p))
              {
                pks.add(p);
              }
            }
          } else
          {
            pks.add(businesskeys);
          }
        }
      }
      // With no keys the method appends a message and returns without throwing, so execute
      // finishes normally.
      if (pks.isEmpty())
      {
        sb.append(ResManager.loadKDString("找不到要执行的操作的实体pk！",
            "ExeCustomEvtOperationJobHandler_1", "bos-wf-engine"));
        return;
      }

      QFilter filter = null;
      String filterJson = (String) serviceParams.get(FILTERGRIDAP);
      if (WfUtils.isNotEmpty(filterJson))
      {
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(
            EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
        // buildFilter(false) must run before getQFilter reads the built filter.
        filterBuilder.buildFilter(false);
        filter = filterBuilder.getQFilter();
      }

      // 验证pk类型
      ISimpleProperty prop =
          EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
      QFilter pkFilter = null;
      // For a Long primary key each string key goes through Long.valueOf, so a non-numeric key
      // throws NumberFormatException into execute's catch. Other key types are matched as strings.
      if (prop instanceof LongProp)
      {
        List<Object> bpks = new ArrayList<>(pks.size());
        for (String itm : pks)
        {
          bpks.add(Long.valueOf(itm));
        }
        pkFilter = new QFilter("id", "in", bpks);
      } else
      {
        pkFilter = new QFilter("id", "in", pks);
      }

      // When a saved condition exists, it is combined with the key filter through and.
      if (filter != null)
      {
        pkFilter.and(filter);
      }

      // 按过滤器加载目标实体数据
      DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id",
          new QFilter[] {pkFilter});

      List<String> targetBusinesskes = new ArrayList<>(targetObjs.length);
      for (int k = 0; k < targetObjs.length; k++)
      {
        // Primary key values go back to strings, e.g. Long 1001 becomes "1001".
        targetBusinesskes.add(String.valueOf(targetObjs[k].getPkValue()));
      }

      // Every key was filtered out or not found: the same not-found message is appended and the
      // method returns without error.
      if (targetBusinesskes.isEmpty())
      {
        sb.append(ResManager.loadKDString("找不到要执行的操作的实体pk！",
            "ExeCustomEvtOperationJobHandler_1", "bos-wf-engine"));
        return;
      }

      long beginInvokeOperation = System.currentTimeMillis();
      log.info(String.format("调用操作：%s", beginInvokeOperation));
      // 调动操作
      OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes);
      long endInvokeOperation = System.currentTimeMillis();
      log.info(String.format("操作调用完成：%s", endInvokeOperation));

      sb.append(ResManager.loadKDString("调用操作耗时", "ExeCustomEvtOperationJobHandler_9",
          "bos-wf-engine")).append(endInvokeOperation - beginInvokeOperation);

      // 解析操作执行结果
      if (ret != null && targetBusinesskes.size() != ret.getSuccessPkIds().size())
      {
        StringBuilder ssb = new StringBuilder();
        sb.append(ret.getMessage());
        List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
        if (errs != null && !errs.isEmpty())
        {
          for (IOperateInfo info : errs)
          {
            // Each error or validation entry adds a line of the form title:message.
            ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
          }
        }
        sb.append(ResManager.loadKDString("执行失败！错误信息【/r/n",
            "ExeCustomEvtOperationJobHandler_2", "bos-wf-engine")).append(ssb).append("\r\n】");
        // The exception carries the joined error text and the OperationResult; execute's catch
        // logs it, sends the error message and rethrows it.
        WFBizOperationException bizErr = new WFBizOperationException(null,
            WFErrorCode.businessBizOperationError(), ssb.toString());

        bizErr.setOperationResult(ret);
        throw bizErr;
      } else
      {
        sb.append(ResManager.loadKDString("执行成功！", "ExeCustomEvtOperationJobHandler_3",
            "bos-wf-engine"));
      }

    } else
    {
      sb.append(ResManager.loadKDString("参数异常，找不到实体编码或者操作！",
          "ExeCustomEvtOperationJobHandler_4", "bos-wf-engine"));
    }
  }

}
