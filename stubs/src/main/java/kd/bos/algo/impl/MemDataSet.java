// Stand-in for the host platform: a DataSet whose rows are held in memory.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(List<String> fields, List<Object[]> rows) {
        this.meta = new RowMeta(fields);
        this.rows = rows;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public void close() {
        // Closing only moves the cursor to the end, so the set then reads as empty while its row
        // list is kept; the platform's DataSet instead releases the database resources behind it
        // when closed.
        pos = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.size() - pos <= 0;
    }

    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rest().size();
        }
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        for (Object[] r : rest()) {
            seen.add(r[i]);
        }
        return seen.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta.names(), new ArrayList<>(rest()));
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Object[]> all = new ArrayList<>(rest());
        for (DataSet o : others) {
            MemDataSet m = (MemDataSet) o;
            for (Object[] r : m.rest()) {
                Object[] n = new Object[meta.getFieldCount()];
                for (int i = 0; i < n.length; i++) {
                    int j = m.meta.getFieldIndex(meta.getFieldName(i));
                    n[i] = j >= 0 ? r[j] : (i < r.length ? r[i] : null);
                }
                all.add(n);
            }
        }
        return new MemDataSet(meta.names(), all);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, (MemDataSet) other, type);
    }

    /** Picks fields, each "name" or "name as alias". */
    @Override
    public DataSet select(String... fields) {
        List<String> names = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for (String f : fields) {
            for (String part : f.split(",")) {
                String[] p = kd.bos.orm.impl.EntityStore.alias(part);
                int i = meta.getFieldIndex(p[0].trim());
                if (i < 0) {
                    throw new IllegalArgumentException("field " + p[0] + " is not in " + meta.names());
                }
                idx.add(i);
                names.add(p.length > 1 ? p[1].trim() : p[0].trim());
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] n = new Object[idx.size()];
            for (int k = 0; k < n.length; k++) {
                n[k] = r[idx.get(k)];
            }
            out.add(n);
        }
        return new MemDataSet(names, out);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(rest());
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = meta.getFieldIndex(p[0]);
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Object[]> c = (a, b) -> {
                Comparable x = (Comparable) a[i];
                Comparable y = (Comparable) b[i];
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                return x.compareTo(y);
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(meta.names(), out);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> r = rest();
        return new MemDataSet(meta.names(), new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new java.util.LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        return new MemDataSet(meta.names(), new ArrayList<>(seen.values()));
    }

    @Override
    public kd.bos.algo.HashTable toHashTable(String keyField) {
        return new kd.bos.algo.HashTable(this, keyField);
    }

    @Override
    public DataSet where(String condition) {
        return where(condition, null);
    }

    @Override
    public DataSet where(String condition, Map<String, Object> params) {
        List<Object[]> r = rest();
        List<Object[]> out = new ArrayList<>();
        // The condition is run as SQL on the embedded database by RowFilter, so it follows that
        // database's dialect, whereas the platform evaluates DataSet filters in its own engine
        // without a database round trip.
        for (int i : RowFilter.matching(meta.names(), r, condition, params)) {
            out.add(r.get(i));
        }
        return new MemDataSet(meta.names(), out);
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> r = rest();
        int from = Math.min(Math.max(0, start), r.size());
        int to = count < 0 ? r.size() : Math.min(r.size(), from + count);
        return new MemDataSet(meta.names(), new ArrayList<>(r.subList(from, to)));
    }

    @Override
    public JoinDataSet hashJoin(kd.bos.algo.HashTable table, String leftField, String[] rightFields, boolean leftJoin) {
        MemDataSet self = this;
        return new JoinDataSet() {
            private String[] left = meta.getFieldNames();

            public JoinDataSet on(String l, String r) {
                return this;
            }

            public JoinDataSet select(String[] l, String[] r) {
                left = l;
                return this;
            }

            public JoinDataSet selectLeftFields(String[] l) {
                left = l;
                return this;
            }

            public DataSet finish() {
                List<String> names = new ArrayList<>(Arrays.asList(left));
                names.addAll(Arrays.asList(rightFields));
                int key = meta.getFieldIndex(leftField);
                List<Object[]> out = new ArrayList<>();
                for (Object[] r : self.rest()) {
                    Row hit = table.find(r[key]);
                    if (hit == null && !leftJoin) {
                        continue;
                    }
                    Object[] n = new Object[names.size()];
                    for (int i = 0; i < left.length; i++) {
                        n[i] = r[meta.getFieldIndex(left[i])];
                    }
                    for (int i = 0; i < rightFields.length; i++) {
                        n[left.length + i] = hit == null ? null : hit.get(rightFields[i]);
                    }
                    out.add(n);
                }
                return new MemDataSet(names, out);
            }
        };
    }

    static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<int[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(MemDataSet left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new int[] {left.meta.getFieldIndex(leftField), right.meta.getFieldIndex(rightField)});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        private boolean match(Object[] l, Object[] r) {
            for (int[] k : on) {
                Object a = l[k[0]];
                Object b = r[k[1]];
                if (a == null || b == null) {
                    return false;
                }
                if (a instanceof Number && b instanceof Number) {
                    if (((Number) a).longValue() != ((Number) b).longValue()) {
                        return false;
                    }
                } else if (!a.toString().equals(b.toString())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public JoinDataSet selectLeftFields(String[] leftFields) {
            this.leftFields = leftFields;
            this.rightFields = new String[0];
            return this;
        }

        @Override
        public DataSet finish() {
            String[] lf = leftFields != null ? leftFields : left.meta.getFieldNames();
            String[] rf = rightFields != null ? rightFields : right.meta.getFieldNames();
            List<String> names = new ArrayList<>();
            List<int[]> cols = new ArrayList<>();
            for (String f : lf) {
                String[] p = kd.bos.orm.impl.EntityStore.alias(f);
                cols.add(new int[] {0, left.meta.getFieldIndex(p[0].trim())});
                names.add(p.length > 1 ? p[1].trim() : p[0].trim());
            }
            for (String f : rf) {
                String[] p = kd.bos.orm.impl.EntityStore.alias(f);
                cols.add(new int[] {1, right.meta.getFieldIndex(p[0].trim())});
                names.add(p.length > 1 ? p[1].trim() : p[0].trim());
            }
            List<Object[]> out = new ArrayList<>();
            Set<Object[]> usedRight = new LinkedHashSet<>();
            List<Object[]> rrows = right.rest();
            for (Object[] l : left.rest()) {
                boolean any = false;
                for (Object[] r : rrows) {
                    if (match(l, r)) {
                        any = true;
                        usedRight.add(r);
                        out.add(pick(cols, l, r));
                    }
                }
                if (!any && (type == JoinType.LEFT || type == JoinType.FULL)) {
                    out.add(pick(cols, l, null));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Object[] r : rrows) {
                    if (!usedRight.contains(r)) {
                        out.add(pick(cols, null, r));
                    }
                }
            }
            return new MemDataSet(names, out);
        }

        private static Object[] pick(List<int[]> cols, Object[] l, Object[] r) {
            Object[] n = new Object[cols.size()];
            for (int i = 0; i < n.length; i++) {
                int[] c = cols.get(i);
                Object[] src = c[0] == 0 ? l : r;
                n[i] = src == null || c[1] < 0 ? null : src[c[1]];
            }
            return n;
        }
    }

}
