// Stand-in for the host platform: rows of a DataSet indexed by a key field.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class HashTable {
    private final Map<Object, Row> rows = new LinkedHashMap<>();

    public HashTable(DataSet ds, String keyField) {
        for (Row r : ds) {
            rows.put(r.get(keyField), r);
        }
    }

    /** Row by key; numbers match by value. */
    public Row find(Object key) {
        Row r = rows.get(key);
        if (r == null && key instanceof Number) {
            for (Map.Entry<Object, Row> e : rows.entrySet()) {
                if (e.getKey() instanceof Number && ((Number) e.getKey()).longValue() == ((Number) key).longValue()) {
                    return e.getValue();
                }
            }
        }
        return r;
    }

    public Row get(Object key) {
        return rows.get(key);
    }

    public boolean containsKey(Object key) {
        return rows.containsKey(key);
    }

    public int size() {
        return rows.size();
    }
}
