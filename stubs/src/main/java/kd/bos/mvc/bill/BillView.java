// Stand-in for the host platform: the view of an open bill.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    private Container rootControl;

    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter, new FormDataModel(formShowParameter.getFormId()));
        if (formShowParameter instanceof BillShowParameter || formShowParameter instanceof kd.bos.base.BaseShowParameter) {
            Object pk = formShowParameter instanceof BillShowParameter ? ((BillShowParameter) formShowParameter).getPkId()
                    : ((kd.bos.base.BaseShowParameter) formShowParameter).getPkId();
            ((IBillModel) getModel()).setPKValue(pk);
            if (pk != null) {
                ((FormDataModel) getModel()).load(pk);
            }
        }
        getRootContainer().setKey(formShowParameter.getFormId());
        getRootContainer().setView(this);
    }

    /** The form's root container (the form itself), holding the layout's top-level controls. */
    public Container getRootControl() {
        return getRootContainer();
    }

    @Override
    protected Container getRootContainer() {
        if (rootControl == null) {
            rootControl = new Container();
        }
        return rootControl;
    }
}
