/*
 * Holds four strings that link a bill, an operation with its display name, and a process action.
 * clone copies them onto a new instance after the id and number.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 业务单据激活：单据操作对流程的处理
 */
public class BillExceptionOp extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String billnumber;

	protected String oper;

	protected String opername;

	protected String procaction;

	public String getBillnumber() {
		return billnumber;
	}

	public void setBillnumber(String billnumber) {
		this.billnumber = billnumber;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getOpername() {
		return opername;
	}

	public void setOpername(String opername) {
		this.opername = opername;
	}

	public String getProcaction() {
		return procaction;
	}

	public void setProcaction(String procaction) {
		this.procaction = procaction;
	}

	@Override
	public BillExceptionOp clone() {
		BillExceptionOp clone = new BillExceptionOp();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Takes this class, not BaseElement, so it overloads rather than overrides; the overload is
	 * picked at compile time, and a call typed as BaseElement copies only the id and number.
	 */
	public void setValues(BillExceptionOp otherElement) {
		super.setValues(otherElement);
		setBillnumber(otherElement.getBillnumber());
		setOper(otherElement.getOper());
		setOpername(otherElement.getOpername());
		setProcaction(otherElement.getProcaction());
	}

}
