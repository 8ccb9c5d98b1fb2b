// Stand-in for the host platform: before tips show.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowTipsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private FormShowParameter formshowParameter;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public FormShowParameter getFormshowParameter() { return formshowParameter; }
    public void setFormshowParameter(FormShowParameter formshowParameter) { this.formshowParameter = formshowParameter; }
}
