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
    private final Container rootControl = new Container();

    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter, new FormDataModel(formShowParameter.getFormId()));
        if (formShowParameter instanceof BillShowParameter) {
            Object pk = ((BillShowParameter) formShowParameter).getPkId();
            ((IBillModel) getModel()).setPKValue(pk);
            if (pk != null) {
                ((FormDataModel) getModel()).load(pk);
            }
        }
        rootControl.setKey(formShowParameter.getFormId());
        rootControl.setView(this);
    }

    /** The form's root container (the form itself). */
    public Container getRootControl() {
        return rootControl;
    }
}
