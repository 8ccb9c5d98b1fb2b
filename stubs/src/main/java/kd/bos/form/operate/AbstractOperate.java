// Stand-in for the host platform: a form operation, run on a view.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class AbstractOperate {
    private IFormView view;
    private String operateKey;
    private String type;

    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    /** The operation type (the kind of operation, e.g. save, delete, donothing). */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /** Runs the operation on its view. */
    public OperationResult invoke() {
        return invokeOperation();
    }

    /** What the operation does; the base does nothing and reports success. */
    protected OperationResult invokeOperation() {
        return new OperationResult();
    }
}
