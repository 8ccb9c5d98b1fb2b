/*
 * Withdraws a delegation from one task, and only when the current user is the owner of that
 * delegated task. It deletes the trustees' participant identity links, removes them from the
 * task's in-memory link list, and clears each trustee's delegate-rule relation. It restores the
 * owner's own participant links, in both runtime and history, by clearing the trust names and
 * making them visible again. When the task has a parent, it rewrites the parent's team-member name
 * variables so that the combined "owner + trustee" text becomes the owner name alone. Last, it
 * deletes the trustees' to-do messages.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 收回委托的待办：删除受托人待办并恢复委托人待办。
 */
public class ResumeDelegateTasksCmd implements Command<Void>, Serializable  {

    private static final long serialVersionUID = 2773244749404519177L;
	/**
	 * Id of the task whose delegation is withdrawn; it is passed unchanged to resumeDelegateTasks.
	 */
	private Long taskId;
    
    public ResumeDelegateTasksCmd(Long taskId) {
        this.taskId = taskId;
    }
    
    /**
     * Always returns null, because the command has no result value.
     */
    public Void execute(CommandContext commandContext) {
        resumeDelegateTasks(commandContext, taskId);
        return null;
    }
    
    /**
     * Ends silently, with no change and no error, when the task has no delegate task or the caller
     * is not its owner.
     */
    private void resumeDelegateTasks(CommandContext commandContext, Long taskId) {
        if(!TaskDelegateUtil.isContainDelegateTask(taskId)) {
            return;
        }
        
        Long currentUserId = WfUtils.getCurrentUser();
        // The owner is looked up for the current user, so only the delegating owner can withdraw;
        // a trustee or another user gets a quiet no-op.
        Long ownerId = TaskDelegateUtil.getDelegateTaskOwnerId(taskId, currentUserId);
        if(!currentUserId.equals(ownerId)) {
            return;
        }
        
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
        // Participants are read before any link is deleted, so this list is a snapshot that still
        // holds the owner's link; the name rewrite needs that link to find the owner's formatted
        // name.
        List<IdentityLinkEntity> participants = identityLinkManager.findIdentityLinksByTaskId(taskId);
        
        HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
        
        //1. 删除受托人待办
        List<IdentityLinkEntity> delegateIdentitys = identityLinkManager.findDelegateIdentityLinkByTaskOwnerAndType(taskId, ownerId, "participant"); 
        // Collects every trustee id so that all their to-do messages can be deleted in one call
        // after both loops.
        List<Long> delegateUserIds = new ArrayList<Long>(delegateIdentitys.size());
        for (IdentityLinkEntity delegateIdentity : delegateIdentitys) {
            //1.1 删除待办处理人
            identityLinkManager.deleteIdentityLink(delegateIdentity, true);
            // The link is also removed from the task's own collection, so later code in the same
            // context no longer sees the trustee as a participant.
            task.getIdentityLinks().remove(delegateIdentity);
            
            //1.2 yzj任务公告更新
            Long delegateUserId = delegateIdentity.getUserId();
            delegateUserIds.add(delegateUserId);
            // Must run once for each removed trustee, because each trustee left its own "owner +
            // trustee" text in the parent's variables.
            updateYzjTaskMemberInfoVariables(delegateIdentity, task, participants);
            
            //1.3 删除委托规则任务关系
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, delegateUserId, "delegate");
        }
        
        //2. 恢复委托人待办
        List<IdentityLinkEntity> unDelegateIdentitys = identityLinkManager.findUnDelegateIdentityLinkByTaskUserAndType(taskId, ownerId, "participant");
        // These are the owner's participant links on the task; each one is reset so the owner's
        // to-do shows again without any delegate wording.
        for (IdentityLinkEntity unDelegateIdentity : unDelegateIdentitys) {
            //2.1 更新待办处理委托名称为空
            unDelegateIdentity.setTrustName(null);
            unDelegateIdentity.setTrustNameFormat(null);
            unDelegateIdentity.setDisplay(Boolean.TRUE);
            identityLinkManager.update(unDelegateIdentity);
             
            //2.2 更新历史待办处理委托名称为空
            HistoricIdentityLinkEntity hiIdentity = hiIdentityLinkManager.findById(unDelegateIdentity.getId());
            // The history link is found by the same id as the runtime link; when none exists, only
            // the runtime link is changed.
            if(hiIdentity != null) {
                hiIdentity.setTrustName(null);
                hiIdentity.setTrustNameFormat(null);
                hiIdentityLinkManager.update(hiIdentity);
            }
        }
        
        // 删除受托人的待办消息
        if( !delegateUserIds.isEmpty( ) ) {
        	// Skipped when no trustee link was found, so no message call is made for an empty id
        	// list.
        	commandContext.getMessageService( ).deleteToDo( taskId, delegateUserIds, false, true );
        }
    }
    
    /**
     * Works only on subtasks: a task with no parent id returns at once, and the variables are read
     * from and written back to the parent task.
     */
    private void updateYzjTaskMemberInfoVariables(IdentityLinkEntity delegateIdentity, TaskEntity task, List<IdentityLinkEntity> participants) {
        if(WfUtils.isEmpty(task.getParentTaskId())) {
            return;
        }
        
        TaskEntity parentTask = task.getParentTaskInstance();
        ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
        
        // The variable holds a JSON LocaleString keyed by language; when it is empty, this name
        // rewrite is skipped.
        String teamMemberNamesStr = (String)parentTask.getVariableLocal("teamMemberNames");
        if(WfUtils.isNotEmpty(teamMemberNamesStr)) {
            @SuppressWarnings("unchecked")
            ILocaleString teamMerberNames = (ILocaleString)SerializationUtils.fromJsonString(teamMemberNamesStr, LocaleString.class);
            ILocaleString trustName = delegateIdentity.getUserName();
            ILocaleString ownerName = WfUtils.findUserName(delegateIdentity.getOwnerId());
            // For each language, String.format fills the delegate pattern with the owner name and
            // then the trustee name; every occurrence of that text is replaced by the owner name
            // alone. A language with a missing piece keeps its value.
            Iterator<Entry<String, String>> it = teamMerberNames.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = it.next();
                String lang = entry.getKey();
                String value = entry.getValue();
                if(WfUtils.isNotEmpty(value) && trustName != null && trustName.get(lang) != null &&
                   ownerName != null && ownerName.get(lang) != null &&
                   delegate != null && delegate.get(lang) != null ) {
                	teamMerberNames.put(lang, value.replace(String.format(delegate.get(lang), ownerName.get(lang), trustName.get(lang)), ownerName.get(lang)));
                }
            }
            // The map is written back even when no language changed.
            parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
        }
        
        String teamMemberNamesFormatStr = (String)parentTask.getVariableLocal("teamMemberNamesFormat");
        if(WfUtils.isNotEmpty(teamMemberNamesFormatStr)) {
            @SuppressWarnings("unchecked")
            ILocaleString teamMemberNamesFormat = (ILocaleString)SerializationUtils.fromJsonString(teamMemberNamesFormatStr, LocaleString.class);
            ILocaleString trustFormatName = delegateIdentity.getUserNameFormatter();
            ILocaleString ownerDisplayInfo = null;
            // When several participants match the owner id, the last one wins. If none matches,
            // ownerDisplayInfo stays null and no language is rewritten.
            for(IdentityLinkEntity participant : participants) {
                if(participant.getUserId() != null && participant.getUserId().equals(delegateIdentity.getOwnerId())) {
                    ownerDisplayInfo = participant.getUserNameFormatter();
                }
            }
            
            Iterator<Entry<String, String>> it = teamMemberNamesFormat.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = it.next();
                String lang = entry.getKey();
                String value = entry.getValue();
                if(WfUtils.isNotEmpty(value) && trustFormatName != null && trustFormatName.get(lang) != null &&
                   ownerDisplayInfo != null && ownerDisplayInfo.get(lang) != null &&
                   delegate != null && delegate.get(lang) != null) {
                    teamMemberNamesFormat.put(lang, value.replace(String.format(delegate.get(lang), ownerDisplayInfo.get(lang), trustFormatName.get(lang)), ownerDisplayInfo.get(lang)));
                }
            }
            // Same rewrite as above, but it uses formatted display names instead of plain user
            // names.
            parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(teamMemberNamesFormat));
        }
    }

}
