/*
 * Contract for a historic identity link record, joining the public HistoricIdentityLink view with
 * the persistence Entity type. It adds paired getters and setters for task, composite task, parent
 * task, process ids, user, owner and delegate ids, and locale-string display texts. It also covers
 * timing fields such as end time and duration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricIdentityLink;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricIdentityLinkEntity extends HistoricIdentityLink, Entity {

	void setCompositeTaskId(Long compositeTaskId);
	
	Long getCompositeTaskId();
	
	boolean isUser();

	String getType();

	void setType(String type);

	Long getUserId();

	void setUserId(Long userId);

	Long getTaskId();

	void setTaskId(Long taskId);
	
	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	Long getProcessDefId();

	void setProcessDefId(Long processDefId);

	Long getOwnerId();

	void setOwnerId(Long ownerId);

	ILocaleString getTransferOpinion();

	void setTransferOpinion(ILocaleString transferOpinion);

	/**
	 * Returns a primitive boolean and uses a get prefix instead of is, so callers always receive
	 * true or false.
	 */
	boolean getSubscribesign();

	void setSubscribesign(boolean subscribesign);

	Long getParenttaskid();

	void setParenttaskid(Long parenttaskid);
	
	Date getEndTime();
	
	Long getDurationInMillis();

	void setEndTime(Date endTime);

	void setDurationInMillis(Long durationInMillis);

	/**
	 * Boxed Integer, so a priority may be absent and come back as null.
	 */
	Integer getPriority();

	void setPriority(Integer priority);

	void setUserName(ILocaleString userName);

	ILocaleString getUserName();

	void setUserNameFormatter(ILocaleString formatter);

	ILocaleString getUserNameFormatter();

	Long getDelegateId();

	void setDelegateId(Long delegateId);

	/**
	 * Returns a boxed Boolean despite the is prefix, so callers must allow for null.
	 */
	Boolean isDisplay();

	void setDisplay(Boolean display);

	void setTrustName(ILocaleString trustName);

	ILocaleString getTrustName();

	void setTrustNameFormat(ILocaleString trustNameFormat);

	ILocaleString getTrustNameFormat();

	void setCurrenSubject(ILocaleString currenSubject);

	ILocaleString getCurrenSubject();

}
