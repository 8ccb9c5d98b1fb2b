/*
 * The engine's entry points for to-dos and messages. Each to-do call works from a task id or task,
 * and the delete, deal and send calls let the caller choose recipients, checking and async
 * behaviour. getMessageServiceConfigs lists the enabled channels the handlers are built from.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;

import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 流程引擎的消息服务：在命令上下文中为任务生成待办、删除待办、发送消息
 */
public interface MessageService {

    void createToDo(Long taskId);

    void createCoordinateToDo(Long taskId, List<Long> userIds);

    void createTransferToDo(Long taskId, List<Long> userIds);

    void deleteToDo(Long taskId, List<Long> userIds);

    /**
     * The shown implementation forwards this to the four-argument form with async set to true.
     */
    void deleteToDo(Long taskId, List<Long> userIds, boolean check);

    void deleteToDo(Long taskId, List<Long> userIds, boolean check, boolean async);

    void deleteDealToDoAndCreateToDo(Long taskId);

    /** 处理人处理了任务：各渠道上该处理人的待办改为已办 */
    void dealToDo(TaskInfo task, Long userId);

    /** 处理人批量处理了任务；async 为 false 时能同步的渠道当即处理 */
    void dealToDo(List<TaskEntity> tasks, Long userId, boolean async);

    /**
     * Clears the records that channels keep for one process instance.
     */
    void deleteProcessIntacne(Long processInstanceId);

    void sendMessage(MessageContext ctx, MessageInfo info);

    void sendMessageForNode(DelegateExecution execution, String activityId, List<MessageSendModel> models, String sendEvt);

    /**
     * One config per enabled channel row.
     */
    List<MessageServiceConfig> getMessageServiceConfigs();
}
