/*
 * Bundles a process model for export as lists of DynamicObject rows. It holds the models, their
 * resources and categories, and the base data they refer to: bill subjects, roles, org types,
 * mobile form settings, common audit comments and their groups, expression extensions and mobile
 * bill summary settings. Every list starts empty, and each setter stores the given list itself
 * rather than a copy. toDeployFile serializes the whole object with DcxmlSerializer, using the
 * binder from getDCBinder, and wraps the resulting string in a DeployFile under the given name.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 流程模型的导出包：模型、资源、分类以及它引用的基础资料
 */
public class DeployModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, like every list here, so callers can add rows through the getter without
	 * setting a list first.
	 */
	protected List<DynamicObject> models = new ArrayList<>();

	protected List<DynamicObject> resources = new ArrayList<>();

	protected List<DynamicObject> categories = new ArrayList<>();

	protected List<DynamicObject> billSubject = new ArrayList<>();

	protected List<DynamicObject> roles = new ArrayList<>();

	protected List<DynamicObject> orgType = new ArrayList<>();

	protected List<DynamicObject> mobileFormConfig = new ArrayList<>();

	protected List<DynamicObject> commonAuditComment = new ArrayList<>();

	protected List<DynamicObject> auditCommentGroup = new ArrayList<>();

	protected List<DynamicObject> expressionExtension = new ArrayList<>();

	protected List<DynamicObject> mobileBillSummaryCfg = new ArrayList<>();

	public List<DynamicObject> getModels() {
		return models;
	}

	/**
	 * Keeps the given list, not a copy, so rows added to it later are still exported.
	 */
	public void setModels(List<DynamicObject> models) {
		this.models = models;
	}

	public List<DynamicObject> getResources() {
		return resources;
	}

	public void setResources(List<DynamicObject> resources) {
		this.resources = resources;
	}

	public List<DynamicObject> getCategories() {
		return categories;
	}

	public void setCategories(List<DynamicObject> categories) {
		this.categories = categories;
	}

	public List<DynamicObject> getBillSubject() {
		return billSubject;
	}

	public void setBillSubject(List<DynamicObject> billSubject) {
		this.billSubject = billSubject;
	}

	public List<DynamicObject> getRoles() {
		return roles;
	}

	public void setRoles(List<DynamicObject> roles) {
		this.roles = roles;
	}

	public List<DynamicObject> getOrgType() {
		return orgType;
	}

	public void setOrgType(List<DynamicObject> orgType) {
		this.orgType = orgType;
	}

	public List<DynamicObject> getMobileFormConfig() {
		return mobileFormConfig;
	}

	public void setMobileFormConfig(List<DynamicObject> mobileFormConfig) {
		this.mobileFormConfig = mobileFormConfig;
	}

	public List<DynamicObject> getCommonAuditComment() {
		return commonAuditComment;
	}

	public void setCommonAuditComment(List<DynamicObject> commonAuditComment) {
		this.commonAuditComment = commonAuditComment;
	}

	public List<DynamicObject> getAuditCommentGroup() {
		return auditCommentGroup;
	}

	public void setAuditCommentGroup(List<DynamicObject> auditCommentGroup) {
		this.auditCommentGroup = auditCommentGroup;
	}

	public List<DynamicObject> getExpressionExtension() {
		return expressionExtension;
	}

	public void setExpressionExtension(List<DynamicObject> expressionExtension) {
		this.expressionExtension = expressionExtension;
	}

	public List<DynamicObject> getMobileBillSummaryCfg() {
		return mobileBillSummaryCfg;
	}

	public void setMobileBillSummaryCfg(List<DynamicObject> mobileBillSummaryCfg) {
		this.mobileBillSummaryCfg = mobileBillSummaryCfg;
	}

	/**
	 * Binds the document's root element to this class for the deploy file serializer.
	 */
	public static DcBinder getDCBinder() {
		// A new binder on each call, naming DeployModel as the class to bind.
		return new DcBinder(DeployModel.class);
	}

	/**
	 * The deploy file: the model with its resources and the base data it refers to, serialized.
	 */
	public DeployFile toDeployFile(String fileName) {
		// Serializes the object as it stands at the call, so every list must be filled before this
		// runs; null is passed as the serializer's second argument.
		return new DeployFile(fileName, new DcxmlSerializer(getDCBinder()).serializeToString(this, null));
	}

}
