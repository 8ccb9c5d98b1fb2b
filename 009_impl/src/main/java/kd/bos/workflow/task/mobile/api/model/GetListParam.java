package kd.bos.workflow.task.mobile.api.model;

/**
 * Which page of a task list to give (pageNo from 1) and how to narrow it: a search text, a bill,
 * a time range (searchTime; "timecustom" uses beginDate and endDate, days as yyyy-MM-dd), plus the
 * caller's flag and veid that go back on every item.
 */
public class GetListParam {
	/**
	 * Counts from 1; like pageSize, it is 0 when the caller never set it.
	 */
	private int pageNo;
	private int pageSize;
	private String searchValue;
	/**
	 * Only "timecustom" makes beginDate and endDate count, both as yyyy-MM-dd days.
	 */
	private String searchTime;
	private String searchBill;
	private String beginDate;
	private String endDate;
	/**
	 * flag and veid do not narrow the list; they are copied onto each returned item as given.
	 */
	private String flag;
	private String veid;

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	public String getSearchTime() {
		return searchTime;
	}

	public void setSearchTime(String searchTime) {
		this.searchTime = searchTime;
	}

	public String getSearchBill() {
		return searchBill;
	}

	public void setSearchBill(String searchBill) {
		this.searchBill = searchBill;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getVeid() {
		return veid;
	}

	public void setVeid(String veid) {
		this.veid = veid;
	}
}
