// Stand-in for the host platform: before base-data select.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final int row;
    private boolean cancel;
    private final ListShowParameter formShowParameter = new ListShowParameter();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row) {
        super(source);
        this.property = property;
        this.row = row;
    }

    public IDataEntityProperty getProperty() { return property; }
    public int getRow() { return row; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public ListShowParameter getFormShowParameter() { return formShowParameter; }
}
