/*
 * Plain data holder for one reference collected from a process element, such as a bill number,
 * operation, role, user or org, together with a type key and the ValidationInfo that describes
 * where it came from. Every field is set and read through its own accessor with no checks, so any
 * field may be null until its setter runs.
 */
package kd.bos.workflow.validation;

public class ValidationData {
	private String type;
	private String title;
	private String billNumber;
	private String billOperation;
	private String extItf;
	private String billSummary;
	private String roleNumber;
	private String userId;
	private String ksScript;
	private String org;
	/**
	 * Carries the message text and object type of the collected entry, such as the ValidationInfo
	 * that BillTaskValidator fills with info and objType before passing it along with a bill
	 * number.
	 */
	private ValidationInfo validationInfo;

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public ValidationInfo getValidationInfo() {
		return validationInfo;
	}

	public void setValidationInfo(ValidationInfo validationInfo) {
		this.validationInfo = validationInfo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getBillOperation() {
		return billOperation;
	}

	public void setBillOperation(String billOperation) {
		this.billOperation = billOperation;
	}

	public String getExtItf() {
		return extItf;
	}

	public void setExtItf(String extItf) {
		this.extItf = extItf;
	}

	public String getBillSummary() {
		return billSummary;
	}

	public void setBillSummary(String billSummary) {
		this.billSummary = billSummary;
	}

	public String getRoleNumber() {
		return roleNumber;
	}

	public void setRoleNumber(String roleNumber) {
		this.roleNumber = roleNumber;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getKsScript() {
		return ksScript;
	}

	public void setKsScript(String ksScript) {
		this.ksScript = ksScript;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
