// Stand-in for the host platform: what a bill is opened with.
package kd.bos.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private final List<String> custPlugins = new ArrayList<>();

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public BillOperationStatus getBillStatus() { return billStatus; }
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
    public void addCustPlugin(String className) { custPlugins.add(className); }
    public List<String> getCustPlugins() { return custPlugins; }
}
