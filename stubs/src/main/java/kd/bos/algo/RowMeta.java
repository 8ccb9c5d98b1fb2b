// Stand-in for the host platform: the field names of a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final List<String> names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(List<String> names) {
        this.names = new ArrayList<>(names);
        for (int i = 0; i < names.size(); i++) {
            index.putIfAbsent(names.get(i).toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int i) {
        return names.get(i);
    }

    /** Index of a field (case-insensitive), or -1. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public List<String> names() {
        return names;
    }
}
