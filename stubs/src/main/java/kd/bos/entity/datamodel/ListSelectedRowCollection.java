// Stand-in for the host platform: selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The primary keys of the selected rows, each once, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /** One row per selected bill (entry rows of the same bill fold into one). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        Set<Object> seen = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (seen.add(row.getPrimaryKeyValue())) {
                bills.add(row.isBillRow() ? row : new ListSelectedRow(row.getPrimaryKeyValue(), true));
            }
        }
        return bills;
    }
}
