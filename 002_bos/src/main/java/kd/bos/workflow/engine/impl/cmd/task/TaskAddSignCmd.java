/*
 * Entry point for adding signers to a task. It checks the request locally, then loads the task to
 * get its process instance. It hands off to TaskAddSignAfterCmd or TaskAddSignBeforeCmd by sign
 * type, then runs ResumeDelegateTasksCmd for the same task. Validation failures come back as
 * localized message strings rather than exceptions; otherwise the sub-command's result string is
 * returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskAddSignCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;

    // 加签信息
    private AddSignInfo addSignInfo = new AddSignInfo();
    
    public TaskAddSignCmd(Long taskId, AddSignInfo addSignInfo) {
        this.taskId = taskId;
        this.addSignInfo = addSignInfo;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // Local checks run before any lookup; a non-null message ends the call before the task is
        // loaded.
        String result = validate();
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        Long processInstanceId = task.getProcessInstanceId();
        // validate has already limited the type to these two values, so exactly one branch runs.
        String addSignType = addSignInfo.getAddSignType();
        if ("addsignafter".equals(addSignType)) {
            result = new TaskAddSignAfterCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
        } else if ("addsignbefore".equals(addSignType)) {
            result = new TaskAddSignBeforeCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
        }
        // 恢复转批关联任务
        new ResumeDelegateTasksCmd(taskId).execute(commandContext);
        return result;
    }

    private String validate() {
        if (WfUtils.isEmpty(taskId)) {
            return ResManager.loadKDString("该任务id不能为空，请验证！", "TaskAddSignCmd_0", "bos-wf-engine", new Object[0]);
        }
        if (addSignInfo == null) {
            return ResManager.loadKDString("加签实体不能为空，请验证！", "TaskAddSignCmd_1", "bos-wf-engine", new Object[0]);
        }
        // A note is required in the request's own language, e.g. a user working in zh_CN must
        // supply a zh_CN entry; other languages may be absent.
        Map<String, String> addSingMsg = addSignInfo.getAddSingMsg();
        if (addSingMsg == null || addSingMsg.isEmpty()
            || addSingMsg.get(RequestContext.get().getLang().toString()) == null) {
            return ResManager.loadKDString("加签说明不对，请验证！", "TaskAddSignCmd_2", "bos-wf-engine", new Object[0]);
        }
        String addSignType = addSignInfo.getAddSignType();
        if (WfUtils.isEmpty(addSignType)
            || !"addsignafter".equals(addSignType) && !"addsignbefore".equals(addSignType)) {
            return ResManager.loadKDString("加签方式不对,请验证！", "TaskAddSignCmd_3", "bos-wf-engine", new Object[0]);
        }
        List<Long> userIds = addSignInfo.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return ResManager.loadKDString("加签人员不能为空，请验证！", "TaskAddSignCmd_4", "bos-wf-engine", new Object[0]);
        }
        String addSignDealType = addSignInfo.getAddSignDealType();
        // validateAddSignDealType returns true for any value outside one, anyone, seq and yzj, so
        // true here means the deal type is rejected.
        if (WfUtils.isEmpty(addSignDealType) || validateAddSignDealType(addSignDealType)) {
            return ResManager.loadKDString("加签处理方式不对，请验证！", "TaskAddSignCmd_5", "bos-wf-engine", new Object[0]);
        }
        String yzjType = addSignInfo.getYzjType();
        // Only deal type yzj needs a review mode, which must be passByOne or oneVoteVeto; other
        // deal types ignore yzjType.
        if ("yzj".equals(addSignDealType) && (WfUtils.isEmpty(yzjType) || !"passByOne".equals(yzjType) && !"oneVoteVeto".equals(yzjType))) {
            return ResManager.loadKDString("会审模式不对，请验证！", "TaskAddSignCmd_6", "bos-wf-engine", new Object[0]);
        }
        // null signals that every check passed.
        return null;
    }
    
    private boolean validateAddSignDealType(String addSignDealType) {
        if (!"one".equals(addSignDealType)
            && !"anyone".equals(addSignDealType)
            && !"seq".equals(addSignDealType)
            && !"yzj".equals(addSignDealType)) {
            return true;
        }
        return false;

    }
}
