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
