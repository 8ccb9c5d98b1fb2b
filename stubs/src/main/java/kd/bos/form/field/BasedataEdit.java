// Stand-in for the host platform: a base-data field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { beforeF7SelectListeners.add(listener); }

    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : qFilters; }
    public QFilter getQFilter() { return qFilter; }
    public void setQFilter(QFilter qFilter) { this.qFilter = qFilter; }

    /** The select button was clicked: runs the listeners, which may cancel. */
    public BeforeF7SelectEvent beforeF7Select(int row) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), row);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }
}
