/*
 * Computes the current activities of a process instance and stores them on the process instance
 * entity, as the concrete value for the concurrent update handler. calculateValue collects the
 * active child executions and serializes their element ids and per-language names to JSON.
 * insertToDB parses that JSON back, sets activity id and name on the process instance and saves it
 * through the execution entity manager. An empty result is never written, so the instance then
 * keeps its previous activity.
 */
package kd.bos.workflow.util.concurrent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.util.concurrent.pojo.ActivityIdAndNameInfo;

/**
 * 该类负责当前节点的并发更新
 *
 */
public class ActivityNameUpdater extends AbstractConcurrentInfoHandler {


    private static Log logger = LogFactory.getLog(ActivityNameUpdater.class);
    public ActivityNameUpdater(String cacheInfo,ExecutionEntity execution) {
        super(cacheInfo,execution);
    }

    /**
     * 计算当前值，并且生成缓存信息
     * 流程实例使用
     * @param commandContext
     * @return
     */
    @Override
    public String calculateValue(CommandContext commandContext) {
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        Long procinstId = execution.getProcessInstanceId();
        List<ExecutionEntity> execEntityList = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
        // Keyed by element id, so several executions at the same element give one entry, the last
        // one read winning.
        Map<String, ILocaleString> actNames = new HashMap<>(execEntityList.size());
        for (ExecutionEntity exec : execEntityList) {
            // Scope executions, inactive or deleted executions, executions without a current
            // element, boundary events and executions without an activity name are left out.
            if (!exec.isScope() && exec.isActive() && !exec.isDeleted()) {
                FlowElement ele = exec.getCurrentFlowElement();
                if (exec.getCurrentFlowElement() != null &&
                        !(exec.getCurrentFlowElement() instanceof BoundaryEvent) &&
                        WfUtils.isNotEmpty(exec.getActivityName())) {
                    String eleId = ele.getId();
                    actNames.put(eleId, exec.getActivityName());
                }
            }
        }
        //save process current activity
        if(actNames.isEmpty()){
            // An empty string is skipped by the base class's queue and ignored by insertToDB.
            return "";
        }

        logger.info(String.format("当前实例信息%s",SerializationUtils.toJsonString(actNames)));

        LocaleString activityName;
        activityName = new LocaleString();

        for (Map.Entry<String,ILocaleString> entry : actNames.entrySet()){
            ILocaleString name = entry.getValue();

            for(Map.Entry<String,String> langEntry : name.entrySet()){

                String lang = langEntry.getKey();
                String v = langEntry.getValue();

                String countName = activityName.get(lang);
                // Names are merged per language and joined by commas: element A with en "Approve"
                // and element B with en "Review" give en "Approve,Review", in the map's iteration
                // order.
                activityName.put(lang,WfUtils.isEmpty(countName)? v : String.format("%s,%s" ,countName , v));
            }

        }
        ActivityIdAndNameInfo info = new ActivityIdAndNameInfo();
        // Ids come from the same unchanged map, so their order matches the order in which the
        // names were joined.
        info.setActivityIds(WfUtils.listToString(actNames.keySet(), ","));
        info.setActivityNames(activityName);

        logger.info("计算出的当前节点为"+info);
        return SerializationUtils.toJsonString(info);
    }

    /**
     * 将缓存值执行数据库更新
     *
     * @param value
     * @param commandContext
     */
    @Override
    public void insertToDB(String value, CommandContext commandContext) {
        ExecutionEntity procinst = execution.getProcessInstance();
        // Nothing is written for an empty value or when the execution has no process instance.
        if(WfUtils.isNotEmpty(value) && procinst != null){
            // 进行更新
            ActivityIdAndNameInfo info = SerializationUtils.fromJsonString(value,ActivityIdAndNameInfo.class);

            procinst.setActivityId(info.getActivityIds());
            procinst.setActivityName(info.getActivityNames());

            logger.info(String.format("流程[%s]更新当前节点为%s",procinst.getId(),info));
            // The update is saved through the command context's entity manager, inside the new
            // transaction opened by the base class.
            commandContext.getExecutionEntityManager().update(procinst);
        }
    }
}
