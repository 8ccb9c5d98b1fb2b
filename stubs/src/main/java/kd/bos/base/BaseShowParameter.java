// Stand-in for the host platform: show parameter of a base data form (carries the object's id).
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private kd.bos.bill.OperationStatus billStatus = kd.bos.bill.OperationStatus.ADDNEW;

    public kd.bos.bill.OperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(kd.bos.bill.OperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
