package kd.bos.workflow.validation;

/**
 * One result of a process validation, as shown in the validation result page and passed on as JSON:
 * which element (objName, objType), what is wrong (info) and how bad it is (infoType: systemError,
 * error or warning; ValidatorUtil.hasErrorInfo counts only systemError).
 */
public class ValidationError {
	/**
	 * ValidatorImpl.addError sets it to the same text as info.
	 */
	private String defaultDescription;
	/**
	 * ValidatorImpl.addError fills it with the process name, or its id when the name is null.
	 */
	private String title;
	private String secondTitle;
	private String objName;
	private String objType;
	private String info;
	/**
	 * ValidatorImpl.addError only writes the warning or system error type here.
	 */
	private String infoType;

	public String getDefaultDescription() {
		return defaultDescription;
	}

	public void setDefaultDescription(String defaultDescription) {
		this.defaultDescription = defaultDescription;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSecondTitle() {
		return secondTitle;
	}

	public void setSecondTitle(String secondTitle) {
		this.secondTitle = secondTitle;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfoType() {
		return infoType;
	}

	public void setInfoType(String infoType) {
		this.infoType = infoType;
	}
}
