/*
 * Declares the fields of a participant model record as getter and setter pairs and extends both
 * Entity and IDynamicPartialEntity. The fields cover a type and value with a condition expression
 * and descriptions, and ids for the org unit, role, model, process definition, scheme, condition
 * rule and model JSON part. They also hold reference-person and reference-org settings with their
 * relation and report types, a localized activity name, audit ids and dates, default-condition and
 * required flags, and a list of collaboration parameters. The condition rule is reachable both as
 * an object and by its id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.model.IDynamicPartialEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 参与人实体
 *
 */
public interface ParticipantModelEntity extends Entity, IDynamicPartialEntity {

	String getType();
	
	void setType(String type);
	
	String getConditionExpression();
	
	void setConditionExpression(String conditionExpression);
	
	String getValue();
	
	void setValue(String value);
	
	String getDescription();
	
	void setDescription(String description);

	String getMainDescription();

	void setMainDescription(String mainDescription);

	Long getOrgUnitId();
	
	void setOrgUnitId(Long orgUnitId);
	
	Long getRoleId();
	
	void setRoleId(Long roleId);

	String getBusinessOrgField();

	void setBusinessOrgField(String businessOrgField);

	String getReferencePerson();

	void setReferencePerson(String referencePerson);

	String getReportType();

	void setReportType(String reportType);

	String getPersonRelation();

	void setPersonRelation(String personRelation);

	String getReferenceOrg();

	void setReferenceOrg(String referenceOrg);

	String getOrgRelation();

	void setOrgRelation(String orgRelation);

	Long getModelId();
	
	void setModelId(Long modelId);
	
	Long getProcdefId();
	
	void setProcdefId(Long procdefId);
	
	String getTaskActivityId();

	void setTaskActivityId(String taskActivityId);
	
	ILocaleString getActivityName();
	
	void setActivityName(ILocaleString activityName);
	
	Long getCreatorId();

	void setCreatorId(Long creatorId);

	@Override
	public Date getCreateDate();

	@Override
	public void setCreateDate(Date createDate);

	public Long getModifierId();

	public void setModifierId(Long modifierId);

	@Override
	public Date getModifyDate();

	@Override
	public void setModifyDate(Date modifyDate);
	
	public void setCondrule(ConditionalRuleEntity condrule);
	
	public ConditionalRuleEntity getCondrule();
	
	public Long getCondRuleId();

	public void setCondRuleId(Long condRuleId);

	/**
	 * Boxed Boolean flags, so getDefaultCondition and getRequired may return null as well as true
	 * or false.
	 */
	public Boolean getDefaultCondition();

	public void setDefaultCondition(Boolean defaultCondition);

	public Boolean getRequired();

	public void setRequired(Boolean required);
	
	public String getShowValue();

	public void setShowValue(String showValue);
	
	Long getSchemeId();
	
	void setSchemeId(Long schemeId);
	
	/**
	 * 获取关系类型
	 */
	String getRelationType();

	void setRelationType(String relationType);

	List<CollaborationParam> getCollaborationParams();
	void setCollaborationParams(List<CollaborationParam> collaborationParams);

	Long getModelJsonPartId();
	void setModelJsonPartId(Long modelJsonPartId);

	String getProperty();

	void setProperty(String property);
}
