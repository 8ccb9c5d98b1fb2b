/*
 * Looks up the newest comment that matches a process instance, activity, decision type and user,
 * and turns it into audit info with its message and result number.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.AuditInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GetLastAuditInfoCmd implements Command<AuditInfo>{

    private Long processInstanceId;
    private String taskDefinitionKey;
    private String auditType;
    private Long participantId;
    
	 public GetLastAuditInfoCmd(Long processInstanceId, String taskDefinitionKey, String auditType , Long participantId) {
	    	this.processInstanceId = processInstanceId;
	    	this.taskDefinitionKey = taskDefinitionKey;
	    	this.auditType = auditType;
	    	this.participantId = participantId;
	    }
	 
    @Override
    public AuditInfo execute(CommandContext commandContext) {
    	AuditInfo auditInfo = null;
    	ILocaleString auditMsg = null;
    	boolean isAutoAudit = false;
    	String auditNumber = null;
    	QFilter[] qFilters = new QFilter[4];
    	qFilters[0] = new QFilter("processInstanceId", "=", processInstanceId);
    	qFilters[1] = new QFilter("activityId", "=", taskDefinitionKey);
    	qFilters[2] = new QFilter("decisionType", "=", auditType);
    	qFilters[3] = new QFilter("userId", "=", participantId);
    	// Only message and resultNumber are loaded, sorted by time descending, so index 0 is the
    	// latest match.
    	List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(qFilters, "message,resultNumber" , "time DESC ");
    	// Any match marks the result as auto-audit. With no match, the message and number stay
    	// null and auto-audit stays false.
    	if (WfUtils.isNotEmptyForCollection(comments)) {
    		isAutoAudit = true;
    		CommentEntity comment = comments.get(0);
    		auditMsg = comment.getCommentMessage();
    		auditNumber = comment.getResultNumber();
    	}
    	// The first constructor argument is true whether or not a comment was found.
    	auditInfo = new AuditInfo(true , auditMsg);
    	auditInfo.setAutoAudit(isAutoAudit);
    	auditInfo.setAuditNumber(auditNumber);
        return auditInfo;
     }

}
