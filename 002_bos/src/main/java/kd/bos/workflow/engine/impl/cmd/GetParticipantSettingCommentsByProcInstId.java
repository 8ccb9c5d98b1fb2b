/*
 * Loads the comment-type records of a process instance. For comments on user-task nodes, it
 * rewrites the displayed user name to combine the assignor and the assignee. The instance's main
 * process model shows which activities are user tasks. Each task's participant display info and a
 * global display setting decide where the names come from: from participant history and the stored
 * formatter, or from the raw values on the comment. The global setting is read at most once per
 * command instance and then cached.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetParticipantSettingCommentsByProcInstId implements Command<List<CommentEntity>> , Serializable {

    private static final long serialVersionUID = 1L;
    protected Long procInstId;
    /**
     * Default field list and sort order; each is replaced only by a non-empty constructor
     * argument.
     */
    protected String fields = "id,type,userId,taskId,processInstanceId,activityId,message,resultNumber,resultName,time,assignee,decisionType,groupId,backToBack,usernameformatter,ownerid,assignorname";
    protected String sort = "id asc";
    /**
     * Stays null until isDisplaySetting first reads the global configuration and caches it here.
     */
    private Boolean isDisplaySetting = null;

    public GetParticipantSettingCommentsByProcInstId(Long procInstId, String fields, String sort) {
        this.procInstId = procInstId;
        if (WfUtils.isNotEmpty(fields)) {
            this.fields = fields;
        }
        if (WfUtils.isNotEmpty(sort)) {
            this.sort = sort;
        }
        
        // The check runs after the fields are assigned, but a null id still makes construction
        // fail.
        if (procInstId == null) {
            throw new WFIllegalArgumentException("procInstId is null");
        }
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", procInstId),
            new QFilter("type", "=", "comment") };
        List<CommentEntity> commentEntityList = commandContext.getCommentEntityManager().findByQueryFilters(filters, fields, sort);
        // Activities are looked up in the main process only. Comments whose activity is not a
        // UserTask there are returned unchanged.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        for (CommentEntity commentEntity : commentEntityList) {
            FlowElement element = process.getFlowElement(commentEntity.getActivityId());
            if (element instanceof UserTask) {
                Long ownerId = commentEntity.getOwnerId();
                Long taskId = commentEntity.getTaskId();
                // Default names: the assignee is the comment's stored formatter, and the assignor
                // comes from ParticipantHelper using the stored assignor name and a formatter
                // looked up for the owner and task.
                ILocaleString assignee = commentEntity.getUserNameFormatter(); 
                ILocaleString userNameFormatter = ParticipantHelper.getUserNameFormatByHiIdent(commandContext, ownerId, taskId);
                ILocaleString assignorName = ParticipantHelper.getUserName(commentEntity.getAssignorName(), userNameFormatter);
                String displayInfo = null;
                if (element instanceof UserTask) {
                    UserTask userTask = (UserTask) element;
                    if (userTask.getParticipant() != null) {
                        displayInfo = userTask.getParticipant().getDisplayInfo();
                    }
                }
                
                // When the global setting is off and the task has no participant display info,
                // both names fall back to the raw assignee and assignor stored on the comment.
                if (!(isDisplaySetting()) && (WfUtils.isEmpty(displayInfo))) {
                    assignee = commentEntity.getTaskAssignee();
                    assignorName = commentEntity.getAssignorName();
                }
                // The name is rewritten only when owner, assignor and assignee are all present.
                // The text that TaskDelegateUtil builds in "replace" mode becomes the comment's
                // new user name formatter.
                if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName) && !WfUtils.isEmpty(assignee)) {
                    String delegateAssigneeName = TaskDelegateUtil.getDelegateAssigneeName(assignorName.toString(),
                        assignee.toString(), "replace");
                    commentEntity.setUserNameFormatter(new LocaleString(delegateAssigneeName));
                } 
            }
            
        }
        
        return commentEntityList;
        
    }
    
    /**
     * Reads WfConfigurationUtil.isDisplaySetting on the first call and reuses that value for every
     * later comment handled by this instance.
     */
    protected boolean isDisplaySetting() {
        if (isDisplaySetting == null) {
            isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        }
        
        return isDisplaySetting;
    }
    
}
