/*
 * Groups collected ValidationData entries into separate lists by kind, one list per reference
 * category such as bills, summaries, operations, roles, users, orgs and rules. Setters store the
 * caller's list reference and getters return that same reference, so changes made through either
 * side are seen by the other.
 */
package kd.bos.workflow.validation;

import java.util.List;

public class ValidationDataCollator {
	/**
	 * Every list stays null until its setter runs, so readers must check for null before
	 * iterating.
	 */
	private List<ValidationData> bills;
	private List<ValidationData> summarys;
	private List<ValidationData> ks;
	private List<ValidationData> operations;
	private List<ValidationData> extItfs;
	private List<ValidationData> roles;
	private List<ValidationData> userIds;
	private List<ValidationData> orgs;
	private List<ValidationData> rules;

	public List<ValidationData> getRules() {
		return rules;
	}

	public void setRules(List<ValidationData> rules) {
		this.rules = rules;
	}

	public List<ValidationData> getOrgs() {
		return orgs;
	}

	public void setOrgs(List<ValidationData> orgs) {
		this.orgs = orgs;
	}

	public List<ValidationData> getBills() {
		return bills;
	}

	public void setBills(List<ValidationData> bills) {
		this.bills = bills;
	}

	public List<ValidationData> getSummarys() {
		return summarys;
	}

	public void setSummarys(List<ValidationData> summarys) {
		this.summarys = summarys;
	}

	public List<ValidationData> getKs() {
		return ks;
	}

	public void setKs(List<ValidationData> ks) {
		this.ks = ks;
	}

	public List<ValidationData> getOperations() {
		return operations;
	}

	public void setOperations(List<ValidationData> operations) {
		this.operations = operations;
	}

	public List<ValidationData> getExtItfs() {
		return extItfs;
	}

	public void setExtItfs(List<ValidationData> extItfs) {
		this.extItfs = extItfs;
	}

	public List<ValidationData> getRoles() {
		return roles;
	}

	public void setRoles(List<ValidationData> roles) {
		this.roles = roles;
	}

	public List<ValidationData> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<ValidationData> userIds) {
		this.userIds = userIds;
	}
}
