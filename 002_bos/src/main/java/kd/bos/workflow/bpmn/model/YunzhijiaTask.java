/*
 * Adds voting settings to AuditTask: a back-to-back vote flag, business model and pass type
 * strings, pass and vote percentages, a pass fraction kept as a string, and a flag for no
 * countersign. clone builds a new YunzhijiaTask and fills it through setValues. setValues runs
 * AuditTask's copy first and then assigns each field. All of these fields are immutable values or
 * primitives, so the copy shares nothing mutable added here.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 会审节点：按票数或比例决定是否通过
 */
public class YunzhijiaTask extends AuditTask {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Boolean that starts at FALSE but can be set to null; callers that unbox
	 * getBackToBackVote must then handle null.
	 */
	protected Boolean backToBackVote = Boolean.FALSE;

	protected String businessModel;

	/**
	 * A plain double that defaults to 0.0, as votePercentage does; nothing in this class checks
	 * its range.
	 */
	protected double passPercentage;

	protected String passfraction;

	protected String passtype;

	protected double votePercentage;

	protected boolean noNeedCountersign;

	public Boolean getBackToBackVote() {
		return backToBackVote;
	}

	public void setBackToBackVote(Boolean backToBackVote) {
		this.backToBackVote = backToBackVote;
	}

	public String getBusinessModel() {
		return businessModel;
	}

	public void setBusinessModel(String businessModel) {
		this.businessModel = businessModel;
	}

	public double getPassPercentage() {
		return passPercentage;
	}

	public void setPassPercentage(double passPercentage) {
		this.passPercentage = passPercentage;
	}

	public String getPassfraction() {
		return passfraction;
	}

	public void setPassfraction(String passfraction) {
		this.passfraction = passfraction;
	}

	public String getPasstype() {
		return passtype;
	}

	public void setPasstype(String passtype) {
		this.passtype = passtype;
	}

	public double getVotePercentage() {
		return votePercentage;
	}

	public void setVotePercentage(double votePercentage) {
		this.votePercentage = votePercentage;
	}

	public boolean isNoNeedCountersign() {
		return noNeedCountersign;
	}

	public void setNoNeedCountersign(boolean noNeedCountersign) {
		this.noNeedCountersign = noNeedCountersign;
	}

	@Override
	public YunzhijiaTask clone() {
		YunzhijiaTask clone = new YunzhijiaTask();
		clone.setValues(this);
		return clone;
	}

	public void setValues(YunzhijiaTask otherElement) {
		super.setValues(otherElement);
		setBackToBackVote(otherElement.getBackToBackVote());
		setBusinessModel(otherElement.getBusinessModel());
		setPassPercentage(otherElement.getPassPercentage());
		setPassfraction(otherElement.getPassfraction());
		setPasstype(otherElement.getPasstype());
		setVotePercentage(otherElement.getVotePercentage());
		setNoNeedCountersign(otherElement.isNoNeedCountersign());
	}

}
