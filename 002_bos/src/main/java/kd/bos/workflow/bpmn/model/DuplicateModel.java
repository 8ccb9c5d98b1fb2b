/*
 * Carries the data for a duplicated model as a plain mutable bean. It pairs the current key, name,
 * description, business id and bill name with older counterparts, and adds an org unit id, a bill
 * number and a bill id. It has no logic: every getter and setter reads or writes one field
 * directly, and nothing checks that values are set or that current and old values differ.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.ILocaleString;

public class DuplicateModel {
	private String modelKey;
	/**
	 * Name and description, here and in the Old fields, are ILocaleString values, unlike the
	 * String keys and ids.
	 */
	private ILocaleString modelName;
	private ILocaleString modelDescription;
	private Long modelOrgunitid;
	private String modelBusinessId;
	/**
	 * The fields ending in Old, plus oldModelBillName (prefix instead of suffix), are the
	 * counterparts of the current-value fields above, with matching types.
	 */
	private String modelKeyOld;
	private ILocaleString modelNameOld;
	private ILocaleString modelDescriptionOld;
	private String modelBusinessIdOld;
	private String modelBillNumber;
	private String modelBillId;
	private String modelBillName;
	private String oldModelBillName;

	/**
	 * Leaves every field null, so callers fill it through the setters.
	 */
	public DuplicateModel(){

	}
	/**
	 * Sets eleven of the thirteen fields. modelBusinessId and modelBusinessIdOld are not
	 * parameters, so they stay null until their setters are called. Several adjacent parameters
	 * share a type and are easy to swap silently; for example, modelBillNumber, modelBillId and
	 * modelBillName are three Strings in a row.
	 */
	public DuplicateModel( String modelKey, ILocaleString modelName, ILocaleString modelDescription, Long modelOrgunitid,
							 String modelKeyOld, ILocaleString modelNameOld,
							 ILocaleString modelDescriptionOld, String modelBillNumber, String modelBillId,
							 String modelBillName,String oldModelBillName) {
		this.modelKey = modelKey;
		this.modelName = modelName;
		this.modelDescription = modelDescription;
		this.modelOrgunitid = modelOrgunitid;
		this.modelKeyOld = modelKeyOld;
		this.modelNameOld = modelNameOld;
		this.modelDescriptionOld = modelDescriptionOld;
		this.modelBillNumber = modelBillNumber;
		this.modelBillId = modelBillId;
		this.modelBillName = modelBillName;
		this.oldModelBillName = oldModelBillName;
	}

	public String getModelKey() {
		return modelKey;
	}

	public void setModelKey(String modelKey) {
		this.modelKey = modelKey;
	}

	public ILocaleString getModelName() {
		return modelName;
	}

	public void setModelName(ILocaleString modelName) {
		this.modelName = modelName;
	}

	public ILocaleString getModelDescription() {
		return modelDescription;
	}

	public void setModelDescription(ILocaleString modelDescription) {
		this.modelDescription = modelDescription;
	}

	public String getModelBillNumber() {
		return modelBillNumber;
	}

	public void setModelBillNumber(String modelBillNumber) {
		this.modelBillNumber = modelBillNumber;
	}

	public String getModelBillId() {
		return modelBillId;
	}

	public void setModelBillId(String modelBillId) {
		this.modelBillId = modelBillId;
	}

	public String getModelBillName() {
		return modelBillName;
	}

	public void setModelBillName(String modelBillName) {
		this.modelBillName = modelBillName;
	}

	public void setModelOrgunitid(Long modelOrgunitid) {
		this.modelOrgunitid = modelOrgunitid;
	}

	public String getOldModelBillName() {
		return oldModelBillName;
	}

	public void setOldModelBillName(String oldModelBillName) {
		this.oldModelBillName = oldModelBillName;
	}

	public Long getModelOrgunitid() {
		return modelOrgunitid;
	}

	public String getModelKeyOld() {
		return modelKeyOld;
	}

	public void setModelKeyOld(String modelKeyOld) {
		this.modelKeyOld = modelKeyOld;
	}

	public ILocaleString getModelNameOld() {
		return modelNameOld;
	}

	public void setModelNameOld(ILocaleString modelNameOld) {
		this.modelNameOld = modelNameOld;
	}

	public ILocaleString getModelDescriptionOld() {
		return modelDescriptionOld;
	}

	public void setModelDescriptionOld(ILocaleString modelDescriptionOld) {
		this.modelDescriptionOld = modelDescriptionOld;
	}

	public String getModelBusinessId() {
		return modelBusinessId;
	}

	public void setModelBusinessId(String modelBusinessId) {
		this.modelBusinessId = modelBusinessId;
	}

	public String getModelBusinessIdOld() {
		return modelBusinessIdOld;
	}

	public void setModelBusinessIdOld(String modelBusinessIdOld) {
		this.modelBusinessIdOld = modelBusinessIdOld;
	}
}
