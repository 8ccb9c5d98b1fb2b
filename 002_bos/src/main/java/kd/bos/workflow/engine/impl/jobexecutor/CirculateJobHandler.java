/*
 * Creates automatic circulation records for a user task when its job fires. It resolves the user
 * task from the BPMN model for the job's element, reads the task id, an optional localized message
 * map and a list of user ids from the payload, logs what it received and hands everything to the
 * task helper's taskAutoCirculate. It does not check whether the execution still exists before
 * doing so.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 自动传阅定时器处理器
 *
 */
public class CirculateJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-circulate";

    /**
     * The constants after TYPE are the payload keys read in execute.
     */
    public static final String CIRCULATIONMSG = "circulationMsg";

    public static final String TASKID = "taskId";

    public static final String USERIDS = "userIds";

    /**
     * This instance logger records the received parameters, while the null-job error goes to the
     * inherited log.
     */
    private Log logger = LogFactory.getLog(this.getClass().getName());

    @Override
    public String getType() {
        return TYPE;
    }

    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // A null job is logged and skipped, since its definition, instance and element ids are
        // needed to find the user task.
        if (job == null) {
            log.error("发送自动传阅消息前参数Job为null");
            return;
        }
        ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
        // The job's element must be a UserTask, or the cast fails.
        UserTask userTask = (UserTask) bpmnModel.getFlowElement(job.getElementId());

        Map<String, Object> payload = this.restoreContext(configuration);
        Long taskId = (Long) payload.get(TASKID);
        ILocaleString suggestion = null;
        Object circulationMsg = payload.get(CIRCULATIONMSG);
        if (circulationMsg != null) {
            // The message map is turned into a LocaleString; without it the suggestion stays null
            // and is passed on as null.
            suggestion = LocaleString.fromMap((Map<String, String>) circulationMsg);
        }
        List<Long> userIds = new ArrayList<Long>();
        List<Object> uIds = (List<Object>) payload.get(USERIDS);
        // A null or empty id list leaves userIds empty, and the empty list is still handed to the
        // task helper.
        if (CollectionUtil.isNotEmpty(uIds)) {
            for (Object o : uIds) {
                // Ids go through their string form, so 7 and "7" both give 7L.
                userIds.add(Long.valueOf(o.toString()));
            }
        }
        
        logger.info(String.format("异步处理已接收并处理自动传阅参数：userTask：%s，taskId：%s，userIds：%s，suggestion：%s", userTask, taskId, userIds, suggestion));
        // 按userIds生成自动传阅
        processEngineConfigurationImpl.getTaskHelper().taskAutoCirculate(commandContext, userTask, execution, taskId, userIds, suggestion);
    }
}
