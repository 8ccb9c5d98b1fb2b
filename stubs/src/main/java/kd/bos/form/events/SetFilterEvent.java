// Stand-in for the host platform: a list filter being set.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> customQFilters) { this.customQFilters = customQFilters; }
}
