/*
 * A plain bean describing one row of a mobile task list, filled through setters and read through
 * getters. Every value, dates and ids included, is held as a string and starts as null.
 * MyListItemObject extends this class without adding fields, so a user's own applications use
 * exactly these properties.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * One task in a mobile task list: the task, its bill, who sent it and when, and the mobile form that opens it.
 */
public class ListItemObject {
	private String id;
	private String billId;
	private String billName;
	/**
	 * Kept as text: nothing here parses or checks its format, so it carries whatever the code
	 * filling it writes.
	 */
	private String date;
	private String sender;
	private String senderId;
	/**
	 * The field and its getPhoteUrl/setPhoteUrl pair share this spelling. A bean-based serializer
	 * would take the property name from them, so renaming one alone splits the property.
	 */
	private String photeUrl;
	private String subject;
	private String text;
	private String sourceType;
	private String formId;
	private String fxtid;
	private String billUrl;
	/**
	 * Per the list request's comment, the caller's veid is echoed back on every item through this
	 * field.
	 */
	private String veid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getPhoteUrl() {
		return photeUrl;
	}

	public void setPhoteUrl(String photeUrl) {
		this.photeUrl = photeUrl;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFxtid() {
		return fxtid;
	}

	public void setFxtid(String fxtid) {
		this.fxtid = fxtid;
	}

	public String getBillUrl() {
		return billUrl;
	}

	public void setBillUrl(String billUrl) {
		this.billUrl = billUrl;
	}

	public String getVeid() {
		return veid;
	}

	public void setVeid(String veid) {
		this.veid = veid;
	}
}
